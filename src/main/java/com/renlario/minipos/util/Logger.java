/*
 * Wraps android.util.Log so that every tag gets the _PRE prefix and all output depends on the
 * DEBUG switch.
 */
package com.renlario.minipos.util;

import android.util.Log;

public class Logger {

	// 是否进入自定义Logcat模式，true为进入，false为关闭
	public static final boolean DEBUG = true;
	public final static String _PRE = "MiniPOS_";

	/**
	 * When DEBUG is false the call does nothing, and the same check guards d, e and v.
	 */
	public static void i(String tag, String msg) {
		if (DEBUG)
			Log.i(_PRE + tag, msg);
	}

	public static void d(String tag, String msg) {
		if (DEBUG)
			Log.d(_PRE + tag, msg);
	}

	public static void e(String tag, String msg) {
		if (DEBUG)
			Log.e(_PRE + tag, msg);
	}

	public static void v(String tag, String msg) {
		if (DEBUG)
			Log.v(_PRE + tag, msg);
	}

}
