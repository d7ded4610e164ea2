package com.renlario.minipos.pub;

/**
 * @主密钥
 */
public class LoadMainKeyResult extends BluetoothCommResult {
	/**
	 * Defaults to false, so an unset result reads as failure.
	 */
	public boolean loadResult;	// 主密钥更新结果true false
}
