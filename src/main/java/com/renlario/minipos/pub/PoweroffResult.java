package com.renlario.minipos.pub;

/**
 * @设备下电
 */
public class PoweroffResult extends BluetoothCommResult {

}
