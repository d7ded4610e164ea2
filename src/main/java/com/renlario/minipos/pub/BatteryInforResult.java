/*
 * Battery reply holding a level byte and the Voltage and vostate strings, plus the inherited
 * commResult status.
 */
package com.renlario.minipos.pub;

public class BatteryInforResult extends BluetoothCommResult{
    public byte level;

    public String Voltage;

    public String vostate;
}
