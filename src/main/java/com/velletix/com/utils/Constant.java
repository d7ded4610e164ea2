/*
 * Builds request URLs on the base address from the server_url resource, plus the MD5 check value
 * for field 64. Field-numbered requests use getMacData and getUrl, which both sort fields by
 * number. Named-parameter requests use getUrlDetail. A null value counts as an empty string in
 * both the URL and the check value.
 */
package com.velletix.com.utils;

import com.velletix.com.R;
import com.velletix.com.activity.MyApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 请求地址与校验码。服务器地址取自字符串资源 server_url。
 */
public class Constant {
	/** 版本号（域 59） */
	public static final String VERSION = "1.0.0";

	private static String serverUrl() {
		// Read on every call through the application singleton, so MyApplication must exist before
		// any URL is built.
		return MyApplication.getInstance().getString(R.string.server_url);
	}

	/**
	 * 校验码（域 64）：除 64 外各域的值按域号升序拼接，UTF-8 下取 MD5，大写十六进制。
	 */
	public static String getMacData(HashMap<Integer, String> map) {
		StringBuilder sb = new StringBuilder();
		// The TreeMap fixes ascending field order whatever order the HashMap holds. For example,
		// {11:"b", 3:"a", 64:"x"} gives "ab", with no separators.
		for (Map.Entry<Integer, String> entry : new TreeMap<Integer, String>(map).entrySet()) {
			if (entry.getKey() != 64) {
				sb.append(value(entry.getValue()));
			}
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02X", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * server_url + "app/trans.app?" + 各域按域号升序 key=value（值 URL 编码），以 & 连接。
	 */
	public static String getUrl(HashMap<Integer, String> map) {
		StringBuilder sb = new StringBuilder(serverUrl()).append("app/trans.app?");
		boolean first = true;
		// Unlike getMacData, field 64 is not skipped here, so it appears in the URL whenever it is
		// in the map. Example: {3:"a b", 11:"1"} gives trans.app?3=a+b&11=1.
		for (Map.Entry<Integer, String> entry : new TreeMap<Integer, String>(map).entrySet()) {
			if (!first) {
				sb.append('&');
			}
			sb.append(entry.getKey()).append('=').append(encode(entry.getValue()));
			first = false;
		}
		return sb.toString();
	}

	/**
	 * server_url + idCode + k=v&k=v...（值 URL 编码，按 map 的遍历顺序），idCode 如 "placeQuickPay.app?"。
	 */
	public static String getUrlDetail(HashMap<String, String> map, String idCode) {
		StringBuilder sb = new StringBuilder(serverUrl()).append(idCode);
		boolean first = true;
		// HashMap iteration order is unspecified, so the parameter order in the URL need not
		// follow insertion order.
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (!first) {
				sb.append('&');
			}
			sb.append(entry.getKey()).append('=').append(encode(entry.getValue()));
			first = false;
		}
		return sb.toString();
	}

	// 未赋值的域（null）按空串发送，校验码同样按空串计算
	private static String value(String v) {
		return v == null ? "" : v;
	}

	private static String encode(String v) {
		try {
			return URLEncoder.encode(value(v), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
