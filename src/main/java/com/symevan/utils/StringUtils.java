/*
 * Converts between byte arrays, lowercase hex and UTF-8 strings. Null input gives null.
 */
package com.symevan.utils;

import java.nio.charset.Charset;

/**
 * 十六进制与字节/字符串的转换 (小写十六进制, 无分隔)
 */
public final class StringUtils {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private StringUtils() {
	}

	public static String convertBytesToHex(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// Masking after the shift handles negative bytes: 0xA5 becomes "a5".
			out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
			out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
		}
		return new String(out);
	}

	/**
	 * 空格等空白被忽略; 非十六进制或奇数位时抛出 IllegalArgumentException
	 */
	public static byte[] convertHexToBytes(String hex) {
		if (hex == null) {
			return null;
		}
		// Whitespace is removed first, so "9F 38" converts the same as "9F38".
		String s = hex.replaceAll("\\s", "");
		if (s.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length: " + hex);
		}
		byte[] out = new byte[s.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// Character.digit accepts both letter cases and returns -1 for anything else.
			int hi = Character.digit(s.charAt(i * 2), 16);
			int lo = Character.digit(s.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("not hex: " + hex);
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	/**
	 * 字符串的 ASCII/UTF-8 字节的十六进制, 如 "12" -> "3132"
	 */
	public static String convertStringToHex(String str) {
		if (str == null) {
			return null;
		}
		return convertBytesToHex(str.getBytes(Charset.forName("UTF-8")));
	}
}
