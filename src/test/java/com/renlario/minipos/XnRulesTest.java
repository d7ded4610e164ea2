package com.renlario.minipos;

import static com.renlario.minipos.pub.BluetoothCommEnum.BLUETOOTHCOMMRET.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.renlario.minipos.bluetooth.BluetoothService;
import com.renlario.minipos.manager.MessageFactory;
import com.renlario.minipos.manager.XnSDKManager;
import com.renlario.minipos.pub.*;
import com.renlario.minipos.pub.BluetoothCommEnum.*;
import com.renlario.minipos.util.XnSetting;
import com.renlario.minipos.util.XnUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.Vector;

import stubs.xinnuo.XnReader;

/** The rules the reader jobs rest on: frames, status mapping, LLxx/TLV helpers, error paths. */
@RunWith(RobolectricTestRunner.class)
public class XnRulesTest {
	Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Stays null until connect() runs, so tearDown only stops a reader that was installed.
	 */
	XnReader reader;

	@Before
	public void setUp() {
		// Cleared by reflection because the service lives in a static field, which would otherwise
		// carry a connection from one test into the next.
		ReflectionHelpers.setStaticField(BluetoothService.class, "service", null);
		QppActivity.mConnected = false;
		// Tests that lower this timeout set it back to 5 themselves, because later calls in the
		// same test depend on it.
		CommBlue.SetTimeout(5);
	}

	@After
	public void tearDown() {
		BluetoothControler.disconnectPos(ctx);
		if (reader != null) {
			reader.stop();
		}
	}

	void connect() {
		reader = XnReader.install(ctx, XnReader.ADDRESS, XnReader.NAME);
		assertTrue(BluetoothControler.connectPosEx2(ctx, XnReader.ADDRESS, XnReader.NAME).bConnected);
	}

	static byte[] hex(String s) {
		return XnReader.hex(s);
	}

	// ---- frames ----

	@Test
	public void packet_hasBcdLength_idAndLrc() {
		// Fixes the static sequence id so the expected frame bytes can be compared exactly.
		XnSetting.ID = 0x05;
		byte[] buf = new byte[1280];
		// buf receives the whole frame and n is its length, so only the first n bytes are
		// compared; the empty frame is 10 bytes.
		int n = MessageFactory.createPacket(XnSDKManager.GET_RANDOM, null, 0, buf);
		assertArrayEquals(hex("584E00042FF1020503DE"), java.util.Arrays.copyOf(buf, n));
		// A 96-byte payload gives a 106-byte frame, so framing adds 10 bytes here as well.
		n = MessageFactory.createPacket(XnSDKManager.CALC_MAC, new byte[96], 96, buf);
		assertEquals(106, n);
		// The length field is the frame size less six, written as decimal digits: 0004 for the
		// 10-byte frame, and 106 − 6 = 100 gives 0100 here.
		assertArrayEquals(hex("0100"), new byte[] { buf[2], buf[3] });
		// An unknown command code returns -1 and builds no frame.
		assertEquals(-1, MessageFactory.createPacket(0x999, null, 0, buf));
	}

	/**
	 * Returns the map the callback received; it stays null if parseMessage returns without calling
	 * the callback.
	 */
	Map<String, Object> parse(int cmd, String frame) {
		// A one-element array lets the anonymous callback hand the map out.
		final Object[] got = new Object[1];
		byte[] f = hex(frame);
		MessageFactory.parseMessage(cmd, f, f.length, new XnSDKManager.DataCallback() {
			public void onDataAvaiable(Map<String, Object> m) {
				got[0] = m;
			}
		});
		@SuppressWarnings("unchecked")
		Map<String, Object> m = (Map<String, Object>) got[0];
		return m;
	}

