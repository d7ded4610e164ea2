package com.velletix.com.utils;

import android.content.Context;
import android.text.TextUtils;

public class CheckOutMessage {
	/**
	 * 是否为空
	 * */
	public static boolean isEmpty(Context context, String name, String value) {
		boolean isEmpty = false;
		// Null or empty value shows a toast of name plus "不能为空" and returns true.
		if (TextUtils.isEmpty(value)) {
			ViewUtils.makeToast(context, name + "不能为空", 1000);
			isEmpty = true;
		}
		return isEmpty;
	}
}
