package com.renlario.minipos.pub;

/**
 * @设置商户号终端号
 */
public class SetMTCodeResult extends BluetoothCommResult {
}
