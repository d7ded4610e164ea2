/*
 * Result holding a random number as bytes.
 */
package com.renlario.minipos.pub;

/**
 * @获取安全加密的随机数
 */
public class GetRandomResult extends BluetoothCommResult {
	/**
	 * Preallocated 8-byte buffer, so it is not null by default.
	 */
	public byte[] randomNum = new byte[8];	// 随机数
}
