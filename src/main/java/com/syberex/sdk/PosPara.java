/*
 * Static fields hold the current terminal number, merchant number and host address; TPos and
 * PBOC_DownPara read them for each exchange. PosParams copies them when it is created and
 * serializes those copies, plus a TPDU and a timeout, as tag-length-value bytes for the reader.
 */
package com.syberex.sdk;

/**
 * 终端参数：与银行前置(POSP)通讯用的终端号、商户号、地址与端口，以及存到刷卡器里的参数块。
 */
public class PosPara {
	public static String TermNo = "";
	public static String MerchNo = "";
	/** Set through HXPos.setPosP; sign-in and the IC parameter download connect here. */
	public static String BankIP = null;
	public static int BankPort = 0;

	/**
	 * 存入刷卡器的参数(SendSavePosPara)。GetBuf: one entry per field, tag(1) len(1) value:
	 * 1 term no, 2 merchant no, 3 host address, 4 host port (ASCII), 5 TPDU (hex text), 6 timeout
	 * seconds (1 byte).
	 */
	public static class PosParams {
		/**
		 * These initializers copy the static values at construction, so later changes to the
		 * statics do not reach an existing PosParams.
		 */
		public String termNo = TermNo;
		public String merchNo = MerchNo;
		public String bankIP = BankIP;
		public int bankPort = BankPort;
		public String tpdu = "";
		public int timeoutSec = 60;

		public byte[] GetBuf() {
			byte[] buf = new byte[256];
			int pos = 0;
			pos = put(buf, pos, 1, termNo.getBytes());
			pos = put(buf, pos, 2, merchNo.getBytes());
			pos = put(buf, pos, 3, (bankIP == null ? "" : bankIP).getBytes());
			// The port is sent as decimal text, for example 5000 becomes the four bytes "5000".
			pos = put(buf, pos, 4, String.valueOf(bankPort).getBytes());
			pos = put(buf, pos, 5, tpdu.getBytes());
			// Only the low byte is kept: 300 seconds is stored as 300 & 0xFF = 44.
			pos = put(buf, pos, 6, new byte[] { (byte) timeoutSec });
			byte[] res = new byte[pos];
			System.arraycopy(buf, 0, res, 0, pos);
			return res;
		}

		private static int put(byte[] buf, int pos, int tag, byte[] v) {
			// v must not be null; only bankIP is mapped from null to empty above. Each field costs
			// 2 + length bytes of the 256-byte buffer, and a length must be under 256.
			buf[pos++] = (byte) tag;
			buf[pos++] = (byte) v.length;
			System.arraycopy(v, 0, buf, pos, v.length);
			return pos + v.length;
		}
	}
}
