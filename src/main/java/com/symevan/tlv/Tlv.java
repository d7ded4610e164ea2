/*
 * Holds one BER-TLV element as hex strings, and parses byte buffers into a map keyed by tag.
 * Constructed templates are entered recursively, so only primitive elements are stored.
 */
package com.symevan.tlv;

import com.symevan.utils.StringUtils;

import java.util.Map;

/**
 * BER-TLV 数据元 (EMV 标签), 标签为大写十六进制, 值为十六进制
 */
public class Tlv {

	private final String tag;

	private final String value;

	public Tlv(String tag, String value) {
		// Tags are uppercased, so map keys match lookups such as 9F38 whatever case the hex was
		// produced in.
		this.tag = tag.toUpperCase();
		this.value = value;
	}

	public String getTag() {
		return tag;
	}

	/** 值的字节数 */
	public int getLength() {
		return value.length() / 2;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return tag + " " + getLength() + " " + value;
	}

	/**
	 * 解析 BER-TLV 数据, 把其中的基本数据元 (包括复合模板 70/77/6F/A5 等内部的) 放入 into
	 *
	 * @return 数据格式正确时为 true
	 */
	public static boolean parse(byte[] data, int offset, int end, Map<String, Tlv> into) {
		int i = offset;
		while (i < end) {
			// 0x00 and 0xff bytes between elements are skipped.
			if ((data[i] & 0xff) == 0x00 || (data[i] & 0xff) == 0xff) {
				i++; // 填充字节
				continue;
			}
			int tagStart = i;
			// Bit 0x20 of the first tag byte marks a constructed element, whose value is parsed
			// recursively into the same map.
			boolean constructed = (data[i] & 0x20) != 0;
			// If the low five bits are all set, the tag has more bytes: following bytes belong to
			// it while bit 0x80 is set, so 9F 38 is one tag.
			if ((data[i] & 0x1f) == 0x1f) {
				do {
					i++;
				} while (i < end && (data[i] & 0x80) != 0);
			}
			i++;
			if (i >= end) {
				return false;
			}
			byte[] tagBytes = new byte[i - tagStart];
			System.arraycopy(data, tagStart, tagBytes, 0, tagBytes.length);
			int len = data[i] & 0xff;
			i++;
			// Above 0x80, the low bits give the number of length bytes: 81 B4 means 180, and 82 01
			// 00 means 256.
			if (len > 0x80) {
				int n = len & 0x7f;
				len = 0;
				for (int k = 0; k < n; k++) {
					if (i >= end) {
						return false;
					}
					len = (len << 8) | (data[i++] & 0xff);
				}
			}
			// A length that runs past end makes the whole parse return false. Elements already
			// stored stay in into.
			if (i + len > end) {
				return false;
			}
			if (constructed) {
				if (!parse(data, i, i + len, into)) {
					return false;
				}
			} else {
				byte[] v = new byte[len];
				System.arraycopy(data, i, v, 0, len);
				Tlv tlv = new Tlv(StringUtils.convertBytesToHex(tagBytes), StringUtils.convertBytesToHex(v));
				// A repeated tag replaces the earlier entry.
				into.put(tlv.getTag(), tlv);
			}
			i += len;
		}
		return true;
	}
}
