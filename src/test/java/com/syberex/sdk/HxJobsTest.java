package com.syberex.sdk;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.TextView;

import com.syberex.sdk.listener.BigDataListener;
import com.syberex.sdk.listener.OnUpdatePBOCParaListener;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.huixing.HxBankHost;
import stubs.huixing.HxParaServer;
import stubs.huixing.HxReader;

/** One test a job of the HuiXing SDK, against the HX reader, bank host and parameter server stand-ins. */
public class HxJobsTest extends HxBase {
	/**
	 * Both listeners add here in arrival order; finish() removes the oldest, so each call answers
	 * for one finished job.
	 */
	final List<Integer> done = new CopyOnWriteArrayList<Integer>();
	final BigDataListener big = new BigDataListener() {
		public void OnFinish(int r) {
			done.add(r);
		}

		public void OnProgress(int no, int cnt) {
		}
	};
	final OnUpdatePBOCParaListener upd = new OnUpdatePBOCParaListener() {
		public void onFinish(int r) {
			done.add(r);
		}
	};

	/**
	 * Fails if no job finishes within 30 s.
	 */
	int finish() throws Exception {
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return !done.isEmpty();
			}
		}, 30000));
		return done.remove(0);
	}

	@Test
	public void job1_startStopAndPlug() throws Exception {
		// The onStart in setUp has already reported one connection.
		assertEquals(Arrays.asList(true), scr.conn);
		assertTrue(pos.headPhonePluged && pos.isVocOrBlueRecvThreadStillRun());
		// Unplugging reports false, after which sending fails with -1.
		rd.plug(scr, false);
		idle();
		assertEquals(Arrays.asList(true, false), scr.conn);
		assertEquals(-1, pos.SendShowInfo((byte) 0, HXPos.DLG_SHOWINFO_NOTCLOSE, "x"));
		// After onStop the receive thread must end within 3 s.
		pos.onStop();
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return !pos.isVocOrBlueRecvThreadStillRun();
			}
		}, 3000));
	}

	@Test
	public void job1_bluetoothLink() throws Exception {
		// init2 returns the instance HxBase created and hands scr to BlueConn as its context.
		assertSame(pos, HXPos.init2(scr, scr, HXPos.MODE_BLUE));
		assertSame(scr, BlueConn.getObj().mCtx);
		assertTrue(pos.IsBluePosBonded());
		assertTrue(pos.Start(HXPos.MODE_BLUE));
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return BlueConn.getObj().Connected();
			}
		}, 3000));
		pos.SendReadNo();
		assertEquals(rd.serial, Util.B2Hex(reply(0x0e).hardNo));
		rd.answering = false;
		pos.SendReadNo();
		Thread.sleep(5000);
		assertFalse(HXPos.blockRecv);
	}

	@Test
	public void job2_serialNumber() throws Exception {
		pos.SendReadNo();
		HXPos.PosData d = reply(0x0e);
		assertEquals(rd.serial, Util.B2Hex(d.hardNo));
		assertEquals("1122334455667788", Util.B2Hex(d.psamNo));
	}

	@Test
	public void job3_cardPinAmount() throws Exception {
		pos.SendSwipeCard(30, 0, "1000".getBytes(), "请刷卡");
		HXPos.PosData c = reply(3);
		assertTrue(HXPos.recvedSwipeCardAck);
		assertEquals(rd.pan, new String(c.cardMingWen));
		// Decrypting cd2 with work key [0][2] must give the expected track bytes.
		assertEquals("6222021234567890123D25122010000000000FFFFFFFFFFF", Util.B2Hex(des(rd.work[0][2], c.cd2, false)));
		pos.SendInputPass((byte) 30, (byte) 0, null, HXPos.INPUTPASS_WITH_PAN_FROM_SWIPE_CARD, null, null);
		// The PIN block is decrypted with work key [0][0] and XORed with the PAN block; dropping
		// the PAN's last digit and keeping the rightmost twelve gives 123456789012.
		byte[] block = des(rd.work[0][0], reply(5).pin, false);
		byte[] pan = Util.HexToBin("0000123456789012");
		for (int i = 0; i < 8; i++)
			block[i] ^= pan[i];
		// The cleared block is 06, then the six PIN digits, then F padding, as in ISO 9564 format
		// 0.
		assertEquals("06123456FFFFFFFF", Util.B2Hex(block));
		// The amount and the user input are sent as one combined command and answered in one
		// CMD_ZUHE reply.
		pos.SendZuHe(new OpPara[] { new OpPara(HXPos.CMD_INPUTMONEY, OpPara.NewInputMeonyParam((byte) 30, (byte) 12)),
				new OpPara(HXPos.CMD_USER_INPUT, new byte[] { 30, 1, 11, 0, 0, 0 }) });
		HXPos.PosData z = reply(HXPos.CMD_ZUHE);
		assertEquals("1000", new String(z.money));
		assertEquals("13800138000", new String(z.userInput));
	}

	@Test
	public void job4_icCard() throws Exception {
		rd.card = "ic";
		pos.SendICReset();
		assertNotNull(reply(0x14).icReturnData);
		pos.SendICCmd(30, 0, Util.HexToBin("00A4040008A000000333010101"));
		assertTrue(Util.B2Hex(reply(0x15).icReturnData).endsWith("9000"));
		byte[] term = Util.HexToBin("9F02060000000010009F370412345678");
		pos.SendGenerateAC(term, term.length);
		HXPos.PosData ac = reply(0x1c);
		// The first AC's data must carry tag 9F27 with value 80, and the end-deal data the same
		// tag with value 40.
		assertTrue(Util.B2Hex(ac.field55).startsWith("9F2608"));
		assertTrue(Util.B2Hex(ac.field55).contains("9F2701809F10"));
		pos.SendPBOCEndDeal(ac.field55, "00".getBytes());
		HXPos.PosData end = reply(0x1f);
		assertEquals(0, end.result);
		assertTrue(Util.B2Hex(end.gen_ac2_retData).contains("9F270140"));
	}

	@Test
	public void job4_icParameters() throws Exception {
		// Port 0 lets the host choose a free port, which setPosP then gives to the SDK.
		HxBankHost host = HxBankHost.start(0);
		pos.setPosP("127.0.0.1", host.getPort());
		pos.DownLoadICParaFromPOSP(scr);
		event(HXPos.NOTIFY_DOWNLOAD_PBOC_PARA_SUCC);
		assertTrue(pos.ReadICParam(scr));
		fskPara.PhoneSendBit0Cnt = 8;
		pos.UploadPBOCPara(big);
		assertEquals(HXPos.SUCC_SAVE_BIG_DATA, finish());
		// a transfer stopped before does not end this update
		pos.BigBufStop();
		pos.UpdatePBOCPara((byte) 5, upd);
		assertEquals(HXPos.SUCC_SAVE_BANK_PARA, finish());
		// The first stored record must start with the AID entry and contain the host's first CAPK.
		String got = Util.B2Hex(rd.pbocParams.get(0));
		assertTrue(got.startsWith("0015029F0608A000000333010101") && got.contains(host.capks.get(0)));
		host.stop();
	}

	@Test
	public void job5_bulkDataWithResend() throws Exception {
		byte[] buf = new byte[600];
		// The fixed seed makes the 600 bytes the same on every run.
		new Random(5).nextBytes(buf);
		rd.dropPacket = 1;
		fskPara.PhoneSendBit0Cnt = 8;
		pos.BigBufSend(buf, HXPos.BIGBUF_PROG);
		// 600 bytes in 2 packets means one packet holds between 300 and 599 bytes.
		assertEquals(2, pos.BigBufGetTotaoPakCnt());
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return pos.BigBufGetSendStatus() != HXPos.BIG_DATA_SENDING;
			}
		}, 40000));
		assertEquals(HXPos.BIG_DATA_SENDOK, pos.BigBufGetSendStatus());
		assertArrayEquals(buf, rd.bigData);
	}

	@Test
	public void job6_keysAndCrypto() throws Exception {
		byte[] tmk = Util.HexToBin("00112233445566778899AABBCCDDEEFF"), wk = Util.HexToBin("0F1E2D3C4B5A69788796A5B4C3D2E1F0");
		// The TMK is sent under HxReader.KEK, with the first four bytes of its check value (eight
		// zero bytes encrypted under the key) in front.
		pos.SendSaveTMKInPos(cat(Arrays.copyOf(des(tmk, new byte[8], true), 4), des(HxReader.KEK, tmk, true)), 1);
		assertEquals(0, reply(0x2d).result);
		// The work key is sent encrypted under the TMK, followed by its own four-byte check value.
		pos.SendUpdateKey(2, cat(des(tmk, wk, true), Arrays.copyOf(des(wk, new byte[8], true), 4)), 0, 1, 3);
		assertEquals(0, reply(0x0f).result);
		byte[] data = "0123456789ABCDEF".getBytes();
		// Indices 1 and 3 select the work key just loaded, so the reply must equal plain DESede of
		// data under wk.
		pos.SendDES(1, 3, null, data);
		assertArrayEquals(des(wk, data, true), reply(HXPos.CMD_DES).desData);
		pos.SendCalMac(HXPos.makeKeyIndex(0, 1, 3), data);
		// The 16-byte MAC works as CBC: encrypt the first block, XOR in the second, then encrypt
		// again.
		byte[] m = des(wk, Arrays.copyOf(data, 8), true);
		for (int i = 0; i < 8; i++)
			m[i] ^= data[8 + i];
		assertArrayEquals(des(wk, m, true), reply(HXPos.CMD_CAL_MAC2).mac);
	}

	@Test
	public void job7_settingsAndData() throws Exception {
		assertTrue(pos.SendSaveMerchAndTermNo("898100000000099", "10000099", HXPos.IC_SRC_PSAM) >= 0);
		assertEquals(0, reply(0x11).result);
		pos.SendReadTermAndMerchNo(HXPos.IC_SRC_PSAM, 0x19, 0x18);
		HXPos.PosData d = reply(0x10);
		assertEquals("10000099", new String(d.TermNo));
		assertEquals("898100000000099", new String(d.MerchNo));
		pos.SendSaveGeneralData(HXPos.FIELD_USER_PDNO, "A1B2".getBytes());
		reply(0x2e);
		pos.SendReadGeneralData(HXPos.FIELD_USER_PDNO);
		assertEquals("A1B2", new String(reply(0x2f).userPDNo));
		// Clearing the flash erases the saved field, so the next read fails with
		// ERR_READ_GEN_DATA_ERROR.
		pos.SendClearFlashData(0);
		reply(0x30);
		pos.SendReadGeneralData(HXPos.FIELD_USER_PDNO);
		assertEquals(HXPos.ERR_READ_GEN_DATA_ERROR, reply(0x2f).result);
	}

	@Test
	public void job8_displayAndPrint() throws Exception {
		pos.SendShowInfo((byte) 10, HXPos.DLG_SHOWINFO_SHOWSEC, "请插卡");
		reply(HXPos.CMD_SHOWINFO);
		assertEquals("请插卡", rd.shown.get(0));
		pos.SendSavePrintTemplate(new PrintTemplate(1).addLine(HXPos.PRT_LINE_TITLE1, HXPos.PRT_FONT_SIZE_2, "签购单")
				.addLine(HXPos.PRT_LINE_NORMAL, HXPos.PRT_FONT_SIZE_1, "金额:%s"));
		reply(HXPos.CMD_SAVE_PRINT_TEMPLATE);
		// The values fill the template's %s, and the count 2 prints the two lines twice, as
		// rd.printed shows.
		pos.SendPrint(new PrintLines(1).add("").add("10.00"), 2);
		assertEquals(0, reply(HXPos.CMD_PRINT).result);
		assertEquals(Arrays.asList("签购单", "金额:10.00", "签购单", "金额:10.00"), rd.printed);
	}

	@Test
	public void job9_signInAnd8583() throws Exception {
		HxBankHost host = HxBankHost.start(0);
		pos.setPosP("127.0.0.1", host.getPort());
		pos.setTPDU("6000120000");
		pos.setTermAndMerchNo("10000001", "898100000000001");
		// Sign-in sends the TPDU and merchant number (field 42) to the host, gets 00 in field 39,
		// and the host's MAK ends up in work key [0][1].
		pos.singIn(null, null);
		assertEquals(0, reply(HXPos.CMD_UPDATE_KEY).result);
		assertEquals("6000120000", host.lastTpdu);
		assertEquals("898100000000001", host.lastFields.get(42));
		assertEquals("00", pos.getReturn8583().getField(39));
		assertArrayEquals(host.mak, rd.work[0][1]);
		// The request is sent back to the reader as an 8583 packet; the reply echoes it together
		// with an 8-byte MAC.
		pos.SendPak8583(pos.getRequest8583());
		HXPos.PosData p = reply(HXPos.CMD_POS_8583_PAK);
		assertArrayEquals(pos.getRequest8583().GetBuf(), p.pak8583);
		assertEquals(8, p.mac8583.length);
		host.stop();
	}

	@Test
	public void job10_autoTestFromHintDialog() throws Exception {
		pos.showAutoTestHintDlg();
		// The positive button starts the test, and its progress and result appear in mpDialog's
		// message view.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				TextView t = (TextView) pos.mpDialog.findViewById(android.R.id.message);
				return t != null && t.getText().toString().startsWith("通信成功");
			}
		}, 60000));
		assertTrue(fskPara.isCfgFileExists());
		// the test thread clears testFlag only after it has posted its result
		until(new Callable<Boolean>() {
			public Boolean call() {
				return !HXPos.testFlag;
			}
		}, 3000);
		assertFalse(HXPos.testFlag);
		// exiting then keeps the parameters found and saved
		int qdm = fskPara.QdmLen, dev = fskPara.DevSendBit0Cnt;
		pos.mpDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(qdm, fskPara.QdmLen);
		assertEquals(dev, fskPara.DevSendBit0Cnt);
	}

	@Test
	public void job10_twoOfThreeAnswersIsUnstable() throws Exception {
		// With skipTest set, the test's name says only two of three rounds answer, so the dialog
		// must report instability rather than success.
		rd.skipTest = 3;
		pos.showAutoTestHintDlg();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		final TextView t = (TextView) pos.mpDialog.findViewById(android.R.id.message);
		// Waits up to 90 s for any final message with the shared prefix, then checks which one it
		// is.
		assertTrue(until(() -> t.getText().toString().startsWith("通信"), 90000));
		assertTrue(t.getText().toString(), t.getText().toString().startsWith("通信不稳定"));
	}

	@Test
	public void job11_parametersOverTheNetwork() throws Exception {
		HxParaServer srv = HxParaServer.start(0);
		scr.getSharedPreferences("hxsetting", 0).edit().putString("paraUrl", srv.url()).commit();
		// A fresh server gives 2; after a save, a read gives 0 and brings back the saved counts in
		// place of loadDefault's values.
		assertEquals(2, pos.readParaFromInternet());
		fskPara.DevSendBit0Cnt = 16;
		fskPara.PhoneSendBit0Cnt = 12;
		assertEquals(0, pos.saveParaToInternet());
		fskPara.loadDefault();
		assertEquals(0, pos.readParaFromInternet());
		assertEquals(16, fskPara.DevSendBit0Cnt);
		assertEquals(12, fskPara.PhoneSendBit0Cnt);
		srv.stop();
	}
}
