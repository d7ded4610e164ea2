/*
 * Result carrying a card public key and its length.
 */
package com.renlario.minipos.pub;

/**
 * @卡公钥返回数据
 */
public class ICPublicKeyResult extends BluetoothCommResult {
	/**
	 * Stored separately from publicKey's array length.
	 */
	public int publicKeyLen;	// 卡公钥长度
	public byte[] publicKey;	// 卡公钥
}
