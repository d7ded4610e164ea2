/*
 * Builds hex command strings for a card-reader device and sends them through the SwipeHandler
 * given to the constructor. The write* methods hand a command to writeCipherCode and return
 * whether it was sent. The other methods call getDataWithCipherCode and return the reply, or a
 * value parsed from it. Most methods first call isReady, which needs a non-null handler that
 * reports power on; the pin, EMV, speed, debug and getEncryptedData calls skip that check.
 * Commands are space-separated two-digit hex bytes, usually led by a length byte from
 * getHexString, and replies are split into byte pairs with replaceAll("..", "$0 ") before parsing.
 */
package com.symevan;

import android.util.Log;

import com.symevan.enums.PayCompany;
import com.symevan.enums.TrackEncryptedMode;
import com.symevan.utils.MessageDigestUtils;
import com.symevan.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Settings {
	/**
	 * Selects which fixed encryption-mode command writeMode sends; any value other than these four
	 * makes writeMode return false with nothing sent.
	 */
	public static int TYPE_PLAINTEXT = 0x01;
	public static int TYPE_3DES = 0x02;
	public static int TYPE_DUKPT = 0x03;
	public static int TYPE_DUKPT_HSM = 0x04;

	/**
	 * Choices for writeReadMode, each mapped to one fixed command; any other value returns false.
	 */
	public static int TRACK_1 = 0x01;
	public static int TRACK_2 = 0x02;
	public static int TRACK_BOTH = 0x03;

	/**
	 * Slot bytes that reset, off and buildApdu format with getHexString, so SLOT_RF is sent as
	 * "05" and SLOT_IC as "00".
	 */
	public static int SLOT_IC = 0x00;
	public static int SLOT_RF = 0x05;
	public static int SLOT_M1 = 0x06;
	
	/**
	 * Mode byte that pinOpen places after its command; pinOpen accepts only these three values and
	 * throws for any other.
	 */
	public static int PIN_TYPE_PLAIN_TEXT = 0x02;
	public static int PIN_TYPE_3DES = 0x01;
	public static int PIN_TYPE_DUKPT = 0x00;
	
	/**
	 * Chooses the two header bytes buildApdu writes after the length. The first three types take a
	 * plain command whose inner length buildApdu computes; the others treat the caller's first
	 * byte as a ready-made inner length.
	 */
	public static int APDU_WP_RP = 0x01,//明文输入 明文输出
				APDU_WP_R3DES = 0x02,//明文输入 3des输出
				APDU_WP_RDUKPT = 0x03,//明文输入 dukpt输出
				APDU_W3DES_R3DES = 0x04,//密文输入 密文输出
				APDU_WDUKPT_RDUKPT = 0x05,//密文输入 密文输出
				APDU_W3DES_RP = 0x06,//密文输入 明文输出
				APDU_WDUKPT_RP = 0x07;//密文输入 明文输出
	
	public static int EMV_DATA_ENCRYPT = 0x01;
	public static int EMV_DATA_DECRYPT = 0x02;
	
	/**
	 * Every command goes through this handler; when it is null, isReady fails and the guarded
	 * methods return false or null.
	 */
	private SwipeHandler swipeHandler;

	public Settings(SwipeHandler swipeHandler) {
		this.swipeHandler = swipeHandler;
	}

	/**
	 * 读取固件版本号 硬件版本号
	 */
	public boolean writeVersion() {
		// Returns false without sending when isReady fails; true means only that the command was
		// passed to writeCipherCode, not that the device accepted it.
		if (!isReady()) {
			return false;
		}
		swipeHandler.writeCipherCode(ApduCommands.cmd0104);
		return true;
	}

	/**
	 * 读取设备序列号
	 */
	public boolean writeGetSN() {
		if (!isReady()) {
			return false;
		}
		swipeHandler.writeCipherCode(ApduCommands.cmd0103);
		return true;
	}

	/**
	 * 设置加密方式（明文/3des加密/dukpt加密）
	 */
	public boolean writeMode(int type) {
		if (!isReady()) {
			return false;
		}
		// Each type constant maps to one fixed command; an unknown type returns false after the
		// readiness check, with nothing written.
		if (type == TYPE_PLAINTEXT) {
			swipeHandler.writeCipherCode(ApduCommands.cmd0105);
		} else if (type == TYPE_3DES) {
			swipeHandler.writeCipherCode(ApduCommands.cmd0106);
		} else if (type == TYPE_DUKPT) {
			swipeHandler.writeCipherCode(ApduCommands.cmd0101);
		} else if (type == TYPE_DUKPT_HSM) {
			swipeHandler.writeCipherCode(ApduCommands.cmd0107);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * 设置读磁方式（一磁道/二磁道/双磁道）
	 */
	public boolean writeReadMode(int track) {
		if (!isReady()) {
			return false;
		}
		if (track == TRACK_1) {
			swipeHandler.writeCipherCode(ApduCommands.cmd020801);
		} else if (track == TRACK_2) {
			swipeHandler.writeCipherCode(ApduCommands.cmd020802);
		} else if (track == TRACK_BOTH) {
			swipeHandler.writeCipherCode(ApduCommands.cmd020803);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * 写入3des工作密钥（格式十六进制）
	 */
	public boolean writeDESKey(String key) {
		if (!isReady()) {
			return false;
		}
		// The key is only trimmed, then appended after one space, so its hex text reaches the
		// device exactly as given.
		swipeHandler
				.writeCipherCode(ApduCommands.cmd1102 + " " + key.trim());
		return true;
	}

	/**
	 * 发送DUKPT密钥
	 * 
	 * @param key1
	 *            密钥数据
	 * @param key2
	 *            次密钥
	 */
	public boolean writeDUKPTKey(String key1, String key2) {
		if (!isReady()) {
			return false;
		}
		// Both keys are trimmed and joined with single spaces after the command; neither is
		// checked for length or hex content.
		swipeHandler.writeCipherCode(ApduCommands.cmd1b02 + " "
				+ key1.trim() + " " + key2.trim());
		return true;
	}

	/**
	 * 写入次密钥
	 */
	public boolean writeSecondDUKPTKey(String workKey, String hmacKey) {
		if (!isReady()) {
			return false;
		}
		swipeHandler.writeCipherCode(ApduCommands.cmd1b20 + " "
				+ workKey.trim() + " " + hmacKey.trim());
		return true;
	}
	
	/**
	 * 锁定
	 */
	public boolean writeLock() {
		if (!isReady()) {
			return false;
		}
		swipeHandler.writeCipherCode(ApduCommands.cmd0102);
		return true;
	}

	/**
	 * 设置解锁密码
	 */
	public boolean writeUnlock(String pwd) {
		if (!isReady()) {
			return false;
		}
		// Unlike the key writers, pwd is appended without trimming.
		swipeHandler.writeCipherCode(ApduCommands.cmd0b09 + " " + pwd);
		return true;
	}
	
	/**
	 * 设置解锁密码(永久解锁)
	 */
	public boolean writeForeverUnlock(String pwd) {
		if (!isReady()) {
			return false;
		}
		swipeHandler.writeCipherCode(ApduCommands.cmd0b0a + " " + pwd);
		return true;
	}

	/**
	 * 写入设备序列号
	 */
	public boolean writeSN(String sn) {
		if (!isReady()) {
			return false;
		}
		// sn is appended unchanged after one space; no length or format check is made here.
		swipeHandler.writeCipherCode(ApduCommands.cmd1106 + " " + sn);
		return true;
	}

	/**
	 * 格式化SN码
	 */
	public String formatSN(String sn) {
		int i = 0;
		int len = sn.length();
		StringBuffer sb = new StringBuffer(32);
		sb.append(sn);
		int lxor = 0;
		// Right-pads sn with 'f' to 26 hex characters (13 bytes); a longer sn gets no padding and
		// is kept whole.
		for (i = 0; i < 26 - len; i++) {
			sb.append("f");
		}
		// XORs the 13 bytes at even offsets 0..24. For sn "12", the twelve 0xff pad bytes cancel
		// in pairs, so lxor = 0x12.
		for (i = 0; i < 26; i += 2) {
			if (i == 0) {
				lxor = Integer.parseInt(sb.substring(i, i + 2), 16);
			} else {
				lxor ^= Integer.parseInt(sb.substring(i, i + 2), 16);
			}
		}

		// Adds a leading zero so the checksum is always two hex digits, e.g. lxor 0x5 gives "05".
		if (lxor < 16) {
			sb.append(0);
		}
		sb.append(Integer.toHexString(lxor));
		sb.append("0000");
		// Spaces every byte pair, leaving a trailing space. For sn "12" the result is "12", then
		// twelve "ff", then "12 00 00 ".
		return sb.toString().replaceAll("..", "$0 ");
	}

	public boolean writeGetData() {
		if (!isReady()) {
			return false;
		}
		swipeHandler.writeCipherCode(ApduCommands.cmd020705);
		return true;
	}

	/**
	 * 获取电量
	 */
	public boolean writeGetBattery() {
		if (!isReady()) {
			return false;
		}
		swipeHandler.writeCipherCode(ApduCommands.cmd02070a);
		return true;
	}

	/**
	 * 获取KSN
	 */
	public boolean writeGetKSN() {
		if (!isReady()) {
			return false;
		}
		swipeHandler.writeCipherCode(ApduCommands.cmd03070700);
		return true;
	}

	/**
	 * 触发卡片
	 */
	public boolean writeReset(int slot) {
		if (!isReady()) {
			return false;
		}
		// The slot int is sent as one hex byte, so slot 0x05 becomes " 05" after the command.
		swipeHandler.writeCipherCode(ApduCommands.cmd030700 + " "
				+ getHexString(slot));
		return true;
	}

	/**
	 * 关闭卡片
	 */
	public boolean writeOff(int slot) {
		if (!isReady()) {
			return false;
		}
		swipeHandler.writeCipherCode(ApduCommands.cmd030701 + " "
				+ getHexString(slot));
		return true;
	}

	/**
	 * 触发IC卡
	 */
	public boolean writeICReset() {
		if (!isReady()) {
			return false;
		}
		// Repeats the readiness check already done in writeReset, then delegates with SLOT_IC.
		return writeReset(SLOT_IC);
	}

	/**
	 * 随机IC卡
	 */
	public boolean writeICRandom() {
		if (!isReady()) {
			return false;
		}
		swipeHandler.writeCipherCode(ApduCommands.cmd09070300050084000008);
		return true;
	}

	/**
	 * 快速IC卡
	 */
	public boolean writeICEMV() {
		if (!isReady()) {
			return false;
		}
		swipeHandler.writeCipherCode(ApduCommands.cmd03070b00);
		return true;
	}

	/**
	 * 关闭IC卡
	 */
	public boolean writeICOff() {
		if (!isReady()) {
			return false;
		}
		return writeOff(SLOT_IC);
	}

	/**
	 * 发送APDU
	 * @param command APDU指令
	 */
	public boolean writeAPDU(String command) {
		// Uses slot 0 and APDU_WP_RP, so the command is treated as plain and its inner length is
		// computed by buildApdu.
		return writeAPDU(0, command);
	}

	public boolean writeAPDU(int slot, String command) {
		return writeAPDU(APDU_WP_RP, slot, command);
	}

	/**
	 * 发送APDU
	 */
	public boolean writeAPDU(int type, int slot, String command) {
		if (!isReady()) {
			return false;
		}
		// buildApdu throws IllegalArgumentException for an unknown type; this happens after the
		// readiness check and is not caught here.
		swipeHandler.writeCipherCode(buildApdu(type, slot, command));
		return true;
	}

	/**
	 * 获取SN码
	 */
	public String getSN() {
		if (!isReady()) {
			return null;
		}
		// A null reply from the handler is returned as null.
		String sn = swipeHandler.getDataWithCipherCode(ApduCommands.cmd0103);
		if (sn == null) {
			return null;
		}
		// A reply containing "ff" anywhere is returned whole; only other replies are cut to a
		// length coded in their second-to-last byte.
		if (!sn.contains("ff")) {
			String[] arr = sn.replaceAll("..", "$0 ").trim().split(" ");
			int len = sn.length();

			// len counts hex characters, so len / 2 - 2 indexes the second-to-last byte pair.
			String snstr = arr[len / 2 - 2];

			// A byte like "13" has a leading 1, so 15 - 3 = 12 bytes give 23 characters. A byte
			// like "03" keeps 24 characters.
			if (snstr.startsWith("1")) {
				sn = sn.substring(0,
						(15 - Integer.parseInt(snstr.substring(1), 16)) * 2 - 1);
			} else {
				sn = sn.substring(0, (15 - Integer.parseInt(snstr, 16)) * 2);
			}
		}
		return sn;
	}

	/**
	 * 获取电量
	 */
	public String getBattery() {
		if (!isReady()) {
			return null;
		}
		return swipeHandler.getDataWithCipherCode(ApduCommands.cmd02070a);
	}

	/**
	 * 获取KSN
	 */
	public String getKSN() {
		if (!isReady()) {
			return null;
		}
		return swipeHandler.getDataWithCipherCode(ApduCommands.cmd03070700);
	}

	/**
	 * 触发卡片
	 */
	public String reset(int slot) {
		if (!isReady()) {
			return null;
		}
		// Goes through this class's getDataWithCipherCode, which does not check readiness itself,
		// so the check above is the only guard.
		return getDataWithCipherCode(ApduCommands.cmd030700 + " "
				+ getHexString(slot));
	}

	/**
	 * 关闭卡片
	 */
	public String off(int slot) {
		if (!isReady()) {
			return null;
		}
		return getDataWithCipherCode(ApduCommands.cmd030701 + " "
				+ getHexString(slot));
	}

	/**
	 * 自动关机
	 * 发送自动关机时间
	 */
	public String autoPowerOff(int time){
		// Splits time into a low part mod 255 and a count of 255s. For example, 600 gives mod 90
		// and divide 2, sent as "03 92 5a 02".
		int mod = time % 255;
		int divide = time / 255;
		String cmd = "03 92 "  + getHexString(mod) + " " + getHexString(divide);
		// Logs the built command at error level on every call; no readiness check precedes the
		// send.
		Log.e("Time", cmd);
		return swipeHandler.getDataWithCipherCode(cmd);
	}

	/**
	 * 触发IC卡
	 */
	public String icReset() {
		if (!isReady()) {
			return null;
		}
		return reset(SLOT_IC);
	}

	/**
	 * 随机IC卡
	 */
	public String icRandom() {
		if (!isReady()) {
			return null;
		}
		return getDataWithCipherCode(ApduCommands.cmd09070300050084000008);
	}

	/**
	 * 快速IC卡
	 */
	public String icEMV() {
		if (!isReady()) {
			return null;
		}
		return getDataWithCipherCode(ApduCommands.cmd03070b00);
	}

	/**
	 * 关闭IC卡
	 */
	public String icOff() {
		if (!isReady()) {
			return null;
		}
		return off(SLOT_IC);
	}

	/**
	 * 发送APDU指令
	 * 
	 * @return APDU指令返回值
	 */
	public String getDataWithAPDU(String apdu) {
		// Always sends on slot 0 as APDU_WP_RP; a null reply gives null.
		String result = getDataWithAPDU(0, apdu);
		if (result == null) {
			return null;
		} else {
			// Only replies ending with terminator are decoded; any other reply is returned as
			// received.
			if (result.endsWith(terminator)) {
				int i = 0;
				final int[] datatab = new int[]{0x53,0x50,0x50,0x3A,0x20,0x73,0x65,0x74};
				String[] dataStr = result.replaceAll("..", "$0 ").split(" ");
				// The reply is contiguous hex. Its first byte is len, and len + 3 byte pairs
				// (length byte, len data bytes, two more) must be present, or null is returned.
				int len = Integer.parseInt(dataStr[0], 16);
				if (dataStr.length < len + 1 + 2) {
					return null;
				}
				int[] intArray = new int[len+1+2];
				
				for(i=0; i<intArray.length; i++){
					intArray[i] = Integer.parseInt(dataStr[i], 16);
				}
				
				// 每个字节与键表及前一个原始字节异或还原
				int prevByte = intArray[0];
				// Restores bytes 1 through len+2 in place. Byte k becomes datatab[(k-1) % 8] ^
				// raw[k-1] ^ raw[k], with raw[0] being the length byte, so byte 1 = datatab[0] ^
				// raw[0] ^ raw[1].
				for(i=0; i<len+2; i++){
					int keyByte = datatab[i%8] ^ prevByte;
					// Saves the raw value before it is overwritten on the next line, so the chain
					// always XORs with undecoded bytes.
					prevByte = intArray[i+1];
					intArray[i+1] = keyByte ^ intArray[i+1];
				}
				// Only indices 0..len+2 are rewritten; the pairs after them, including the
				// terminator, keep their raw hex so the final split can still find it.
				for(i=0; i<=len+2;i++){
					dataStr[i] = Integer.toHexString(intArray[i]);
				}
				
				// Integer.toHexString drops a leading zero (0x0a gives "a"), so single digits are
				// padded back to two.
				for(i=0; i<dataStr.length; i++){
					if(dataStr[i].length() != 2){
						dataStr[i] = "0"+dataStr[i];
					}
				}
				StringBuffer sb = new StringBuffer();
				for(i=0; i<dataStr.length; i++){
					sb.append(dataStr[i]);
				}
				// Joins the pairs without spaces and keeps only the text before the first
				// terminator.
				return sb.toString().trim().split(terminator)[0];
			}
		}
		return result;
	}

	/**
	 * 发送APDU指令
	 * 
	 * @param slot 卡槽
	 * @param command
	 * @return data
	 */
	public String getDataWithAPDU(int slot, String command) {
		return getDataWithAPDU(APDU_WP_RP, slot, command);
	}

	/**
	 * 发送APDU指令
	 * 
	 * @param type APDU加密类型
	 */
	public String getDataWithAPDU(int type, int slot, String command) {
		if (!isReady()) {
			return null;
		}
		return swipeHandler
				.getDataWithCipherCode(buildApdu(type, slot, command));
	}

	/**
	 * 生成APDU数据包
	 * 
	 * @param type APDU加密类型
	 * @param slot 卡槽
	 * @param command APDU指令
	 */
	private String buildApdu(int type, int slot, String command) {
		// The caller's command is spaced hex such as "05 00 84 00 00 08"; its first byte is kept
		// for the encrypted-input types, which use it as the inner length.
		String keyLenHex = command.substring(0, 3).trim();
		// For encrypted-input types, the first byte and its space are dropped so the length and
		// payload below cover only the rest.
		if (!(type == APDU_WP_RP || type == APDU_WP_R3DES || type == APDU_WP_RDUKPT)) {
			command = command.substring(3);
		}
		StringBuffer sb = new StringBuffer();
		// Counts bytes from the spaced text and adds 4 header bytes. "00 84 00 00 08" has 14
		// characters, (14 + 1) / 3 = 5 bytes, so dataLen is 9 ("09").
		int dataLen = (command.trim().length() + 1) / 3 + 4;
		// At 255 or more, the length is sent as "ff" plus a second byte holding dataLen - 255; 300
		// becomes "ff 2d".
		if (dataLen >= 0xff) {
			sb.append(getHexString(0xff)).append(" ")
					.append(getHexString(dataLen - 0xff));
		} else {
			sb.append(getHexString(dataLen));
		}
		if (type == APDU_WP_RP)
			sb.append(" 07 03 ");
		else if (type == APDU_WP_R3DES)
			sb.append(" 07 08 ");
		else if (type == APDU_WP_RDUKPT)
			sb.append(" 07 09 ");
		else if (type == APDU_W3DES_R3DES)
			sb.append(" 07 04 ");
		else if (type == APDU_WDUKPT_RDUKPT)
			sb.append(" 07 06 ");
		else if (type == APDU_W3DES_RP)
			sb.append(" 07 10 ");
		else if (type == APDU_WDUKPT_RP)
			sb.append(" 07 11 ");
		else
			throw new IllegalArgumentException("Type invalid!");
		sb.append(getHexString(slot));
		sb.append(" ");
		// Plain-input types send their own byte count, capped at ff. The plain example yields "09
		// 07 03 00 05 00 84 00 00 08" on slot 0.
		if (type == APDU_WP_RP || type == APDU_WP_R3DES
				|| type == APDU_WP_RDUKPT) {
			dataLen = (command.trim().length() + 1) / 3;
			sb.append(getHexString(dataLen >= 0xff ? 0xff : dataLen));
		} else {
			sb.append(keyLenHex);
		}
		sb.append(" ").append(command.trim());
		return sb.toString();
	}
	
	/**
	 * 执行cipher指令
	 */
	public String getDataWithCipherCode(String command) {
		return swipeHandler.getDataWithCipherCode(command);
	}

	
	/**
	 * 打开密码键盘
	 * @param mode
	 * 0 dukpt
	 * 1 3des
	 * 2 明文
	 */
	public String pinOpen(int mode) {
		// Sends cmd040303, the mode byte, then "00"; for PIN_TYPE_3DES the tail is " 01 00".
		if (mode == PIN_TYPE_PLAIN_TEXT || mode == PIN_TYPE_3DES
				|| mode == PIN_TYPE_DUKPT) {
			StringBuffer sb = new StringBuffer();
			sb.append(ApduCommands.cmd040303).append(" ")
					.append(getHexString(mode)).append(" ")
					.append(getHexString(0));
			return getDataWithCipherCode(sb.toString());
		}
		throw new IllegalArgumentException(
				"Pin support plain text/3DES/DUKPT, plz use PIN_TYPE_PLAIN_TEXT/PIN_TYPE_3DES/PIN_TYPE_DUKPT");
	}

	public String blePinOpen(String ksn) {
		StringBuffer sb = new StringBuffer();
		// The leading byte is 4 plus the ksn character count, and the ksn length byte is placed
		// before its hex form from StringUtils.convertStringToHex.
		sb.append(getHexString(4 + ksn.length())).append(" ");
		sb.append("03 ").append("00 ").append("02 ");
		sb.append(getHexString(ksn.length()));
		sb.append(StringUtils.convertStringToHex(ksn).replaceAll("..", "$0 ")
				.trim());
		return getDataWithCipherCode(sb.toString());
	}

	public String blePinClose() {
		return getDataWithCipherCode(ApduCommands.cmd020304);
	}

	/**
	 * 关闭密码键盘
	 */
	public String pinClose() {
		return getDataWithCipherCode(ApduCommands.cmd020304);
	}

	/**
	 * 重置密码键盘
	 */
	public String clearPinData() {
		return getDataWithCipherCode(ApduCommands.cmd020300);
	}

	/**
	 * 获取密码键盘数据
	 */
	public String getPinData() {
		String result = getDataWithCipherCode(ApduCommands.cmd020301);
		// The reply is spaced into pairs and must start "23 ff". arr[2] is a count of following
		// bytes, each turned into a char. For example, "23ff023132" gives "12".
		result = result == null ? null : result.replaceAll("..", "$0 ").trim();
		if (result == null || !result.startsWith("23 ff")) {
			return null;
		}
		String[] arr = result.split(" ");
		int len = 0;
		try {
			len = Integer.parseInt(arr[2], 16);
			// A zero or negative count, too few bytes or an unparsable count all give null instead
			// of a partial result.
			if (len <= 0 || arr.length < len + 3)
				return null;
		} catch (Exception e) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i++) {
			int ch = Integer.parseInt(arr[i + 3], 16);
			sb.append((char) ch);
		}
		return sb.toString();
	}

	/**
	 * 返回当前用户输入的密码的个数
	 */
	public int getPinCount() {
		String result = getDataWithCipherCode(ApduCommands.cmd020302);
		result = result == null ? null : result.replaceAll("..", "$0 ").trim();
		// The reply must start with byte 01, and the next byte is the count, so "0104" returns 4.
		// Null, another prefix or a bad parse return 0.
		if (result == null || !result.startsWith("01 ")) {
			return 0;
		}
		String[] arr = result.split(" ");
		int len = 0;
		try {
			len = Integer.parseInt(arr[1], 16);
		} catch (Exception e) {
			return 0;
		}
		return len;
	}

	/**
	 * Pads only one-digit results, so 5 gives "05". Values of 256 or more give three or more
	 * digits (0x1ab gives "1ab"), and negatives give eight.
	 */
	public static String getHexString(int d) {
		String str = Integer.toHexString(d);
		if (str.length() == 1) {
			str = "0" + str;
		}
		return str;
	}

	private boolean isReady() {
		// Power state is read from the handler on every call, so a device that turns off between
		// commands makes the next guarded call fail.
		if (swipeHandler == null || !swipeHandler.isPowerOn()) {
			return false;
		}
		return true;
	}
	
	
	
	/**
	 * 写入PAN
	 */
	public boolean writePAN(String pan) {
		if (!isReady())
			return false;
		// The length is the number of space-separated tokens in pan plus one, e.g. "11 22 33"
		// gives "04". It is joined to cmd0e and pan with no added separator.
		String[] panStrs = pan.trim().split(" ");
		int len = panStrs.length + 1;
		swipeHandler.writeCipherCode(getHexString(len) + ApduCommands.cmd0e + pan);
		return true;
	}
	
	/**
	 * Marker that getDataWithAPDU(String) looks for at the end of a reply, both to decide whether
	 * to decode and to cut the decoded text.
	 */
	private String terminator = "3f49434550";
	
	
	/**
	 * 获取加密KSN
	 */
	public String getEncryptKSN() {
		if(!isReady())
			return  null;
		return swipeHandler.getDataWithCipherCode(ApduCommands.cmd027000);
	}
	
	public String getEncryptedPIN(PayCompany payCompany, String pan, String pin){
		String encryptKsnAndPin = null;
		if(!isReady()){
			return null;
		}
		String shortPan = "";
		// Without a usable pan, the length covers 3 command bytes, the trailing 00 byte and the
		// pin, and the PAN length byte is 0.
		int dataLen = 3 + 1;
		int panLen = 0;
		// For a pan of 16 or more digits, takes the 12 digits before the last one. A 19-digit pan
		// uses positions 6..17, and dataLen becomes 16 + pin length.
		if(pan!=null && pan.length()>=16){
			shortPan = pan.substring(pan.length()-13,pan.length()-1);
			panLen = 12;
			dataLen = shortPan.length() + 3 + 1;
		}
		// Counts one byte per pin character, e.g. a 6-digit pin with a 12-digit short PAN gives
		// 22, sent as "16".
		dataLen += pin.length();
		// Each PayCompany value selects its own command; any value not listed sends nothing and
		// returns null.
		if(payCompany == PayCompany.SLC || payCompany == PayCompany.DEFAULT){
			encryptKsnAndPin = swipeHandler.getDataWithCipherCode(getHexString(dataLen) + " " +
					ApduCommands.cmd8002 + getHexString(panLen) + " " + StringUtils.convertStringToHex(shortPan + pin).replaceAll("..", "$0 ") + "00");
		}else if(payCompany == PayCompany.BXS){
			encryptKsnAndPin = swipeHandler.getDataWithCipherCode(getHexString(dataLen) + " " +
					ApduCommands.cmd8102 + getHexString(panLen) + " " + StringUtils.convertStringToHex(shortPan + pin).replaceAll("..", "$0 ") + "00");
		}else if(payCompany == PayCompany.ZFT){
			encryptKsnAndPin = swipeHandler.getDataWithCipherCode(getHexString(dataLen) + " " +
					ApduCommands.cmd8302 + getHexString(panLen) + " " + StringUtils.convertStringToHex(shortPan + pin).replaceAll("..", "$0 ") + "00");
		}else if(payCompany == PayCompany.XMPAY){
			encryptKsnAndPin = swipeHandler.getDataWithCipherCode(getHexString(dataLen) + " " +
					ApduCommands.cmd8202 + getHexString(panLen) + " " + StringUtils.convertStringToHex(shortPan + pin).replaceAll("..", "$0 ") + "00");
		}
		return encryptKsnAndPin;
	}
	
	/**
	 * 签到
	 * @param pwd 密码签到的密码 十六进制格式
	 * @return true 成功 false 失败
	 */
	public boolean writeSignIn(String pwd) {
		boolean ret = false;
		if (!isReady())
			return false;
		// pwd must be hex of even length. Null or odd-length input returns false before anything
		// is sent.
		if (pwd == null || pwd.length() % 2 != 0)
			return false;
		
		// Keeps at most 80 hex characters (40 bytes).
		pwd = pwd.substring(0, Math.min(pwd.length(), 80));
		
		// The length is byte count plus 2, so "0011223344556677" (8 bytes) gives "0a".
		String fix = getHexString(pwd.length() / 2 + 2);
		String result = swipeHandler.getDataWithCipherCode(fix + " " +
				ApduCommands.cmd8001 + pwd.replaceAll("..", "$0 ").trim());
		
		// Success means only that the reply starts with "00"; a null reply counts as failure.
		if (result != null && result.startsWith("00")) {
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * 签到
	 * @param payCompany
	 * @param pwd 密码签到的密码 十六进制格式
	 * @return true 成功 false 失败
	 */
	public boolean writeSignIn(PayCompany payCompany, String pwd){
		boolean isSuccess = false;
		if (!isReady())
			return false;
		if (pwd == null || pwd.length() % 2 != 0)
			return false;
		String result = null;
		// Unlike the one-argument overload, pwd is not truncated here, so a long pwd gives a
		// length of 2 + bytes that can exceed one hex byte.
		String fix = getHexString(pwd.length() / 2 + 2);
		// A PayCompany value not listed leaves result null, so the method returns false with
		// nothing sent.
		if(payCompany == PayCompany.SLC || payCompany == PayCompany.DEFAULT){
			result = swipeHandler.getDataWithCipherCode(fix + " " +
					ApduCommands.cmd8001 + pwd.replaceAll("..", "$0 ").trim());
		}else if(payCompany == PayCompany.BXS){
			result = swipeHandler.getDataWithCipherCode(fix + " " +
					ApduCommands.cmd8101 + pwd.replaceAll("..", "$0 ").trim());
		}else if(payCompany == PayCompany.ZFT){
			result = swipeHandler.getDataWithCipherCode(fix + " " +
					ApduCommands.cmd8301 + pwd.replaceAll("..", "$0 ").trim());
		}else if(payCompany == PayCompany.SHFX){
			result = swipeHandler.getDataWithCipherCode(fix + " " +
					ApduCommands.cmd8007 + pwd.replaceAll("..", "$0 ").trim());
		}
		
		if(result != null && result.startsWith("00")){
			isSuccess = true;
		}
		
		return isSuccess;
	}
	
	
	/**
	 *ic卡是否插入检测
	 */
	public boolean writeICDetect(boolean enable){
		boolean isSuccess = false;
		if(!isReady())
			return false;
		// Sends cmd020c01 when enable is true, otherwise cmd020c00.
		String cmd = ApduCommands.cmd020c00;
		if(enable){
			cmd = ApduCommands.cmd020c01;
		}
		String result = swipeHandler.getDataWithCipherCode(cmd);
		result = result == null ? null : result.replaceAll("..", "$0 ").trim();
		// Listed reply prefixes and a null reply mean failure; any other reply succeeds only if it
		// starts with "6f 6b 3f 00 00 00".
		if(result == null || result.startsWith("32 3f 00 00 00") ||
				result.startsWith("33 3f 00 00 00") ||
				result.startsWith("ff 3f 00 00 00")){
			return isSuccess;
		}else{
			isSuccess = result.startsWith("6f 6b 3f 00 00 00");
		}
		return isSuccess;
	}
	
	/**
	 * 获取mac
	 */
	public String getMacBlock(PayCompany payCompany, String data){
		// An all-zero key means the XOR step below is skipped and the data is sent as padded.
		return getMacBlock(payCompany, "0000000000000000", data);
	}
	
	/**
	 * 获取mac 第一组数据用key异或
	 */
	public String getMacBlock(PayCompany payCompany, String key, String data){
		String result = null;
		if (!isReady())
			return null;
		// key length must be a multiple of 16 hex characters, otherwise null; only its first 8
		// bytes are used.
		if (key.length() % 16 != 0)
			return null;
		
		StringBuffer dsb = new StringBuffer(data);
		// Pads with "00" bytes toward a multiple of 16 hex characters (8 bytes). For example, 20
		// characters need 12 more, added as six "00" pairs, giving 32.
		if (dsb.length() % 16 != 0) {
			int x = 16 - dsb.length() % 16;
			for (int i = 0; i < x / 2; i++) {
				dsb.append("00");
			}
		}
		
		StringBuffer sb = new StringBuffer();
		// XORs the first 8 data bytes with the key and sends the rest unchanged. The length fields
		// below use the padded data, whose length the XOR does not change.
		if (!key.equals("0000000000000000")) {
			//第一串异或
			byte[] keyByte = StringUtils.convertHexToBytes(key);
			byte[] dataByte = StringUtils.convertHexToBytes(dsb.substring(0, 16));
			byte[] xorByte = new byte[8];
			for (int i = 0; i < 8; i++) {
				xorByte[i] = (byte) (keyByte[i] ^ dataByte[i]);
			}
			sb.append(StringUtils.convertBytesToHex(xorByte));
			//后串
			if (dsb.toString().length() > 16) {
				sb.append(dsb.substring(16));
			}
		} else {
			sb.append(dsb.toString());
		}
		String lengthHex = "";
		// The length is data bytes plus 4. Above 255 it is sent as "ff" plus len - 255, and
		// exactly 255 is a single "ff". 16 data bytes give "14".
		int len = dsb.toString().length() / 2 + 4;
		if(len > 255){
			int dataLen = len - 255;
			lengthHex = "ff " + getHexString(dataLen);
		}else{
			lengthHex = getHexString(len);
		}
		
		// Data length in bytes as two fields, high and low; 16 bytes give "00 10".
		int lenHigh = dsb.toString().length() / 2 / 256;
		int lenLow = dsb.toString().length() / 2 % 256;
		if(payCompany == PayCompany.SLC || payCompany == PayCompany.DEFAULT){
			result = swipeHandler.getDataWithCipherCode(lengthHex + " " + 
					ApduCommands.cmd8003 + getHexString(lenHigh) + " " + 
					getHexString(lenLow) + " " +
					sb.toString().replaceAll("..", "$0 ").trim());
		}else if(payCompany == PayCompany.BXS){
			result = swipeHandler.getDataWithCipherCode(lengthHex + " " +
					ApduCommands.cmd8103 + getHexString(lenHigh) + " " +
					getHexString(lenLow) + " " +
					sb.toString().replaceAll("..", "$0 ").trim());
		}else if(payCompany == PayCompany.NJ){
			result = swipeHandler.getDataWithCipherCode(lengthHex + " " +
					ApduCommands.cmd8005 + getHexString(lenHigh) + " " +
					getHexString(lenLow) + " " +
					sb.toString().replaceAll("..", "$0 ").trim());
		}else if(payCompany == PayCompany.SS){
			result = swipeHandler.getDataWithCipherCode(lengthHex + " " +
					ApduCommands.cmd8006 + getHexString(lenHigh) + " " +
					getHexString(lenLow) + " " +
					sb.toString().replaceAll("..", "$0 ").trim());
		}else if(payCompany == PayCompany.SLC_MAC){
			// This case sends the number of 8-byte blocks and the leftover bytes instead, so 16
			// bytes give "02 00".
			int blockCount = dsb.toString().length() / 2 / 8;
			int blockRest = dsb.toString().length() / 2 % 8;
			
			result = swipeHandler.getDataWithCipherCode(lengthHex + " " +
					ApduCommands.cmd8003 + getHexString(blockCount) + " " +
					getHexString(blockRest) + " " +
					sb.toString().replaceAll("..", "$0 ").trim());
		}
		return result;
	}
	
	/**
	 * 设置TMK
	 * @return true or false
	 */
	public boolean writeTMK(PayCompany payCompany, String key){
		boolean isSuccess = false;
		if(!isReady())
			return false;
		
		// Only null or odd-length keys are rejected; the length byte in each branch is fixed and
		// does not follow key length.
		if(key == null || key.length() % 2 != 0)
			return false;
		
		String result = null;
		
		try{
			if(payCompany == PayCompany.SLC || payCompany == PayCompany.DEFAULT){
				// A PayCompany value not listed leaves result null, which is logged and returns
				// false.
				result = swipeHandler.getDataWithCipherCode("12 " + 
						ApduCommands.cmd8000 + key.replaceAll("..", "$0 ").trim());
			}else if(payCompany == PayCompany.BXS){
				result = swipeHandler.getDataWithCipherCode("1a " + 
						ApduCommands.cmd8104 + key.replaceAll("..", "$0 ").trim());
			}else if(payCompany == PayCompany.SHBF){
				result = swipeHandler.getDataWithCipherCode("12 " + 
						ApduCommands.cmd8200 + key.replaceAll("..", "$0 ").trim());
			}else if(payCompany == PayCompany.ZFT){
				result = swipeHandler.getDataWithCipherCode("15 " + 
						ApduCommands.cmd8300 + key.replaceAll("..", "$0 ").trim());
			}
			
			if(result != null && result.startsWith("00")){
				isSuccess = true;
			}else{
				Log.d("writeTMK", result + "");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return isSuccess;
	}
	
	/**
	 * 设置TDK
	 * @return true or false
	 */
	public boolean writeTDK(PayCompany payCompany, String key){
		boolean isSuccess = false;
		if(!isReady())
			return false;
		
		if(key == null || key.length() %2 != 0)
			return false;
		
		String result = null;
		try{
			if(payCompany == PayCompany.SLC || payCompany == PayCompany.DEFAULT){
				// The length byte is "12" in every branch; unlisted PayCompany values send nothing
				// and return false.
				result = swipeHandler.getDataWithCipherCode("12 " +
						ApduCommands.cmd8004 + key.replaceAll("..", "$0 ").trim());
			}else if(payCompany == PayCompany.BXS){
				result = swipeHandler.getDataWithCipherCode("12 " +
						ApduCommands.cmdBxsTdk + key.replaceAll("..", "$0 ").trim());
			}else if(payCompany == PayCompany.SHBF){
				result = swipeHandler.getDataWithCipherCode("12 " +
						ApduCommands.cmd8204 + key.replaceAll("..", "$0 ").trim());
			}
			
			if(result != null && result.startsWith("00")){
				isSuccess = true;
			}else{
				Log.d("writeTDK", result + "");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return isSuccess;
	}
	
	/**
	 * 检测卡类型
	 */
	public String writeDetectCard(){
		if(!isReady())
			return null;
		return swipeHandler.getDataWithCipherCode(ApduCommands.cmdDetectCard);
	}
	
	
	/**
	 * 设备蓝牙名称
	 */
	public boolean writeBLEName(String bleName) {
		boolean isSuccess = false;
		if (!isReady())
			return false;
		
		// The name must be 1 to 16 characters; anything else returns false before sending.
		if (bleName.length() > 16)
			return false;
		
		if (bleName.length() <= 0)
			return false;
		
		// Adds one "00" pair per missing character. A name converted at two hex digits per
		// character therefore always fills 16 bytes.
		int zeroNum = 16 - bleName.length();
		String macName = StringUtils.convertStringToHex(bleName);
		
		if (zeroNum > 0) {
			for (int i = 0; i < zeroNum; i++) {
				macName = macName + "00";
			}
		}
		
		// 0x11 is 17, the 16 name bytes plus the 91 byte.
		String result = swipeHandler.getDataWithCipherCode("11 91 " +
        			macName.replaceAll("..", "$0 ").trim());
		
		if (result != null && result.startsWith("00"))
			isSuccess = true;
		
		return isSuccess;
	}
	
	
	/**
	 * * 获取加密或解密后的数据
     *
	 * @param payCompany
	 * @param data			要处理的数据
	 * @return	加密后或解密后的数据
	 */
	public String getEncryptedData(PayCompany payCompany, String data){
		String result = null;
		if(data == null || data.equals(""))
			return result;
		
		// Odd-length data gets a trailing "0", so "abc" becomes "abc0" and is sent as bytes ab c0.
		if(data.length() %2 != 0){
			data = data + "0";
		}
		
		// Data bytes plus 2 for the two sub-command bytes; "abc0" gives "04 60 00 ab c0" in the
		// SLC case.
		int len = data.length() / 2 + 2;
		
		if(payCompany == PayCompany.SLC){
			result = swipeHandler.getDataWithCipherCode(getHexString(len) + " 60 00 " + data.replaceAll("..", "$0 ").trim());
		}else if(payCompany == PayCompany.NJ){
			result = swipeHandler.getDataWithCipherCode(getHexString(len) + " 60 01 " + data.replaceAll("..", "$0 ").trim());
		}else if(payCompany == PayCompany.SHBF){
			result = swipeHandler.getDataWithCipherCode(getHexString(len) + " 60 02 " + data.replaceAll("..", "$0 ").trim());
		}else if(payCompany == PayCompany.XMPAY){
			result = swipeHandler.getDataWithCipherCode(getHexString(len) + " 60 03 " + data.replaceAll("..", "$0 ").trim());
		}
		return result;
	}
	
	public String debugTest(String data){
		String result = null;
		// Data bytes plus one; above 255 the length becomes "ff" and len - 255, so 600 hex
		// characters (301 bytes) give "ff 2e".
		int len = data.length() / 2 + 1;
		if(len <= 255){
			result = swipeHandler.getDataWithCipherCode(getHexString(len) + " " + ApduCommands.cmdDebugTest + " " + data.replaceAll("..", "$0 ").trim());
		}else if(len > 255){
			len -= 255;
			result = swipeHandler.getDataWithCipherCode("ff " + getHexString(len) + " "
					+ ApduCommands.cmdDebugTest + " " + data.replaceAll("..", "$0 ").trim());
		}
		return result;
	}
	
	/**
	 * 设置速度 (0-10)
	 */
	public boolean setSpeed(int speed){
		boolean result = false;
		// Only 0 to 10 inclusive are sent; other values return false. There is no readiness check,
		// and true means only that the command was written.
		if(speed >= 0 && speed <= 10){
			swipeHandler.writeCipherCode("02 01 " + getHexString(speed));
			result = true;
		}
		return result;
	}
	
	
	/**
	 * 启动emv
	 * @param amount 金额
	 * @param other 其他金额
	 * @param flag  emv二进制
	 */
	public String startEmv(String amount, String other, int flag) {
		StringBuffer startEmv = new StringBuffer();
		// The fixed length 0D is 13 bytes: 3 for "07 00 00", 4 for the flag and 6 for amount and
		// other together, the same 6 the date/time overload fills.
		startEmv.append("0D ").append("07 00 00 ")
		  .append(amount.replaceAll("..", "$0 ")).append(other.replaceAll("..", "$0 "));
		// Left-pads flag to 8 hex digits and spaces it, so 0x1f becomes "00 00 00 1f".
		String emvLabel = Integer.toHexString(flag);
		StringBuffer label = new StringBuffer();
		for (int  i = 0; i < 8-emvLabel.length(); i++) {
			label.append("0");
		}
		startEmv.append(label.append(emvLabel).toString().replaceAll("..", "$0 "));
		return getDataWithCipherCode(startEmv.toString().trim());
	}
	
	
	/***
	 * 获取当前时间启动emv
	 * @param flag  emv二进制
	 */
	public String startEmv(int flag) {
		// Takes the date as yyMMdd and the time as HHmmss, three byte pairs each, in place of
		// amount and other.
		SimpleDateFormat format = new SimpleDateFormat("yyMMdd HHmmss", Locale.getDefault());
		String strDate = format.format(new Date());
		String[] time = strDate.split(" ");
		String datePart = time[0];
		String timePart = time[1];
		StringBuffer startEmv = new StringBuffer();
		startEmv.append("0D ").append("07 00 00 ")
		  .append(datePart.replaceAll("..", "$0 ")).append(timePart.replaceAll("..", "$0 "));
		String emvLabel = Integer.toHexString(flag);
		StringBuffer label = new StringBuffer();
		for (int  i = 0; i < 8-emvLabel.length(); i++) {
			label.append("0");
		}
		startEmv.append(label.append(emvLabel).toString().replaceAll("..", "$0 "));
		return getDataWithCipherCode(startEmv.toString().trim());
	}
	
	/**
	 * 判断卡是否放在感应区域
	 */
	public boolean isCardHere(){
		String value = getDataWithCipherCode(ApduCommands.cmd03070200);
		// Card presence is read only from a reply starting with "00"; a null reply means false.
		if (value != null && value.startsWith("00")) {
			return true;
		}
		return false;
	}
	
	/**
	 * emv SM中tag获取tlv格式的数据
	 * @param tag
	 */
	public String getEmvTLVDataWithTag(String tag){
		try {
			// The tag must be 2 or 4 hex characters; anything else is logged and returns null.
			if (tag == null || (tag.length() != 2 && tag.length() != 4)) {
				Log.e("tag", tag + " format is error");
				return null;
			}

			// Tag bytes plus 2, so "9F26" is sent as "0407049F26", with no spaces between bytes.
			int cmdLen = tag.length()/2 + 2;
			StringBuffer sb = new StringBuffer();
			sb.append(getHexString(cmdLen)).append("0704").append(tag);
			String str = getDataWithCipherCode(sb.toString());
			// A null reply throws here; the catch below turns that into a null result. The first
			// byte of the reply is dropped before decryption.
			str = str.replaceAll(" ", "");
			str = str.substring(2);
			if (str != null) {
				String keyStr = "0123456789ABCDEFFEDCBA9876543210";
				// The rest is decrypted with MessageDigestUtils.decodeTripleDES using the key
				// string above.
				str = MessageDigestUtils.decodeTripleDES(str, keyStr);
				// The first decrypted byte gives the value length in bytes, so a leading "08"
				// returns the next 16 characters.
				int valueLen = Integer.parseInt(str.substring(0, 2), 16);
				str = str.substring(2, valueLen*2+2);
				return str;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * 设置磁道加密模式
	 * @param trackEncryptedMode
	 */
	public boolean setTrackEncryptedMode(TrackEncryptedMode trackEncryptedMode){
		StringBuffer sb = new StringBuffer();
		// Modes not listed add no mode byte, so only "02 ee" is sent.
		sb.append("02ee");
		if (trackEncryptedMode == TrackEncryptedMode.TRACK_UNION_PAY) {
			sb.append("04");
		}else if (trackEncryptedMode == TrackEncryptedMode.TRACK_ALL) {
			sb.append("05");
		}else if (trackEncryptedMode == TrackEncryptedMode.TRACK_BBPOS) {
			sb.append("06");
		}
		
		String result = getDataWithCipherCode(sb.toString().replaceAll("..", "$0 ").trim());
		Log.d("setTrackEncryptedMode:", result + "");
		// The reply is accepted with or without a space after its first byte.
		if (result != null && (result.startsWith("6f 6b") || result.startsWith("6f6b"))) {
			return true;
		}
		return false;
	}
}
