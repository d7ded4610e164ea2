/*
 * Runs a card read as two cooperating threads. process builds APDUs and blocks in exchange.
 * ApduLoop polls getApduCommand, sends the command through the reader, and hands the reply back
 * through setApduResult. The two threads meet on this object's monitor through the command and
 * result fields. Tags from the SELECT, GPO and READ RECORD responses collect in the tags map.
 * finish ends the run exactly once: it clears whileFlag to release a waiting exchange and posts
 * the status to the listener on the main thread.
 */
package com.symevan.emv;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.symevan.ApduLoop;
import com.symevan.EmvSwipeControllerListener;
import com.symevan.Settings;
import com.symevan.SwipeHandler;
import com.symevan.tlv.Tlv;
import com.symevan.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 主机侧的简单EMV读卡: 上电, 按AID选择应用, GPO 取得 AFL, 读出 AFL 所列记录 (含卡号 5A 和二磁道等效数据 57)。
 * 读卡流程在自己的线程中产生APDU, 由 ApduLoop 经读卡器送到卡片并把应答交回。
 * 不做脱机数据认证、持卡人验证和风险管理。
 */
public class EMVHandler {

	private static final String TAG = "EMVHandler";

	/** 依次尝试的应用 (银联借记/贷记/准贷记, VISA, MasterCard) */
	static final String[] AIDS = { "A000000333010101", "A000000333010102", "A000000333010103",
			"A0000000031010", "A0000000041010" };

	/**
	 * True from start until finish. exchange waits only while it holds.
	 */
	public volatile boolean whileFlag = false;
	public volatile boolean cancelFlag = false;
	public volatile boolean verfityFlag = false;
	public volatile boolean sendFlag = false;
	public volatile boolean isBlueTooth = true;
	public volatile boolean isBleDisconnect = false;
	public volatile boolean isUsbOTG = false;
	public volatile int status = EMVConstants.EMV_PROCESSING;

	public final Settings settings;

	private final SwipeHandler swipeHandler;
	private final EmvSwipeControllerListener listener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Keyed by uppercase tag; a later value for the same tag replaces the earlier one. It has its
	 * own lock because getTlv can be called from other threads.
	 */
	private final Map<String, Tlv> tags = new HashMap<String, Tlv>();

	private Apdu_Send command;
	private Apdu_Resp result;
	private boolean finished = false;

	public EMVHandler(SwipeHandler swipeHandler, EmvSwipeControllerListener listener) {
		this.swipeHandler = swipeHandler;
		this.settings = new Settings(swipeHandler);
		this.listener = listener;
		this.isBlueTooth = swipeHandler.isBlueTooth();
	}

