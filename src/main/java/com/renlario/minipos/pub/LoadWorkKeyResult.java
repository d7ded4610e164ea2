/*
 * Result reporting a working key load.
 */
package com.renlario.minipos.pub;

/**
 * @工作密钥
 */
public class LoadWorkKeyResult extends BluetoothCommResult {
	/**
	 * Defaults to false until set.
	 */
	public boolean loadResult;
}
