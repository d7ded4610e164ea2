/*
 * Drives BluetoothControler against an XnReader installed for each test. It covers classic and BLE
 * connection, device info and settings, card reading, key loading with PIN and MAC checks, EMV
 * parameters and transactions, and file and firmware uploads. setUp clears the static
 * BluetoothService and QppActivity instances so every test starts unconnected. Several assertions
 * inspect the reader's recorded state: beeps, power, card, firmware and key file. Expected
 * cryptograms are computed locally with the DES helpers at the end.
 */
package com.renlario.minipos;

import static com.renlario.minipos.pub.BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR;
import static org.junit.Assert.*;

import android.content.Context;

import com.renlario.minipos.bluetooth.BluetoothService;
import com.renlario.minipos.pub.*;
import com.renlario.minipos.pub.BluetoothCommEnum.*;
import com.renlario.minipos.util.XnSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stubs.xinnuo.XnReader;

/** The reader jobs of BluetoothControler, against the XN80 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class XnJobsTest {
	/**
	 * The PAN the reader's card is expected to report, as job3 and job7 assert.
	 */
	static final String PAN = "6222021234567890123";
	static final String BLE_ADDRESS = "00:11:22:AA:BB:02", BLE_NAME = "XNB-0002";
	Context ctx;
	XnReader reader;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// Static singletons survive between tests in one JVM, so they are cleared by reflection
		// before each test.
		ReflectionHelpers.setStaticField(BluetoothService.class, "service", null);
		ReflectionHelpers.setStaticField(QppActivity.class, "instance", null);
		QppActivity.mConnected = false;
		CommBlue.SetTimeout(5);
	}

	@After
	public void tearDown() {
		BluetoothControler.disconnectPos(ctx);
		reader.stop();
	}

	XnReader connect(boolean ble) {
		// ble picks the BLE address and name; otherwise the reader's own classic ones are used.
		String a = ble ? BLE_ADDRESS : XnReader.ADDRESS, n = ble ? BLE_NAME : XnReader.NAME;
		reader = XnReader.install(ctx, a, n);
		assertTrue(BluetoothControler.connectPosEx2(ctx, a, n).bConnected);
		return reader;
	}

	@Test
	public void job1_connectAndDisconnect_classicAndBle() {
		connect(false);
		// The classic reader name leads to communication type 1, and the BLE name below leads to
		// type 2.
		assertEquals(1, XnSetting.BlueToothCommType);
		assertTrue(BluetoothControler.posConnected(ctx));
		assertEquals(NOERROR, BluetoothControler.GetRandomNum(ctx).commResult);
		BluetoothControler.disconnectPos(ctx);
		assertFalse(BluetoothControler.posConnected(ctx));
		reader.stop();

		connect(true);
		assertEquals(2, XnSetting.BlueToothCommType);
		assertEquals(NOERROR, BluetoothControler.GetRandomNum(ctx).commResult);
		BluetoothControler.disconnectPos(ctx);
		assertFalse(BluetoothControler.posConnected(ctx));
		reader.stop();

		// a name shorter than the "XN80-" prefix goes over BLE
		reader = XnReader.install(ctx, BLE_ADDRESS, "XNB");
		// This connection stays open and is closed by tearDown.
		assertTrue(BluetoothControler.connectPosEx2(ctx, BLE_ADDRESS, "XNB").bConnected);
	}

	@Test
	public void job2_deviceInfoAndSettings() {
		connect(false);
		ReadPosInfoResult info = BluetoothControler.ReadPosInfo(ctx);
		assertEquals("XN8020160001", info.sn);
		assertEquals(POSSTATUS.WORKKEYLOAD, info.initStatus);
		assertEquals("XN80-V2.1.0", info.posVer);
		assertEquals(NOERROR, BluetoothControler.SetMTCode(ctx, "898100000000001", "10000001").commResult);
		GetMTCodeResult mt = BluetoothControler.GetMTCode(ctx);
		assertEquals("898100000000001", mt.mcode);
		assertEquals("10000001", mt.tcode);
		BluetoothControler.SetDatetime(ctx, "20250102030405");
		// Only the first ten characters are compared, so minutes and seconds may advance while the
		// test runs.
		assertTrue(BluetoothControler.GetDatetime(ctx).datetime.startsWith("2025010203"));
		assertEquals(NOERROR, BluetoothControler.Beep(ctx, 2, 2000, 100, 50).commResult);
		assertEquals(2, reader.beeps);
		BatteryInforResult bat = BluetoothControler.BatteryInfor(ctx);
		assertEquals(85, bat.level);
		assertEquals("4.12", bat.Voltage);
		assertEquals("0", bat.vostate);
		assertEquals(NOERROR, BluetoothControler.ResetPos(ctx).commResult);
		assertEquals(NOERROR, BluetoothControler.PoweroffPos(ctx, POWERACTION.POWEROFF).commResult);
		// Power-off is checked through the reader's own state, not through the returned result.
		assertFalse(reader.powered);
	}

	@Test
	public void job3_readCard_stripeAndChip() {
		connect(false);
		// A card without a chip makes the combined reader report a magnetic swipe.
		reader.card.chip = false;
		OpenCardReaderResult open = BluetoothControler.OpenCardReader(ctx, "消费", 100, 60, OPENCARDTYPE.COMBINED, "请刷卡");
		assertEquals(SWIPECARDTYPE.MAGCARD, open.cardType);
		ReadMagcardResult mag = BluetoothControler.ReadMagcard(ctx, READCARDTRACK.TRACK2, PANMASK.NOMASK);
		assertTrue(mag.readResult);
		assertEquals(PAN, mag.sPan);
		assertEquals("2512", mag.sExpData);
		assertEquals(reader.card.track2, mag.sTrack2);
		assertEquals("", mag.sTrack3);

		// Restoring the default card, which has a chip, turns the same call into an IC card
		// result.
		reader.card = XnReader.defaultCard();
		assertEquals(SWIPECARDTYPE.ICCARD, BluetoothControler.OpenCardReader(ctx, "消费", 100, 60, OPENCARDTYPE.COMBINED, "").cardType);
	}

	// test keys, plain
	static final byte[] KEK = hex("00112233445566778899AABBCCDDEEFF"), MAIN = hex("0F1E2D3C4B5A69788796A5B4C3D2E1F0"),
			PINK = hex("A1A2A3A4A5A6A7A8B1B2B3B4B5B6B7B8"), MACK = hex("C1C2C3C4C5C6C7C8D1D2D3D4D5D6D7D8");

	/**
	 * Loads the key chain in dependency order. First the KEK goes in as two halves with its check
	 * value. Next the main key, encrypted under the KEK, goes into index 1. Then the PIN and MAC
	 * work keys, encrypted under the main key, are loaded. Finally index 1 is selected.
	 */
	void loadKeys() throws Exception {
		assertTrue(BluetoothControler.LoadKek(ctx, KEKTYPE.DOUBLE, half(KEK, 0), half(KEK, 1), kcv(KEK)).loadResult);
		byte[] m = des(KEK, MAIN, true);
		assertTrue(BluetoothControler.LoadMainKey(ctx, MAINKEYENCRYPT.KEK, KEYINDEX.INDEX1, MAINKEYTYPE.DOUBLE,
				half(m, 0), half(m, 1), kcv(MAIN)).loadResult);
		// The work key block is 16+4+16+4 = 40 bytes: encrypted PIN key, its check value,
		// encrypted MAC key, its check value.
		byte[] w = cat(des(MAIN, PINK, true), kcv(PINK), des(MAIN, MACK, true), kcv(MACK));
		assertTrue(BluetoothControler.LoadWorkKey(ctx, KEYINDEX.INDEX1, WORKKEYTYPE.DOUBLE, w, w.length).loadResult);
		assertTrue(BluetoothControler.SetKeyIndex(ctx, KEYINDEX.INDEX1).setResult);
	}

	@Test
	public void job4_pinAndMac_withLoadedKeys() throws Exception {
		connect(false);
		loadKeys();
		InputPinResult pin = BluetoothControler.InputPin(ctx, (byte) 6, (byte) 60, PAN);
		assertEquals(POSKEYTYPE.OK, pin.keyType);
		assertEquals(6, pin.pwdLen);
		// PAN.substring(6, 18) is "123456789012", so panField is 0000123456789012. XORing with it
		// turns the decrypted PIN block back into the clear block.
		byte[] clear = des(PINK, pin.pinBlock, false), panField = hex("0000" + PAN.substring(6, 18));
		for (int i = 0; i < 8; i++) {
			clear[i] ^= panField[i];
		}
		assertArrayEquals(hex("06123456FFFFFFFF"), clear);

		// The message is 16 bytes, so the loop below runs over two full blocks and its zero
		// padding is never used.
		byte[] msg = "0200 12345678901".getBytes();
		byte[] x = new byte[8];
		for (int i = 0; i < 16; i += 8) {
			for (int j = 0; j < 8; j++) {
				// Each 8-byte block is XORed into the running value, which is then encrypted with
				// the MAC key. The last result is the expected X99 MAC.
				x[j] ^= i + j < msg.length ? msg[i + j] : 0;
			}
			x = des(MACK, x, true);
		}
		assertArrayEquals(x, BluetoothControler.CalMac(ctx, MACALG.X99, msg, msg.length).macvalue);
	}

	@Test
	public void job5_keys() throws Exception {
		connect(false);
		loadKeys();
		assertEquals(POSSTATUS.WORKKEYLOAD, BluetoothControler.ReadPosInfo(ctx).initStatus);
		byte[] m = des(KEK, MAIN, true);
		// The check value passed belongs to the KEK, not the main key. The reader is therefore
		// expected to reject the key while the exchange itself succeeds.
		LoadMainKeyResult bad = BluetoothControler.LoadMainKey(ctx, MAINKEYENCRYPT.KEK, KEYINDEX.INDEX2, MAINKEYTYPE.DOUBLE,
				half(m, 0), half(m, 1), kcv(KEK));
		assertEquals(NOERROR, bad.commResult);
		assertFalse(bad.loadResult);
		// Index 2 holds no key after the rejected load, so it cannot be selected.
		assertFalse(BluetoothControler.SetKeyIndex(ctx, KEYINDEX.INDEX2).setResult);
	}

	@Test
	public void job6_emvParameters() {
		connect(true);
		byte[] aid = hex("9F0608A000000333010102");
		// The list read is expected to give { 1 } before any change and { 0 } after CLEAR.
		assertArrayEquals(new byte[] { 1 }, BluetoothControler.ICAidManage(ctx, ICAIDACTION.READLIST, new byte[0]).aid);
		assertEquals(NOERROR, BluetoothControler.ICAidManage(ctx, ICAIDACTION.ADD, aid).commResult);
		assertArrayEquals(aid, BluetoothControler.ICAidManage(ctx, ICAIDACTION.READAPPOINT, new byte[] { 1 }).aid);
		assertEquals(NOERROR, BluetoothControler.ICAidManage(ctx, ICAIDACTION.CLEAR, new byte[0]).commResult);
		assertArrayEquals(new byte[] { 0 }, BluetoothControler.ICAidManage(ctx, ICAIDACTION.READLIST, new byte[0]).aid);
		byte[] capk = hex("9F0605A0000003339F220102DF0203010001");
		assertEquals(NOERROR, BluetoothControler.ICPublicKeyManage(ctx, ICPUBLICKEYACTION.ADD, capk).commResult);
		assertArrayEquals(new byte[] { 2 }, BluetoothControler.ICPublicKeyManage(ctx, ICPUBLICKEYACTION.READLIST, new byte[0]).publicKey);
		// 没有AID, IC卡无法选择应用
		BluetoothControler.OpenCardReader(ctx, "消费", 100, 60, OPENCARDTYPE.IC, "");
		assertEquals(STARTEMVRESULT.FAIL, BluetoothControler.StartEmv(ctx, 100, 0, TRANSTYPE.FUNC_SALE,
				ECASHPERMIT.FORBIT, EMVEXECTYPE.FULL, FORCEONLINE.NO).execResult);
	}

	@Test
	public void job7_emvTransactionWithOnlineAnswer() {
		connect(false);
		assertEquals(SWIPECARDTYPE.ICCARD, BluetoothControler.OpenCardReader(ctx, "消费", 1234, 60, OPENCARDTYPE.COMBINED, "").cardType);
		// Runs the whole EMV flow in one call, expecting it to stop at ONLINE with the PAN, track
		// 2, a six-character PIN and more than ten TLV entries.
		ExecutEmvResult r = BluetoothControler.ExecutEmv(ctx, 1234, 0, TRANSTYPE.FUNC_SALE, ECASHPERMIT.FORBIT,
				EMVEXECTYPE.FULL, FORCEONLINE.NO, null, 6, 60);
		assertTrue(r.emvResult);
		assertEquals(STARTEMVRESULT.ONLINE, r.startResult.execResult);
		assertEquals(PAN, r.tracksResult.pan);
		assertTrue(r.tracksResult.Track2.startsWith(PAN + "d2512"));
		assertEquals(6, r.pinResult.pwdLen);
		assertTrue(r.dataResult.tlvVector.size() > 10);

		// The second half repeats the transaction step by step so it can be fed an online answer.
		BluetoothControler.OpenCardReader(ctx, "消费", 1234, 60, OPENCARDTYPE.COMBINED, "");
		BluetoothControler.StartEmv(ctx, 1234, 0, TRANSTYPE.FUNC_SALE, ECASHPERMIT.FORBIT, EMVEXECTYPE.FULL, FORCEONLINE.NO);
		GetEmvDataResult amount = BluetoothControler.GetEmvData(ctx, hex("9F02"));
		// The amount 1234 passed above comes back under tag 9F02 as six bytes ending in 1234.
		assertArrayEquals(hex("9F0206000000001234"), amount.tlvData);
		byte[] rsp = hex("8A023030");
		assertEquals(EMVDEALONLINERSP.SUCC, BluetoothControler.EmvDealOnlineRsp(ctx, true, rsp, rsp.length).authResult);
		// Index 3 is the first value byte, after the two-byte tag and the one-byte length.
		assertEquals(0x40, BluetoothControler.GetEmvData(ctx, hex("9F27")).tlvData[3]);
		assertEquals(NOERROR, BluetoothControler.EndEmv(ctx).commResult);
	}

	@Test
	public void job8_filesAndFirmwareUpdate() throws Exception {
		connect(true);
		// The firmware size of 1300 is not a multiple of 512, so the last upload step is shorter.
		File pub = write("pub.bin", 300), sign = write("sign.bin", 128), fw = write("fw.bin", 1300);
		assertTrue(BluetoothControler.LoadPubKeyFileFunc(ctx, pub.getPath(), "", 5).loadResult);
		assertEquals(NOERROR, BluetoothControler.LoadAppSignFile(ctx, sign.getPath(), 5).commResult);
		final List<Integer> progress = new ArrayList<Integer>();
		UpdatePosResult up = BluetoothControler.UpdatePos(ctx, fw.getPath(), new IUpdatePosProc() {
			public void UpdateProcess(int done, int total) {
				progress.add(done);
			}

			public boolean Cancel() {
				return false;
			}

			public void SetErrorCode(UPDATEERRORCODE errorCode) {
			}
		});
		assertTrue(up.bUpdateSucc);
		assertEquals(1300, up.offset);
		// For 1300 bytes, the done values 0, 512 and 1024 are expected, and the final offset is
		// the full 1300.
		assertEquals(Arrays.asList(0, 512, 1024), progress);
		assertArrayEquals(read(fw), reader.firmware);
		assertArrayEquals(read(pub), reader.pubKeyFile);
	}

	// ---- helpers ----

	static File write(String name, int n) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			// Byte i is (i*7 + n) truncated to 8 bits, so files of different sizes differ. For n =
			// 300, b[0] is 300 mod 256 = 44.
			b[i] = (byte) (i * 7 + n);
		}
		FileOutputStream out = new FileOutputStream(f);
		out.write(b);
		out.close();
		return f;
	}

	static byte[] read(File f) throws Exception {
		return java.nio.file.Files.readAllBytes(f.toPath());
	}

	static byte[] des(byte[] key, byte[] data, boolean enc) throws Exception {
		// An 8-byte key means single DES. A 16-byte key K1K2 is extended to the 24 bytes K1K2K1
		// that DESede requires, giving two-key triple DES.
		byte[] k = key.length == 8 ? key : cat(key, Arrays.copyOf(key, 8));
		Cipher c = Cipher.getInstance(key.length == 8 ? "DES/ECB/NoPadding" : "DESede/ECB/NoPadding");
		c.init(enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, key.length == 8 ? "DES" : "DESede"));
		// No padding is applied, so data must be a multiple of 8 bytes or doFinal throws.
		return c.doFinal(data);
	}

	static byte[] kcv(byte[] key) throws Exception {
		// The check value is the first 4 bytes of the key encrypting 8 zero bytes.
		return Arrays.copyOf(des(key, new byte[8], true), 4);
	}

	static byte[] half(byte[] k, int i) {
		// i = 0 gives bytes 0 to 7, and i = 1 gives bytes 8 to 15.
		return Arrays.copyOfRange(k, i * 8, i * 8 + 8);
	}

	static byte[] cat(byte[]... parts) {
		byte[] out = new byte[0];
		for (byte[] p : parts) {
			// Each part is appended by growing a copy, so the arguments are joined in order.
			byte[] n = Arrays.copyOf(out, out.length + p.length);
			System.arraycopy(p, 0, n, out.length, p.length);
			out = n;
		}
		return out;
	}

	static byte[] hex(String s) {
		return XnReader.hex(s);
	}
}
