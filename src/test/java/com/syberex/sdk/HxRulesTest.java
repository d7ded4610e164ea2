/*
 * Checks the SDK's low-level rules one at a time, using the objects inherited from HxBase. Audio
 * frames built by F2fEncoder or HxReader.encode are read back by F2fDecoder. The tests also cover
 * the Bluetooth packet layout with its XOR byte, HXPos.Parse with showRes, sound parameters being
 * saved and restored, and the failure results that reach listeners. Several tests change shared
 * statics such as fskPara fields, HXPos.sendPakSeq, HXPos.testFlag and F2fDecoder.parseFlag, so
 * each one sets the values it relies on. The auto-test and transfer cases wait on background work
 * with sleeps and until.
 */
package com.syberex.sdk;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.AudioRecord;

import com.syberex.sdk.listener.BigDataListener;
import com.syberex.sdk.listener.OnUpdatePBOCParaListener;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import stubs.huixing.HxBankHost;
import stubs.huixing.HxReader;

/** The rules the jobs rest on: frames and checksums, Parse/showRes, tuning, and the error paths. */
public class HxRulesTest extends HxBase {

	// ---- frame layouts and checksums ----

	@Test
	public void f2fFrameFromF2fEncoderIsReadByF2fDecoderWithItsSequence() throws Exception {
		// Both bit counts are set to 12 so that the encoder and the decoder use the same count.
		fskPara.PhoneSendBit0Cnt = fskPara.DevSendBit0Cnt = 12;
		F2fEncoder en = new F2fEncoder();
		int seq = en.MakeFskBufSampleBuf(Util.HexToBin("4444000E00010802010200AA"));
		F2fDecoder de = new F2fDecoder();
		// Copying up to bufpos + 6000 keeps only the samples the encoder wrote, and Arrays.copyOf
		// adds 6000 zero samples of silence after the frame.
		short[] s = Arrays.copyOf(en.sdata, en.bufpos + 6000);
		de.findDataWave(s, 0, s.length);
		assertEquals(0, de.recvData);
		// The payload read back is the encoded bytes without their first two bytes and their last
		// byte: 4444 000E00010802010200 AA gives 000E00010802010200.
		assertEquals("000E00010802010200", Util.B2Hex(de.RecvData()));
		assertEquals(seq, de.getRecvSeqNo());
		// Another frame returns seq + 1, so each MakeFskBufSampleBuf call takes the next sequence
		// number.
		assertEquals(seq + 1, en.MakeFskBufSampleBuf(new byte[1]));
	}

	@Test
	public void f2fFrameWithAWrongXorIsDropped() throws Exception {
		// This frame's XOR byte does not match its contents, so the decoder must reject it.
		byte[] fr = Util.HexToBin("000E4444000E000100000000000001FF");
		F2fDecoder de = new F2fDecoder();
		// Copying to 12000 samples cuts or zero-pads the encoded wave to a fixed length.
		short[] s = Arrays.copyOf(HxReader.encode(fr, fskPara.DevSendBit0Cnt, 800, 50), 12000);
		de.findDataWave(s, 0, s.length);
		idle();
		assertEquals(1, de.recvData);
		// parseFlag is static, so it reports the last parse done by any decoder.
		assertEquals(F2fDecoder.PARSE_CRC_ERROR, F2fDecoder.parseFlag);
		assertTrue(scr.ev.isEmpty());
	}

	@Test
	public void bluetoothFrameLayout() {
		int seq = HXPos.sendPakSeq;
		byte[] f = pos.makeBlueToothPak(new byte[] { 0x1f, 0x53 }, new byte[] { 0, 0x0e, 0 }, 3, "PD".getBytes());
		// The first 13 bytes are laid out as follows: the head 1F53, two bytes, the data bytes
		// 5044 of "PD", the command bytes 000E00, then sendPakSeq as read before the call, written
		// as eight big-endian hex digits.
		assertEquals(String.format("1F530900504400 0E00%08X", seq).replace(" ", ""), Util.BinToHex(f, 0, 13));
		// The check byte is the XOR of bytes 2 through 12, which is everything after the two-byte
		// head; the packet then closes with 1F45 at bytes 14 and 15.
		byte x = 0;
		for (int i = 2; i < 13; i++)
			x ^= f[i];
		assertEquals(x, f[13]);
		assertEquals("1F45", Util.BinToHex(f, 14, 2));
		pos.makeBlueToothPak(f, new byte[] { 0, 1 }, 2, "PD".getBytes());
		assertEquals(seq + 1, HXPos.sendPakSeq);
	}

