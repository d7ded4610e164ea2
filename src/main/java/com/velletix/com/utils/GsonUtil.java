/*
 * Parses JSON text into the given class using one shared Gson instance.
 */
package com.velletix.com.utils;

import com.google.gson.Gson;

public class GsonUtil {
	private static final Gson gson = new Gson();

	/**
	 * json 字符串转为对象
	 */
	public static <T> T jsonToBean(String json, Class<T> clazz) {
		return gson.fromJson(json, clazz);
	}
}
