/*
 * Forwards SPP link events to BluetoothHandler, without the PIN pad event or the closing of
 * another link. On connect it reports the SPP type and, if a device is selected and the link is
 * up, saves it with commitPreferences. The discovery callbacks are empty, and onFindReader returns
 * false.
 */
package com.symevan;

import android.bluetooth.BluetoothDevice;

import com.symevan.enums.BluetoothType;
import com.symevan.enums.CardDetected;
import com.symevan.spp.SppListener;

final class SppEventListener extends SppListener {
	
	private BluetoothHandler handler;
	
	SppEventListener(BluetoothHandler handler) {
		this.handler = handler;
	}
	
	@Override
	public void onStartedDiscovery() {}

	@Override
	public boolean onFindReader(BluetoothDevice device) {
		return false;
	}

	@Override
	public void onFinishedDiscovery() {}

	@Override
	public void onConnected() {
		handler.connected(BluetoothType.SPP);
		if(handler._bean != null && handler.isConnected()){
			handler.commitPreferences(handler._bean);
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

}