	// ---- Parse and showRes ----

	@Test
	public void parseReadsTypedFieldsAndShowResListsThemAll() {
		// The buffer yields cardMingWen "1234" and posPara AABB. showRes opens with the result
		// line (0 here) and adds a labelled line for each field found.
		HXPos.PosData d = HXPos.Parse(Util.HexToBin("000300040104313233341B0002AABB0C010D0802123400"));
		assertEquals("1234", new String(d.cardMingWen));
		assertEquals("AABB", Util.B2Hex(d.posPara));
		String r = d.showRes();
		assertTrue(r, r.startsWith("返回结果:0\n") && r.contains("卡号明文:1234") && r.contains("快捷键:0D")
				&& r.contains("硬件编号:1234"));
		// An error field comes back as raw bytes in errinfo, here the text AB.
		assertEquals("AB", new String(HXPos.Parse(Util.HexToBin("0005160241420000")).errinfo));
		// Malformed buffers, including one only two bytes long, yield null rather than a partly
		// filled PosData.
		assertNull(HXPos.Parse(Util.HexToBin("00030001040531")));
		assertNull(HXPos.Parse(Util.HexToBin("000300017F010000")));
		assertNull(HXPos.Parse(new byte[] { 0, 3 }));
	}

	// ---- audio tuning ----

