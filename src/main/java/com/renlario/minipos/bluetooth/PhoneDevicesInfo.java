package com.renlario.minipos.bluetooth;

import android.os.Build;

/**
 * Which RFCOMM socket call suits the phone the SDK runs on.
 */
public class PhoneDevicesInfo {

	/**
	 * Before Android 2.3.3 (API 10) there is no public insecure socket call and SDP lookups are
	 * unreliable, so the hidden createInsecureRfcommSocket on the reader's fixed channel is used.
	 */
	public static boolean shouldUseFixChannel() {
		return Build.VERSION.SDK_INT < 10;
	}

	/**
	 * From Android 4.0.3 (API 15) on, a secure socket to the paired reader connects reliably;
	 * between 10 and 14 the insecure one is used.
	 */
	public static boolean shouldUseSecure() {
		return Build.VERSION.SDK_INT >= 15;
	}
}
