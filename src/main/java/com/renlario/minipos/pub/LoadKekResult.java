package com.renlario.minipos.pub;

/**
 * @密钥传递
 */
public class LoadKekResult extends BluetoothCommResult {
	/**
	 * Defaults to false, so an unset result reads as failure.
	 */
	public boolean loadResult;	// 更新结果true false
}