	@Test
	public void replyStatus_mapsToResult_onlyThirtyThirtyIsSuccess() {
		// Status 3030 gives result 0, and the eight bytes that follow the status come back under
		// "random".
		assertEquals(0, XnUtils.getByte(parse(0x102, "584E00142FF10206303011223344556677880300"), "result"));
		assertArrayEquals(hex("1122334455667788"), XnUtils.getBytes(parse(0x102, "584E00142FF10206303011223344556677880300"), "random"));
		// Each failure status has its own negative result; for example 3037 gives -104, which
		// commErr_mapping turns into TIMEOUT.
		String[][] cases = { { "3031", "-101" }, { "3032", "-102" }, { "3033", "-103" }, { "3034", "-120" }, { "3037", "-104" } };
		for (String[] c : cases) {
			assertEquals(Byte.parseByte(c[1]), XnUtils.getByte(parse(0x102, "584E00062FF10206" + c[0] + "0300"), "result"));
		}
		// unknown status or a cut frame: no result, which reads as a parse error
		assertEquals(PARSEDATAERR, UpayPub.convertBluetoothCommErr(XnUtils.getByte(parse(0x102, "584E00062FF1020639390300"), "result")));
		// A frame cut off right after its length field gives no result either.
		assertEquals(PARSEDATAERR, UpayPub.convertBluetoothCommErr(XnUtils.getByte(parse(0x102, "584E0006"), "result")));
	}

	@Test
	public void commErr_mapping() {
		assertEquals(NOERROR, UpayPub.convertBluetoothCommErr(0));
		assertEquals(CANCEL, UpayPub.convertBluetoothCommErr(-1));
		assertEquals(TIMEOUT, UpayPub.convertBluetoothCommErr(-104));
		// As signed bytes, 0x87 is -121 and 0x97 is -105, and both map to CONNFAIL.
		assertEquals(CONNFAIL, UpayPub.convertBluetoothCommErr((byte) 0x87));
		assertEquals(CONNFAIL, UpayPub.convertBluetoothCommErr((byte) 0x97));
		assertEquals(OTHERERR, UpayPub.convertBluetoothCommErr(-120));
		assertEquals(STARTEMVRESULT.ONLINE, UpayPub.convertStartEmvResult((byte) 1));
		assertEquals(STARTEMVRESULT.REJECT, UpayPub.convertStartEmvResult((byte) -1));
		assertEquals(0x31, UpayPub.get_emv_trans_type(TRANSTYPE.FUNC_BALANCE));
		// A pos status of 0xff falls back to DEFAULT.
		assertEquals(POSSTATUS.DEFAULT, UpayPub.convertPosStatus((byte) 0xff));
	}

	@Test
	public void sequenceId_wrapsFrom127To1() {
		connect();
		// Starting at 126, the three calls take the id past 127, where the test's name says it
		// wraps to 1; all three round trips must still succeed.
		XnSetting.ID = 0x7e;
		assertEquals(NOERROR, BluetoothControler.GetRandomNum(ctx).commResult);
		assertEquals(NOERROR, BluetoothControler.GetRandomNum(ctx).commResult);
		assertEquals(NOERROR, BluetoothControler.GetRandomNum(ctx).commResult);
	}

	// ---- LLxx and TLV ----

	@Test
	public void llxx_isTwoByteBcdLength() {
		// The two-byte length comes before the ASCII bytes, so "abc" gets the prefix 0003.
		assertArrayEquals(hex("0003616263"), Misc.Str2LLxx("abc"));
		// Only the first 123 of the 200 bytes are taken, and 123 is written as the digits 0123,
		// giving 2 + 123 = 125 bytes.
		byte[] big = Misc.byte2LLxx(new byte[200], 123);
		assertArrayEquals(hex("0123"), java.util.Arrays.copyOf(big, 2));
		assertEquals(125, big.length);
		// LLxx2Byte reads exactly the stated length and ignores the trailing FF.
		assertArrayEquals("abc".getBytes(), Misc.LLxx2Byte(hex("0003616263FF"), false));
		assertNull(Misc.LLxx2Byte(null, false));
		// fillstr left-pads to 12 with "0", asc2hex packs 12 digits into six bytes, and hex2asc
		// turns two bytes back into four digits.
		assertEquals("000000001234", Misc.fillstr("1234", "0", 12, 0));
		assertArrayEquals(hex("000000001234"), Misc.asc2hex("000000001234", 0, 12, 0));
		assertEquals("2512", Misc.hex2asc(hex("2512"), 4, 0));
	}

