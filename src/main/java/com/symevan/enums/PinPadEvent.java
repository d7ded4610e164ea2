/*
 * PIN pad events keyed by the reader's event code.
 */
package com.symevan.enums;

/**
 * 读卡器密码键盘事件, code 为读卡器事件帧中的编码
 */
public enum PinPadEvent {
	/** 输入了一位密码 */
	KEY_PRESSED(0x01),
	/** 删除一位 */
	KEY_CLEARED(0x02),
	/** 确认 */
	ENTER(0x03),
	/** 取消 */
	CANCEL(0x04),
	/** 输入超时 */
	TIMEOUT(0x05);

	private final int code;

	PinPadEvent(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * An unknown code gives null. This overloads the enum's built-in valueOf(String) rather than
	 * replacing it.
	 */
	public static PinPadEvent valueOf(int code) {
		for (PinPadEvent e : values()) {
			if (e.code == code) {
				return e;
			}
		}
		return null;
	}
}
