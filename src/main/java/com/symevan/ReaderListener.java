/*
 * Callbacks shared by both link types. parseData receives only replies that no
 * getDataWithCipherCode call is waiting for. cardDetected and pinPad get codes from the first byte
 * of frame types 01 and 02; codes that are not recognized are never delivered.
 */
package com.symevan;

import com.symevan.enums.CardDetected;
import com.symevan.enums.PinPadEvent;

/**
 * 读卡器事件 (BleListener 与 SppListener 共有的回调), 由 SwipeHandler 在主线程派发
 */
public interface ReaderListener {

	void startedDiscovery();

	void findReader(BluetoothBean bean);

	void finishedDiscovery();

	void connected();

	void disconnect();

	/** 读卡器对 writeCipherCode 指令的应答 (十六进制) */
	void parseData(String data);

	void cardDetected(CardDetected state);

	void pinPad(PinPadEvent pinPadEvent);
}
