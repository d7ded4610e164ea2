/*
 * Builds a print template line by line; each line is encoded when it is added. toBytes prefixes
 * the prebuilt lines with the index and the line count.
 */
package com.syberex.sdk;

import java.util.ArrayList;

/**
 * 打印模板：保存在刷卡器中，按索引引用。每行有行类型(HXPos.PRT_LINE_*)、字号(HXPos.PRT_FONT_SIZE_*)
 * 与文字，文字中的 "%s" 由打印时的 PrintLines 依次填入。
 */
public class PrintTemplate {
	public int index;
	private ArrayList<byte[]> lines = new ArrayList<byte[]>();

	public PrintTemplate(int index) {
		this.index = index;
	}

	public PrintTemplate addLine(int lineType, int fontSize, String text) {
		try {
			byte[] t = text.getBytes("gb2312");
			// Each stored line is already in wire form: type, font, text length, then the text.
			// Text of 256 bytes or more does not fit in the length byte.
			byte[] l = new byte[t.length + 3];
			l[0] = (byte) lineType;
			l[1] = (byte) fontSize;
			l[2] = (byte) t.length;
			System.arraycopy(t, 0, l, 3, t.length);
			lines.add(l);
		} catch (Exception e) {
			// If a line cannot be encoded, it is dropped and the method still returns this.
			HXPos.logcat("模板行编码错误");
		}
		return this;
	}

	/** index(1) count(1) then per line: type(1) font(1) len(1) GB2312 text. Null above 508 bytes. */
	public byte[] toBytes() {
		int size = 2;
		for (byte[] l : lines)
			size += l.length;
		if (size > 508)
			return null;
		byte[] res = new byte[size];
		res[0] = (byte) index;
		res[1] = (byte) lines.size();
		int pos = 2;
		for (byte[] l : lines) {
			System.arraycopy(l, 0, res, pos, l.length);
			pos += l.length;
		}
		return res;
	}
}
