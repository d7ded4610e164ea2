package com.renlario.minipos.pub;

/**
 * @设置密钥索引
 */
public class SetKeyIndexResult extends BluetoothCommResult {
	public boolean setResult;	// 设置结果true false
}
