/*
 * Result reporting a public key import.
 */
package com.renlario.minipos.pub;

/**
 * @公钥导入
 */
public class LoadPubKeyFileResult extends BluetoothCommResult {
	/**
	 * Defaults to false until set.
	 */
	public boolean loadResult;
}
