/*
 * Holds the template index and the GB2312-encoded values for one print; toBytes serializes them in
 * the order they were added.
 */
package com.syberex.sdk;

import java.util.ArrayList;

/**
 * 一次打印的内容：模板索引与填入模板 "%s" 的各项值。
 */
public class PrintLines {
	public int templateIndex;
	private ArrayList<byte[]> values = new ArrayList<byte[]>();

	public PrintLines(int templateIndex) {
		this.templateIndex = templateIndex;
	}

	/**
	 * If a value cannot be encoded, it is logged and skipped, so later values move into earlier
	 * "%s" slots. Returns this so calls can be chained.
	 */
	public PrintLines add(String value) {
		try {
			values.add(value.getBytes("gb2312"));
		} catch (Exception e) {
			HXPos.logcat("打印内容编码错误");
		}
		return this;
	}

	/** index(1) count(1) then per value: len(1) GB2312 text. Null above 507 bytes. */
	public byte[] toBytes() {
		// Example: values of 4 and 6 bytes give 2 + 5 + 7 = 14.
		int size = 2;
		for (byte[] v : values)
			size += 1 + v.length;
		if (size > 507)
			return null;
		byte[] res = new byte[size];
		res[0] = (byte) templateIndex;
		// The count and each length take one byte each.
		res[1] = (byte) values.size();
		int pos = 2;
		for (byte[] v : values) {
			res[pos++] = (byte) v.length;
			System.arraycopy(v, 0, res, pos, v.length);
			pos += v.length;
		}
		return res;
	}
}
