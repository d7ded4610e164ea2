/*
 * Stand-in for a bank IC card (a chip card that can't be had here): the card that ZhongCiReader holds in its slot.
 * It answers the APDUs of a plain EMV read: SELECT of its one application (FCI with a PDOL), GET PROCESSING
 * OPTIONS (format 1: AIP + AFL naming SFI 1 record 1), READ RECORD of that record (track 2 equivalent 57, PAN 5A,
 * expiry 5F24, name 5F20, PAN sequence 5F34) and GET CHALLENGE; everything else gets a status word of refusal.
 */
package stubs.zhongci;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

public class IcCard {

	public final String aid;
	public final String pan;
	/** YYMM */
	public final String expiry;
	public final String name;

	/** PDOL of the FCI: 9F02 (amount, 6) and 5F2A (currency, 2) */
	static final String PDOL = "9F02065F2A02";
	static final int PDOL_DATA_LEN = 8;

	private boolean selected;
	private boolean processing;

	public IcCard(String aid, String pan, String expiry, String name) {
		this.aid = aid;
		this.pan = pan;
		this.expiry = expiry;
		this.name = name;
	}

	/** Track 2 as read from the stripe: PAN=YYMM service code, discretionary data */
	public String track2() {
		return pan + "=" + expiry + "2201234500000";
	}

	/** Track 2 equivalent data (tag 57), hex */
	public String track2Equivalent() {
		String t = track2().replace('=', 'D');
		return t.length() % 2 == 0 ? t : t + "F";
	}

	/** The data elements the card's record holds, tag -> hex value */
	public Map<String, String> tags() {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("57", track2Equivalent());
		m.put("5A", pan.length() % 2 == 0 ? pan : pan + "F");
		m.put("5F24", expiry + "31");
		m.put("5F20", Hex.of(name.getBytes()));
		m.put("5F34", "01");
		return m;
	}

	/** Power-on: resets the application state and gives the ATR */
	byte[] reset() {
		selected = false;
		processing = false;
		return Hex.bytes("3B6700000000000000009000");
	}

	/** One command APDU -> response data followed by SW1 SW2 */
	byte[] process(byte[] apdu) {
		if (apdu.length < 4) {
			return sw(0x6700);
		}
		int cla = apdu[0] & 0xff, ins = apdu[1] & 0xff, p1 = apdu[2] & 0xff, p2 = apdu[3] & 0xff;
		byte[] data = new byte[0];
		if (apdu.length > 5) {
			int lc = apdu[4] & 0xff;
			if (apdu.length < 5 + lc) {
				return sw(0x6700);
			}
			data = new byte[lc];
			System.arraycopy(apdu, 5, data, 0, lc);
		}
		if (cla == 0x00 && ins == 0xA4 && p1 == 0x04) {
			if (!Hex.of(data).equalsIgnoreCase(aid)) {
				selected = false;
				return sw(0x6A82);
			}
			selected = true;
			processing = false;
			String a5 = tlv("50", Hex.of("ZHONGCI DEBIT".getBytes())) + tlv("87", "01") + tlv("9F38", PDOL);
			return ok(tlv("6F", tlv("84", aid) + tlv("A5", a5)));
		}
		if (cla == 0x80 && ins == 0xA8) {
			if (!selected) {
				return sw(0x6985);
			}
			if (data.length != 2 + PDOL_DATA_LEN || (data[0] & 0xff) != 0x83 || (data[1] & 0xff) != PDOL_DATA_LEN) {
				return sw(0x6700);
			}
			processing = true;
			return ok(tlv("80", "7C00" + "08010100"));
		}
		if (cla == 0x00 && ins == 0xB2) {
			if (!processing) {
				return sw(0x6985);
			}
			if (p1 != 1 || p2 != ((1 << 3) | 4)) {
				return sw(0x6A83);
			}
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : tags().entrySet()) {
				sb.append(tlv(e.getKey(), e.getValue()));
			}
			return ok(tlv("70", sb.toString()));
		}
		if (cla == 0x00 && ins == 0x84) {
			byte[] r = new byte[8];
			new SecureRandom().nextBytes(r);
			return ok(Hex.of(r));
		}
		return sw(0x6D00);
	}

	static String tlv(String tag, String value) {
		int n = value.length() / 2;
		String len = n < 0x80 ? String.format("%02X", n) : String.format("81%02X", n);
		return tag + len + value;
	}

	private static byte[] ok(String hex) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] d = Hex.bytes(hex);
		out.write(d, 0, d.length);
		out.write(0x90);
		out.write(0x00);
		return out.toByteArray();
	}

	private static byte[] sw(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}
}
