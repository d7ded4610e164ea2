/*
 * Builds command frames for a card and PIN device and turns its replies into a key-value map
 * passed to a callback. createPacket writes two header bytes, a BCD length, a separator byte, a
 * two-byte code picked from the command constant, the device ID, the payload, ETX and an XOR check
 * byte. parseMessage reads the status at reply offsets 8 and 9, copies the payload that sits
 * between the 10-byte header and the last two bytes, and uses the same command constant to choose
 * a decoder. Decoders write only into the static resultMap, which parseMessage replaces at the
 * start of each call, so parses must not run concurrently.
 */
package com.renlario.minipos.manager;

import static com.renlario.minipos.util.XnUtils.printHex;
import static com.renlario.minipos.util.XnUtils.putByte;
import static com.renlario.minipos.util.XnUtils.putBytes;
import static com.renlario.minipos.util.XnUtils.putString;

import com.renlario.minipos.util.Logger;
import com.renlario.minipos.util.XnSetting;
import com.renlario.minipos.util.XnUtils;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("all")
public class MessageFactory {

	private final static String TAG = "MessageFactory";

	/**
	 * Map for the reply being parsed; it gets a new instance at the start of parseMessage and
	 * again whenever the payload proves too short, which drops anything already stored.
	 */
	private static Map<String, Object> resultMap;
	
	/**
	 * XORs the first length bytes together; for example 0x01, 0x02, 0x03 give 0x01^0x02 = 0x03,
	 * then 0x03^0x03 = 0x00.
	 */
	private static byte checkLRC(byte[] buff, int length) {
		int i = 0;
		byte check_value = 0;
		for (i = 0; i < length; i++) {
			check_value = (byte) (buff[i] ^ check_value);
		}
		return check_value;
	}

	/**
	 * Puts the decimal tens digit in the high nibble and the units digit in the low nibble, so 42
	 * becomes 0x42; this yields two BCD digits only for values 0 to 99.
	 */
	public static byte Hex2BCD(int value) {
		int t_h = value / 10;
		int t_l = value - t_h * 10;
		return (byte) ((((t_h << 4) + t_l) & 0xff));
	}

	/**
	 * Does the reverse of Hex2BCD: the high nibble counts tens and the low nibble counts units, so
	 * 0x42 gives 42.
	 */
	public static byte BCD2Hex(int value) {
		int t_h = (value & 0xf0) >> 4;
		int t_l = value & 0xf;
		return (byte) (t_h * 10 + t_l);
	}

