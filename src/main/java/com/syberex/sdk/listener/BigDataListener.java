package com.syberex.sdk.listener;

/**
 * 大数据发送的进度与结果。
 */
public interface BigDataListener {
	/** 201 (HXPos.SUCC_SAVE_BIG_DATA) on success, otherwise an HXPos.ERR_ code. */
	void OnFinish(int result);

	/** Zero-based packet index and packet count. */
	void OnProgress(int pakNo, int pakCnt);
}
