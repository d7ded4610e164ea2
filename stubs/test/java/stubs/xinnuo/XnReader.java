// Stand-in for the XinNuo XN80 card reader (a device that can't be had here): it answers the frames of
// com.renlario.minipos from its own state, on the classic link (Robolectric's BluetoothSocket streams) and
// on the BLE one (the QPP GATT profile, at the GATT callbacks of Robolectric's BluetoothGatt).
package stubs.xinnuo;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class XnReader {
	public static final String ADDRESS = "00:11:22:AA:BB:01";
	public static final String NAME = "XN80-20160001";
	/** QPP profile of the reader's BLE module */
	static final UUID QPP_SERVICE = UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb");
	static final UUID QPP_WRITE = UUID.fromString("d44bc439-abfd-45a2-b575-925416129600");
	static final UUID QPP_NOTIFY = UUID.fromString("d44bc439-abfd-45a2-b575-925416129601");
	static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** The keys a provisioned reader leaves the factory with (plain). */
	public static final byte[] FACTORY_MAIN_KEY = hex("0123456789ABCDEFFEDCBA9876543210");
	public static final byte[] FACTORY_PIN_KEY = hex("1111111111111111");
	public static final byte[] FACTORY_MAC_KEY = hex("2222222222222222");

	/** A card held to the reader. */
	public static class Card {
		public String pan, track2, track3 = "", expiry, serviceCode = "220";
		public boolean chip = true;
		/** the chip's own data objects, by hex tag */
		public final Map<String, byte[]> tags = new LinkedHashMap<String, byte[]>();
	}

	/** A UnionPay debit card, chip and stripe. */
	public static Card defaultCard() {
		Card c = new Card();
		c.pan = "6222021234567890123";
		c.expiry = "2512";
		c.track2 = c.pan + "=" + c.expiry + c.serviceCode + "0123456789";
		c.tags.put("5A", hex(c.pan + "F"));
		c.tags.put("57", hex(c.track2.replace('=', 'D') + "F"));
		c.tags.put("5F24", hex(c.expiry + "31"));
		c.tags.put("5F34", hex("01"));
		c.tags.put("82", hex("7C00"));
		c.tags.put("84", hex("A000000333010101"));
		c.tags.put("9F10", hex("07010103A0A802010A010000000000"));
		return c;
	}

	// ---- state ----
	public volatile Card card = defaultCard();
	/** the PIN the holder types; null: the holder presses cancel */
	public volatile String pin = "123456";
	public String sn = "XN8020160001", version = "XN80-V2.1.0", customInfo = "XINNUO", mcode = "", tcode = "";
	public int batteryLevel = 85;
	public String batteryVoltage = "4.12";
	public boolean charging = false;
	public boolean powered = true;
	public int beeps;
	public byte[] kek;
	public final byte[][] mainKeys = new byte[10][];
	/** [main key index][0 PIN, 1 MAC, 2 track] */
	public final byte[][][] workKeys = new byte[10][3][];
	public int keyIndex;
	public final List<byte[]> aids = new ArrayList<byte[]>();
	public final List<byte[]> capks = new ArrayList<byte[]>();
	public byte[] pubKeyFile, appSignFile;
	/** firmware being received, and the last one installed */
	public ByteArrayOutputStream image;
	public byte[] firmware;
	private long clockOffset;
	private int atc = 0x20, seq = 1;
	/** 1 stripe swiped, 2 chip inserted (after D1 21) */
	private int cardRead;
	private Map<String, byte[]> emv;
	private Pending pending;

	// ---- links ----
	private final String address;
	private final BluetoothDevice device;
	private volatile boolean running = true;
	private BluetoothSocket socket;
	private InputStream fromPhone;
	private OutputStream toPhone;
	/** what the phone reads on the classic link it is offered next */
	private volatile Link link;
	private final Frames classicRx = new Frames(), bleRx = new Frames();
	private volatile BluetoothGatt gatt;
	private volatile BluetoothGattCallback phoneCallback;
	private volatile boolean notifyOn;
	private volatile long connectAt;
	private BluetoothGattCharacteristic notifyChar;
	private final ConcurrentLinkedQueue<byte[]> bleIn = new ConcurrentLinkedQueue<byte[]>();
	private static XnReader current;

	private static class Pending {
		boolean ble;
		byte[] req;
		int mode;
		long deadline;
	}

	/** The reader of the app's start command: paired as NAME at ADDRESS (classic link). */
	public static XnReader install(Context context) {
		return install(context, ADDRESS, NAME);
	}

	/**
	 * Pairs a provisioned reader named name (a "XN80-" name is reached over the classic link, any
	 * other over BLE) at address, switches Bluetooth and BLE on, and starts answering. A reader
	 * installed before is switched off.
	 */
	public static synchronized XnReader install(Context context, String address, String name) {
		if (current != null) {
			current.running = false;
		}
		Shadows.shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothDevice device = pair(context, address, name);
		final XnReader r = new XnReader(address, device);
		Shadows.shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt g) {
				r.attachGatt(g);
			}
		});
		current = r;
		r.offerSocket();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				r.loop();
			}
		}, "XN80-" + address);
		t.setDaemon(true);
		t.start();
		return r;
	}

	/** Switches Bluetooth on and pairs a device named name at address (the HuiXing stand-in pairs its reader here too). */
	public static BluetoothDevice pair(Context context, String address, String name) {
		Application app = (Application) context.getApplicationContext();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter sa = Shadows.shadowOf(adapter);
		sa.setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		ShadowBluetoothDevice sd = Shadows.shadowOf(device);
		sd.setName(name);
		sd.setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(device);
		sa.setBondedDevices(bonded);
		return device;
	}

	private XnReader(String address, BluetoothDevice device) {
		this.address = address;
		this.device = device;
		mainKeys[0] = FACTORY_MAIN_KEY;
		workKeys[0][0] = FACTORY_PIN_KEY;
		workKeys[0][1] = FACTORY_MAC_KEY;
		aids.add(tlv("9F06", hex("A000000333010101")));
		capks.add(cat(tlv("9F06", hex("A000000333")), tlv("9F22", hex("01"))));
	}

	public void stop() {
		running = false;
	}

	/** The reader goes out of range: from now on the phone's reads on the classic link fail. */
	public void dropLink() {
		link.lost = true;
	}

	/** The phone's side of the link: once lost, its reads fail as an Android socket's do. */
	static class Link extends java.io.FilterInputStream {
		volatile boolean lost;

		Link(InputStream in) {
			super(in);
		}

		/**
		 * Only available() fails once the link is lost, while read() still passes bytes through.
		 * On Android, reads on a Bluetooth socket throw IOException once the connection is gone.
		 */
		@Override
		public int available() throws java.io.IOException {
			if (lost) {
				throw new java.io.IOException("link lost");
			}
			return super.available();
		}
	}

	/** Has the phone's next RFCOMM socket read through a Link. */
	private void offerSocket() {
		BluetoothSocket s = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket ss = Shadow.extract(s);
		link = new Link(ReflectionHelpers.<InputStream>getField(ss, "inputStream"));
		ReflectionHelpers.setField(ss, "inputStream", link);
		ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", s);
	}

	/** what the reader's screen shows for the clock */
	public String clock() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + clockOffset));
	}

	// ================= links =================

	private void loop() {
		while (running) {
			try {
				pollClassic();
				byte[] b;
				while ((b = bleIn.poll()) != null) {
					for (byte[] f : bleRx.feed(b)) {
						answer(true, f);
					}
				}
				if (gatt != null && connectAt != 0 && System.currentTimeMillis() >= connectAt) {
					connectAt = 0;
					((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyConnection(address);
				}
				checkPending();
				Thread.sleep(5);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void pollClassic() throws Exception {
		BluetoothSocket s = ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
		if (socket != null && !socket.isConnected()) {
			// the phone closed the link: the next socket it asks for is a fresh one
			socket = null;
			offerSocket();
			return;
		}
		if (socket == null && s != null && s.isConnected()) {
			ShadowBluetoothSocket ss = Shadow.extract(s);
			socket = s;
			fromPhone = ss.getOutputStreamSink();
			toPhone = ss.getInputStreamFeeder();
			classicRx.reset();
		}
		if (socket != null && fromPhone.available() > 0) {
			byte[] b = new byte[fromPhone.available()];
			int n = fromPhone.read(b);
			byte[] got = new byte[n];
			System.arraycopy(b, 0, got, 0, n);
			for (byte[] f : classicRx.feed(got)) {
				answer(false, f);
			}
		}
	}

	private void send(boolean ble, byte[] frame) throws Exception {
		if (!ble) {
			try {
				if (socket != null) {
					toPhone.write(frame);
					toPhone.flush();
				}
			} catch (java.io.IOException e) {
				// the phone's side has gone away: nobody is listening
			}
			return;
		}
		BluetoothGattCallback cb = phoneCallback;
		if (gatt == null || cb == null || !notifyOn) {
			return;
		}
		for (int off = 0; off < frame.length; off += 20) {
			byte[] piece = new byte[Math.min(20, frame.length - off)];
			System.arraycopy(frame, off, piece, 0, piece.length);
			notifyChar.setValue(piece);
			cb.onCharacteristicChanged(gatt, notifyChar, piece);
		}
	}

	/** A new GATT client of this reader: offer the QPP service and come up shortly. */
	private void attachGatt(BluetoothGatt g) {
		ShadowBluetoothGatt sg = Shadow.extract(g);
		BluetoothGattService service = new BluetoothGattService(QPP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(QPP_WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(QPP_NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(write);
		service.addCharacteristic(notify);
		sg.addDiscoverableService(service);
		sg.allowCharacteristicNotification(notify);
		phoneCallback = sg.getGattCallback();
		sg.setGattCallback(new Tap(phoneCallback));
		notifyChar = notify;
		notifyOn = false;
		bleRx.reset();
		gatt = g;
		connectAt = System.currentTimeMillis() + 50;
	}

	/** Passes the GATT events on to the phone's callback, taking what the phone writes. */
	private class Tap extends BluetoothGattCallback {
		private final BluetoothGattCallback phone;

		Tap(BluetoothGattCallback phone) {
			this.phone = phone;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState != android.bluetooth.BluetoothProfile.STATE_CONNECTED) {
				notifyOn = false;
			}
			phone.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			phone.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			notifyOn = CCCD.equals(d.getUuid()) && d.getValue() != null && d.getValue().length > 0 && d.getValue()[0] == 1;
			phone.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			if (QPP_WRITE.equals(c.getUuid()) && c.getValue() != null) {
				bleIn.add(c.getValue().clone());
			}
			phone.onCharacteristicWrite(g, c, status);
		}
	}

	/** Joins bytes into frames by their BCD length. */
	static class Frames {
		private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

		void reset() {
			buf.reset();
		}

		List<byte[]> feed(byte[] b) {
			buf.write(b, 0, b.length);
			List<byte[]> out = new ArrayList<byte[]>();
			while (true) {
				byte[] a = buf.toByteArray();
				int s = 0;
				while (s + 1 < a.length && !(a[s] == 0x58 && a[s + 1] == 0x4E)) {
					s++;
				}
				if (a.length - s < 4) {
					keep(a, s);
					return out;
				}
				int total = bcd(a[s + 2]) * 100 + bcd(a[s + 3]) + 6;
				if (a.length - s < total) {
					keep(a, s);
					return out;
				}
				byte[] f = new byte[total];
				System.arraycopy(a, s, f, 0, total);
				out.add(f);
				keep(a, s + total);
			}
		}

		private void keep(byte[] a, int from) {
			buf.reset();
			buf.write(a, from, a.length - from);
		}
	}

	// ================= the device =================

	private static final byte[] OK = { 0x30, 0x30 };

	private synchronized void answer(boolean ble, byte[] req) throws Exception {
		if (!powered) {
			return;
		}
		pending = null;
		int n = req.length;
		byte lrc = 0;
		for (int i = 2; i < n - 1; i++) {
			lrc ^= req[i];
		}
		if (n < 10 || req[4] != 0x2F || req[n - 2] != 0x03 || req[n - 1] != lrc) {
			send(ble, reply(req, "33", new byte[0]));
			return;
		}
		byte[] p = new byte[n - 10];
		System.arraycopy(req, 8, p, 0, p.length);
		byte[] out;
		try {
			out = execute(ble, req, p);
		} catch (Status e) {
			send(ble, reply(req, e.getMessage(), new byte[0]));
			return;
		} catch (ArrayIndexOutOfBoundsException e) {
			send(ble, reply(req, "33", new byte[0]));
			return;
		}
		if (out != null) {
			send(ble, reply(req, "00", out));
		}
	}

	/** An error status ("31" unknown command, "32" bad parameters, "34" no key, "37" timeout). */
	private static class Status extends Exception {
		Status(String code) {
			super(code);
		}
	}

	static byte[] reply(byte[] req, String status, byte[] payload) {
		int ll = payload.length + 6;
		byte[] f = new byte[ll + 6];
		f[0] = 0x58;
		f[1] = 0x4E;
		f[2] = (byte) (((ll / 1000) << 4) | ((ll / 100) % 10));
		f[3] = (byte) ((((ll / 10) % 10) << 4) | (ll % 10));
		f[4] = 0x2F;
		f[5] = req[5];
		f[6] = req[6];
		f[7] = req[7] == 0x7f ? 1 : (byte) (req[7] + 1);
		f[8] = (byte) status.charAt(0);
		f[9] = (byte) status.charAt(1);
		System.arraycopy(payload, 0, f, 10, payload.length);
		f[f.length - 2] = 0x03;
		byte lrc = 0;
		for (int i = 2; i < f.length - 1; i++) {
			lrc ^= f[i];
		}
		f[f.length - 1] = lrc;
		return f;
	}

	/** The payload of the answer, or null when the answer comes later (waiting for a card). */
	private byte[] execute(boolean ble, byte[] req, byte[] p) throws Exception {
		int cmd = ((req[5] & 0xff) << 8) | (req[6] & 0xff);
		switch (cmd) {
		case 0x3A21: { // KEK
			byte[] k = key(p, 1, p[0]);
			kek = kcvOk(k, p, 17) ? k : kek;
			return new byte[] { (byte) (kek == k ? 0 : 1) };
		}
		case 0x3A22: { // 主密钥
			int inx = p[1];
			byte[] under = p[0] == 0 ? kek : mainKeys[inx];
			if (under == null) {
				return new byte[] { 2 };
			}
			byte[] k = ecb(under, key(p, 3, p[2]), false);
			if (!kcvOk(k, p, 19)) {
				return new byte[] { 1 };
			}
			mainKeys[inx] = k;
			workKeys[inx] = new byte[3][];
			return new byte[] { 0 };
		}
		case 0x3A23: { // 工作密钥
			int inx = p[0];
			if (mainKeys[inx] == null) {
				return new byte[] { 2 };
			}
			byte[][] keys = new byte[3][];
			for (int i = 0; i < 3; i++) {
				int o = 2 + i * 20;
				byte[] enc = key(p, o, p[1]);
				if (i == 2 && isZero(enc)) {
					continue;
				}
				keys[i] = ecb(mainKeys[inx], enc, false);
				if (!kcvOk(keys[i], p, o + 16)) {
					return new byte[] { 1 };
				}
			}
			workKeys[inx] = keys;
			return new byte[] { 0 };
		}
		case 0x3A24: // 选择密钥
			if (mainKeys[p[0]] == null) {
				return new byte[] { 2 };
			}
			keyIndex = p[0];
			return new byte[] { 0 };
		case 0x1A21: { // 输入密码
			String pan = new String(ll(p, 2));
			byte[] k = workKeys[keyIndex][0];
			if (k == null) {
				throw new Status("34");
			}
			String typed = pin;
			if (typed == null || typed.length() > p[0]) {
				byte[] cancel = new byte[10];
				cancel[0] = 6;
				return cancel;
			}
			byte[] out = new byte[10];
			out[1] = (byte) typed.length();
			if (typed.length() > 0) {
				System.arraycopy(ecb(k, pinBlock(typed, pan), true), 0, out, 2, 8);
			}
			return out;
		}
		case 0x1A22: { // MAC
			byte[] k = workKeys[keyIndex][1];
			if (k == null) {
				throw new Status("34");
			}
			return mac(p[0], k, ll(p, 1));
		}
		case 0xD121: { // 打开读卡器
			Pending w = new Pending();
			w.ble = ble;
			w.req = req;
			w.mode = p[0];
			w.deadline = System.currentTimeMillis() + (p[1] & 0xff) * 1000L;
			cardRead = 0;
			emv = null;
			pending = w;
			checkPending();
			return null;
		}
		case 0xD122: // 读磁道
			return readStripe(p[0], p[1] == 1);
		case 0x1C01:
			return manage(capks, p[0], ll(p, 1), "9F06", "9F22");
		case 0x1C02:
			return manage(aids, p[0], ll(p, 1), "9F06", null);
		case 0x1C04: { // 取EMV数据
			if (emv == null) {
				throw new Status("34");
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] tags = ll(p, 0);
			for (int i = 0; i < tags.length;) {
				int t = i++;
				if ((tags[t] & 0x1f) == 0x1f) {
					while ((tags[i++] & 0x80) != 0) {
					}
				}
				String tag = hex(tags, t, i - t);
				byte[] v = emv.get(tag);
				if (v != null) {
					out.write(tlv(tag, v));
				}
			}
			return out.toByteArray();
		}
		case 0x1C05:
			return startEmv(p);
		case 0x1C06: { // 联机结果
			if (emv == null) {
				return new byte[] { (byte) 0xff };
			}
			Map<String, byte[]> rsp = parseTlv(ll(p, 1));
			byte[] code = rsp.get("8A");
			if (p[0] == 0 && code == null) {
				return new byte[] { (byte) 0xff };
			}
			boolean ok = p[0] == 0 && "00".equals(new String(code));
			emv.put("9F27", new byte[] { (byte) (ok ? 0x40 : 0x00) });
			emv.put("9F26", cryptogram());
			return new byte[] { (byte) (ok ? 1 : 4) };
		}
		case 0x1C07:
			emv = null;
			return new byte[0];
		case 0xF101: { // 设备信息
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(pad(sn, 15).getBytes());
			out.write(initStatus());
			out.write(llxx(version.getBytes()));
			out.write(llxx(customInfo.getBytes()));
			return out.toByteArray();
		}
		case 0xF102: {
			byte[] r = new byte[8];
			new SecureRandom().nextBytes(r);
			return r;
		}
		case 0xF201: {
			String s = new String(p);
			mcode = s.substring(0, Math.min(15, s.length()));
			tcode = s.length() > 15 ? s.substring(15) : "";
			return new byte[0];
		}
		case 0xF202:
			return (pad(mcode, 15) + pad(tcode, 8)).getBytes();
		case 0x1D01:
			beeps += ((p[0] & 0xff) << 8) | (p[1] & 0xff);
			return new byte[0];
		case 0x1D04: {
			Date d = new SimpleDateFormat("yyyyMMddHHmmss").parse(new String(p));
			clockOffset = d.getTime() - System.currentTimeMillis();
			return new byte[0];
		}
		case 0x1D05:
			return clock().getBytes();
		case 0x1D08:
			cardRead = 0;
			emv = null;
			return new byte[] { 0 };
		case 0x1D0B:
			if (p[0] == 1) {
				send(ble, reply(req, "00", new byte[0]));
				powered = false;
				return null;
			}
			return new byte[0];
		case 0x1D09:
			return update(p);
		case 0x1D10: {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(batteryLevel);
			out.write(llxx(batteryVoltage.getBytes()));
			out.write(llxx((charging ? "1" : "0").getBytes()));
			return out.toByteArray();
		}
		case 0x1D13: {
			byte[] f = ll(p, 0);
			if (f.length == 0) {
				throw new Status("32");
			}
			appSignFile = f;
			return new byte[0];
		}
		case 0x1D14: {
			byte[] f = ll(p, 0);
			if (f.length > 0) {
				pubKeyFile = f;
			}
			return new byte[] { (byte) (f.length > 0 ? 1 : 0) };
		}
		default:
			throw new Status("31");
		}
	}

	/** Answers a waiting D1 21 when a card is there, or with a timeout status when its time is up. */
	private synchronized void checkPending() throws Exception {
		Pending w = pending;
		if (w == null) {
			return;
		}
		Card c = card;
		if (c != null) {
			int got = c.chip && (w.mode & 2) != 0 ? 2 : (w.mode & 1) != 0 ? 1 : 0;
			if (got != 0) {
				pending = null;
				cardRead = got;
				send(w.ble, reply(w.req, "00", new byte[] { (byte) got }));
				return;
			}
		}
		if (System.currentTimeMillis() > w.deadline) {
			pending = null;
			send(w.ble, reply(w.req, "37", new byte[0]));
		}
	}

	private byte[] readStripe(int tracks, boolean mask) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Card c = card;
		if (cardRead != 1 || c == null) {
			out.write(1);
			out.write(new byte[] { 0, 0, 0, 0, 0x30, 0x30, 0x30, 0, 0, 0, 0 });
			return out.toByteArray();
		}
		String pan = mask ? c.pan.substring(0, 6) + "******" + c.pan.substring(c.pan.length() - 4) : c.pan;
		boolean t3 = (tracks & 4) != 0 && c.track3.length() > 0;
		out.write(0);
		out.write(llxx(pan.getBytes()));
		out.write(hex(c.expiry));
		out.write(c.serviceCode.getBytes());
		out.write((tracks & 2) != 0 ? c.track2.length() : 0);
		out.write(t3 ? c.track3.length() : 0);
		out.write(llxx(((tracks & 2) != 0 ? c.track2 : "").getBytes()));
		if (t3) {
			out.write(llxx(c.track3.getBytes()));
		}
		return out.toByteArray();
	}

	private byte[] startEmv(byte[] p) throws Exception {
		Card c = card;
		Map<String, byte[]> in = parseTlv(ll(p, 0));
		int o = 2 + bcd(p[0]) * 100 + bcd(p[1]);
		boolean forceOnline = p[o + 2] == 1;
		String time = new String(p, o + 3, 14);
		if (cardRead != 2 || c == null || !c.chip || find(aids, "9F06", c.tags.get("84"), null, null) < 0) {
			return new byte[] { (byte) -3, 0 };
		}
		emv = new LinkedHashMap<String, byte[]>(c.tags);
		emv.put("9F02", in.containsKey("9F02") ? in.get("9F02") : new byte[6]);
		emv.put("9F03", in.containsKey("9F03") ? in.get("9F03") : new byte[6]);
		emv.put("9C", in.containsKey("9C") ? in.get("9C") : new byte[1]);
		emv.put("9A", hex(time.substring(2, 8)));
		byte[] un = new byte[4];
		new SecureRandom().nextBytes(un);
		emv.put("9F37", un);
		atc++;
		emv.put("9F36", new byte[] { (byte) (atc >> 8), (byte) atc });
		emv.put("95", hex(forceOnline ? "0000080000" : "0000000000"));
		emv.put("5F2A", hex("0156"));
		emv.put("9F1A", hex("0156"));
		emv.put("9F33", hex("E0E1C8"));
		emv.put("9F34", hex("420300"));
		emv.put("9F35", hex("22"));
		emv.put("9F1E", pad(sn, 8).substring(0, 8).getBytes());
		emv.put("9F09", hex("0030"));
		emv.put("9F41", hex(String.format("%08d", seq++)));
		emv.put("9F27", new byte[] { (byte) 0x80 });
		emv.put("9F26", cryptogram());
		// debit cards here always ask the issuer (ARQC), with an online PIN
		return new byte[] { 1, 1 };
	}

	/**
	 * The cryptogram is the first 8 bytes of a SHA-1 over 9F27, 9F02, 9F37, 9F36 and 5A. In EMV,
	 * the card computes its application cryptogram as a MAC under its own key.
	 */
	private byte[] cryptogram() throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		for (String t : new String[] { "9F27", "9F02", "9F37", "9F36", "5A" }) {
			md.update(emv.get(t));
		}
		byte[] out = new byte[8];
		System.arraycopy(md.digest(), 0, out, 0, 8);
		return out;
	}

	/** CAPK / AID table: 1 clear, 2 add (or replace), 3 delete, 4 count, 5 the record at p[0]. */
	private byte[] manage(List<byte[]> table, int action, byte[] rec, String idTag, String idTag2) throws Exception {
		Map<String, byte[]> r = action == 2 || action == 3 ? parseTlv(rec) : new LinkedHashMap<String, byte[]>();
		int at = find(table, idTag, r.get(idTag), idTag2, idTag2 == null ? null : r.get(idTag2));
		switch (action) {
		case 1:
			table.clear();
			return llxx(new byte[0]);
		case 2:
			if (!r.containsKey(idTag)) {
				throw new Status("32");
			}
			if (at >= 0) {
				table.set(at, rec);
			} else {
				table.add(rec);
			}
			return llxx(new byte[0]);
		case 3:
			if (at < 0) {
				throw new Status("32");
			}
			table.remove(at);
			return llxx(new byte[0]);
		case 4:
			return llxx(new byte[] { (byte) table.size() });
		case 5:
			if (rec.length == 0 || rec[0] >= table.size()) {
				throw new Status("32");
			}
			return llxx(table.get(rec[0]));
		default:
			throw new Status("32");
		}
	}

	private static int find(List<byte[]> table, String tag, byte[] v, String tag2, byte[] v2) {
		for (int i = 0; i < table.size(); i++) {
			Map<String, byte[]> r = parseTlv(table.get(i));
			if (java.util.Arrays.equals(r.get(tag), v) && (tag2 == null || java.util.Arrays.equals(r.get(tag2), v2))) {
				return i;
			}
		}
		return -1;
	}

	/** 1D 09: 1 open, 2 a chunk at a little-endian offset (answered with its SHA-1), 3 the whole file's SHA-1. */
	private byte[] update(byte[] p) throws Exception {
		int off = (p[1] & 0xff) | (p[2] & 0xff) << 8 | (p[3] & 0xff) << 16 | (p[4] & 0xff) << 24;
		byte[] content = ll(p, 5);
		byte[] sum = new byte[20];
		String code = "00";
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		if (p[0] == 1) {
			image = new ByteArrayOutputStream();
		} else if (p[0] == 2) {
			if (image == null || off > image.size()) {
				code = "02";
			} else {
				byte[] have = image.toByteArray();
				image.reset();
				image.write(have, 0, off);
				image.write(content);
				sum = md.digest(content);
			}
		} else if (p[0] == 3) {
			if (image != null && java.util.Arrays.equals(md.digest(image.toByteArray()), content)) {
				firmware = image.toByteArray();
				image = null;
			} else {
				code = "01";
			}
		} else {
			throw new Status("32");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(p[0]);
		out.write(code.getBytes());
		out.write(sum);
		return out.toByteArray();
	}

	private byte initStatus() {
		if (mainKeys[keyIndex] != null && workKeys[keyIndex][0] != null) {
			return 0;
		}
		if (mainKeys[keyIndex] != null) {
			return 1;
		}
		return (byte) (kek != null ? 2 : 0xff);
	}

	// ================= crypto =================

	/** DES (8-byte key) or two-key triple DES, ECB */
	static byte[] ecb(byte[] key, byte[] data, boolean encrypt) throws Exception {
		Cipher c;
		if (key.length == 8) {
			c = Cipher.getInstance("DES/ECB/NoPadding");
			c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
		} else {
			byte[] k = new byte[24];
			System.arraycopy(key, 0, k, 0, 16);
			System.arraycopy(key, 0, k, 16, 8);
			c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
		}
		return c.doFinal(data);
	}

	/** the key of length type (1 single, 2 double) at p[o], 8 bytes of each half */
	private static byte[] key(byte[] p, int o, int type) {
		byte[] k = new byte[type == 1 ? 8 : 16];
		System.arraycopy(p, o, k, 0, k.length);
		return k;
	}

	private static boolean kcvOk(byte[] key, byte[] p, int o) throws Exception {
		byte[] kcv = ecb(key, new byte[8], true);
		for (int i = 0; i < 4; i++) {
			if (kcv[i] != p[o + i]) {
				return false;
			}
		}
		return true;
	}

	/** ANSI X9.8 format 0, before encryption */
	static byte[] pinBlock(String pin, String pan) {
		byte[] a = hex(String.format("0%X", pin.length()) + (pin + "FFFFFFFFFFFFFF").substring(0, 14));
		byte[] b = hex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
		for (int i = 0; i < 8; i++) {
			a[i] ^= b[i];
		}
		return a;
	}

	/** 0 UnionPay ECB, 1 X9.9 (CBC), 2 plain ECB (XOR of the blocks, encrypted) */
	static byte[] mac(int alg, byte[] key, byte[] data) throws Exception {
		byte[] d = new byte[(data.length + 7) / 8 * 8];
		System.arraycopy(data, 0, d, 0, data.length);
		byte[] x = new byte[8];
		for (int i = 0; i < d.length; i += 8) {
			for (int j = 0; j < 8; j++) {
				x[j] ^= d[i + j];
			}
			if (alg == 1) {
				x = ecb(key, x, true);
			}
		}
		if (alg == 1) {
			return x;
		}
		if (alg == 2) {
			return ecb(key, x, true);
		}
		byte[] h = hex(x, 0, 8).getBytes();
		byte[] e = ecb(key, java.util.Arrays.copyOfRange(h, 0, 8), true);
		for (int j = 0; j < 8; j++) {
			e[j] ^= h[8 + j];
		}
		return hex(ecb(key, e, true), 0, 8).substring(0, 8).getBytes();
	}

	// ================= bytes =================

	static int bcd(byte b) {
		return ((b >> 4) & 0xf) * 10 + (b & 0xf);
	}

	/** the bytes of the BCD-length field at p[o] */
	static byte[] ll(byte[] p, int o) {
		int n = bcd(p[o]) * 100 + bcd(p[o + 1]);
		return java.util.Arrays.copyOfRange(p, o + 2, o + 2 + n);
	}

	static byte[] llxx(byte[] v) {
		int n = v.length;
		byte[] out = new byte[n + 2];
		out[0] = (byte) (((n / 1000) << 4) | ((n / 100) % 10));
		out[1] = (byte) ((((n / 10) % 10) << 4) | (n % 10));
		System.arraycopy(v, 0, out, 2, n);
		return out;
	}

	/**
	 * Lengths from 0x80 to 0xFF take the 0x81 form. A length of 256 or more is cut to its low byte
	 * after 0x81, unlike BER-TLV, which writes 0x82 and two length bytes.
	 */
	static byte[] tlv(String tag, byte[] v) {
		byte[] t = hex(tag);
		byte[] l = v.length < 0x80 ? new byte[] { (byte) v.length } : new byte[] { (byte) 0x81, (byte) v.length };
		return cat(cat(t, l), v);
	}

	/**
	 * Only the one-byte and 0x81 length forms are read. A 0x82 or longer length byte is taken as
	 * the length itself, unlike BER-TLV, where it announces two or more length bytes.
	 */
	static Map<String, byte[]> parseTlv(byte[] d) {
		Map<String, byte[]> m = new LinkedHashMap<String, byte[]>();
		int i = 0;
		while (i < d.length) {
			int t = i++;
			if ((d[t] & 0x1f) == 0x1f) {
				while ((d[i++] & 0x80) != 0) {
				}
			}
			String tag = hex(d, t, i - t);
			int l = d[i++] & 0xff;
			if (l == 0x81) {
				l = d[i++] & 0xff;
			}
			m.put(tag, java.util.Arrays.copyOfRange(d, i, i + l));
			i += l;
		}
		return m;
	}

	static byte[] cat(byte[] a, byte[] b) {
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	static boolean isZero(byte[] b) {
		for (byte x : b) {
			if (x != 0) {
				return false;
			}
		}
		return true;
	}

	static String pad(String s, int n) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < n) {
			sb.append(' ');
		}
		return sb.toString();
	}

	public static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	static String hex(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = off; i < off + len; i++) {
			sb.append(String.format("%02X", b[i] & 0xff));
		}
		return sb.toString();
	}
}
