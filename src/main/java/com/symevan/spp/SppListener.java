/*
 * Callback contract for classic Bluetooth scan, connection, parsed data and card events. Unlike
 * the BLE form, it has no PIN pad event and no signal strength in onFindReader.
 */
package com.symevan.spp;

import android.bluetooth.BluetoothDevice;

import com.symevan.enums.CardDetected;

/**
 * SPP 事件监听的早期形式 (SppEventListener, SppScanListener 继承)
 */
public abstract class SppListener {

	public abstract void onStartedDiscovery();

	/** @return 是否已处理该设备 */
	public abstract boolean onFindReader(BluetoothDevice device);

	public abstract void onFinishedDiscovery();

	public abstract void onConnected();

	public abstract void onDisconnect();

	public abstract void onParseData(String result);

	public abstract void onCardDetected(CardDetected cardDetected);
}
