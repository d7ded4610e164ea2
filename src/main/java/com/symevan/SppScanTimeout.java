package com.symevan;

import android.util.Log;

final class SppScanTimeout implements Runnable {
	
	private BluetoothHandler handler;
	
	SppScanTimeout(BluetoothHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(handler.sppScanTimeout);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.e(BluetoothHandler.TAG, "SPP扫描结束...");
		handler.spp.stop();
		handler.finishedDiscovery();
	}

}
