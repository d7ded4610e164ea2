/*
 * Classifies each device seen by a BLE scan and passes it to BluetoothHandler.findReader as a
 * BluetoothBean.
 */
package com.symevan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.symevan.enums.BluetoothType;

final class BleScanCallback implements BluetoothAdapter.LeScanCallback {
	
	private BluetoothHandler handler;
	
	BleScanCallback(BluetoothHandler handler) {
		this.handler = handler;
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// Names starting with one of the fixed prefixes, or with a non-empty custom SPP prefix
		// from the handler, are tagged SPP. Every other device, including one with no name, is
		// tagged BLE.
		if(device.getName() != null && (device.getName().startsWith("DB") || device.getName().startsWith("SZZCS") || device.getName().startsWith("Dual") || device.getName().startsWith("db") || device.getName().startsWith("XN2"))){
			handler.findReader(new BluetoothBean(device, BluetoothType.SPP));
		}else{
			if(device.getName() != null && !handler.getSppPrefix().equals("") && device.getName().startsWith(handler.getSppPrefix())){
				handler.findReader(new BluetoothBean(device, BluetoothType.SPP));
			}else{
				handler.findReader(new BluetoothBean(device, BluetoothType.BLE));
			}
		}
		
	}

}
