/*
 * Runs each job a screen does with the reader: finding it, connecting and remembering it, reading
 * its info, keys and lock, cards, PIN entry, MAC and encryption, EMV, and the app update check.
 * Each test goes through the handler h and the Settings that connect returns. It then checks
 * either the direct result or an event recorded by ReaderTestBase. Where possible, expected cipher
 * values are computed locally with tdes and signIn from the key constants below, so a wrong key or
 * mode shows up as a mismatch.
 */
package com.symevan;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.symevan.emv.EMVConstants;
import com.symevan.enums.PayCompany;
import com.symevan.utils.MessageDigestUtils;
import com.symevan.utils.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubs.zhongci.UpdateServer;
import stubs.zhongci.ZhongCiReader;

/** One test a reader job, through BluetoothHandler and Settings as a screen joins them. */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest extends ReaderTestBase {
	/**
	 * These are double-length keys of 32 hex digits (16 bytes), which tdes extends to three-key
	 * form. PAN is the default card's number, used wherever a PAN is sent or expected.
	 */
	static final String TMK = "11111111111111112222222222222222", PIK = "3333333333333333444444444444444A",
			MAK = "5555555555555555666666666666666B", TDK = "0123456789ABCDEF0123456789ABCDEF",
			DES = "0F1E2D3C4B5A69788796A5B4C3D2E1F0", PAN = ZhongCiReader.DEFAULT_CARD.pan;

	@Test
	public void job1_findsTheReaderByBleScan() {
		reader = ZhongCiReader.install(SPP_NAME, SPP_MAC);
		// The scan time is 1000 ms; after 200 ms the BLE scan has reported the reader but must not
		// have finished yet.
		h.setScanTime(1000);
		h.startDiscovery();
		idleFor(200);
		assertEquals("started", events.get(0));
		assertTrue(events.contains("find:" + SPP_NAME + ":BLE"));
		assertFalse(events.contains("finished"));
		h.startDiscovery(); // again while the BLE scan runs: classic discovery, the BLE scan still ends
		// This brings the looper clock to 1200 ms in all, past the scan time, so the BLE scan has
		// finished and its LE callback has been removed.
		idleFor(1000);
		assertTrue(events.contains("finished"));
		assertTrue(org.robolectric.Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		// Two finished events are expected, one for the BLE scan and one for the classic
		// discovery; the second ends on its own schedule, so the test waits for it in real time.
		waitUntil(() -> java.util.Collections.frequency(events, "finished") == 2, "classic discovery end");
	}

	@Test
	public void job2_connectsAndRemembersTheReader() {
		connect(SPP_NAME, SPP_MAC);
		assertTrue(h.isConnected());
		assertNotNull(h.shareSppInstance());
		// onDestory writes the remembered readers to the BluetoothHandler preferences under beans,
		// and the stored text names both the MAC and the SPP type.
		h.onDestory();
		String beans = RuntimeEnvironment.getApplication().getSharedPreferences("BluetoothHandler", 0)
				.getString("beans", "");
		assertTrue(beans, beans.contains(SPP_MAC) && beans.contains("SPP"));
	}

	@Test
	public void job2_bleLinkReportsPowerOffAsDisconnect() {
		connect(BLE_NAME, BLE_MAC);
		assertNotNull(h.shareBleInstance());
		// Powering the reader off must arrive as the disconnect callback and clear isConnected.
		reader.powerOff();
		waitFor("disconnect");
		assertFalse(h.isConnected());
	}

	@Test
	public void job3_readerInfoAndModes() throws Exception {
		Settings s = connect(SPP_NAME, SPP_MAC);
		assertEquals("2001000123456789", s.getSN());
		// A serial number written through formatSN comes back from getSN without its padding.
		assertTrue(s.writeSN(s.formatSN("8800123")));
		assertEquals("8800123", s.getSN());
		assertEquals("50", s.getBattery());
		assertEquals("ffff9876543210e00000", s.getKSN());
		assertTrue(s.writeVersion());
		// writeVersion answers through parseData, with the version text hex-encoded.
		waitFor("data:" + StringUtils.convertStringToHex("FW:V2.1.0,HW:V1.2"));
		assertTrue(s.setTrackEncryptedMode(com.symevan.enums.TrackEncryptedMode.TRACK_ALL));
		assertTrue(s.writeBLEName("ZC-SHOP-7"));
		assertEquals("ZC-SHOP-7", reader.getDevice().getName());
		assertEquals("00", s.autoPowerOff(600));
	}

	@Test
	public void job4_keysAndLock() throws Exception {
		Settings s = connect(SPP_NAME, SPP_MAC);
		reader.insert(ZhongCiReader.DEFAULT_CARD);
		assertTrue(s.isCardHere());
		// Locking hides the card from isCardHere until an unlock with the right code. The two
		// codes tried differ only in their last byte.
		assertTrue(s.writeLock());
		assertFalse(s.isCardHere());
		s.writeUnlock("31 32 33 34 35 36 37 38 39 39");
		assertFalse(s.isCardHere());
		s.writeUnlock("31 32 33 34 35 36 37 38 39 30");
		assertTrue(s.isCardHere());
		assertTrue(s.writeTMK(PayCompany.DEFAULT, TMK));
		// Sign-in data built under PIK instead of the TMK just written is refused; the same keys
		// built under the TMK are accepted.
		assertFalse(s.writeSignIn(signIn(PIK, PIK, MAK)));
		assertTrue(s.writeSignIn(signIn(TMK, PIK, MAK)));
		assertTrue(s.writeTDK(PayCompany.BXS, TDK));
	}

	@Test
	public void job5_swipedAndInsertedCards() throws Exception {
		Settings s = connect(BLE_NAME, BLE_MAC);
		reader.swipe(ZhongCiReader.DEFAULT_CARD);
		waitFor("card:SWIPED");
		assertTrue(s.writeGetData());
		// The track data arrive as a parseData event, not as the return value of writeGetData.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return lastData() != null;
			}
		}, "track data");
		// ISO-8859-1 maps each byte to exactly one char, so the track text can be searched for the
		// PAN.
		String tracks = new String(StringUtils.convertHexToBytes(lastData()), "ISO-8859-1");
		assertTrue(tracks, tracks.contains(PAN + "=2912"));
		reader.insert(ZhongCiReader.DEFAULT_CARD);
		waitFor("card:INSERTED");
		assertEquals("02", s.writeDetectCard());
		// icReset and the SELECT APDU must both end with status word 9000, and the FCI must
		// contain the name the command selected.
		assertTrue(s.icReset().endsWith("9000"));
		String fci = s.getDataWithAPDU("00 a4 04 00 08 a0 00 00 03 33 01 01 01 00");
		assertTrue(fci, fci.contains("a000000333010101") && fci.endsWith("9000"));
		assertEquals("00", s.icOff());
	}

	@Test
	public void job6_pinTypedOnTheReader() throws Exception {
		Settings s = connect(SPP_NAME, SPP_MAC);
		// The key and the PAN go to the reader as space-separated hex bytes built by spaced.
		assertTrue(s.writeDESKey(spaced(DES)));
		assertTrue(s.writePAN(spaced(StringUtils.convertStringToHex(PAN))));
		assertEquals("00", s.pinOpen(Settings.PIN_TYPE_3DES));
		waitFor("pin:ENTER");
		assertEquals(6, s.getPinCount());
		// Decrypting getPinData under DES gives the same clear block that job7 gets from
		// getEncryptedPIN for PIN 123456, so the reader's own entry yields that PIN.
		assertEquals("06122662a9876fed", MessageDigestUtils.decodeTripleDES(s.getPinData(), DES));
		assertEquals("00", s.pinClose());
		events.clear();
		// On the BLE PIN pad path, getPinData returns the digits in clear. events was cleared
		// first so the earlier pin:ENTER cannot satisfy this wait.
		assertEquals("00", s.blePinOpen("0123456789"));
		waitFor("pin:ENTER");
		assertEquals("123456", s.getPinData());
		assertEquals("00", s.blePinClose());
	}

	@Test
	public void job7_macAndDataEncryption() throws Exception {
		Settings s = connect(SPP_NAME, SPP_MAC);
		s.writeTMK(PayCompany.DEFAULT, TMK);
		assertTrue(s.writeSignIn(signIn(TMK, PIK, MAK)));
		// The expected MAC is built this way: the 10 data bytes are zero-padded to 16 and
		// encrypted in CBC under MAK with a zero IV. The last 8-byte block (hex from position 16
		// on) is what getMacBlock must return.
		String cbc = tdes(true, MAK, "0102030405060708090a000000000000", true);
		assertEquals(cbc.substring(16), s.getMacBlock(PayCompany.DEFAULT, "0102030405060708090a"));
		s.writeTDK(PayCompany.DEFAULT, TDK);
		// Data encrypted for the company SLC still decrypt under the TDK written for DEFAULT.
		assertEquals("3132333435363738",
				MessageDigestUtils.decodeTripleDES(s.getEncryptedData(PayCompany.SLC, "3132333435363738"), TDK));
		String pin = s.getEncryptedPIN(PayCompany.DEFAULT, PAN, "123456");
		// The first 20 hex digits of the result are not part of the PIN block; the rest decrypts
		// under PIK to the same block as in job6.
		assertEquals("06122662a9876fed", MessageDigestUtils.decodeTripleDES(pin.substring(20), PIK));
	}

	@Test
	public void job8_emvOnTheHostAndOnTheReader() throws Exception {
		// The listener is set before connecting, so the EMV run that follows the card insert
		// reports to it.
		h.setEmvSwipeListener(new EmvSwipeControllerListener() {
			public void onEmvFinished(int status) {
				events.add("emv:" + status);
			}
		});
		Settings s = connect(SPP_NAME, SPP_MAC);
		reader.insert(ZhongCiReader.DEFAULT_CARD);
		waitFor("emv:" + EMVConstants.EMV_OK);
		// Tag 5A holds the PAN padded with F to whole bytes, and tag 57 starts with the PAN
		// followed by D2912; both come from the host-side EMV run.
		assertEquals(PAN + "F", h.getTLV("5A").getValue().toUpperCase());
		assertTrue(h.getTLV("57").getValue().toUpperCase().startsWith(PAN + "D2912"));
		// startEmv runs EMV on the reader itself, whose tags come back in lowercase.
		assertEquals("00", s.startEmv(0x0f));
		assertEquals(PAN.toLowerCase() + "f", s.getEmvTLVDataWithTag("5A"));
	}

	@Test
	public void job9_appUpdate() throws Exception {
		UpdateServer server = UpdateServer.start(UpdateServer.PORT);
		try {
			server.publish("com.velletix.com", 5, "2.0.0", "new", "APK-BYTES".getBytes());
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			// The installed version 1.0.0 is older than the published 2.0.0, so an update dialog
			// is expected. join and idleFor let the dialog posted to the main looper show.
			Thread t = new VersionCheckThread(activity, "com.velletix.com", "1.0.0", new Handler(Looper.getMainLooper()));
			t.start();
			t.join();
			idleFor(10);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			// With external storage mounted, confirming downloads the APK. It then starts an
			// install intent for the saved file, named from the package and the version.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			final org.robolectric.shadows.ShadowApplication app = org.robolectric.Shadows
					.shadowOf(RuntimeEnvironment.getApplication());
			final Intent[] started = new Intent[1];
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					started[0] = app.getNextStartedActivity();
					return started[0] != null;
				}
			}, "install");
			assertEquals("application/vnd.android.package-archive", started[0].getType());
			File apk = new File(started[0].getData().getPath());
			assertEquals("com.velletix.com-2.0.0.apk", apk.getName());
			assertEquals("APK-BYTES", new String(Files.readAllBytes(apk.toPath())));
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED); // any browser may open the link
			// With storage unmounted, the same button opens a view intent with no component, aimed
			// at the download URL.
			new UpdateDialogClickListener(activity).onClick(dialog, DialogInterface.BUTTON_POSITIVE);
			Intent view = app.getNextStartedActivity();
			assertNull(view.getComponent());
			assertTrue(view.getDataString(), view.getDataString().endsWith("download/" + apk.getName()));
		} finally {
			// Stopping the server in finally frees UpdateServer.PORT even when an assertion fails.
			server.stop();
		}
	}
}
