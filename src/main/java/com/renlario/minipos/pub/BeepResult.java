/*
 * Adds no fields, so a beep reply carries only the commResult status it inherits.
 */
package com.renlario.minipos.pub;

public class BeepResult extends BluetoothCommResult {
}
