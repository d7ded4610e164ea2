/*
 * Card events keyed by the reader's event code. valueOf(int) maps a code back to its constant.
 */
package com.symevan.enums;

/**
 * 读卡器上报的卡片事件, code 为读卡器事件帧中的编码
 */
public enum CardDetected {
	/** 刷磁条卡 */
	SWIPED(0x01),
	/** 插入IC卡 */
	INSERTED(0x02),
	/** 拔出IC卡 */
	REMOVED(0x03),
	/** 刷卡失败 */
	BAD_SWIPE(0x04);

	private final int code;

	CardDetected(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Linear search over the constants. An unknown code returns null instead of throwing, so
	 * callers must check for it.
	 */
	public static CardDetected valueOf(int code) {
		for (CardDetected c : values()) {
			if (c.code == code) {
				return c;
			}
		}
		return null;
	}
}