	/**
	 * 启动读卡流程及 ApduLoop (各在自己的线程)
	 */
	public void start() {
		// Set before the threads start, so the first exchange does not return null at once.
		whileFlag = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				process();
			}
		}, "EMV-kernel").start();
		new Thread(new ApduLoop(this), "EMV-apdu").start();
	}

	public void cancel() {
		cancelFlag = true;
		// finish ignores repeated calls, so a cancel after completion keeps the earlier status.
		finish(EMVConstants.EMV_CANCEL);
	}

	public boolean isPowerOn() {
		return swipeHandler.isPowerOn();
	}

	public boolean isShowAPDU() {
		return swipeHandler.isShowAPDU();
	}

	/** 取出待发送的APDU (ApduLoop 轮询), 没有时为 null */
	public synchronized Apdu_Send getApduCommand() {
		// Taking the command clears it, so each APDU is handed out only once, even if ApduLoop
		// polls again before the reply arrives.
		Apdu_Send c = command;
		command = null;
		return c;
	}

	/** ApduLoop 交回卡片应答 */
	public synchronized void setApduResult(Apdu_Resp resp) {
		result = resp;
		// Wakes exchange, which waits on this same monitor.
		notifyAll();
	}

	/**
	 * 检查读卡器对APDU指令的应答: 十六进制, 长度字节与总长一致, 至少含 SW1 SW2, 不是错误应答
	 */
	public boolean checkResponse(String response) {
		if (response == null || !response.matches("([0-9a-fA-F]{2})+") || response.length() < 6
				|| SwipeHandler.isErrorReply(response)) {
			return false;
		}
		// For "02AABB9000": 5 bytes with length byte 2, and 1 + 2 + 2 = 5, so it passes.
		int bytes = response.length() / 2;
		int len = Integer.parseInt(response.substring(0, 2), 16);
		// A first byte of 0xff means the second byte is added to 255. For "ff01", 256 data bytes
		// and SW1 SW2, the total is 2 + 255 + 1 + 2 = 260 bytes.
		if (len == 0xff) {
			return bytes == 2 + 0xff + Integer.parseInt(response.substring(2, 4), 16) + 2;
		}
		return bytes == 1 + len + 2;
	}

	/** 流程结束 (ApduLoop 在超时或应答错误时以 status 调用) */
	public void finishProcess() {
		finish(status);
	}

	private void finish(int st) {
		// The finished check and the status write share the monitor, so cancel and the kernel's
		// own finish cannot both report.
		synchronized (this) {
			if (finished) {
				return;
			}
			finished = true;
			status = st;
			whileFlag = false;
			notifyAll();
		}
		if (isShowAPDU()) {
			Log.d(TAG, "EMV finished, status " + st);
		}
		// The listener runs on the main looper, outside the monitor, never on the kernel or APDU
		// thread.
		if (listener != null) {
			final int s = st;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onEmvFinished(s);
				}
			});
		}
	}

	public Tlv getTlv(String tag) {
		synchronized (tags) {
			// Uppercasing the lookup matches the uppercase keys that Tlv stores.
			return tag == null ? null : tags.get(tag.toUpperCase());
		}
	}

	/** 交给 ApduLoop 发送并等待应答; 流程被结束时为 null */
	private Apdu_Resp transmit(int cla, int ins, int p1, int p2, byte[] data) {
		Apdu_Resp r = exchange(new Apdu_Send(cla, ins, p1, p2, data));
		// SW1 0x61 means the card has more data waiting. One GET RESPONSE fetches it, and its
		// reply replaces the first one.
		if (r != null && (r.getSWA() & 0xff) == 0x61) {
			r = exchange(new Apdu_Send(0x00, 0xC0, 0x00, 0x00, null)); // GET RESPONSE
		}
		return r;
	}

	private synchronized Apdu_Resp exchange(Apdu_Send send) {
		// Clears any stale reply before publishing the command, so only a result set after this
		// point ends the wait.
		result = null;
		command = send;
		// Waits in 100 ms steps and rechecks whileFlag, so finish or cancel releases it with a
		// null result.
		while (result == null && whileFlag) {
			try {
				wait(100);
			} catch (InterruptedException e) {
				return null;
			}
		}
		Apdu_Resp r = result;
		result = null;
		return r;
	}

	private static byte[] data(Apdu_Resp r) {
		// Clamps lenOut to the range 0..dataOut.length, so a negative or oversized length cannot
		// overrun the copy.
		int n = Math.max(0, Math.min(r.getLenOut(), r.getDataOut().length));
		byte[] d = new byte[n];
		System.arraycopy(r.getDataOut(), 0, d, 0, n);
		return d;
	}

	private void store(byte[] data) {
		synchronized (tags) {
			// The parse result is ignored. Elements read before a format error stay in the map.
			Tlv.parse(data, 0, data.length, tags);
		}
	}

	private void process() {
		// Starts as failure. Every early return finishes with EMV_FAIL, and only finding 5A or 57
		// turns the result into EMV_OK.
		int st = EMVConstants.EMV_FAIL;
		try {
			String atr = settings.icReset();
			if (atr == null || SwipeHandler.isErrorReply(atr)) {
				return;
			}
			// 1. 选择应用
			Apdu_Resp r = null;
			// Tries the AIDs in order and stops at the first 0x9000. That SELECT response,
			// including any PDOL 9F38, is stored in tags.
			for (String aid : AIDS) {
				r = transmit(0x00, 0xA4, 0x04, 0x00, StringUtils.convertHexToBytes(aid));
				if (r == null) {
					return;
				}
				if (r.getSW() == 0x9000) {
					store(data(r));
					break;
				}
				// Cleared so that running out of AIDs leaves r null and the run fails.
				r = null;
			}
			if (r == null) {
				return;
			}
			// 2. GPO: PDOL 要求的数据以 0 填充
			int dolLen = 0;
			Tlv pdol = getTlv("9F38");
			if (pdol != null) {
				byte[] dol = StringUtils.convertHexToBytes(pdol.getValue());
				int i = 0;
				// Walks the PDOL's tag-length pairs and sums only the lengths. A tag whose low
				// bits are 0x1f continues while the following bytes have bit 0x80 set. For
				// example, 9F66 04 9F02 06 gives dolLen 10.
				while (i < dol.length) {
					if ((dol[i] & 0x1f) == 0x1f) {
						do {
							i++;
						} while (i < dol.length && (dol[i] & 0x80) != 0);
					}
					i++;
					if (i < dol.length) {
						dolLen += dol[i] & 0xff;
					}
					i++;
				}
			}
			// Builds template 83 with length dolLen and all-zero values, for example 83 0A
			// followed by ten zero bytes.
			byte[] gpo = new byte[2 + dolLen];
			gpo[0] = (byte) 0x83;
			gpo[1] = (byte) dolLen;
			r = transmit(0x80, 0xA8, 0x00, 0x00, gpo);
			if (r == null) {
				return;
			}
			if (r.getSW() != 0x9000) {
				return;
			}
			byte[] d = data(r);
			String afl;
			// Format 1 response: tag 80 holds the AIP (2 bytes, 4 hex characters) followed by the
			// AFL. Otherwise the AFL is taken from tag 94 of the stored response.
			if (d.length > 2 && (d[0] & 0xff) == 0x80) {
				Map<String, Tlv> m = new HashMap<String, Tlv>();
				if (!Tlv.parse(d, 0, d.length, m) || m.get("80") == null) {
					return;
				}
				afl = m.get("80").getValue().substring(4); // AIP 之后为 AFL
			} else {
				store(d);
				Tlv t = getTlv("94");
				if (t == null) {
					return;
				}
				afl = t.getValue();
			}
			// 3. 读记录
			byte[] a = StringUtils.convertHexToBytes(afl);
			// Each 4-byte AFL entry gives the SFI in its top five bits, the first record and the
			// last record; the fourth byte is not used. Entry 08 01 03 00 reads SFI 1, records 1
			// to 3.
			for (int i = 0; i + 3 < a.length; i += 4) {
				int sfi = (a[i] & 0xff) >> 3;
				for (int rec = a[i + 1] & 0xff; rec <= (a[i + 2] & 0xff); rec++) {
					// P2 = SFI << 3 | 4 reads by record number. For SFI 1 this is 0x0C.
					r = transmit(0x00, 0xB2, rec, (sfi << 3) | 0x04, null);
					if (r == null) {
						return;
					}
					// A record that answers with another SW is skipped, and the run continues.
					if (r.getSW() == 0x9000) {
						store(data(r));
					}
				}
			}
			if (getTlv("5A") != null || getTlv("57") != null) {
				st = EMVConstants.EMV_OK;
			}
		} catch (Exception e) {
			Log.e(TAG, "EMV process", e);
		} finally {
			// Runs even after an exception, so the listener always gets a status.
			finish(st);
		}
	}
}
