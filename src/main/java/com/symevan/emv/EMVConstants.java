/*
 * Status codes stored in EMVHandler.status and passed to onEmvFinished. EMV_PROCESSING is the only
 * negative value.
 */
package com.symevan.emv;

/**
 * EMV 流程结果
 */
public final class EMVConstants {

	private EMVConstants() {
	}

	/** 进行中 */
	public static final int EMV_PROCESSING = -1;
	/** 读到卡号/二磁道 */
	public static final int EMV_OK = 0;
	/** 卡片不支持或数据不全 */
	public static final int EMV_FAIL = 1;
	/** 读卡器无应答或应答错误 */
	public static final int EMV_TIME_OUT = 2;
	/** 被取消 (拔卡/断开) */
	public static final int EMV_CANCEL = 3;
}
