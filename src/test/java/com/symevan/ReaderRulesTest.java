/*
 * Checks Settings, SwipeHandler and EMVHandler without a real link, plus BluetoothHandler's
 * routing by name and its failure paths. Link takes the place of the transport: it records each
 * command Settings writes and feeds a canned reply back through onBytes. This lets commands be
 * compared byte for byte and reply parsing be tested on fixed input. The routing and error tests
 * use h and the ZhongCiReader from ReaderTestBase instead.
 */
package com.symevan;

import static org.junit.Assert.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.symevan.emv.EMVHandler;
import com.symevan.enums.BluetoothType;
import com.symevan.enums.PayCompany;
import com.symevan.spp.SppHandler;
import com.symevan.utils.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import stubs.zhongci.ZhongCiReader;

/** The rules the jobs rest on: command building, reply checks, APDU reply unscrambling, routing, error paths. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest extends ReaderTestBase {

	/** A link that records each command and answers it with the next canned reply ("00" when none is left) */
	static class Link extends SwipeHandler {
		/**
		 * Holds the hex of every command written, in send order.
		 */
		final List<String> sent = new ArrayList<String>();
		/**
		 * Holds the reply bodies, taken from the front, one per command.
		 */
		final LinkedList<String> replies = new LinkedList<String>();

		Link(String... r) {
			super(RuntimeEnvironment.getApplication());
			for (String x : r) {
				replies.add(x);
			}
		}

		/**
		 * Always connected, so Settings never refuses to send for lack of a link.
		 */
		public boolean isConnected() {
			return true;
		}

		protected boolean writeBytes(byte[] d) {
			sent.add(StringUtils.convertBytesToHex(d));
			String r = replies.isEmpty() ? "00" : replies.poll();
			// The body is framed as a 00 byte, a two-byte length and the body itself: "0104" (2
			// bytes) becomes 00 0002 0104. onBytes gets it before writeBytes returns, on the
			// calling thread.
			byte[] b = StringUtils.convertHexToBytes("00" + String.format("%04x", r.length() / 2) + r);
			onBytes(b, b.length);
			return true;
		}

		public void onDestroy() {
		}
	}

	// ---- command building, with its length byte ----

	@Test
	public void commandsCarryTheLengthOfWhatFollows() {
		Link l = new Link();
		Settings s = new Settings(l);
		s.getDataWithAPDU(0, "00 84 00 00 08");
		s.writePAN("36 32");
		s.getMacBlock(PayCompany.DEFAULT, "0102030405060708", "1111111111111111");
		s.getEncryptedPIN(PayCompany.DEFAULT, "6222021234567890", "1234");
		s.startEmv("000100", "000000", 0x0f);
		s.getEmvTLVDataWithTag("9F26");
		s.blePinOpen("0123");
		s.writeSignIn("00112233445566778899");
		// Each command opens with the count of bytes after it: 09 before the nine bytes
		// 070300050084000008, and 03 before 0e3632.
		assertEquals("09070300050084000008", l.sent.get(0));
		assertEquals("030e3632", l.sent.get(1));
		// getMacBlock XORs the eight data bytes with its second argument before sending: 01 ^ 11 =
		// 10, 02 ^ 11 = 13, and so on up to 08 ^ 11 = 19.
		assertEquals("0c8003" + "0008" + "1013121514171619", l.sent.get(2));
		// The PIN command carries, as ASCII hex, the twelve PAN digits left of the last one
		// (202123456789 from 6222021234567890) followed by the PIN 1234. Its length 0x14 = 20
		// counts the 3 bytes before them, their 16 and the final 00.
		assertEquals("1480020c" + StringUtils.convertStringToHex("2021234567891234") + "00", l.sent.get(3));
		assertEquals("0d0700000001000000000000000f", l.sent.get(4));
		assertEquals("0407049f26", l.sent.get(5));
		assertEquals("080300020430313233", l.sent.get(6));
		assertEquals("0c800100112233445566778899", l.sent.get(7));
		// formatSN puts ff bytes after the digits up to a fixed length, then ends with d9 0000.
		assertEquals("1234ffffffffffffffffffffff" + "d9" + "0000", s.formatSN("1234").replace(" ", ""));
	}

	// ---- reply checks ----

	@Test
	public void repliesAreCheckedAndParsed() {
		// Replies are used in call order, one per command, so each assertion below consumes the
		// next reply.
		Settings s = new Settings(new Link("23ff06313233343536", "323f000000000000", "0104", "6f6b3f000000",
				"323f000000000000", "12345678900000000000000000000a00", "12345678900000000000000000001a00"));
		assertEquals("123456", s.getPinData());
		// The second reply is an error reply, so getPinData returns null instead of digits.
		assertNull(s.getPinData());
		assertEquals(4, s.getPinCount());
		// The first ICDetect reply succeeds; the error reply that follows makes the second call
		// fail.
		assertTrue(s.writeICDetect(true));
		assertFalse(s.writeICDetect(true));
		// The two serial replies share their leading digits and differ only in their last bytes.
		// Those bytes decide how many digits getSN keeps: ten in the first, nine in the second.
		assertEquals("1234567890", s.getSN());
		assertEquals("123456789", s.getSN());
		assertTrue(SwipeHandler.isErrorReply("33 3f 00 00 00 00 00 00"));
		EMVHandler emv = new EMVHandler(new Link(), null);
		// checkResponse fails when only the first byte changes, and it also fails for an error
		// reply.
		assertTrue(emv.checkResponse("026f019000"));
		assertFalse(emv.checkResponse("036f019000"));
		assertFalse(emv.checkResponse("323f000000000000"));
	}

	@Test
	public void apduRepliesAreUnscrambled() {
		Settings s = new Settings(new Link("023e6faf95" + "3f49434550", "323f000000000000"));
		// A scrambled APDU reply is unscrambled before getDataWithAPDU returns it, while an error
		// reply passes through unchanged.
		assertEquals("026f019000", s.getDataWithAPDU("00 b2 01 0c"));
		assertEquals("323f000000000000", s.getDataWithAPDU("00 b2 01 0c"));
	}

	// ---- BLE / SPP routing by name ----

	private BluetoothHandler routed(String name, String mac) {
		BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		((ShadowBluetoothDevice) Shadow.extract(d)).setName(name);
		// connect routes by the name just set on the shadow device.
		h.connect(mac);
		return h;
	}

	@Test
	public void dualModeNamesGoToSpp() {
		for (String n : new String[] { "DB01", "db02", "SZZCS3", "Dual4", "XN25" }) {
			// Each name gets its own MAC ending in its last character, so the devices do not
			// clash; lowercase db02 also goes to SPP.
			assertNotNull(n, routed(n, "00:11:22:33:55:0" + n.charAt(n.length() - 1)).shareSppInstance());
			h.onDestory();
			ShadowBluetoothDevice.reset(); // a fresh socket for the next device
		}
		assertNull(h.shareBleInstance());
		// After setSppPrefix, a name with that prefix is kept off BLE as well.
		h.setSppPrefix("MPOS");
		routed("MPOS-9", "00:11:22:33:55:09");
		assertNull(h.shareBleInstance());
	}

	@Test
	public void otherNamesGoToBleAndNamelessOnesToTheRememberedType() {
		assertNotNull(routed("ZC-BLE", "00:11:22:33:55:10").shareBleInstance());
		assertNull(h.shareSppInstance());
		BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:55:11");
		// Device 00:11:22:33:55:11 has no name set, so the type remembered through
		// commitPreferences routes it to SPP.
		h.commitPreferences(new BluetoothBean(d, BluetoothType.SPP));
		h.connect("00:11:22:33:55:11");
		assertNotNull(h.shareSppInstance());
	}

	@Test
	public void classicDiscoveryReportsDualModeNames() {
		reader = ZhongCiReader.install("DB-0003", "00:11:22:33:44:03");
		// Within 200 ms, sppScan reports the dual-mode name as SPP, and finished follows once the
		// 300 ms scan time is over.
		h.setScanTime(300);
		h.sppScan();
		idleFor(200);
		assertTrue(events.toString(), events.contains("find:DB-0003:SPP"));
		waitFor("finished");
	}

	@Test
	public void sppRefusedFallsBackToBle() throws Exception {
		h.setEmvSwipeListener(new EmvSwipeControllerListener() {
			public void onEmvFinished(int status) {
				events.add("emv:" + status);
			}
		});
		// The ZC- prefix routes BLE_NAME to SPP first, and the socket set up below refuses that
		// connection.
		h.setSppPrefix("ZC-");
		android.bluetooth.BluetoothSocket socket = createSocket(); // the device offers no serial port
		((ShadowBluetoothSocket) Shadow.extract(socket)).setConnectException(new java.io.IOException("no SPP"));
		socket.close();
		// connect waits for connected:BLE because BLE_NAME is not SPP_NAME. The SPP instance still
		// exists, and an EMV run still completes with status 0.
		connect(BLE_NAME, BLE_MAC);
		assertNotNull(h.shareSppInstance());
		reader.insert(ZhongCiReader.DEFAULT_CARD);
		waitFor("emv:0");
		assertNotNull(h.getTLV("5A"));
	}

	static android.bluetooth.BluetoothSocket createSocket() throws java.io.IOException {
		// This is an RFCOMM socket to BLE_MAC on SPP_UUID, whose connect exception is set through
		// its shadow.
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BLE_MAC).createRfcommSocketToServiceRecord(SppHandler.SPP_UUID);
	}

	// ---- error paths ----

	@Test
	public void notConnectedSendsNothing() {
		// This SppHandler never connected, so writes return false and reads return null.
		Settings s = new Settings(new SppHandler(RuntimeEnvironment.getApplication()));
		assertFalse(s.writeGetSN());
		assertNull(s.getSN());
		assertFalse(s.isCardHere());
		assertNull(s.getDataWithCipherCode("01 03"));
	}

	@Test
	public void noReplyGivesNull() {
		Settings s = connect(SPP_NAME, SPP_MAC);
		((SwipeHandler) h.shareSppInstance()).replyTimeout = 300;
		reader.setMute(true);
		assertNull(s.getSN());
		reader.setMute(false);
		assertEquals("50", s.getBattery());
	}

	@Test
	public void errorRepliesFail() {
		Settings s = connect(SPP_NAME, SPP_MAC);
		// With no card inserted, icReset returns the error reply as it came, not null.
		assertEquals("323f000000000000", s.icReset());
		// A 20-byte sign-in block is refused, and tag 5A is null because no EMV run took place.
		assertFalse(s.writeSignIn("00112233445566778899aabbccddeeff00112233"));
		assertNull(s.getEmvTLVDataWithTag("5A"));
	}
}
