/*
 * Writes a message to standard output, or to the Android log at debug level.
 */
package com.velletix.com.utils;

import android.util.Log;

/**
 * 日志输出
 */
public class LogUtil {

	public static void syso(String msg) {
		System.out.println(msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
