package com.renlario.minipos.pub;

/**
 * @签名文件导入
 */
public class LoadAppSignFileResult extends BluetoothCommResult {

}
