package com.velletix.com.utils;

import android.content.Context;
import android.text.TextUtils;

public class CheckOutMessage {
	/**
	 * 是否为空
	 * */
	public static boolean isEmpty(Context context, String temp, String msg) {
		boolean isEmpty = false;
		// Null or empty msg shows a toast of temp plus "不能为空" and returns true.
		if (TextUtils.isEmpty(msg)) {
			ViewUtils.makeToast(context, temp + "不能为空", 1000);
			isEmpty = true;
		}
		return isEmpty;
	}
}
