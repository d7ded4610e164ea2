/*
 * Ends a BLE scan if one is still running: it clears isScaning, stops the LE scan with the shared
 * callback, then starts the SPP scan.
 */
package com.symevan;

import android.util.Log;

final class BleScanStopper implements Runnable {
	
	private BluetoothHandler handler;
	
	BleScanStopper(BluetoothHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		Log.e(BluetoothHandler.TAG, "BLE扫描结束...");
		if(handler.isScaning){
			handler.isScaning = false;
			handler.mBluetoothAdapter.stopLeScan(handler.mLeScanCallback);
			handler.sppScan();
		}
	}

}
