/*
 * Fields are stored as text in a TreeMap, so GetBuf writes them in ascending field order, the same
 * order the bitmap lists them in. parse walks the bitmap and uses the same SPEC table. Both
 * methods rely on the static head, so setHead changes the TPDU that is built and also the number
 * of bytes parse skips.
 */
package com.syberex.sdk;

import java.io.ByteArrayOutputStream;
import java.util.TreeMap;

/**
 * ISO 8583 报文(银联POS格式)：TPDU(5) 消息类型(2,BCD) 位图(8) 各域。
 * 数字域为BCD(定长右对齐左补0，变长左对齐右补0)，变长域的长度为BCD(两位一字节，三位两字节)。
 * 域值以字符串保存：数字、字符域为其文字，二进制域为十六进制文字。
 */
public class ISO8583 {
	/** 'n' BCD, 'z' track (BCD, '=' as D), 'a' ASCII, 'b' binary; len 0 = LLVAR, -1 = LLLVAR. */
	private static final Object[][] SPEC = { { 2, 'n', 0 }, { 3, 'n', 6 }, { 4, 'n', 12 }, { 11, 'n', 6 },
			{ 12, 'n', 6 }, { 13, 'n', 4 }, { 14, 'n', 4 }, { 22, 'n', 3 }, { 23, 'n', 3 }, { 25, 'n', 2 },
			{ 26, 'n', 2 }, { 32, 'n', 0 }, { 35, 'z', 0 }, { 36, 'z', -1 }, { 37, 'a', 12 }, { 38, 'a', 6 },
			{ 39, 'a', 2 }, { 41, 'a', 8 }, { 42, 'a', 15 }, { 44, 'a', 0 }, { 48, 'n', -1 }, { 49, 'a', 3 },
			{ 52, 'b', 8 }, { 53, 'n', 16 }, { 54, 'a', -1 }, { 55, 'b', -1 }, { 60, 'n', -1 }, { 61, 'n', -1 },
			{ 62, 'b', -1 }, { 63, 'a', -1 }, { 64, 'b', 8 } };
	private static byte[] head = Util.HexToBin("6000000000");

	public String msgType;
	private TreeMap<Integer, String> fields = new TreeMap<Integer, String>();

	public ISO8583(String msgType) {
		this.msgType = msgType;
	}

	/** TPDU，十六进制文字，如 "6000030000"。 */
	public static void setHead(String tpdu) {
		head = Util.HexToBin(tpdu);
	}

	public void setField(int no, String value) {
		if (value == null)
			fields.remove(no);
		else
			fields.put(no, value);
	}

	public void setField(int no, byte[] value) {
		setField(no, value == null ? null : Util.B2Hex(value));
	}

	public String getField(int no) {
		return fields.get(no);
	}

	/** 二进制域的字节；无此域为null。 */
	public byte[] getFieldBytes(int no) {
		String v = fields.get(no);
		return v == null ? null : Util.HexToBin(v);
	}

	private static Object[] spec(int no) {
		for (Object[] s : SPEC)
			if ((Integer) s[0] == no)
				return s;
		throw new IllegalArgumentException("不支持的8583域:" + no);
	}

	public byte[] GetBuf() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(head, 0, head.length);
		out.write(bcd(msgType, false), 0, 2);
		byte[] bitmap = new byte[8];
		for (int no : fields.keySet())
			bitmap[(no - 1) / 8] |= 0x80 >> ((no - 1) % 8);
		out.write(bitmap, 0, 8);
		for (int no : fields.keySet()) {
			Object[] s = spec(no);
			char t = (Character) s[1];
			int len = (Integer) s[2];
			String v = fields.get(no);
			// Variable-length BCD values are left-justified and padded on the right; fixed-length
			// ones are padded on the left.
			byte[] b = t == 'a' ? v.getBytes() : t == 'b' ? Util.HexToBin(v) : bcd(v, len <= 0);
			// The length prefix counts digits for 'n' and 'z' fields, and bytes for 'a' and 'b'
			// fields.
			int cnt = t == 'a' || t == 'b' ? b.length : v.length();
			// LLVAR writes the count as one BCD byte, and LLLVAR as two, so 123 becomes 0x01 0x23.
			if (len == 0)
				out.write(bcd(String.format("%02d", cnt), false), 0, 1);
			else if (len < 0)
				out.write(bcd(String.format("%04d", cnt), false), 0, 2);
			else if (t == 'a' && b.length != len)
				b = String.format("%-" + len + "s", v).substring(0, len).getBytes();
			else if (t == 'n' && v.length() != len)
				b = bcd(String.format("%" + len + "s", v).replace(' ', '0'), false);
			out.write(b, 0, b.length);
		}
		return out.toByteArray();
	}

	/** Reads a message that starts with the TPDU; null when it is cut short or has unknown fields. */
	public static ISO8583 parse(byte[] buf) {
		try {
			int pos = head.length;
			// The start offset comes from the current head length, so setHead has to match the
			// incoming TPDU size.
			ISO8583 m = new ISO8583(Util.BinToHex(buf, pos, 2));
			pos += 2;
			int bm = pos;
			pos += 8;
			// Bit 1 is never examined.
			for (int no = 2; no <= 64; no++) {
				if ((buf[bm + (no - 1) / 8] & (0x80 >> ((no - 1) % 8))) == 0)
					continue;
				Object[] s = spec(no);
				char t = (Character) s[1];
				int len = (Integer) s[2];
				if (len == 0)
					len = Integer.parseInt(Util.BinToHex(buf, pos++, 1));
				else if (len < 0) {
					len = Integer.parseInt(Util.BinToHex(buf, pos, 2));
					pos += 2;
				}
				if (t == 'a') {
					m.fields.put(no, new String(buf, pos, len));
					pos += len;
				} else if (t == 'b') {
					m.fields.put(no, Util.BinToHex(buf, pos, len));
					pos += len;
				} else {
					// For example 19 digits take 10 bytes; left-justified fields drop the trailing
					// pad nibble and fixed fields drop the leading one.
					int blen = (len + 1) / 2;
					String d = Util.BinToHex(buf, pos, blen);
					boolean left = (Integer) s[2] <= 0;
					d = left ? d.substring(0, len) : d.substring(d.length() - len);
					m.fields.put(no, t == 'z' ? d.replace('D', '=') : d);
					pos += blen;
				}
			}
			return m;
		} catch (Exception e) {
			HXPos.logcat("8583解析错误:" + e.getMessage());
			return null;
		}
	}

	private static byte[] bcd(String digits, boolean left) {
		String d = digits.replace('=', 'D');
		if (d.length() % 2 != 0)
			d = left ? d + "0" : "0" + d;
		return Util.HexToBin(d);
	}
}
