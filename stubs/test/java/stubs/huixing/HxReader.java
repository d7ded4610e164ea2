// Stand-in for the HuiXing (HX) audio-jack card reader / PIN pad (a device that can't be had here): it hears
// the phone's frames and answers them from its own state (serial number, a card with track data, an IC card,
// the PIN, amount and input typed on it, keys, merchant and terminal numbers, print and display requests), over
// the audio jack (F2F sound through Robolectric's ShadowAudioTrack / ShadowAudioRecord, see HxShadows) and over
// its Bluetooth serial link. Frame layouts are those of com.syberex.sdk (F2fEncoder, F2fDecoder, BlueConn).
package stubs.huixing;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothSocket;

import stubs.xinnuo.XnReader;

public class HxReader {
	public static final String ADDRESS = "00:11:22:AA:BB:02";
	public static final String NAME = "HX-M368";
	/** Transport key the reader leaves the factory with; TMKs come encrypted under it. */
	public static final byte[] KEK = hex("404142434445464748494A4B4C4D4E4F");
	public static final byte[] FACTORY_TMK = hex("0123456789ABCDEFFEDCBA9876543210");
	static final int RATE = 44100, AMP = 24000;

	static volatile HxReader current;

	// ---- state the tests and the start command set ----
	public String serial = "4858000000010001";
	public byte[] psamNo = hex("1122334455667788");
	/** the magnetic card swiped ("swipe"), the IC card inserted ("ic"), nothing ("none", times out) */
	public volatile String card = "swipe";
	public String pan = "6222021234567890123";
	public String track2 = "6222021234567890123=25122010000000000";
	public String track3 = null;
	public String icPan = "6222029876543210987";
	public String icTrack2 = "6222029876543210987=25122200000000000";
	public String expiry = "2512";
	/** typed on the keypad; a null PIN means the holder pressed cancel */
	public volatile String pin = "123456";
	public volatile String money = "1000";
	public volatile String userInput = "13800138000";
	public volatile byte fkey = 0x0D;
	public volatile boolean paper = true;
	/** false: the reader hears but never answers */
	public volatile boolean answering = true;
	/** a command answered once with errorResult instead of its normal answer */
	public volatile int errorCmd = -1, errorResult = 0;
	/** a bulk-data packet number that is lost the first dropTimes times it is sent */
	public volatile int dropPacket = -1, dropTimes = 1;
	/** when above 0, every skipTest-th audio test packet goes unanswered */
	public volatile int skipTest = 0;
	private int tests;
	public String termNo = "10000001", merchNo = "898100000000001";
	public final byte[][] tmk = new byte[4][];
	public final byte[][][] work = new byte[4][16][];
	public final Map<Integer, byte[]> general = new HashMap<Integer, byte[]>();
	public final Map<Integer, byte[]> templates = new HashMap<Integer, byte[]>();
	public final List<String> shown = new ArrayList<String>();
	public final List<String> printed = new ArrayList<String>();
	public String mainText;
	public final List<byte[]> pbocParams = new ArrayList<byte[]>();
	public byte[] bigData, last8583Result;
	public int bigType = -1;
	/** the commands heard, in order */
	public final List<Integer> heard = java.util.Collections.synchronizedList(new ArrayList<Integer>());

	private byte[] tmkRandom, lastPinPan, bigBuf;
	private boolean[] bigGot;
	private String bigId;
	private int atc = 1;
	private boolean running = true;
	private final Decoder decoder = new Decoder();
	/** samples waiting to reach the phone's microphone */
	private final ArrayList<short[]> toMic = new ArrayList<short[]>();
	private short[] micBuf;
	private int micPos;
	private long micStart, micDelivered;
	private long nextFree;
	/** when the phone's speaker has played all it was given (ms) */
	private double playEnd;
	private byte[] lastReply;
	private int lastCell = 12, lastQdm = 800, lastWm = 50;
	volatile BluetoothSocket socket;
	private BluetoothSocket linked;
	private InputStream btIn;
	private OutputStream btOut;

	private HxReader() {
		tmk[0] = FACTORY_TMK;
		work[0][0] = hex("11111111111111112222222222222222");
		work[0][1] = hex("33333333333333334444444444444444");
		work[0][2] = hex("55555555555555556666666666666666");
	}

