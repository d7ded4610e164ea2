package com.renlario.minipos.pub;

/**
 * @结束emv返回数据
 */
public class EndEmvResult extends BluetoothCommResult {

}
