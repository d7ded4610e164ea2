package com.symevan;

import android.bluetooth.BluetoothDevice;

import com.symevan.ble.BleListener;
import com.symevan.enums.BluetoothType;
import com.symevan.enums.CardDetected;
import com.symevan.enums.PinPadEvent;

final class BleEventListener extends BleListener {
	
	private BluetoothHandler handler;
	
	BleEventListener(BluetoothHandler handler) {
		this.handler = handler;
	}

	@Override
	public void onStartedDiscovery() {
		
	}

	@Override
	public boolean onFindReader(BluetoothDevice device, int rssi) {
		return false;
	}

	@Override
	public void onFinishedDiscovery() {}

	@Override
	public void onConnected() {
		handler.connected(BluetoothType.BLE);
		if(handler.emv != null && handler.isConnected()){
			handler.commitPreferences(handler.emv);
		}
		if(handler.bluetoothSearchThread != null && handler.bluetoothSearchThread.isConnected()){
			handler.bluetoothSearchThread.onDestroy();
			handler.bluetoothSearchThread = null;	
		}
	}

	@Override
	public void onDisconnect() {
		handler.disconnect();
	}

	@Override
	public void onParseData(String result) {
		handler.parseData(result);
	}

	@Override
	public void onCardDetected(CardDetected cardDetected) {
		handler.cardDetected(cardDetected);
	}

	@Override
	public void onPinPad(PinPadEvent event) {
		handler.pinPad(event);
	}

}
