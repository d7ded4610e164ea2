package com.renlario.minipos.pub;

/**
 * @设置时间
 */
public class SetDateTimeResult extends BluetoothCommResult {
}
