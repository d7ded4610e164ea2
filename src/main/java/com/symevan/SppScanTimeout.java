/*
 * Runs on its own thread, waiting SCAN_PERIOD and then stopping the handler's discovery receiver
 * and reporting the end of discovery. An interrupt only cuts the wait short.
 */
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
			Thread.sleep(handler.SCAN_PERIOD);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.e(BluetoothHandler.TAG, "SPP扫描结束...");
		handler._receiver.stop();
		handler.finishedDiscovery();
	}

}