	// Builds the frame for cmd into buffer; returns the packet length, or -1 for an unknown cmd
	public static int createPacket(int cmd, byte[] data, int datalen, byte[] buffer) {

		byte[] lrcdata = null;
		byte lrc;
		int len = 0;
		int count = 0;
		int i;
		// The buffer must hold datalen + 10 bytes, because nothing here checks its size: two
		// header bytes, two length bytes, the separator, two command bytes, the ID, the payload,
		// ETX and the LRC.
		buffer[count++] = (byte) 0x58;
		buffer[count++] = (byte) 0x4E;
		// length in BCD: data + 4
		int dlen = datalen + 4;
		// The length goes out as two BCD bytes, hundreds first: datalen 8 gives dlen 12 and bytes
		// 0x00 0x12, and datalen 120 gives dlen 124 and bytes 0x01 0x24; dlen above 9999 no longer
		// fits two BCD bytes.
		buffer[count++] = Hex2BCD((dlen / 100) & 0xff);
		buffer[count++] = Hex2BCD((dlen % 100) & 0xff);
		buffer[count++] = (byte) 0x2F;
		
		// command code
		switch (cmd) {

		case XnSDKManager.DOWNLOAD_KEK:
			// 3A 21
			buffer[count++] = (byte) 0x3A;
			buffer[count++] = (byte) 0x21;
			break;

		case XnSDKManager.DOWNLOAD_MKEY:
			// 3A 22
			buffer[count++] = (byte) 0x3A;
			buffer[count++] = (byte) 0x22;
			break;

		case XnSDKManager.DOWNLOAD_WKEY:
			// 3A 23
			buffer[count++] = (byte) 0x3A;
			buffer[count++] = (byte) 0x23;
			break;

		case XnSDKManager.SELECT_KEY:
			// 3A 24
			buffer[count++] = (byte) 0x3A;
			buffer[count++] = (byte) 0x24;
			break;

		case XnSDKManager.INPUT_PASSWORD:
			// 1A 21
			buffer[count++] = (byte) 0x1A;
			buffer[count++] = (byte) 0x21;
			break;

		case XnSDKManager.CALC_MAC:
			// 1A 22
			buffer[count++] = (byte) 0x1A;
			buffer[count++] = (byte) 0x22;
			break;

		case XnSDKManager.MAGNETIC_OPEN:
			// D1 21
			buffer[count++] = (byte) 0xD1;
			buffer[count++] = (byte) 0x21;
			break;

		case XnSDKManager.MAGNETIC_READ:
			// D1 22
			buffer[count++] = (byte) 0xD1;
			buffer[count++] = (byte) 0x22;
			break;

		case XnSDKManager.SET_ICCARD_PUBKEY:
			// 1C 01
			buffer[count++] = (byte) 0x1C;
			buffer[count++] = (byte) 0x01;
			break;

		case XnSDKManager.SET_AID_PARAMS:
			// 1C 02
			buffer[count++] = (byte) 0x1C;
			buffer[count++] = (byte) 0x02;
			break;

		case XnSDKManager.SET_ICCARD_TRADE_ATTR:
			// 1C 03
			buffer[count++] = (byte) 0x1C;
			buffer[count++] = (byte) 0x03;
			break;

		case XnSDKManager.GET_ICCARD_TRADE_DATA:
			// 1C 04
			buffer[count++] = (byte) 0x1C;
			buffer[count++] = (byte) 0x04;
			break;

		case XnSDKManager.EXEC_ICCARD_STD:
			// 1C 05
			buffer[count++] = (byte) 0x1C;
			buffer[count++] = (byte) 0x05;
			break;

		case XnSDKManager.EXEC_ICCARD_SECOND_AUTHORIZATION:
			// 1C 06
			buffer[count++] = (byte) 0x1C;
			buffer[count++] = (byte) 0x06;
			break;

		case XnSDKManager.END_ICCARD_STD:
			// 1C 07
			buffer[count++] = (byte) 0x1C;
			buffer[count++] = (byte) 0x07;
			break;

		case XnSDKManager.GET_DEVINFO:
			// F1 01
			buffer[count++] = (byte) 0xF1;
			buffer[count++] = (byte) 0x01;
			break;

		case XnSDKManager.GET_RANDOM:
			// F1 02
			buffer[count++] = (byte) 0xF1;
			buffer[count++] = (byte) 0x02;
			break;

		case XnSDKManager.SET_MTCODE:
			// F2 01
			buffer[count++] = (byte) 0xF2;
			buffer[count++] = (byte) 0x01;
			break;

		case XnSDKManager.GET_MTCODE:
			// F2 02
			buffer[count++] = (byte) 0xF2;
			buffer[count++] = (byte) 0x02;
			break;

		case XnSDKManager.BEEP:
			// 1D 01
			buffer[count++] = (byte) 0x1D;
			buffer[count++] = (byte) 0x01;
			break;

		case XnSDKManager.SET_DATETIME:
			// 1D 04
			buffer[count++] = (byte) 0x1D;
			buffer[count++] = (byte) 0x04;
			break;

		case XnSDKManager.GET_DATETIME:
			// 1D 05
			buffer[count++] = (byte) 0x1D;
			buffer[count++] = (byte) 0x05;
			break;

		case XnSDKManager.RESET:
			// 1D 08
			buffer[count++] = (byte) 0x1D;
			buffer[count++] = (byte) 0x08;
			break;

		case XnSDKManager.SHUTDOWN:
			// 1D 0B
			buffer[count++] = (byte) 0x1D;
			buffer[count++] = (byte) 0x0B;
			break;

		case XnSDKManager.UPDATE:
			// 1D 09
			buffer[count++] = (byte) 0x1D;
			buffer[count++] = (byte) 0x09;
			break;
			
		case XnSDKManager.BATTY:
			// 1D 10
			buffer[count++] = (byte) 0x1D;
			buffer[count++] = (byte) 0x10;
			break;
			
		case XnSDKManager.SIGN_FILE:
			// 1D 13
			buffer[count++] = (byte) 0x1D;
			buffer[count++] = (byte) 0x13;
			break;
			
		case XnSDKManager.PUBKEY_FILE:
			// 1D 14
			buffer[count++] = (byte) 0x1D;
			buffer[count++] = (byte) 0x14;
			break;
			
		// An unknown command returns before the ID or payload is written, although the first five
		// bytes of buffer have already been overwritten.
		default:
			return -1;
		}

		buffer[count++] = XnSetting.ID;

		// payload
		if (data != null) {
			for (i = 0; i < datalen; i++) {
				buffer[count++] = data[i];
			}
		}

		// ETX
		buffer[count++] = (byte) 0x03;

		// The check byte covers every byte from the length field through ETX; with an empty
		// payload count is 9 here, so 7 bytes are XORed and the frame is 10 bytes long.
		lrcdata = new byte[count - 2];

		// LRC over everything after the two header bytes
		for (i = 2; i < count; i++) {
			lrcdata[len++] = buffer[i];
		}
		lrc = checkLRC(lrcdata, len);

		buffer[count++] = lrc;
		
		Logger.d(TAG, "-->>createPacket : " + printHex(buffer, count));
		// On success this is always datalen + 10.
		return count;
	}

