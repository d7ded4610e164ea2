/*
 * Reads strings from the private SharedPreferences file customerInfo02, giving "" for a missing
 * key. This class never writes it.
 */
package com.velletix.com.utils;

import android.content.Context;

/**
 * 本地存储（SharedPreferences "customerInfo02"）
 */
public class StorageCustomerInfo02Util {
	private static final String FILE_NAME = "customerInfo02";

	/**
	 * 读取，不存在时返回 ""
	 */
	public static String getInfo(String key, Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key, "");
	}
}
