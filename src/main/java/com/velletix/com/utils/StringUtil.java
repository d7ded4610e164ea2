/*
 * Tests for null or zero length. A string of spaces counts as not empty.
 */
package com.velletix.com.utils;

public class StringUtil {
	/**
	 * null 或空串
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
