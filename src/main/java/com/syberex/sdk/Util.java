/*
 * Static helpers for converting between bytes, hex text and GBK strings, and for appending lines
 * to a daily log file.
 */
package com.syberex.sdk;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 字节、十六进制与字符串的转换，以及写日志文件。
 */
public class Util {

	/** 无符号字节值，0xFF 得 255。 */
	public static int UnB(byte b) {
		return b & 0xff;
	}

	/** 大写十六进制，不带分隔符：{0x1f,0xa0} 得 "1FA0"。 */
	public static String BinToHex(byte[] buf, int start, int len) {
		StringBuilder sb = new StringBuilder();
		// Reads buf[start] through buf[start + len - 1]; the caller must keep this range inside
		// buf.
		for (int i = start; i < start + len; i++)
			sb.append(toHex(buf[i]));
		return sb.toString();
	}

	public static String B2Hex(byte[] buf) {
		if (buf == null)
			return "";
		return BinToHex(buf, 0, buf.length);
	}

	/** 两个十六进制字符一字节，大小写均可；奇数长度时最后一个字符被忽略。 */
	public static byte[] HexToBin(String hex) {
		byte[] res = new byte[hex.length() / 2];
		for (int i = 0; i < res.length; i++)
			res[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return res;
	}

	public static String toHex(byte b) {
		// The mask keeps values from 0 to 255, so a negative byte such as 0xA0 prints as "A0"
		// rather than with a sign.
		return String.format("%02X", b & 0xff);
	}

	/** 按GBK解码（兼容ASCII）。 */
	public static String BytesToString(byte[] buf, int start, int len) {
		try {
			return new String(buf, start, len, "GBK");
		} catch (Exception e) {
			// Falls back to the platform default charset if GBK is not available.
			return new String(buf, start, len);
		}
	}

	public static String BytesToString(byte[] buf) {
		return BytesToString(buf, 0, buf.length);
	}

	/** 追加一行带时间的日志到 hxdebug 目录下当天的文件。 */
	public static void WriteLog2File(String txt) {
		try {
			Date now = new Date();
			// Opens in append mode, one file per day named yyyyMMdd.log. The hxdebug directory
			// must already exist; otherwise the failure is only logged.
			FileOutputStream out = new FileOutputStream("//mnt//sdcard//hxdebug//"
					+ new SimpleDateFormat("yyyyMMdd").format(now) + ".log", true);
			// The line is encoded with the platform default charset.
			out.write((new SimpleDateFormat("HH:mm:ss ").format(now) + txt + "\n").getBytes());
			out.close();
		} catch (Exception e) {
			HXPos.logcat("写日志失败:" + e.getMessage());
		}
	}
}
