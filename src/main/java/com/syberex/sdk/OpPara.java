/*
 * Builds the parameter bytes for reader commands; an OpPara pairs one command code with such bytes
 * as one item of a combined command. Each static builder writes its fixed bytes and
 * length-prefixed fields into a 64-byte scratch buffer through put, then trims the result with
 * cut. A null return means the input was rejected.
 */
package com.syberex.sdk;

/**
 * 指令参数的组装。组合指令(SendZuHe)的每一项是一个OpPara：mType为指令码，mParam为该指令的参数。
 * 变长部分都是一字节长度加内容。
 */
public class OpPara {
	public int mType;
	public byte[] mParam;

	public OpPara(int type, byte[] param) {
		mType = type;
		mParam = param;
	}

	/**
	 * 刷卡参数: timeout, key index, rand len + rand, flags (bit0 MKSI, bit1 valid date, bit2 display
	 * parameters), track DES mode, amount len + ASCII amount, hint len + GB2312 hint. Null when rand
	 * is not 8 bytes, the amount exceeds 12 digits or the hint 32 bytes.
	 */
	public static byte[] NewSwipeCardOpParam(byte timeoutsec, byte workkeyflag, byte[] rand, boolean needMKSI,
			boolean needValidDate, boolean needDispPara, byte[] TopLimitAmount, byte desmode, String addinfo) {
		byte[] info;
		try {
			// A null hint is sent as an empty field (length byte 0); if the hint cannot be
			// encoded, the whole result is null.
			info = addinfo == null ? new byte[0] : addinfo.getBytes("gb2312");
		} catch (Exception e) {
			return null;
		}
		if ((rand != null && rand.length != 8) || (TopLimitAmount != null && TopLimitAmount.length > 12)
				|| info.length > 32)
			return null;
		// Largest accepted input: 1 + 1 + 9 (rand) + 1 + 1 + 13 (amount) + 33 (hint) = 59 bytes,
		// which fits in 64.
		byte[] buf = new byte[64];
		int pos = 0;
		buf[pos++] = timeoutsec;
		buf[pos++] = workkeyflag;
		pos = put(buf, pos, rand);
		// Example: with only needMKSI and needDispPara set, this byte is 1 | 4 = 5.
		buf[pos++] = (byte) ((needMKSI ? 1 : 0) | (needValidDate ? 2 : 0) | (needDispPara ? 4 : 0));
		buf[pos++] = desmode;
		pos = put(buf, pos, TopLimitAmount);
		pos = put(buf, pos, info);
		return cut(buf, pos);
	}

	/** 输入金额参数: timeout, 最多位数(1-12)，否则null。 */
	public static byte[] NewInputMeonyParam(byte timeoutsec, byte wx) {
		if (wx < 1 || wx > 12)
			return null;
		return new byte[] { timeoutsec, wx };
	}

	/**
	 * 输入密码参数: timeout, key index, rand len + rand, PAN mode (HXPos.INPUTPASS_*), amount len +
	 * ASCII amount, PAN len + PAN (8 bytes, needed for INPUTPASS_WITH_PAN_FROM_VCMD_PARAM).
	 */
	public static byte[] NewInputPassParam(byte timeoutsec, byte workkeyflag, byte[] rand, byte needPAN,
			byte[] amount, byte[] PAN) {
		if (needPAN == HXPos.INPUTPASS_WITH_PAN_FROM_VCMD_PARAM && PAN == null)
			return null;
		// Nothing here limits the sizes of rand, amount or PAN; together with their length bytes
		// and the three fixed bytes, they must fit in 64 bytes.
		byte[] buf = new byte[64];
		int pos = 0;
		buf[pos++] = timeoutsec;
		buf[pos++] = workkeyflag;
		pos = put(buf, pos, rand);
		buf[pos++] = needPAN;
		pos = put(buf, pos, amount);
		pos = put(buf, pos, PAN);
		return cut(buf, pos);
	}

	private static int put(byte[] buf, int pos, byte[] v) {
		// Null and empty fields both encode as a single 0 byte. The length is cast to one byte, so
		// a field must stay under 256 bytes.
		buf[pos++] = (byte) (v == null ? 0 : v.length);
		if (v != null) {
			System.arraycopy(v, 0, buf, pos, v.length);
			pos += v.length;
		}
		return pos;
	}

	private static byte[] cut(byte[] buf, int len) {
		byte[] res = new byte[len];
		System.arraycopy(buf, 0, res, 0, len);
		return res;
	}
}
