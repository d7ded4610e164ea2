package com.renlario.minipos.util;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

/**
 * Field map helpers shared by the SDK layers. Every value is stored as byte[], so a value put as a
 * String is read back as its bytes and the reverse.
 */
public class XnUtils {

	/**
	 * What getByte gives for a field the map lacks: -106, the parse error code, so a reply without
	 * its result (or rval) never reads as success.
	 */
	public static final byte MISSING = (byte) 0x96;

	public static void putByte(Map<String, Object> map, String key, byte value) {
		map.put(key, new byte[] { value });
	}

	public static void putBytes(Map<String, Object> map, String key, byte[] value) {
		map.put(key, value);
	}

	public static void putString(Map<String, Object> map, String key, String value) {
		map.put(key, value == null ? null : value.getBytes());
	}

	// 第一个字节; 没有该字段时为 MISSING
	public static byte getByte(Map<String, Object> map, String key) {
		byte[] v = getBytes(map, key);
		if (v == null || v.length == 0) {
			return MISSING;
		}
		return v[0];
	}

	public static byte[] getBytes(Map<String, Object> map, String key) {
		if (map == null) {
			return null;
		}
		return (byte[]) map.get(key);
	}

	public static String getString(Map<String, Object> map, String key) {
		byte[] v = getBytes(map, key);
		return v == null ? null : new String(v);
	}

	// 按顺序拼接, 跳过null
	public static byte[] streamCopy(List<byte[]> arrays) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] a : arrays) {
			if (a != null) {
				out.write(a, 0, a.length);
			}
		}
		return out.toByteArray();
	}

	/**
	 * Plain uppercase hex digits of the first len bytes, e.g. {0x01, 0x2A} -> "012A". A BCD
	 * length therefore reads as its decimal value.
	 */
	public static String bytes2Hex(byte[] data, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len && i < data.length; i++) {
			sb.append(String.format("%02X", data[i] & 0xff));
		}
		return sb.toString();
	}

	// 日志用: 字节间加空格
	public static String printHex(byte[] data, int len) {
		if (data == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len && i < data.length; i++) {
			sb.append(String.format("%02X ", data[i] & 0xff));
		}
		return sb.toString().trim();
	}
}
