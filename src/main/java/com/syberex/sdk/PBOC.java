/*
 * Collects EMV tag values from GENERATE AC replies into one shared map and re-encodes some of them
 * as field 55. AddGenACReturnData may be called several times, and a tag stays in the map until a
 * later reply overwrites it. makePBOC8583Field55 reads the map in FIELD55_TAGS order and skips
 * tags that are not present.
 */
package com.syberex.sdk;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * PBOC(IC卡)交易数据：收集刷卡器 GENERATE AC 返回的 TLV 数据，组成 8583 的 55 域。
 */
public class PBOC {
	/** 55域的标签及顺序。 */
	static final String[] FIELD55_TAGS = { "9F26", "9F27", "9F10", "9F37", "9F36", "95", "9A", "9C", "9F02",
			"5F2A", "82", "9F1A", "9F03", "9F33", "9F34", "9F35", "9F1E", "84", "9F09", "9F41" };
	private static PBOC obj = null;
	private HashMap<String, byte[]> tags = new HashMap<String, byte[]>();

	public static PBOC getObj() {
		if (obj == null)
			obj = new PBOC();
		return obj;
	}

	/** 读入 BER-TLV 数据(标签1或2字节，长度1字节或81加1字节)，同名标签以后到的为准。 */
	public void AddGenACReturnData(byte[] data) {
		int pos = 0;
		while (pos < data.length) {
			// If the low five bits of the first byte are all set, the tag is two bytes long. For
			// example, 0x9F & 0x1F = 0x1F gives two bytes, and 0x95 & 0x1F = 0x15 gives one.
			int tl = (data[pos] & 0x1f) == 0x1f ? 2 : 1;
			// At least one byte must follow the tag for the length. Truncated data stops the
			// parse, and the tags read before it are kept.
			if (pos + tl >= data.length)
				break;
			String tag = Util.BinToHex(data, pos, tl);
			pos += tl;
			int len = Util.UnB(data[pos++]);
			if (len == 0x81 && pos < data.length)
				len = Util.UnB(data[pos++]);
			// A value that runs past the end stops the loop without storing that value.
			if (pos + len > data.length)
				break;
			byte[] v = new byte[len];
			System.arraycopy(data, pos, v, 0, len);
			tags.put(tag, v);
			pos += len;
		}
	}

	/** 按 FIELD55_TAGS 的顺序，把已有的标签编成 TLV。 */
	public byte[] makePBOC8583Field55() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String t : FIELD55_TAGS) {
			byte[] v = tags.get(t);
			if (v == null)
				continue;
			byte[] tb = Util.HexToBin(t);
			out.write(tb, 0, tb.length);
			// write(int) keeps only the low eight bits, so the output always uses a single-byte
			// length and never the 81 form.
			out.write(v.length);
			out.write(v, 0, v.length);
		}
		return out.toByteArray();
	}
}