	@Test
	public void testedPhoneTableIniFileAndVolume() {
		// These build values are in the tested-phone table, so setTestedPhoneVocPara finds a match
		// and loads its PhoneSendBit0Cnt of 16.
		ShadowBuild.setManufacturer("Xiaomi");
		ShadowBuild.setModel("MI 3");
		assertTrue(pos.setTestedPhoneVocPara());
		assertEquals(16, fskPara.PhoneSendBit0Cnt);
		// saveVocPara stores the dash-separated string. After loadDefault resets the live values,
		// readParaFromIni reads back DevSendBit0Cnt 24 from the second field and volumn 0.8 from
		// the last.
		assertTrue(pos.saveVocPara("8-24-1600-50-800-50-5-1-0.8"));
		fskPara.loadDefault();
		pos.readParaFromIni();
		assertEquals(24, fskPara.DevSendBit0Cnt);
		assertEquals(0.8f, fskPara.volumn, 0.001);
		AudioManager am = (AudioManager) scr.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// MaxVolumn sets the music stream to volumn times its maximum, truncated: with a maximum
		// of 15 and 0.8, that is 12. restoreVolum then puts back the 3 set before.
		pos.MaxVolumn(scr);
		assertEquals((int) (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8f), am.getStreamVolume(AudioManager.STREAM_MUSIC));
		pos.restoreVolum();
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void exitingTheAutoTestRestoresTheParameters() throws Exception {
		fskPara.PhoneSendBit0Cnt = 16;
		pos.showAutoTestHintDlg2();
		// Confirming the hint starts the auto test. The sleep gives its thread time to begin
		// before the positive button of mpDialog exits it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Thread.sleep(200);
		pos.mpDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(16, fskPara.PhoneSendBit0Cnt);
		assertEquals(12, fskPara.DevSendBit0Cnt);
		// the test thread, still in its first half second, neither changes them nor blocks replies
		Thread.sleep(700);
		assertEquals(16, fskPara.PhoneSendBit0Cnt);
		assertFalse(HXPos.testFlag);
		// an exit while the first wave form is tried keeps the wave form
		pos.showAutoTestHintDlg2();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// until waits up to 3000 ms for testFlag, and the extra 300 ms makes the exit land while
		// that thread is running.
		assertTrue(until(() -> HXPos.testFlag, 3000));
		Thread.sleep(300);
		pos.mpDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Thread.sleep(1000);
		assertEquals(0, fskPara.boxing);
	}

	// ---- error paths ----

	@Implements(AudioRecord.class)
	public static class NoMic {
		/**
		 * A positive minimum buffer size lets the recorder be created, while getState reports it
		 * uninitialized, so only the opening step fails.
		 */
		@Implementation
		protected static int native_get_min_buff_size(int rate, int channels, int format) {
			return 4096;
		}

		@Implementation
		protected int getState() {
			return AudioRecord.STATE_UNINITIALIZED;
		}
	}

	@Test
	@Config(shadows = NoMic.class)
	public void aMicThatWillNotOpenLeavesStartFreeToTryAgain() {
		assertFalse(pos.isVocOrBlueRecvThreadStillRun());
		assertFalse(pos.Start(HXPos.MODE_VOC));
	}

	@Test
	public void anErrorResultFromTheReader() throws Exception {
		// With errorCmd and errorResult set, the CMD_SHOWINFO reply carries ERR_USER_CANCEL, which
		// showRes prints as result 6.
		rd.errorCmd = HXPos.CMD_SHOWINFO;
		rd.errorResult = HXPos.ERR_USER_CANCEL;
		pos.SendShowInfo((byte) 10, HXPos.DLG_SHOWINFO_KEYCLOSE, "确认?");
		assertTrue(reply(HXPos.CMD_SHOWINFO).showRes().startsWith("返回结果:6"));
	}

	@Test
	public void noAnswerEndsThePBOCUpdateWithATimeout() throws Exception {
		// A CopyOnWriteArrayList is used because onFinish may run on a thread other than the one
		// polling the list.
		final List<Integer> r = new CopyOnWriteArrayList<Integer>();
		rd.answering = false;
		pos.UpdatePBOCPara((byte) 31, new OnUpdatePBOCParaListener() {
			public void onFinish(int res) {
				r.add(res);
			}
		});
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return !r.isEmpty();
			}
		}, 15000));
		// Exactly one callback is expected, with ERR_TIME_OUT; a second onFinish would fail the
		// list comparison.
		assertEquals(Arrays.asList(HXPos.ERR_TIME_OUT), r);
	}

	@Test
	public void packetsStillMissingAfterThreeRoundsEndTheTransfer() throws Exception {
		final List<Integer> r = new CopyOnWriteArrayList<Integer>();
		// Packet 0 is dropped four times, one more than the three resend rounds, so the transfer
		// must give up.
		rd.dropPacket = 0;
		rd.dropTimes = 4;
		fskPara.PhoneSendBit0Cnt = 8;
		pos.UpdatePBOCClear();
		pos.UpdatePBOCAddBankPara(new byte[400]);
		pos.UploadPBOCPara(new BigDataListener() {
			public void OnFinish(int res) {
				r.add(res);
			}

			public void OnProgress(int no, int cnt) {
			}
		});
		// The 60 s limit leaves room for every resend round before the single OnFinish.
		assertTrue(until(() -> !r.isEmpty(), 60000));
		assertEquals(Arrays.asList(HXPos.ERR_TIME_OUT), r);
		// The failure is also kept in the big-data send status, not only passed to OnFinish.
		assertEquals(HXPos.BIG_DATA_SENDFAIL, pos.BigBufGetSendStatus());
	}

	@Test
	public void bankHostRefusalAndNoHost() throws Exception {
		HxBankHost host = HxBankHost.start(0);
		host.answerCode = "55";
		// setPosP takes the port that getPort reports, not the 0 passed to start.
		pos.setPosP("127.0.0.1", host.getPort());
		pos.singIn(null, null);
		// A refusal with answer code 55 is raised as EVT_ERR_CONNECT_POSP, carrying that code as
		// text.
		assertEquals("55", new String(event(HXPos.EVT_ERR_CONNECT_POSP)));
		host.stop();
		// With the host stopped, no EVT_ERR_CONNECT_POSP event is raised at all.
		pos.singIn(null, null);
		assertNull(event(HXPos.EVT_ERR_CONNECT_POSP));
	}

	@Test
	public void merchantAndTerminalNumberLengths() {
		// The merchant number has the required 15 digits, but the terminal number 1000001 has 7
		// instead of 8, so the call returns -1 and sets the static errMsg.
		assertEquals(-1, pos.SendSaveMerchAndTermNo("898100000000001", "1000001", 0));
		assertEquals("终端号码必须是8位，商户号码必须是15位", HXPos.errMsg);
	}
}