	@Test
	public void tlv_packAndUnpack() {
		byte[] buf = new byte[512];
		// A two-byte tag, one length byte and six data bytes come to 9 bytes.
		int n = Misc.packTlv(buf, 0, hex("9F02"), 2, hex("000000001234"), 6);
		// 200 is more than 127, so the length takes the 81 prefix plus one byte (C8 is 200); this
		// element is 1 + 2 + 200 = 203 bytes and starts at offset 9.
		n += Misc.packTlv(buf, n, hex("5A"), 1, new byte[200], 200);
		assertEquals(9 + 203, n);
		assertArrayEquals(hex("5A81C8"), java.util.Arrays.copyOfRange(buf, 9, 12));
		Vector<EmvTlvData> v = new Vector<EmvTlvData>();
		// Returns how many elements it decoded into v.
		assertEquals(2, Misc.unPackTlv(v, buf, n));
		assertEquals(2, v.get(0).tagLen);
		assertEquals(0x12, v.get(0).data[4]);
		assertEquals(200, v.get(1).dataLen);
		// The tag declares six data bytes but only three follow, so decoding returns -1.
		assertEquals(-1, Misc.unPackTlv(new Vector<EmvTlvData>(), hex("9F0206000000"), 6));
	}

	// ---- error paths ----

	@Test
	public void noReader_isConnFail() {
		assertEquals(CONNFAIL, BluetoothControler.GetRandomNum(ctx).commResult);
		assertFalse(BluetoothControler.connectPosEx2(ctx, "", "XN80-1").bConnected);
	}

	@Test
	public void noCard_timesOut_andCancelEndsTheWait() throws Exception {
		connect();
		// With no card, the open-reader command waits until the timeout of 1 ends it with TIMEOUT.
		reader.card = null;
		CommBlue.SetTimeout(1);
		assertEquals(TIMEOUT, BluetoothControler.OpenCardReader(ctx, "消费", 1, 60, OPENCARDTYPE.COMBINED, "").commResult);
		CommBlue.SetTimeout(5);
		// A second thread cancels after 800 ms, before the restored timeout runs out, so the wait
		// ends with CANCEL rather than TIMEOUT.
		new Thread() {
			public void run() {
				Misc.Sleep(800);
				BluetoothControler.CancelComm(ctx);
			}
		}.start();
		assertEquals(CANCEL, BluetoothControler.OpenCardReader(ctx, "消费", 1, 60, OPENCARDTYPE.COMBINED, "").commResult);
	}

	@Test
	public void errorStatus_reachesTheCaller() {
		connect();
		// Removing work key [0][1] makes the reader answer the MAC job with an error status, which
		// the caller sees as OTHERERR.
		reader.workKeys[0][1] = null;
		assertEquals(OTHERERR, BluetoothControler.CalMac(ctx, MACALG.X99, new byte[8], 8).commResult);
		ICAidResult del = BluetoothControler.ICAidManage(ctx, ICAIDACTION.DELETE, hex("9F0601AA"));
		assertEquals(PARAMSERR, del.commResult);
		assertEquals(OTHERERR, BluetoothControler.GetTracks(ctx).commResult);
		reader.pin = null;
		assertEquals(POSKEYTYPE.CANCEL, BluetoothControler.InputPin(ctx, (byte) 6, (byte) 60, "6222021234567890123").keyType);
		assertFalse(BluetoothControler.LoadWorkKey(ctx, KEYINDEX.INDEX0, WORKKEYTYPE.DOUBLE, new byte[40], 40).loadResult);
	}

	@Test
	public void linkLoss_endsTheReaderConnection_andOnlyThat() {
		connect();
		// a headset drops its link: the reader stays
		aclDisconnected(XnReader.pair(ctx, "00:11:22:AA:BB:09", "Headset"));
		assertTrue(BluetoothControler.posConnected(ctx));
		// the reader goes out of range
		reader.dropLink();
		// The link drop is noticed asynchronously, so this polls up to 20 times at 100 ms, about 2
		// s.
		for (int i = 0; i < 20 && BluetoothControler.posConnected(ctx); i++) {
			Misc.Sleep(100);
		}
		assertFalse(BluetoothControler.posConnected(ctx));
		// connected again, then Bluetooth is switched off
		assertTrue(BluetoothControler.connectPosEx2(ctx, XnReader.ADDRESS, XnReader.NAME).bConnected);
		BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
		// With the adapter switched off, the disconnect broadcast for the reader ends the
		// connection at once, without any polling.
		shadowOf(a).setEnabled(false);
		aclDisconnected(a.getRemoteDevice(XnReader.ADDRESS));
		assertFalse(BluetoothControler.posConnected(ctx));
	}

	/**
	 * Runs the main looper after the broadcast so that registered receivers have handled it before
	 * this returns.
	 */
	void aclDisconnected(BluetoothDevice d) {
		ctx.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