	/**
	 * Each path calls the callback once with resultMap. An empty map means one of three things:
	 * the reply was too short or inconsistent, its status was unknown, or its payload was too
	 * short for the command.
	 */
	public static void parseMessage(int cmd, byte[] src, int len, XnSDKManager.DataCallback callback) {

		resultMap = new HashMap<String, Object>();

		// At least 10 bytes are needed so that status offsets 8 and 9 exist, and len may not claim
		// more bytes than src holds.
		if (src == null || len < 10 || len > src.length) {
			callback.onDataAvaiable(resultMap);
			return;
		}

		Logger.i(TAG, "ParseMessage : " + printHex(src, len));
		
		// Success only for status "00" (30 30); only then does parsing go on to the payload.
		if (src[8] == 0x30 && src[9] == 0x30) {

			putByte(resultMap, "result", (byte) XnSDKManager.RESULT_OK);
			
		} else if (src[9] == 0x31) {

			// Error statuses depend only on the second status byte, and each one returns at once
			// with just "result". For example, status bytes 0x30 0x33 give RESULT_DATALEN, and
			// 0x34 to 0x36 all give RESULT_OTHER_ERRORS.
			putByte(resultMap, "result", (byte) XnSDKManager.RESULT_CMD_NOT_SUPPORT);
			callback.onDataAvaiable(resultMap);
			return;

		} else if (src[9] == 0x32) {

			putByte(resultMap, "result", (byte) XnSDKManager.RESULT_PARAMS);
			callback.onDataAvaiable(resultMap);
			return;

		} else if (src[9] == 0x33) {

			putByte(resultMap, "result", (byte) XnSDKManager.RESULT_DATALEN);
			callback.onDataAvaiable(resultMap);
			return;

		} else if (src[9] == 0x34 || src[9] == 0x35 || src[9] == 0x36) {

			putByte(resultMap, "result", (byte) XnSDKManager.RESULT_OTHER_ERRORS);
			callback.onDataAvaiable(resultMap);
			return;

		} else if (src[9] == 0x37) {

			putByte(resultMap, "result", (byte) XnSDKManager.RESULT_TIMEOUT);
			callback.onDataAvaiable(resultMap);
			return;
		}else {
			// Any other status byte yields an empty map with no "result" entry.
			callback.onDataAvaiable(resultMap);
			return;
		}

		// A successful reply of 10 or 11 bytes has no room for ETX and LRC, so even the stored
		// "result" is dropped; 12 bytes means a success with an empty payload.
		if (len < 12) {
			resultMap = new HashMap<String, Object>();
			callback.onDataAvaiable(resultMap);
			return;
		}

		// payload sits between the 10-byte header and ETX+LRC
		byte[] data = new byte[len - 12];
		// For a 15-byte reply, data receives src[10..12], while src[13] and src[14] are ETX and
		// the LRC, which are not checked here.
		for (int i = 10; i < len - 2; i++) {
			data[i - 10] = src[i];
		}

		int length = data.length;

		// Decoders index into data without any length checks, so a payload shorter than a
		// command's layout throws here and is handled by the catch below.
		try {
		// Commands with no case here, such as BEEP, SET_DATETIME or SHUTDOWN, leave the map
		// holding only "result".
		switch (cmd) {
		case XnSDKManager.DOWNLOAD_KEK:
			// 3A 21
			DownloadKEK(data, length); 
			break;

		case XnSDKManager.DOWNLOAD_MKEY:
			// 3A 22
			Logger.i("XnSDKManager", "XnSDKManager.DOWNLOAD_MKEY" +data[0]);
			DownloadMKEY(data, length);
			break;
		case XnSDKManager.DOWNLOAD_WKEY:
			// 3A 23
			DownloadWKEY(data, length);
			break;
		case XnSDKManager.SELECT_KEY:
			// 3A 24
			SelectKEY(data, length);
			break;
		case XnSDKManager.INPUT_PASSWORD:
			// 1A 21
			InputPassword(data, length);
			break;
		case XnSDKManager.CALC_MAC:
			// 1A 22
			CalcMAC(data, length);
			break;
		case XnSDKManager.MAGNETIC_OPEN:
			// D1 21
			OpenMagnetic(data, length);
			break;
		case XnSDKManager.MAGNETIC_READ:
			// D1 22
			ReadMagnetic(data, length);
			break;
		case XnSDKManager.SET_ICCARD_PUBKEY:
			// 1C 01
			SetIccardPubKey(data, length);
			break;

		case XnSDKManager.SET_AID_PARAMS:
			// 1C 02
			setAidParams(data, length);
			break;
			
		case XnSDKManager.GET_ICCARD_TRADE_DATA:
			// 1C 04
			GetIccardTradeData(data, length);
			break;
			
		case XnSDKManager.EXEC_ICCARD_STD:
			// 1C 05
			ExecIccardStandard(data, length);
			break;
			
		case XnSDKManager.EXEC_ICCARD_SECOND_AUTHORIZATION:
			// 1C 06
			ExecIccard2Auth(data, length);
			break;
			
		case XnSDKManager.GET_DEVINFO:
			// F1 01
			GetDeviceInfo(data, length);
			break;
			
		case XnSDKManager.BATTY:
			// 1D 10
			GeBattyInfo(data, length);
			break;
			
		case XnSDKManager.GET_RANDOM:
			// F1 02
			GetRandom(data, length);
			break;
			
		case XnSDKManager.GET_DATETIME:
			// 1D 05
			GetDatetime(data, length);			
			break;
			
		case XnSDKManager.GET_MTCODE:
			// F2 02
			GetMTCode(data, length);
			break;
			
		case XnSDKManager.RESET:
			// 1D 08
			Reset(data, length);
			break;
			
		case XnSDKManager.UPDATE:
			// 1D 09
			Update(data, length);
			break;
			
		case XnSDKManager.PUBKEY_FILE:
			// 1D 14
			Logger.i("XnSDKManager", "XnSDKManager.PUBKEY_FILE" +data[0]);
			DownloadPubKey(data, length);
			break;

		}
		} catch (ArrayIndexOutOfBoundsException e) {
			Logger.i(TAG, "ParseMessage : payload too short for cmd " + cmd);
			// Replaces the partly filled map, "result" included, so the callback never receives a
			// half-decoded reply.
			resultMap = new HashMap<String, Object>();
		}
		
		callback.onDataAvaiable(resultMap);
	}