	/**
	 * Plugs a reader into the headset jack (the sticky ACTION_HEADSET_PLUG), connects the phone's
	 * speaker and microphone to it, and pairs it as Bluetooth device NAME. A reader installed before
	 * is switched off. Needs HxShadows.ALL in the Robolectric config.
	 */
	public static synchronized HxReader install(Context context) {
		if (current != null)
			current.running = false;
		final HxReader r = new HxReader();
		current = r;
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			public void onAudioDataWritten(AudioTrack t, byte[] b, AudioFormat f) {
				if (current == r)
					r.hear(b);
			}
		});
		ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
			public ShadowAudioRecord.AudioRecordSource get(AudioRecord rec) {
				return new ShadowAudioRecord.AudioRecordSource() {
					public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
						return r.mic(buf, off, size);
					}
				};
			}
		});
		XnReader.pair(context, ADDRESS, NAME);
		Thread t = new Thread(new Runnable() {
			public void run() {
				r.btLoop();
			}
		}, "HX-bt");
		t.setDaemon(true);
		t.start();
		r.plug(context, true);
		return r;
	}

	/** Pulls the reader out of (false) or pushes it into (true) the headset jack. */
	public void plug(Context context, boolean in) {
		Intent i = new Intent(Intent.ACTION_HEADSET_PLUG);
		i.putExtra("state", in ? 1 : 0);
		i.putExtra("microphone", 1);
		i.putExtra("name", NAME);
		context.getApplicationContext().sendStickyBroadcast(i);
	}

	// ================= audio link =================

	/**
	 * What the phone plays (16-bit little-endian). The shadow hands a write over at once; the speaker
	 * plays it in real time after what it still has to play, so each sample is heard at its own time.
	 */
	synchronized void hear(byte[] b) {
		double t = Math.max(playEnd, System.currentTimeMillis());
		for (int i = 0; i + 1 < b.length; i += 2) {
			byte[] f = decoder.feed((short) ((b[i] & 0xff) | (b[i + 1] << 8)));
			if (f != null)
				heardAudio(f, (long) (t + (i / 2 + 1) * 1000.0 / RATE));
		}
		playEnd = t + b.length / 2 * 1000.0 / RATE;
	}

	/** f: a frame whose last sample was heard at time end (ms). */
	private void heardAudio(byte[] f, long end) {
		// f: 'P' type PHZ qdm/50 wm/50 payload seq(4)
		if (f.length < 10 || f[0] != 'P')
			return;
		lastCell = f[2] & 0x7f;
		lastQdm = (f[3] & 0xff) * 50;
		lastWm = (f[4] & 0xff) * 50;
		byte[] payload = Arrays.copyOfRange(f, 5, f.length - 4);
		int seq = be(f, f.length - 4);
		// HXPos listens again only 200 ms after its sound, polled every 100 ms, i.e. up to 400 ms
		// after it; answering sooner has the answer's lead-in read and dropped while it is deaf
		long at = end + 500;
		if (f[1] == 'T' && skipTest > 0 && ++tests % skipTest == 0)
			return;
		List<byte[]> ans = f[1] == 'T' ? list(reply(0x6b, 0)) : answer(payload);
		int gap = 0;
		for (byte[] a : ans) {
			toPhoneAudio(a, seq, at + gap);
			gap += 700;
		}
	}

	private void toPhoneAudio(byte[] payload, int seq, long at) {
		ByteArrayOutputStream d = new ByteArrayOutputStream();
		d.write(0x44);
		d.write('D');
		d.write(payload, 0, payload.length);
		d.write(seq & 0xff);
		d.write((seq >> 8) & 0xff);
		for (int i = 3; i >= 0; i--)
			d.write(seq >> (8 * i));
		byte[] body = d.toByteArray();
		byte[] fr = new byte[body.length + 3];
		fr[0] = (byte) ((body.length + 1) >> 8);
		fr[1] = (byte) (body.length + 1);
		System.arraycopy(body, 0, fr, 2, body.length);
		for (int i = 0; i < fr.length - 1; i++)
			fr[fr.length - 1] ^= fr[i];
		play(encode(fr, lastCell, lastQdm, lastWm), at);
	}

	/** F2F: lead-in of ones, eight zeros, start bit, a zero, then bytes LSB first with even parity. */
	public static short[] encode(byte[] fr, int cell, int qdm, int wm) {
		ArrayList<Integer> lobes = new ArrayList<Integer>();
		for (int i = 0; i < Math.max(qdm / cell, 48); i++)
			bit(lobes, 1, cell);
		for (int i = 0; i < 8; i++)
			bit(lobes, 0, cell);
		bit(lobes, 1, cell);
		bit(lobes, 0, cell);
		for (byte b : fr) {
			int par = 0;
			for (int k = 0; k < 8; k++) {
				int v = (b >> k) & 1;
				par ^= v;
				bit(lobes, v, cell);
			}
			bit(lobes, par, cell);
		}
		for (int i = 0; i < Math.max(wm, 2 * cell); i += 2 * cell)
			lobes.add(2 * cell);
		int n = 0;
		for (int l : lobes)
			n += l;
		short[] s = new short[n];
		int p = 0, level = AMP;
		for (int l : lobes) {
			level = -level;
			for (int k = 0; k < l; k++)
				s[p++] = (short) level;
		}
		return s;
	}

	private static void bit(List<Integer> lobes, int v, int cell) {
		if (v == 0)
			lobes.add(cell);
		else {
			lobes.add(cell / 2);
			lobes.add(cell - cell / 2);
		}
	}

	private void play(final short[] s, final long at) {
		synchronized (toMic) {
			long when = Math.max(at, nextFree);
			nextFree = when + s.length * 1000L / RATE + 400;
			final long w = when;
			Thread t = new Thread() {
				public void run() {
					try {
						Thread.sleep(Math.max(0, w - System.currentTimeMillis()));
					} catch (InterruptedException e) {
					}
					synchronized (toMic) {
						toMic.add(s);
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}

	/** The phone's microphone, paced in real time; silence when the reader says nothing. */
	int mic(short[] buf, int off, int size) {
		size = Math.min(size, 1024);
		long now = System.currentTimeMillis();
		if (micStart == 0 || now - (micStart + micDelivered * 1000 / RATE) > 500) {
			micStart = now;
			micDelivered = 0;
		}
		long due = micStart + (micDelivered + size) * 1000 / RATE;
		try {
			Thread.sleep(Math.max(0, due - now));
		} catch (InterruptedException e) {
		}
		micDelivered += size;
		synchronized (toMic) {
			for (int i = 0; i < size; i++) {
				if (micBuf == null && !toMic.isEmpty()) {
					micBuf = toMic.remove(0);
					micPos = 0;
				}
				if (micBuf != null && current == this) {
					buf[off + i] = micBuf[micPos++];
					if (micPos == micBuf.length)
						micBuf = null;
				} else
					buf[off + i] = 0;
			}
		}
		return size;
	}

	/** Hears F2F by the spacing of sign changes: half cells are ones, whole cells zeros. */
	static class Decoder {
		int run, sign, half, state, zeros, pending, bits, cur, nbits, len;
		int[] hist = new int[16];
		int hn;
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		byte[] feed(short s) {
			int sg = s > 0 ? 1 : s < 0 ? -1 : 0;
			if (sg == 0 || sg == sign) {
				run++;
				if (run > 200 && state != 0)
					state = 0;
				return null;
			}
			sign = sg;
			int r = run;
			run = 1;
			return interval(r);
		}

		private byte[] interval(int r) {
			if (state == 0) {
				hist[hn++ % 16] = r;
				if (hn >= 16) {
					int min = 9999, max = 0, sum = 0;
					for (int v : hist) {
						min = Math.min(min, v);
						max = Math.max(max, v);
						sum += v;
					}
					if (max - min <= Math.max(1, sum / 16 / 4)) {
						half = sum / 16;
						state = 1;
						zeros = 0;
					}
				}
				return null;
			}
			boolean isHalf = Math.abs(r - half) * 10 < half * 4, isFull = Math.abs(r - 2 * half) * 10 < half * 5;
			if (!isHalf && !isFull) {
				state = 0;
				hn = 0;
				return null;
			}
			if (state == 1) { // lead-in, eight zeros, start bit
				if (isFull)
					zeros++;
				else if (zeros == 8)
					state = 2;
				else if (zeros > 0) {
					state = 0;
					hn = 0;
				}
				return null;
			}
			if (state == 2) { // second half of the start bit
				state = isHalf ? 3 : 0;
				pending = 0;
				bits = -1;
				cur = 0;
				nbits = 0;
				out.reset();
				return null;
			}
			if (isHalf) {
				if (pending == 0) {
					pending = 1;
					return null;
				}
				pending = 0;
				return bit(1);
			}
			if (pending != 0) {
				state = 0;
				hn = 0;
				return null;
			}
			return bit(0);
		}

		private byte[] bit(int v) {
			if (bits < 0) { // the zero after the start bit
				bits = 0;
				if (v != 0)
					state = 0;
				return null;
			}
			if (nbits < 8)
				cur |= v << nbits;
			else {
				int par = Integer.bitCount(cur) & 1;
				if (par != v) {
					state = 0;
					hn = 0;
					return null;
				}
				out.write(cur);
				cur = 0;
				nbits = -1;
				byte[] b = out.toByteArray();
				if (b.length == 2)
					len = ((b[0] & 0x7f) << 8) | (b[1] & 0xff);
				if (b.length >= 2 && b.length == len + 2) {
					state = 0;
					hn = 0;
					int x = 0;
					for (byte c : b)
						x ^= c;
					return x == 0 ? Arrays.copyOfRange(b, 2, b.length - 1) : null;
				}
			}
			nbits++;
			return null;
		}
	}

	// ================= Bluetooth link =================

	private void btLoop() {
		ByteArrayOutputStream acc = new ByteArrayOutputStream();
		while (running) {
			try {
				BluetoothSocket s = socket;
				if (s != linked) {
					linked = null;
					if (s != null && s.isConnected()) {
						ShadowBluetoothSocket ss = Shadow.extract(s);
						btIn = ss.getOutputStreamSink();
						btOut = ss.getInputStreamFeeder();
						linked = s;
						acc.reset();
					}
				}
				if (linked != null && btIn.available() > 0) {
					byte[] b = new byte[btIn.available()];
					acc.write(b, 0, btIn.read(b));
					byte[] a = acc.toByteArray();
					int used = 0;
					while (a.length - used >= 13) {
						int len = (a[used + 2] & 0xff) | ((a[used + 3] & 0xff) << 8);
						if (a.length - used < len + 7)
							break;
						byte[] body = Arrays.copyOfRange(a, used + 4, used + 4 + len);
						used += len + 7;
						if (answering)
							for (byte[] r : body[0] == 'P' && body[1] == 'T' ? list(reply(0x6b, 0))
									: answer(Arrays.copyOfRange(body, 2, len - 4)))
								toPhoneBt(r, be(body, len - 4));
					}
					acc.reset();
					acc.write(a, used, a.length - used);
				}
				Thread.sleep(5);
			} catch (Exception e) {
				linked = null;
			}
		}
	}

	private void toPhoneBt(byte[] payload, int seq) throws Exception {
		int len = payload.length + 6;
		byte[] f = new byte[len + 7];
		f[0] = 0x1f;
		f[1] = 0x53;
		f[2] = (byte) len;
		f[3] = (byte) (len >> 8);
		f[4] = 'D';
		f[5] = 'D';
		System.arraycopy(payload, 0, f, 6, payload.length);
		for (int i = 0; i < 4; i++)
			f[6 + payload.length + i] = (byte) (seq >> (24 - 8 * i));
		for (int i = 2; i < len + 4; i++)
			f[len + 4] ^= f[i];
		f[len + 5] = 0x1f;
		f[len + 6] = 0x45;
		btOut.write(f);
		btOut.flush();
		Thread.sleep(payload.length > 3 && payload[1] == 3 && payload[2] == 1 ? 300 : 0);
	}

	// ================= commands =================

	/** Answers one command payload (00 cmd params); empty when the reader stays silent. */
	synchronized List<byte[]> answer(byte[] p) {
		List<byte[]> res = new ArrayList<byte[]>();
		if (p.length < 2 || !answering)
			return res;
		int cmd = p[1] & 0xff;
		heard.add(cmd);
		if (cmd == 0x6a) { // say the last answer again
			if (lastReply != null)
				res.add(lastReply);
			return res;
		}
		if (cmd == 0x02 || cmd == 0x20 || cmd == 0x6a || (cmd == 0x31 && p.length > 2 && p[2] == 0x32)) {
			if (cmd == 0x31)
				bigPacket(p);
			return res;
		}
		if (cmd == errorCmd) {
			errorCmd = -1;
			res.add(reply(cmd, errorResult));
			return res;
		}
		try {
			Fields f = new Fields();
			int r = run(cmd, p, 2, f, res);
			res.add(f.reply(cmd, r));
		} catch (Exception e) {
			res.add(reply(cmd, 4)); // ERR_WRONG_CMD_PARAM
		}
		lastReply = res.get(res.size() - 1);
		return res;
	}

	/** Runs one command with params from p[at]; fills f and returns the result code. */
	private int run(int cmd, byte[] p, int at, Fields f, List<byte[]> acks) throws Exception {
		Reader in = new Reader(p, at);
		switch (cmd) {
		case 0x0e: // serial number
			f.add(0x08, hex(serial));
			f.add(0x09, psamNo);
			f.add(0x25, "90".getBytes());
			return 0;
		case 0x03: { // swipe card
			in.skip(1);
			int key = in.u8();
			in.bytes();
			int flags = in.u8(), desmode = in.u8();
			byte[] amount = in.bytes();
			acks.add(reply(3, 1));
			return swipe(key, flags, desmode, amount, f);
		}
		case 0x05: { // PIN
			in.skip(1);
			int key = in.u8();
			in.bytes();
			int mode = in.u8();
			in.bytes();
			byte[] given = in.bytes();
			if (pin == null)
				return 6; // ERR_USER_CANCEL
			byte[] panBlock = mode == 2 ? given : mode == 1 && lastPinPan != null ? lastPinPan : new byte[8];
			byte[] k = workKey(key);
			if (k == null)
				return 26;
			byte[] block = hex(String.format("%02d%-14s", pin.length(), pin).replace(' ', 'F'));
			for (int i = 0; i < 8; i++)
				block[i] ^= panBlock[i];
			f.add(0x02, des(k, block, true));
			return 0;
		}
		case 0x06: // amount
			if (money == null)
				return 6;
			f.add(0x03, money.getBytes());
			return 0;
		case 0x07: { // user input
			in.skip(2);
			int limit = in.u8();
			if (userInput == null)
				return 6;
			f.add(0x0a, userInput.substring(0, Math.min(limit, userInput.length())).getBytes());
			return 0;
		}
		case 0x09: { // several operations in one
			int n = in.u8();
			for (int i = 0; i < n; i++) {
				int sub = in.u8();
				if (sub != 3 && sub != 5 && sub != 6 && sub != 7)
					return 10; // ERR_CMD_NOT_SURPPORT_IN_ZUHE
				int start = in.pos;
				in.skip(sub == 6 ? 2 : sub == 7 ? 5 : 0);
				if (sub == 7)
					in.bytes();
				else if (sub == 3) {
					in.skip(2);
					in.bytes();
					in.skip(2);
					in.bytes();
					in.bytes();
				} else if (sub == 5) {
					in.skip(2);
					in.bytes();
					in.skip(1);
					in.bytes();
					in.bytes();
				}
				byte[] sp = new byte[in.pos - start + 2];
				System.arraycopy(p, start, sp, 2, in.pos - start);
				int r = run(sub, sp, 2, f, new ArrayList<byte[]>());
				if (r != 0)
					return r;
			}
			return 0;
		}
		case 0x0b: { // show text
			in.skip(1);
			int type = in.u8();
			shown.add(new String(in.bytes(), "GB2312"));
			if (type == 1)
				f.add(0x0c, new byte[] { fkey });
			return 0;
		}
		case 0x2c:
			in.skip(1);
			mainText = new String(in.bytes(), "GB2312");
			return 0;
		case 0x0d: { // print template
			byte[] t = in.bytes2();
			templates.put(t[0] & 0xff, t);
			return 0;
		}
		case 0x0c:
			return print(in.u8(), in.bytes2());
		case 0x0f: { // work keys under a TMK
			int idx = in.u8(), type = in.u8(), klen = type == 1 ? 8 : 16;
			byte[] t = tmk[(idx >> 4) & 3];
			if (t == null)
				return 28; // ERR_TMK_INDEX
			byte[][] keys = new byte[(p.length - in.pos) / (klen + 4)][];
			for (int i = 0; i < keys.length; i++) {
				byte[] k = des(t, in.take(klen), false);
				if (!Arrays.equals(check(k), in.take(4)))
					return 4;
				keys[i] = k;
			}
			for (int i = 0; i < keys.length; i++)
				work[(idx >> 4) & 3][(idx & 15) + i] = keys[i];
			return 0;
		}
		case 0x2d: { // TMK under the transport key
			int idx = in.u8();
			in.skip(1);
			byte[] chk = in.take(4), k = des(KEK, in.take(16), false);
			if (idx > 1)
				return 28;
			if (!Arrays.equals(chk, check(k)))
				return 4;
			tmk[idx] = k;
			return 0;
		}
		case 0x17: // random for a TMK update
			in.skip(1);
			tmkRandom = new byte[8];
			new java.security.SecureRandom().nextBytes(tmkRandom);
			f.add(0x12, tmkRandom);
			return 0;
		case 0x18: { // TMK update: ENC_KEK(TMK) + first 4 bytes of ENC_TMK(random)
			int idx = in.u8();
			in.skip(1);
			if (tmkRandom == null)
				return 27; // ERR_WRONG_RANDOM_LEN
			byte[] k = des(KEK, in.take(16), false);
			if (!Arrays.equals(in.take(4), Arrays.copyOf(des(k, tmkRandom, true), 4)))
				return 4;
			tmk[(idx >> 4) & 3] = k;
			tmkRandom = null;
			return 0;
		}
		case 0x34: { // DES with a work key; a random is the CBC start value
			byte[] k = work[in.u8() & 3][in.u8() & 15];
			byte[] iv = in.bytes(), data = in.bytes();
			if (k == null)
				return 26;
			Cipher c = Cipher.getInstance(iv.length == 8 ? "DESede/CBC/NoPadding" : "DESede/ECB/NoPadding");
			if (iv.length == 8)
				c.init(Cipher.ENCRYPT_MODE, key3(k), new IvParameterSpec(iv));
			else
				c.init(Cipher.ENCRYPT_MODE, key3(k));
			f.add(0x2f, c.doFinal(data));
			return 0;
		}
		case 0x16: { // MAC with a work key
			byte[] k = workKey(in.u8());
			if (k == null)
				return 26;
			f.add(0x0d, mac(k, in.bytes()));
			return 0;
		}
		case 0x14: // IC card power on
			if (!"ic".equals(card))
				return 23; // ERR_IC_CARD_OUT
			f.add(0x10, hex("3B6800000073C84013009000"));
			return 0;
		case 0x15: { // APDU to the IC card
			in.skip(2);
			if (!"ic".equals(card))
				return 23;
			f.add(0x10, apdu(in.bytes()));
			return 0;
		}
		case 0x1c: { // GENERATE AC (ARQC)
			byte[] t = in.take(in.u8());
			if (!"ic".equals(card))
				return 23;
			f.add(0x13, genAc(t, 0x80));
			return 0;
		}
		case 0x1f: { // second GENERATE AC on the host's answer
			byte[] f55 = in.bytes();
			boolean ok = p.length - in.pos >= 2 && p[in.pos] == '0' && p[in.pos + 1] == '0';
			if (!"ic".equals(card))
				return 23;
			f.add(0x15, genAc(f55, ok ? 0x40 : 0x00));
			return ok ? 0 : 21; // ERR_IC_RETURN_DATA
		}
		case 0x10: // merchant and terminal numbers
			f.add(0x0e, termNo.getBytes());
			f.add(0x0f, merchNo.getBytes());
			return 0;
		case 0x11: { // UPDATE BINARY commands carrying them
			in.skip(1);
			byte[] m = in.bytes(), t = in.bytes();
			merchNo = new String(m, 6, 15);
			termNo = new String(t, 6, 8);
			return 0;
		}
		case 0x2a:
			general.put(0x1b, in.bytes2());
			return 0;
		case 0x2e: {
			int name = in.u8();
			general.put(name, in.bytes2());
			return 0;
		}
		case 0x2f: {
			int[] names;
			if (p.length - at == 1)
				names = new int[] { in.u8() };
			else {
				names = new int[in.u8()];
				for (int i = 0; i < names.length; i++)
					names[i] = in.u8();
			}
			for (int n : names) {
				if (general.get(n) == null)
					return 17; // ERR_READ_GEN_DATA_ERROR
				f.add(n, general.get(n));
			}
			return 0;
		}
		case 0x30:
			general.clear();
			return 0;
		case 0x65:
			serial = bhex(in.bytes());
			return 0;
		case 0x35: {
			in.skip(2);
			pbocParams.add(in.bytes2());
			return 0;
		}
		case 0x31:
			return vcmd(p, f);
		case 0x28: { // 8583 message to MAC
			byte[] m = in.bytes2();
			byte[] k = workKey(1);
			f.add(0x19, m);
			f.add(0x1a, mac(k, Arrays.copyOfRange(m, 5, m.length)));
			return 0;
		}
		case 0x29:
			last8583Result = Arrays.copyOfRange(p, 2, p.length);
			return 0;
		case 0x6b:
			return 0;
		default:
			return 18; // ERR_NOT_SURPPORT_CMD
		}
	}

	private int swipe(int key, int flags, int desmode, byte[] amount, Fields f) throws Exception {
		if ("none".equals(card))
			return 5; // ERR_TIME_OUT
		boolean ic = "ic".equals(card);
		String p = ic ? icPan : pan, t2 = ic ? icTrack2 : track2;
		lastPinPan = hex("0000" + p.substring(p.length() - 13, p.length() - 1));
		f.add(0x01, p.getBytes());
		if ((flags & 2) != 0)
			f.add(0x0b, expiry.getBytes());
		f.add(0x04, track(t2, key, desmode));
		if (track3 != null && !ic)
			f.add(0x05, track(track3, key, desmode));
		f.add(0x18, new byte[] { (byte) (ic ? 1 : 2) });
		if (amount.length > 0)
			f.add(0x03, amount);
		return 0;
	}

	/** BCD of the track ('=' as D, padded with F); 1: last 8 bytes, 2: all encrypted with the TDK. */
	private byte[] track(String t, int key, int desmode) throws Exception {
		String d = t.replace('=', 'D');
		while (d.length() % 16 != 0)
			d += "F";
		byte[] b = hex(d);
		byte[] tdk = work[(key >> 4) & 3][2];
		if (desmode == 0 || tdk == null)
			return b;
		if (desmode == 2)
			return des(tdk, b, true);
		System.arraycopy(des(tdk, Arrays.copyOfRange(b, b.length - 8, b.length), true), 0, b, b.length - 8, 8);
		return b;
	}

	private int print(int pages, byte[] lines) throws Exception {
		byte[] t = templates.get(lines[0] & 0xff);
		if (t == null)
			return 7; // ERR_PRINT_TEMPLATE_INDEX_OVERFLOW
		if (t[1] != lines[1])
			return 8; // ERR_PRINT_TEMP_LINE_NOTMATCH
		if (!paper)
			return 2; // ERR_NO_PAPER
		Reader tl = new Reader(t, 2), vl = new Reader(lines, 2);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < t[1]; i++) {
			tl.skip(2);
			String text = new String(tl.bytes(), "GB2312");
			out.add(text.replace("%s", new String(vl.bytes(), "GB2312")));
		}
		for (int i = 0; i < pages; i++)
			printed.addAll(out);
		return 0;
	}

	private byte[] apdu(byte[] c) {
		if (c.length >= 2 && c[1] == (byte) 0xA4)
			return hex("6F108408A000000333010101A5045002504390 00".replace(" ", ""));
		if (c.length >= 2 && c[1] == (byte) 0xB2) {
			byte[] t2 = hex((icTrack2.replace('=', 'D') + (icTrack2.length() % 2 == 1 ? "F" : "")));
			byte[] pn = hex(icPan + (icPan.length() % 2 == 1 ? "F" : ""));
			byte[] rec = cat(tlv("57", t2), tlv("5A", pn), tlv("5F24", hex(expiry + "31")), tlv("5F34", hex("01")));
			return cat(tlv("70", rec), hex("9000"));
		}
		if (c.length >= 2 && c[1] == (byte) 0xA8)
			return hex("80067C00080101009000");
		return hex("6D00");
	}

	/** Card answer: the AC is the MAC of the terminal data under the card's key. */
	private byte[] genAc(byte[] term, int cid) throws Exception {
		byte[] ac = mac(hex("A1A2A3A4A5A6A7A8B1B2B3B4B5B6B7B8"), term);
		byte[] t2 = hex((icTrack2.replace('=', 'D') + (icTrack2.length() % 2 == 1 ? "F" : "")));
		return cat(tlv("9F26", ac), tlv("9F27", new byte[] { (byte) cid }), tlv("9F10", hex("07010103A00000")),
				tlv("9F36", new byte[] { 0, (byte) atc++ }), tlv("95", new byte[5]), tlv("82", hex("7C00")),
				tlv("84", hex("A000000333010101")), tlv("5F34", hex("01")), tlv("57", t2), term);
	}

	// ---- bulk data (V commands) ----
	private int vcmd(byte[] p, Fields f) {
		int sub = p[2];
		if (sub == '1') { // "1" len(6) id(8) packet size(3) type(1)
			String a = new String(p, 3, p.length - 3);
			int len = Integer.parseInt(a.substring(0, 6));
			bigId = a.substring(6, 14);
			bigType = a.charAt(17) - '0';
			bigBuf = new byte[len];
			bigGot = new boolean[(len + 303) / 304];
			return 1;
		}
		if (sub == 0x33) { // which packets are here
			if (bigGot == null)
				return 32;
			byte[] map = new byte[(bigGot.length + 7) / 8];
			byte[] crc = new byte[8];
			boolean all = true;
			for (int i = 0; i < bigGot.length; i++) {
				if (bigGot[i])
					map[i / 8] |= 0x80 >> (i % 8);
				all &= bigGot[i];
			}
			for (int i = 0; i < bigBuf.length; i++)
				crc[i % 8] ^= bigBuf[i];
			f.add(0x23, bigId.getBytes());
			f.add(0x22, map);
			f.add(0x24, crc);
			if (all)
				bigData = bigBuf;
			return 0;
		}
		if (sub == '4' || sub == '5') { // keep what was received as certificates / bank parameters
			if (bigData == null)
				return 32; // ERR_NO_CERT_DATA
			pbocParams.add(bigData);
			return 0;
		}
		return 18;
	}

	private void bigPacket(byte[] p) {
		int no = ((p[3] & 0xff) << 8) | (p[4] & 0xff), len = ((p[5] & 0xff) << 8) | (p[6] & 0xff);
		if (bigGot == null || no >= bigGot.length)
			return;
		if (no == dropPacket) {
			if (--dropTimes <= 0)
				dropPacket = -1;
			return;
		}
		System.arraycopy(p, 7, bigBuf, no * 304, len);
		bigGot[no] = true;
	}

	// ================= helpers =================

	static class Fields {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int n;

		void add(int type, byte[] v) {
			b.write(type);
			if (type == 0x1b)
				b.write(v.length >> 8);
			b.write(v.length);
			b.write(v, 0, v.length);
			n++;
		}

		byte[] reply(int cmd, int result) {
			byte[] f = b.toByteArray();
			byte[] r = new byte[4 + f.length];
			r[1] = (byte) cmd;
			r[2] = (byte) result;
			r[3] = (byte) n;
			System.arraycopy(f, 0, r, 4, f.length);
			return r;
		}
	}

	static byte[] reply(int cmd, int result) {
		return new Fields().reply(cmd, result);
	}

	static class Reader {
		byte[] p;
		int pos;

		Reader(byte[] p, int pos) {
			this.p = p;
			this.pos = pos;
		}

		int u8() {
			return p[pos++] & 0xff;
		}

		void skip(int n) {
			pos += n;
		}

		byte[] take(int n) {
			pos += n;
			return Arrays.copyOfRange(p, pos - n, pos);
		}

		byte[] bytes() {
			return take(u8());
		}

		byte[] bytes2() {
			return take(u8() * 256 + u8());
		}
	}

	private byte[] workKey(int keyByte) {
		return work[(keyByte >> 4) & 3][keyByte & 15];
	}

	static SecretKeySpec key3(byte[] k) {
		byte[] k3 = new byte[24];
		System.arraycopy(k, 0, k3, 0, 16);
		System.arraycopy(k, 0, k3, 16, 8);
		return new SecretKeySpec(k3, "DESede");
	}

	public static byte[] des(byte[] key, byte[] data, boolean enc) throws Exception {
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key3(key));
		return c.doFinal(data);
	}

	/** Key check value: the first 4 bytes of the key encrypting 8 zero bytes. */
	public static byte[] check(byte[] key) throws Exception {
		return Arrays.copyOf(des(key, new byte[8], true), 4);
	}

	/** ANSI X9.9 style CBC-MAC (zero padded) with the double-length key. */
	public static byte[] mac(byte[] key, byte[] data) throws Exception {
		byte[] m = new byte[8];
		for (int i = 0; i < data.length; i += 8) {
			for (int j = 0; j < 8 && i + j < data.length; j++)
				m[j] ^= data[i + j];
			m = des(key, m, true);
		}
		return m;
	}

	static byte[] tlv(String tag, byte[] v) {
		return cat(hex(tag), new byte[] { (byte) v.length }, v);
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] b : parts)
			o.write(b, 0, b.length);
		return o.toByteArray();
	}

	static List<byte[]> list(byte[] b) {
		List<byte[]> l = new ArrayList<byte[]>();
		l.add(b);
		return l;
	}

	static int be(byte[] b, int at) {
		return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
	}

	public static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	public static String bhex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x & 0xff));
		return sb.toString();
	}
}
