// Stand-in for the bank front-end (POSP) that HX terminals sign in to and download IC parameters from (a server
// that can't be had here): ISO 8583 over TCP on 127.0.0.1, each message behind a two-byte length, TPDU first.
// It answers 0800 sign-in (60.3 = 001/003) with new work keys under the terminal's TMK, and 0800 parameter
// downloads (60.3 = 382 AIDs, 372 public keys) from its own lists.
package stubs.huixing;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class HxBankHost {
	/** The TMK the host shares with its terminals (the HX reader's factory TMK). */
	public static final byte[] TMK = hex("0123456789ABCDEFFEDCBA9876543210");
	/** field, format ('n' BCD, 'z' track, 'a' ASCII, 'b' binary), length (0 LLVAR, -1 LLLVAR) */
	static final int[][] SPEC = { { 2, 'n', 0 }, { 3, 'n', 6 }, { 4, 'n', 12 }, { 11, 'n', 6 }, { 12, 'n', 6 },
			{ 13, 'n', 4 }, { 14, 'n', 4 }, { 22, 'n', 3 }, { 23, 'n', 3 }, { 25, 'n', 2 }, { 26, 'n', 2 },
			{ 32, 'n', 0 }, { 35, 'z', 0 }, { 36, 'z', -1 }, { 37, 'a', 12 }, { 38, 'a', 6 }, { 39, 'a', 2 },
			{ 41, 'a', 8 }, { 42, 'a', 15 }, { 44, 'a', 0 }, { 48, 'n', -1 }, { 49, 'a', 3 }, { 52, 'b', 8 },
			{ 53, 'n', 16 }, { 54, 'a', -1 }, { 55, 'b', -1 }, { 60, 'n', -1 }, { 61, 'n', -1 }, { 62, 'b', -1 },
			{ 63, 'a', -1 }, { 64, 'b', 8 } };

	public volatile String answerCode = "00";
	public final List<String> aids = new ArrayList<String>();
	public final List<String> capks = new ArrayList<String>();
	/** what it heard last: TPDU (hex), message type, fields (binary ones as hex) */
	public volatile String lastTpdu, lastType;
	public volatile Map<Integer, String> lastFields;
	/** the work keys (plain) of the last sign-in */
	public volatile byte[] pik, mak, tdk;
	private final ServerSocket server;

	public static HxBankHost start(int port) throws Exception {
		return new HxBankHost(port);
	}

	private HxBankHost(int port) throws Exception {
		aids.add("9F0608A000000333010101DF0101009F08020030");
		aids.add("9F0608A000000333010102DF0101009F08020030");
		capks.add("9F0605A0000003339F220101DF0403010001");
		server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread() {
			public void run() {
				while (!server.isClosed()) {
					try {
						serve(server.accept());
					} catch (Exception e) {
						// closed, or a client that went away
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() throws Exception {
		server.close();
	}

	private void serve(Socket s) throws Exception {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] req = new byte[in.readUnsignedShort()];
			in.readFully(req);
			Map<Integer, String> f = parse(req);
			lastTpdu = hx(req, 0, 5);
			lastType = hx(req, 5, 2);
			lastFields = f;
			TreeMap<Integer, String> a = new TreeMap<Integer, String>();
			for (int no : new int[] { 11, 41, 42, 60 })
				if (f.containsKey(no))
					a.put(no, f.get(no));
			a.put(39, answerCode);
			String code = f.containsKey(60) && f.get(60).length() >= 11 ? f.get(60).substring(8, 11) : "";
			if ("00".equals(answerCode)) {
				if (code.equals("001") || code.equals("003")) {
					pik = key();
					mak = key();
					tdk = key();
					a.put(62, hx(cat(wrap(pik), wrap(mak), wrap(tdk)), 0, 60));
				} else if (code.equals("382") || code.equals("372")) {
					ByteArrayOutputStream o = new ByteArrayOutputStream();
					for (String e : code.equals("382") ? aids : capks) {
						o.write(e.length() / 2 >> 8);
						o.write(e.length() / 2);
						o.write(hex(e), 0, e.length() / 2);
					}
					a.put(62, hx(o.toByteArray(), 0, o.size()));
				}
			}
			byte[] ans = build(Arrays.copyOfRange(req, 0, 5), "0810", a);
			OutputStream out = s.getOutputStream();
			out.write(new byte[] { (byte) (ans.length >> 8), (byte) ans.length });
			out.write(ans);
			out.flush();
		} finally {
			s.close();
		}
	}

	private static byte[] key() {
		byte[] k = new byte[16];
		new SecureRandom().nextBytes(k);
		return k;
	}

	/** ENC_TMK(key) followed by the key's check value. */
	private static byte[] wrap(byte[] k) throws Exception {
		return cat(des(TMK, k), Arrays.copyOf(des(k, new byte[8]), 4));
	}

	static byte[] des(byte[] key, byte[] data) throws Exception {
		byte[] k3 = Arrays.copyOf(key, 24);
		System.arraycopy(key, 0, k3, 16, 8);
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k3, "DESede"));
		return c.doFinal(data);
	}

	static int[] spec(int no) {
		for (int[] s : SPEC)
			if (s[0] == no)
				return s;
		throw new IllegalArgumentException("field " + no);
	}

	static Map<Integer, String> parse(byte[] b) {
		TreeMap<Integer, String> f = new TreeMap<Integer, String>();
		int pos = 15;
		for (int no = 2; no <= 64; no++) {
			if ((b[7 + (no - 1) / 8] & (0x80 >> ((no - 1) % 8))) == 0)
				continue;
			int[] s = spec(no);
			int len = s[2];
			if (len == 0)
				len = Integer.parseInt(hx(b, pos++, 1));
			else if (len < 0) {
				len = Integer.parseInt(hx(b, pos, 2));
				pos += 2;
			}
			if (s[1] == 'a') {
				f.put(no, new String(b, pos, len));
				pos += len;
			} else if (s[1] == 'b') {
				f.put(no, hx(b, pos, len));
				pos += len;
			} else {
				String d = hx(b, pos, (len + 1) / 2);
				pos += (len + 1) / 2;
				d = s[2] <= 0 ? d.substring(0, len) : d.substring(d.length() - len);
				f.put(no, d.replace('D', '='));
			}
		}
		return f;
	}

	static byte[] build(byte[] tpdu, String type, TreeMap<Integer, String> f) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(tpdu, 0, 5);
		o.write(hex(type), 0, 2);
		byte[] bm = new byte[8];
		for (int no : f.keySet())
			bm[(no - 1) / 8] |= 0x80 >> ((no - 1) % 8);
		o.write(bm, 0, 8);
		for (int no : f.keySet()) {
			int[] s = spec(no);
			String v = f.get(no);
			byte[] b;
			int cnt;
			if (s[1] == 'a') {
				b = (s[2] > 0 ? String.format("%-" + s[2] + "s", v) : v).getBytes();
				cnt = b.length;
			} else if (s[1] == 'b') {
				b = hex(v);
				cnt = b.length;
			} else {
				String d = v.replace('=', 'D');
				if (s[2] > 0)
					while (d.length() < s[2])
						d = "0" + d;
				cnt = d.length();
				b = hex(d.length() % 2 == 0 ? d : s[2] > 0 ? "0" + d : d + "0");
			}
			if (s[2] == 0)
				o.write(hex(String.format("%02d", cnt)), 0, 1);
			else if (s[2] < 0)
				o.write(hex(String.format("%04d", cnt)), 0, 2);
			o.write(b, 0, b.length);
		}
		return o.toByteArray();
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] b : parts)
			o.write(b, 0, b.length);
		return o.toByteArray();
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static String hx(byte[] b, int from, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < from + len; i++)
			sb.append(String.format("%02X", b[i] & 0xff));
		return sb.toString();
	}
}