	/**
	 * Copies data[offset .. offset+len-1] into a new array; len must not be negative, and reading
	 * past the end of data throws, which parseMessage turns into an empty map.
	 */
	private static byte[] getBytes(byte[] data, int offset, int len){
		byte[] content;
		
		if(len == 2 && data[offset] == 0 && data[offset+1] == 0){
			content = new byte[]{0, 0};
		}else{
		
			content = new byte[len];
			int count = 0; 
			for (int i = offset; i < (offset + len); i++) {
				content[count++] = data[i];
			}
		}
		
		return content;
	}
	
	// Length of a field with a 2-byte BCD length prefix, prefix included; 0 if the prefix can't be parsed
	private static int getLen(byte data[], int offset){
		// A 0x00 0x00 prefix gives 2, just the prefix itself. Any other prefix is converted to
		// text by bytes2Hex, parsed as a decimal integer, and raised by 2. If the text does not
		// parse, the result is 0, so callers then read a zero-length field.
		int len = 2;
		
		if(!(data[offset] == 0 && data[offset+1] == 0)){
			
			byte b_len[] = new byte[] { data[offset], data[offset+1] };
			
			len = 0;
			try{
			 len = Integer.parseInt(XnUtils.bytes2Hex(b_len, 2));
		     len += 2;
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return len;
	}

	/**
	 * DownloadPubKey and the four key commands below it keep only the first payload byte, under
	 * "rval", and an empty payload ends in an empty map.
	 */
	public static void DownloadPubKey(byte[] data, int len) {
		putByte(resultMap, "rval", data[0]);	
	}
	
	public static void DownloadKEK(byte[] data, int len) {
		putByte(resultMap, "rval", data[0]);	
	}

	public static void DownloadMKEY(byte[] data, int len) {
		putByte(resultMap, "rval", data[0]);
	}

	public static void DownloadWKEY(byte[] data, int len) {
		putByte(resultMap, "rval", data[0]);
	}

	public static void SelectKEY(byte[] data, int len) {
		putByte(resultMap, "rval", data[0]);
	}

	/**
	 * Expects at least 10 bytes: a key byte, the PIN length, and an 8-byte PIN block starting at
	 * offset 2.
	 */
	public static void InputPassword(byte[] data, int len) {
		putByte(resultMap, "rkey", data[0]);
		putByte(resultMap, "pwd_len", data[1]);
		putBytes(resultMap, "encry_pinblock", getBytes(data, 2, 8));
	}

	/**
	 * The whole payload is taken as the MAC.
	 */
	public static void CalcMAC(byte[] data, int len) {
		putBytes(resultMap, "mac_value", getBytes(data, 0, len));
	}

	public static void PinEncrypt(byte[] data, int len) {
		   putBytes(resultMap, "encry_pinblock", getBytes(data, 0, len));
	}

	public static void OpenMagnetic(byte[] data, int len) {
		putByte(resultMap, "card_resp_rmode", data[0]);
	}

	/**
	 * The layout is a mode byte, then an account field whose stored bytes keep their length
	 * prefix, 2 time bytes, 3 service-code bytes, the track 2 and track 3 length bytes, and then
	 * the prefixed track fields. For example, if l_account is 18, atime is at 19–20, serv_code at
	 * 21–23, the track lengths at 24 and 25, and track 2 starts at 26.
	 */
	public static void ReadMagnetic(byte[] data, int len) {
		putByte(resultMap, "card_resp_rmode", data[0]);

		int l_account = getLen(data, 1);
		putBytes(resultMap, "maccount", getBytes(data, 1, l_account));
		putBytes(resultMap, "atime", getBytes(data, 1 + l_account, 2));
		putBytes(resultMap, "serv_code", getBytes(data, 3 + l_account, 3));
		putByte(resultMap, "track2_len", data[6 + l_account]);
		putByte(resultMap, "track3_len", data[7 + l_account]);
		int l_track2_data = getLen(data, 8 + l_account);
		putBytes(resultMap, "track2_encrypt_data", getBytes(data, 8 + l_account, l_track2_data));
		// When the track 3 length byte is zero, the value stored is a one-space string rather than
		// bytes, so readers of this key may get either type.
		if (data[7 + l_account] == 0) {
			putString(resultMap, "track3_encrypt_data", " ");
		} else {
			int l_track3_data = getLen(data, 8 + l_account + l_track2_data);
			putBytes(resultMap, "track3_encrypt_data",
					getBytes(data, 8 + l_account + l_track2_data, l_track3_data));
		}
	}
	
	/**
	 * This and the next two decoders store the whole payload array under one key, with no parsing.
	 */
	public static void SetIccardPubKey(byte[] data, int len) {
		putBytes(resultMap, "resp_pkey_info", data);
	}

	public static void setAidParams(byte[] data, int len) {
		putBytes(resultMap, "resp_aid_info", data);
	}

	public static void GetIccardTradeData(byte[] data, int len) {
		putBytes(resultMap, "resp_trade_data", data);
	}

	/**
	 * Needs two payload bytes, the execution result and the online-PIN flag.
	 */
	public static void ExecIccardStandard(byte[] data, int len) {
		putByte(resultMap, "exec_result", data[0]);
		putByte(resultMap, "online_pin_input", data[1]);
	}

	public static void ExecIccard2Auth(byte[] data, int len) {
		putByte(resultMap, "2auth_result", data[0]);
	}

	/**
	 * The layout is a 15-byte serial number, a status byte at 15, and then two prefixed fields
	 * starting at 16; the stored bytes keep their prefixes.
	 */
	public static void GetDeviceInfo(byte[] data, int len) {
		putBytes(resultMap, "sn", getBytes(data, 0, 15));
		putByte(resultMap, "init_status", data[15]);
		
		int l_ver = getLen(data, 16);
	
		putBytes(resultMap, "ver", getBytes(data, 16, l_ver));
		int l_vinfo = getLen(data, 16+l_ver);
		putBytes(resultMap, "vinfo", getBytes(data, 16+l_ver, l_vinfo));
	}

	/**
	 * Unlike the other decoders, this one drops each 2-byte prefix. If l_voltage is 6, the voltage
	 * bytes are 3–6, the status prefix sits at 7–8, and the status value starts at 9.
	 */
	public static void GeBattyInfo(byte[] data, int len) {
		putByte(resultMap, "battery_level", data[0]);
		
		int l_voltage = getLen(data, 1);
		
		putBytes(resultMap, "battery_voltage", getBytes(data, 3, l_voltage - 2));
		int l_status = getLen(data, 1+l_voltage);
		putBytes(resultMap, "battery_status", getBytes(data, 3+l_voltage, l_status - 2));
	}
	
	public static void GetRandom(byte[] data, int len) {
		putBytes(resultMap, "random", data);
	}

	public static void GetDatetime(byte[] data, int len) {
		putBytes(resultMap, "datetime", data);
	}

	/**
	 * Needs at least 23 payload bytes: a 15-byte code followed by an 8-byte code.
	 */
	public static void GetMTCode(byte[] data, int len) {
		putBytes(resultMap, "mcode", getBytes(data, 0, 15));
		putBytes(resultMap, "tcode", getBytes(data, 15, 8));
	}

	public static void Reset(byte[] data, int len) {
		putByte(resultMap, "reset_status", data[0]);
	}

	/**
	 * Needs at least 23 payload bytes: a status byte, a 2-byte response code at 1–2, and a 20-byte
	 * checksum at 3–22.
	 */
	public static void Update(byte[] data, int len) {
		putByte(resultMap, "resp_status", data[0]);
		putBytes(resultMap, "resp_code", getBytes(data, 1, 2));
		putBytes(resultMap, "update_checksum", getBytes(data, 3, 20));
	}
}
