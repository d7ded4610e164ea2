/*
 * Decrypts hex ciphertext with 3DES in ECB mode without padding and returns the plaintext as hex.
 */
package com.symevan.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * 3DES (ECB, 无填充) 解密
 */
public final class MessageDigestUtils {

	private MessageDigestUtils() {
	}

	/**
	 * @param data 密文 (十六进制, 8 字节的整数倍)
	 * @param key  双倍长 (32位十六进制) 或三倍长 (48位) 密钥
	 * @return 明文 (十六进制)
	 */
	public static String decodeTripleDES(String data, String key) throws Exception {
		byte[] k = StringUtils.convertHexToBytes(key);
		if (k.length != 16 && k.length != 24) {
			throw new IllegalArgumentException("3DES key must be 16 or 24 bytes");
		}
		// A 16-byte key K1K2 is expanded to K1K2K1, because DESedeKeySpec needs 24 bytes.
		byte[] k24 = new byte[24];
		System.arraycopy(k, 0, k24, 0, k.length);
		if (k.length == 16) {
			System.arraycopy(k, 0, k24, 16, 8);
		}
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE,
				SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(k24)));
		// With NoPadding, input that is not a multiple of 8 bytes makes doFinal throw.
		return StringUtils.convertBytesToHex(cipher.doFinal(StringUtils.convertHexToBytes(data)));
	}
}
