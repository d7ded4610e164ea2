/*
 * Callback set implemented by the app. TPos.event delivers bank host outcomes through onRecvData
 * on the HXPos.mHnd handler.
 */
package com.syberex.sdk.listener;

/**
 * 刷卡器事件回调，由调用SDK的界面实现。
 */
public interface PosEvent {
	/**
	 * type 0: data is a reply from the reader (read it with HXPos.Parse); 1: a frame could not be
	 * decoded (data is null); 1000 and up: events of the bank host exchange (HXPos.EVT_*, NOTIFY_*).
	 */
	void onRecvData(int type, byte[] data);

	void OnLogInfo(String info);

	/** true when the reader is plugged in (audio) or connected (Bluetooth). */
	void OnPosConnect(boolean connected);
}
