/*
 * Gives every reader test one BluetoothHandler whose callbacks append short text events to events.
 * It also provides helpers to connect a ZhongCiReader, to wait on events while running the main
 * looper, and to compute 3DES values for expected results. Tests check behaviour by looking for
 * event strings such as "connected:SPP" or "pin:ENTER". tearDown destroys the handler and shuts
 * the reader down after each test.
 */
package com.symevan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.symevan.enums.BluetoothType;
import com.symevan.enums.CardDetected;
import com.symevan.enums.PinPadEvent;
import com.symevan.utils.StringUtils;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.zhongci.ZhongCiReader;

/** A BluetoothHandler as a screen subclasses it, recording its callbacks, against the ZhongCi reader stand-in. */
abstract class ReaderTestBase {
	/**
	 * In connect, only SPP_NAME counts as an SPP reader; any other name is expected to connect
	 * over BLE.
	 */
	static final String SPP_NAME = "SZZCS-0001", SPP_MAC = "00:11:22:33:44:01";
	static final String BLE_NAME = "ZC-BLE-02", BLE_MAC = "00:11:22:33:44:02";

	/**
	 * A CopyOnWriteArrayList lets the test thread scan the list while callbacks add to it,
	 * possibly from another thread.
	 */
	final List<String> events = new CopyOnWriteArrayList<String>();
	ZhongCiReader reader;
	/**
	 * Each callback records a single string: a fixed word, then the type or name after a colon,
	 * such as "find:SZZCS-0001:SPP" or "card:INSERTED".
	 */
	final BluetoothHandler h = new BluetoothHandler(RuntimeEnvironment.getApplication()) {
		public void startedDiscovery() { events.add("started"); }
		public void findReader(BluetoothBean b) { events.add("find:" + b.getDevice().getName() + ":" + b.getType()); }
		public void finishedDiscovery() { events.add("finished"); }
		public void disconnect() { events.add("disconnect"); }
		public void connected(BluetoothType t) { events.add("connected:" + t); }
		public void cardDetected(CardDetected s) { events.add("card:" + s); }
		public void parseData(String d) { events.add("data:" + d); }
		public void pinPad(PinPadEvent e) { events.add("pin:" + e); }
	};

	@After
	public void tearDown() {
		h.onDestory();
		if (reader != null) {
			reader.shutdown();
		}
	}

	Settings connect(String name, String mac) {
		reader = ZhongCiReader.install(name, mac);
		h.connect(mac);
		waitFor("connected:" + (name.equals(SPP_NAME) ? "SPP" : "BLE"));
		return h.shareSettingsInstance();
	}

	/** Runs the main looper until the event is recorded (5 s at most) */
	void waitFor(final String event) {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return events.contains(event);
			}
		}, event);
	}

	/**
	 * Checks the condition, then runs the main looper and sleeps 10 ms, repeating until the
	 * condition holds or 5 s pass. AssertionError is rethrown as is, so a timeout or a failed
	 * assertion inside the condition is not wrapped in a RuntimeException.
	 */
	static void waitUntil(Callable<Boolean> c, String what) {
		long end = System.currentTimeMillis() + 5000;
		try {
			while (!c.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting for " + what);
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static String tdes(boolean enc, String key, String data, boolean cbc) throws Exception {
		// A 16-byte key becomes 24 bytes by repeating its first 8 bytes, the K1 K2 K1 form DESede
		// takes. NoPadding needs data in whole 8-byte blocks, and CBC uses a zero IV.
		byte[] k = StringUtils.convertHexToBytes(key + key.substring(0, 16));
		javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(cbc ? "DESede/CBC/NoPadding" : "DESede/ECB/NoPadding");
		javax.crypto.SecretKey sk = new javax.crypto.spec.SecretKeySpec(k, "DESede");
		if (cbc) {
			c.init(enc ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE, sk,
					new javax.crypto.spec.IvParameterSpec(new byte[8]));
		} else {
			c.init(enc ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE, sk);
		}
		return StringUtils.convertBytesToHex(c.doFinal(StringUtils.convertHexToBytes(data)));
	}

	/** Sign-in data: each key under the TMK followed by its check value */
	static String signIn(String tmk, String... keys) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String k : keys) {
			// For each key this appends 32 hex digits of the key encrypted in ECB under the TMK,
			// then the first 8 hex digits of a zero block encrypted under the key itself. Three
			// keys therefore give 120 digits.
			sb.append(tdes(true, tmk, k, false)).append(tdes(true, k, "0000000000000000", false).substring(0, 8));
		}
		return sb.toString();
	}

	static String spaced(String hex) {
		// Puts a space after every two hex digits and trims the trailing one: "0F1E" becomes "0F
		// 1E".
		return hex.replaceAll("..", "$0 ").trim();
	}

	/** The value of the last parseData event */
	String lastData() {
		// Scans from the end so the newest data event wins; substring(5) drops the "data:" prefix.
		for (int i = events.size() - 1; i >= 0; i--) {
			if (events.get(i).startsWith("data:")) {
				return events.get(i).substring(5);
			}
		}
		return null;
	}
}
