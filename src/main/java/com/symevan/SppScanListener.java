/*
 * Used during classic SPP discovery only to sort found devices; every other callback is empty.
 */
package com.symevan;

import android.bluetooth.BluetoothDevice;

import com.symevan.enums.BluetoothType;
import com.symevan.enums.CardDetected;
import com.symevan.spp.SppListener;

/**
 * spp 扫描中转广播监听
 *
 */
final class SppScanListener extends SppListener {
	
	private BluetoothHandler handler;
	
	SppScanListener(BluetoothHandler handler) {
		this.handler = handler;
	}
	
	@Override
	public void onFinishedDiscovery() {}

	@Override
	public void onStartedDiscovery() {}
	
	@Override
	public boolean onFindReader(BluetoothDevice device) {
		String name = device.getName();
		// Follows the BLE scan callback's prefix rules except that Dual is not matched here. Known
		// or custom SPP prefixes give an SPP bean, and anything else, including a nameless device,
		// gives a BLE bean.
		if(name != null && (name.startsWith("SZZCS") || name.startsWith("DB") || name.startsWith("db")  || device.getName().startsWith("XN2"))){
			handler.findReader(new BluetoothBean(device, BluetoothType.SPP));
		}else{
			if(device.getName() != null && !handler.getSppPrefix().equals("") && device.getName().startsWith(handler.getSppPrefix())){
				handler.findReader(new BluetoothBean(device, BluetoothType.SPP));
			}else{
				handler.findReader(new BluetoothBean(device, BluetoothType.BLE));
			}
		}
		// Always returns true, unlike the event listener, which returns false.
		return true;
	}

	@Override
	public void onParseData(String result) {
		
	}

	@Override
	public void onConnected() {
		
	}

	@Override
	public void onDisconnect() {
		
	}

	@Override
	public void onCardDetected(CardDetected cardDetected) {
		
	}
}
