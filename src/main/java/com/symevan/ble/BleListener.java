/*
 * Callback contract for BLE scan, connection, parsed data, card and PIN pad events. Every method
 * is abstract, so a subclass must implement all of them.
 */
package com.symevan.ble;

import android.bluetooth.BluetoothDevice;

import com.symevan.enums.CardDetected;
import com.symevan.enums.PinPadEvent;

/**
 * BLE 事件监听的早期形式 (BleEventListener 继承)
 */
public abstract class BleListener {

	public abstract void onStartedDiscovery();

	/** @return 是否已处理该设备 */
	public abstract boolean onFindReader(BluetoothDevice device, int rssi);

	public abstract void onFinishedDiscovery();

	public abstract void onConnected();

	public abstract void onDisconnect();

	public abstract void onParseData(String result);

	public abstract void onCardDetected(CardDetected cardDetected);

	public abstract void onPinPad(PinPadEvent event);
}
