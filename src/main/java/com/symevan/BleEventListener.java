/*
 * Forwards BLE link events to BluetoothHandler, with connection, disconnect, incoming data, card
 * detection and PIN pad events each mapping to one handler call. The discovery callbacks do
 * nothing, and onFindReader returns false.
 */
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
		// After a BLE connect, the selected device is saved to preferences, and any SPP link still
		// open is destroyed and cleared so that only the BLE link remains.
		if(handler._bean != null && handler.isConnected()){
			handler.commitPreferences(handler._bean);
		}
		if(handler._spp != null && handler._spp.isConnected()){
			handler._spp.onDestroy();
			handler._spp = null;	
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
