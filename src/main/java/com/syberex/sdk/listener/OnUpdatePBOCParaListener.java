package com.syberex.sdk.listener;

/**
 * 更新PBOC证书或银行参数的结果。
 */
public interface OnUpdatePBOCParaListener {
	/** 200 certificates saved, 202 bank parameters saved, otherwise an HXPos.ERR_ code. */
	void onFinish(int result);
}
