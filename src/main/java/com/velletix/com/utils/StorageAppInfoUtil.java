/*
 * Reads and writes strings in the private SharedPreferences file appInfo. A missing key reads as
 * "", and putInfo saves with apply(), updating memory at once and disk later.
 */
package com.velletix.com.utils;

import android.content.Context;

/**
 * 本地存储（SharedPreferences "appInfo"）
 */
public class StorageAppInfoUtil {
	private static final String FILE_NAME = "appInfo";

	/**
	 * 读取，不存在时返回 ""
	 */
	public static String getInfo(String key, Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key, "");
	}

	/**
	 * 保存（终端类型、蓝牙地址与名称）
	 */
	public static void putInfo(Context context, String key, String value) {
		context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}
}
