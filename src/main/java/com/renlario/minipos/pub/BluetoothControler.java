/*
 * Drives a Bluetooth card-reader terminal through a static API. Most device operations fill a
 * HashMap of named fields and send it under one XnSDKManager command code through
 * CommBlue.blue_comm_prc. They then build a typed result whose commResult comes from the reply's
 * "result" byte via UpayPub.convertBluetoothCommErr, and they read the other reply fields only
 * when that byte is 0. ExecutEmv chains StartEmv, GetTracks, GetEmvData, an optional InputPin and
 * EndEmv into one chip-card transaction. File operations read a local file and send it in one
 * message or, for firmware update, in 512-byte chunks checked by SHA digests. The connect methods
 * pick a classic or BLE link and store the choice in the static XnSetting.BlueToothCommType, which
 * disconnectPos and posConnected read later.
 */
package com.renlario.minipos.pub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.renlario.minipos.bluetooth.BluetoothService;
import com.renlario.minipos.manager.XnSDKManager;
import com.renlario.minipos.util.XnSetting;
import com.renlario.minipos.util.XnUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

/**
 * Declares no fields and every member is static. Connection state lives in BluetoothService,
 * QppActivity.mConnected and XnSetting.BlueToothCommType, which every caller shares.
 */
public class BluetoothControler {
	
	private static OpenCardReaderResult OpenCardReaderProc(Context context,
			String transType, long amount, int timeout,
			BluetoothCommEnum.OPENCARDTYPE cardType, String myMsg,BluetoothCommEnum.TRADEDISMODE bMode){
		

	
		// Builds the open-reader request. card_rmode and trade_dmode carry the enum bytes, while
		// trade_type, trade_money and screen_info are length-prefixed strings made by
		// Misc.Str2LLxx.
		HashMap<String, Object> item = new HashMap<String, Object>();
		XnUtils.putByte(item, "card_rmode", cardType.toByte());
		XnUtils.putByte(item, "timeout", (byte)60);
		XnUtils.putByte(item, "trade_dmode", bMode.toByte());
		XnUtils.putBytes(item, "trade_type", Misc.Str2LLxx(transType));
		// An amount of 0 is sent as an empty string rather than "0". Any other amount is sent as
		// its decimal digits, so 1500 goes out as "1500".
		XnUtils.putBytes(item, "trade_money", Misc.Str2LLxx(amount==0?"":String.valueOf(amount)));
		XnUtils.putBytes(item, "screen_info", Misc.Str2LLxx(myMsg));
		int ret;
		HashMap<String, Object> retMap = CommBlue.blue_comm_prc(context,
				XnSDKManager.MAGNETIC_OPEN, true, item);
		ret = XnUtils.getByte(retMap, "result");
		OpenCardReaderResult result = new OpenCardReaderResult();
		// commResult is filled on every path, even when the exchange failed. cardType is read only
		// when the raw result byte is 0.
		result.commResult = UpayPub.convertBluetoothCommErr(XnUtils.getByte(retMap, "result"));
		if (ret== 0) {
			// Reply code 0 maps to USERCACEL, 1 to MAGCARD and 2 to ICCARD. Any other value leaves
			// cardType as OpenCardReaderResult constructs it.
			int cardMode=XnUtils.getByte(retMap, "card_resp_rmode");
			if(cardMode==0)
				result.cardType=BluetoothCommEnum.SWIPECARDTYPE.USERCACEL;
			else if(cardMode==1)
				result.cardType=BluetoothCommEnum.SWIPECARDTYPE.MAGCARD;
			else if(cardMode==2)
				result.cardType=BluetoothCommEnum.SWIPECARDTYPE.ICCARD;

		}
		
		return result;
	}
	public static OpenCardReaderResult OpenCardReader(Context context,
			String transType, long amount, int timeout,
			BluetoothCommEnum.OPENCARDTYPE cardType, String myMsg) {
		
				
						
				
		// Sends the same request as OpenCardReaderEx, with the display mode set to TRADEDISTYPE.
		return OpenCardReaderProc(context, transType, amount, timeout, cardType, myMsg,BluetoothCommEnum.TRADEDISMODE.TRADEDISTYPE);
	}
	/***************************************************
	 * 功 能: 开卡
	 * 参 数: 
	 *        transType:交易类型
	 *        amount:交易金额
	 *        timeout:未使用(固定下发60秒)
	 * 		  cardType:刷卡类型
	 *        myMsg:刷卡提示
	 * 	      bMode:金额键盘显示模式
	 * **************************************************/
 
	public static OpenCardReaderResult OpenCardReaderEx(Context context,
			String transType, long amount, int timeout,
			BluetoothCommEnum.OPENCARDTYPE cardType, String myMsg,BluetoothCommEnum.TRADEDISMODE bMode) {
		return OpenCardReaderProc(context, transType, amount, timeout, cardType, myMsg,bMode);

	}

	/***************************************************
	 * 功 能: 读取磁道信息 参 数: track:磁道 panMask:卡号掩码
	 *        标识
	 * **************************************************/
	public static ReadMagcardResult ReadMagcard(Context context,BluetoothCommEnum.READCARDTRACK track,
			BluetoothCommEnum.PANMASK panMask) {

		// Asks the reader for the tracks of a swiped card. panMask is sent to the device and is
		// also copied into the result.
		HashMap<String, Object> item = new HashMap<String, Object>();
		XnUtils.putByte(item, "track_rmode", track.toByte());
		XnUtils.putByte(item, "maccount_mask", panMask.toByte());
		HashMap<String, Object> retMap = CommBlue.blue_comm_prc(context,
				XnSDKManager.MAGNETIC_READ, item);
		byte ret = XnUtils.getByte(retMap, "result");
		ReadMagcardResult result = new ReadMagcardResult();
		result.commResult = UpayPub.convertBluetoothCommErr(XnUtils.getByte(retMap, "result"));
		if (ret == 0) {
			int cardMode=XnUtils.getByte(retMap, "card_resp_rmode");
			// Here card_resp_rmode 0 means the read succeeded, unlike OpenCardReader, where 0 maps
			// to a user cancel. Any other value returns at once with readResult false and the card
			// fields left unset.
			if(cardMode==0)
				result.readResult=true;
			else		
			{	
				result.readResult=false;
				return result;
			}
			result.panMask = panMask;
			// The maccount field is length-prefixed. Misc.LLxx2Byte yields its payload, which
			// becomes sPan through the platform default charset.
			byte[] bPan = Misc.LLxx2Byte(
					XnUtils.getBytes(retMap, "maccount"), false);
			result.sPan = new String(bPan);
			// Misc.hex2asc renders the atime field as a 4-character string.
			result.sExpData = Misc.hex2asc(XnUtils.getBytes(retMap,
					"atime"), 4, 0);
			byte[] serviceCode = XnUtils.getBytes(retMap,
					"serv_code");
			// Only the first 3 bytes of serv_code are kept, in the result's own serviceCode array.
			Misc.memcpy(result.serviceCode, serviceCode, 3);
			result.Track2Len=XnUtils.getByte(retMap,"track2_len");	
			result.Track3Len=XnUtils.getByte(retMap,"track3_len");	
			
			Log.v("uninpay","track2");
			result.sTrack2=new String(Misc.LLxx2Byte(XnUtils.getBytes(retMap,"track2_encrypt_data"), false));
			Log.v("uninpay","track2 3");
			// Track 3 is decoded only when the device reports a positive length. Otherwise sTrack3
			// is set to the empty string, so on a successful read it is never left unset.
			if(result.Track3Len>0)
			{	
				result.sTrack3=new String(Misc.LLxx2Byte(XnUtils.getBytes(retMap,"track3_encrypt_data"), false));
			}else
			{
				result.sTrack3="";
			}
			Log.v("uninpay","track2 6");
		}
		return result;
	}

	/***************************************************
	 * 功 能: 输入pin 参 数：pinMaxLen:最大输入密码长度 timeout:最大输入超时 sPan:卡号
	 * **************************************************/
	public static InputPinResult InputPin(Context context, byte pinMaxLen, byte timeout, String sPan) {

		
		// Asks the device to collect a PIN for card number sPan. pinMaxLen and timeout go out as
		// single bytes and the card number as a length-prefixed string.
		HashMap<String, Object> item = new HashMap<String, Object>();
		XnUtils.putByte(item, "pwd_maxlen", pinMaxLen);
		XnUtils.putByte(item, "timeout", timeout);
		XnUtils.putBytes(item, "cardid", Misc.Str2LLxx(sPan));

		int ret;
		HashMap<String, Object> retMap = CommBlue.blue_comm_prc(context,
				XnSDKManager.INPUT_PASSWORD, item);
		ret = XnUtils.getByte(retMap, "result");

		InputPinResult result = new InputPinResult();
		result.commResult = UpayPub.convertBluetoothCommErr(XnUtils.getByte(retMap, "result"));
		if (ret == 0) {

			// rkey 0 means the holder confirmed. Every other value is treated as CANCEL, and a
			// cancel leaves pwdLen and pinBlock untouched.
			result.keyType = XnUtils.getByte(retMap, "rkey") == 0?BluetoothCommEnum.POSKEYTYPE.OK:BluetoothCommEnum.POSKEYTYPE.CANCEL;

			if(result.keyType.equals(BluetoothCommEnum.POSKEYTYPE.OK)) {

				result.pwdLen = XnUtils.getByte(retMap, "pwd_len");

				// A zero PIN length means confirm was pressed without digits. In that case the
				// 8-byte pinBlock is filled with -1 (0xFF) bytes and encry_pinblock is not read.
				if(result.pwdLen == 0) {

					for (int i = 0; i < 8; i++) {
						result.pinBlock[i] = -1;
					}

					return result;
				}

				// Otherwise the first 8 bytes of encry_pinblock become the PIN block.
				Misc.memcpy(result.pinBlock, XnUtils.getBytes(retMap, "encry_pinblock"), 8);
			}
		}

		return result;
	}

	/***************************************************
	 * 功 能: 计算mac 参 数: macAlg:mac计算算法 msg:计算数据 msgLen:数据长度
	 * **************************************************/
	public static CalMacResult CalMac(Context context, BluetoothCommEnum.MACALG macAlg, byte[] msg, int msgLen) {
		
		// Only the first msgLen bytes of msg are sent, so a caller can pass a larger working
		// buffer. With a 64-byte msg and msgLen 20, the MAC covers 20 bytes.
		byte[] buff=new byte[msgLen];
		Misc.memcpy(buff, msg, msgLen);
		HashMap<String, Object> item = new HashMap<String, Object>();
		XnUtils.putByte(item, "mac_algorithm", macAlg.toByte());
		XnUtils.putBytes(item, "package_cacl", Misc.byte2LLxx(buff));
		int ret;
		HashMap<String, Object> retMap = CommBlue.blue_comm_prc(context,
				XnSDKManager.CALC_MAC, item);
		ret = XnUtils.getByte(retMap, "result");
		CalMacResult result = new CalMacResult();
		result.commResult = UpayPub.convertBluetoothCommErr(XnUtils.getByte(retMap, "result"));
		if (ret == 0) {
			byte[] bMac = XnUtils.getBytes(retMap, "mac_value");
			// macvalue keeps 8 bytes. It is left as constructed when the reply carries no
			// mac_value field.
			if(bMac != null) {
				Misc.memcpy(result.macvalue,
						XnUtils.getBytes(retMap, "mac_value"), 8);
			}
		}
		return result;
	}

	/***************************************************
	 * 功 能: 灌入KEK 参 数: kekType:kek类型 kekD1:密文1数据 kekD2:密文2数据 kvc:校验值数据
	 * **************************************************/
	public static LoadKekResult LoadKek(Context context, BluetoothCommEnum.KEKTYPE kekType, byte[] kekD1, 
			byte[] kekD2, byte[] kvc) {

		
		// Sends a key-encryption key as two ciphertext parts plus its check value. The three
		// arrays go out as they are, with no length prefix added here.
		HashMap<String, Object> item = new HashMap<String, Object>();
		// The kek_len field carries kekType's byte, so the enum chooses the key length sent to the
		// device.
		XnUtils.putByte(item, "kek_len", kekType.toByte());
		XnUtils.putBytes(item, "kek_d1", kekD1);
		XnUtils.putBytes(item, "kek_d2", kekD2);
		XnUtils.putBytes(item, "kek_kvc", kvc);

		int ret = -1;
		HashMap<String, Object> retMap = CommBlue.blue_comm_prc(context,
				XnSDKManager.DOWNLOAD_KEK, item);
		ret = XnUtils.getByte(retMap, "result");

		LoadKekResult result = new LoadKekResult();
		result.commResult = UpayPub.convertBluetoothCommErr(XnUtils.getByte(retMap, "result"));
		if (ret== 0) {

			// A successful exchange is not enough: loadResult becomes true only when the device's
			// rval byte is 0.
			result.loadResult = (XnUtils.getByte(retMap, "rval") == 0?true:false);
		}
		return result;
	}

	/***************************************************
	 * 功 能: 灌入主密钥 参 数: 
	 *        encrypt:是否加密
	 *        mainKeyIndex:主密钥索引
	 * 		  mainkeytype:主密钥密文类型
	 *        mainKeyD1:密文1数据
	 *        mainKeyD2:密文2数据
	 *        kvc:校验值数据
	 * **************************************************/
	public static LoadMainKeyResult LoadMainKey(Context context,BluetoothCommEnum.MAINKEYENCRYPT encrypt, BluetoothCommEnum.KEYINDEX mainKeyIndex, 
							 BluetoothCommEnum.MAINKEYTYPE mainkeytype, byte[] mainKeyD1, byte[] mainKeyD2, byte[] kvc) {
		
		// Follows the LoadKek pattern and adds the encryption flag, the slot index and the
		// ciphertext type. loadResult again needs rval 0, and the outcome is written to the log.
		HashMap<String, Object> item = new HashMap<String, Object>();
		XnUtils.putByte(item, "mkey_encrypt", encrypt.toByte());
		XnUtils.putByte(item, "mkey_inx", mainKeyIndex.toByte());
		XnUtils.putByte(item, "mkey_len", mainkeytype.toByte());
		XnUtils.putBytes(item, "mkey_d1", mainKeyD1);
		XnUtils.putBytes(item, "mkey_d2", mainKeyD2);
		XnUtils.putBytes(item, "kek_kvc", kvc);
		int ret=-1;
		HashMap<String, Object> retMap = CommBlue.blue_comm_prc(context,
				XnSDKManager.DOWNLOAD_MKEY, item);
		ret = XnUtils.getByte(retMap, "result");
		LoadMainKeyResult result = new LoadMainKeyResult();
		result.commResult = UpayPub.convertBluetoothCommErr(XnUtils.getByte(retMap, "result"));
		if (ret== 0) {
			result.loadResult = (XnUtils.getByte(retMap, "rval")==0?true:false);
		}
		Log.i("LoadMainKey", "\tresult.commResult ============" + result.commResult 
					+ "   " + String.valueOf(result.loadResult));
		return result;

	}

	/***************************************************
	 * 功 能: 灌入工作密钥 参 数: mainKeyIndex:主密钥 keyType:密钥装载类型 keystr:密钥 len:密钥长度
	 * **************************************************/
	public static LoadWorkKeyResult LoadWorkKey(Context context, BluetoothCommEnum.KEYINDEX mainKeyIndex,
										BluetoothCommEnum.WORKKEYTYPE keyType, byte[] keystr, int len) {
		
		// Splits one packed buffer into PIN, MAC and track work keys, each held as two 8-byte
		// halves and a 4-byte check value. All of them are sent for the main key slot
		// mainKeyIndex.
		LoadWorkKeyResult result = new LoadWorkKeyResult();
		byte keyLen = 1;
		byte[] pin1 = new byte[8];
		byte[] pin2 = new byte[8];
		byte[] pinKvc = new byte[4];
		byte[] mac1 = new byte[8];
		byte[] mac2 = new byte[8];
		byte[] macKvc = new byte[4];
		byte[] track1 = new byte[8];
		byte[] track2 = new byte[8];
		byte[] trackKvc = new byte[4];
		Misc.traceHex("uninpay","security_save_work_key",keystr);
		HashMap<String, Object> item = new HashMap<String, Object>();
		switch (keyType) {
		case SIGNALE:
			// A buffer whose len does not match the layout returns RESULT_OTHER_ERRORS at once,
			// without contacting the device.
			if (len != 24) {
				result.commResult = UpayPub.convertBluetoothCommErr(XnSDKManager.RESULT_OTHER_ERRORS);
				return result;
			}
			// Single length, 24 bytes: PIN key at 0..7, its check value at 8..11, MAC key at
			// 12..19 and its check value at 20..23. Second halves and all track fields are zero.
			keyLen = 1;
			Misc.memcpy(pin1, 0, keystr, 0, 8);
			Misc.memset(pin2, 0, 0, pin2.length);
			Misc.memcpy(pinKvc, 0, keystr, 8, 4);
			Misc.memcpy(mac1, 0, keystr, 12, 8);
			Misc.memset(mac2, 0, 0, mac2.length);
			Misc.memcpy(macKvc, 0, keystr, 20, 4);
			Misc.memset(track1, 0, 0, track1.length);
			Misc.memset(track2, 0, 0, track2.length);
			Misc.memset(trackKvc, 0, 0, trackKvc.length);
			break;
		case DOUBLE:
			if (len != 40) {
				result.commResult = UpayPub.convertBluetoothCommErr(XnSDKManager.RESULT_OTHER_ERRORS);
				return result;
			}
			// Double length, 40 bytes: PIN halves at 0 and 8, PIN check value at 16, MAC halves at
			// 20 and 28, and MAC check value at 36. Track fields are zero.
			keyLen = 2;
			Misc.memcpy(pin1, 0, keystr, 0, 8);
			Misc.memcpy(pin2, 0, keystr, 8, 8);
			Misc.memcpy(pinKvc, 0, keystr, 16, 4);
			Misc.memcpy(mac1, 0, keystr, 20, 8);
			Misc.memcpy(mac2, 0, keystr, 28, 8);
			Misc.memcpy(macKvc, 0, keystr, 36, 4);
			Misc.memset(track1, 0, 0, track1.length);
			Misc.memset(track2, 0, 0, track2.length);
			Misc.memset(trackKvc, 0, 0, trackKvc.length);
			break;
		case DOUBLEMAG:
			if (len != 60) {
				result.commResult = UpayPub.convertBluetoothCommErr(XnSDKManager.RESULT_OTHER_ERRORS);
				return result;
			}
			// Double length with a track key, 60 bytes: the 40-byte layout above, followed by
			// track halves at 40 and 48 and the track check value at 56.
			keyLen = 2;
			Misc.memcpy(pin1, 0, keystr, 0, 8);
			Misc.memcpy(pin2, 0, keystr, 8, 8);
			Misc.memcpy(pinKvc, 0, keystr, 16, 4);
			Misc.memcpy(mac1, 0, keystr, 20, 8);
			Misc.memcpy(mac2, 0, keystr, 28, 8);
			Misc.memcpy(macKvc, 0, keystr, 36, 4);
			Misc.memcpy(track1, 0, keystr, 40, 8);
			Misc.memcpy(track2, 0, keystr, 48, 8);
			Misc.memcpy(trackKvc, 0, keystr, 56, 4);
			break;
		// Any other key type skips the length check and leaves every key array as allocated, with
		// keyLen at 1.
		default:
			break;
		}
		byte ret;
		

		// All nine key fields are sent for every type. keyLen is 1 for the single-length layout
		// and 2 for the other two.
		XnUtils.putByte(item, "mkey_inx", mainKeyIndex.toByte());
		XnUtils.putByte(item, "wkey_len", keyLen);
		XnUtils.putBytes(item, "wkey_pin_d1", pin1);
		XnUtils.putBytes(item, "wkey_pin_d2", pin2);
		XnUtils.putBytes(item, "wkey_pin_kvc", pinKvc);
		XnUtils.putBytes(item, "wkey_mac_d1", mac1);
		XnUtils.putBytes(item, "wkey_mac_d2", mac2);
		XnUtils.putBytes(item, "wkey_mac_kvc", macKvc);
		XnUtils.putBytes(item, "wkey_track_d1", track1);
		XnUtils.putBytes(item, "wkey_track_d2", track2);
		XnUtils.putBytes(item, "wkey_track_kvc", trackKvc);

		HashMap<String, Object> retMap = CommBlue.blue_comm_prc(context,
					XnSDKManager.DOWNLOAD_WKEY, item);

		// Here ret comes from rval, not from result. loadResult is set only when rval is 0, while
		// commResult still reflects the result byte.
		ret = XnUtils.getByte(retMap, "rval");
		result.commResult = UpayPub.convertBluetoothCommErr(XnUtils.getByte(retMap,"result"));

		if (ret == 0) {
			result.loadResult = (XnUtils.getByte(retMap, "rval") == 0?true:false);
		}

		return result;
	}

	/***************************************************
	 * 功 能: 设置默认的密钥索引 参 数: keyIndex:密钥索引
	 * **************************************************/
	public static SetKeyIndexResult SetKeyIndex(Context context, BluetoothCommEnum.KEYINDEX keyIndex) {

		// Selects the stored main key slot the device uses by default. setResult is true only when
		// the rval byte is 0.
		HashMap<String, Object> item = new HashMap<String, Object>();
		XnUtils.putByte(item, "mkey_inx", keyIndex.toByte());

		byte ret=-1;
		HashMap<String, Object> retMap = CommBlue.blue_comm_prc(context,XnSDKManager.SELECT_KEY, item);
		
	
		ret = XnUtils.getByte(retMap, "rval");
		SetKeyIndexResult result = new SetKeyIndexResult();
		result.commResult = UpayPub.convertBluetoothCommErr(XnUtils.getByte(retMap, "result"));
		if (ret == 0) {
			result.setResult = (XnUtils.getByte(retMap, "rval") == 0?true:false);
		}
		return result;
	}
	/***************************************************
	 * 功 能：管理IC卡公钥。 参 数：action 操作类型, publicKey 公钥数据
	 * **************************************************/
	public static ICPublicKeyResult ICPublicKeyManage(Context context, BluetoothCommEnum.ICPUBLICKEYACTION action, byte[] publicKey) {
		
		// Sends an IC card public key with the action byte in func_set. The device's
		// resp_pkey_info answer is unwrapped from its length prefix and copied into a new array.
		HashMap<String, Object> item = new HashMap<String, Object>();

		XnUtils.putByte(item, "func_set", action.toByte());
		XnUtils.putBytes(item, "pkey_info", Misc.byte2LLxx(publicKey));

		int ret;
		HashMap<String, Object> retMap = CommBlue.blue_comm_prc(context,XnSDKManager.SET_ICCARD_PUBKEY, item);
	
		ret = XnUtils.getByte(retMap, "result");
		ICPublicKeyResult result = new ICPublicKeyResult();
		result.commResult = UpayPub.convertBluetoothCommErr(XnUtils.getByte(retMap, "result"));
		if (ret== 0) {
			byte[] bPublicKey = Misc.LLxx2Byte(XnUtils.getBytes(retMap, "resp_pkey_info"), false);
			
			// If unwrapping yields null, publicKeyLen is 0 and publicKey stays as constructed.
			if(bPublicKey != null) {
				result.publicKeyLen = bPublicKey.length;
				result.publicKey = new byte[result.publicKeyLen];
				Misc.memcpy(result.publicKey, bPublicKey, result.publicKeyLen);
				
			} else {
				result.publicKeyLen = 0;
			}
		}
		return result;
	}
	/***************************************************
	 * 功 能：管理IC卡AID。 参 数：action 操作类型, aid AID数据
	 * **************************************************/
	public static ICAidResult ICAidManage(Context context, BluetoothCommEnum.ICAIDACTION action, byte[] aid) {
		
		// Uses the same request and reply handling as ICPublicKeyManage, applied to AID parameters
		// under the SET_AID_PARAMS command.
		HashMap<String, Object> item = new HashMap<String, Object>();

		XnUtils.putByte(item, "func_set", action.toByte());
		XnUtils.putBytes(item, "aid_info", Misc.byte2LLxx(aid));

		int ret;
		HashMap<String, Object> retMap = CommBlue.blue_comm_prc(context,
				XnSDKManager.SET_AID_PARAMS, item);
		ret = XnUtils.getByte(retMap, "result");
		ICAidResult result = new ICAidResult();
		result.commResult = UpayPub.convertBluetoothCommErr(XnUtils.getByte(retMap, "result"));
		if (ret == 0) {
			byte[] bAid = Misc.LLxx2Byte(XnUtils.getBytes(retMap, "resp_aid_info"), false);
			
			if(bAid != null) {
				result.aidLen = bAid.length;
				result.aid = new byte[result.aidLen];
				Misc.memcpy(result.aid, bAid, result.aidLen);
				
			} else {
				result.aidLen = 0;
			}
		}
		return result;
	}
	/***************************************************
	 * 功 能：比较数据 参 数：des 比较数据源1 ， des_i 数据源1的起始偏移位，src比较数据源2，
	 * src_i数据源2的起始偏移位，len 长度 *
	 * **************************************************/
	public static int memcmp(byte[] des, int des_i, byte[] src, int src_i,int len) {	
		// Compares len bytes starting at des_i and src_i as signed Java bytes, so 0x80 (-128)
		// sorts below 0x7F (127). It returns 1 or -1 at the first difference and 0 when all len
		// bytes match.
		for (int i = 0; i < len; i++) {
			try {
				if (des[i+des_i] > src[i + src_i]) {
					return 1;
				} else if (des[i + des_i] < src[i + src_i]) {
					return -1;
				}
			}catch(Exception ce){
				// An index past either array is caught here and ends the loop, so the method then
				// returns 0 as though the remaining bytes matched.
				ce.printStackTrace();
				break;
			}
		}
		return 0;
	}
	/*******************************************************
	 * 
	 * *功 能: 取得磁道信息：卡号、二磁道等效数据、有效期、卡序号
	*******************************************************/
	public static EmvTracksResult GetTracks(Context context)
	{
		// Reads four card tags in one GetEmvData call and turns each into a hex string: PAN (5A),
		// track 2 equivalent data (57), expiry date (5F24) and PAN sequence number (5F34).
		EmvTracksResult tracks=new EmvTracksResult();

		byte[] tagBuff = new byte[256];
		int tagBuffLen = 0;

		// The tag constants are appended back to back into a 256-byte scratch buffer. They are
		// then copied into an array of exactly tagBuffLen bytes, so no trailing zeros reach the
		// device.
		System.arraycopy(EmvTagDef.EMV_TAG_5A_IC_PAN,0,tagBuff,tagBuffLen, EmvTagDef.EMV_TAG_5A_IC_PAN.length);
		tagBuffLen+=EmvTagDef.EMV_TAG_5A_IC_PAN.length;
		

		System.arraycopy(EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA,0,tagBuff,tagBuffLen, EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA.length);
		tagBuffLen+=EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA.length;

		System.arraycopy(EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE,0,tagBuff,tagBuffLen, EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE.length);
		tagBuffLen+=EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE.length;

		System.arraycopy(EmvTagDef.EMV_TAG_5F34_IC_PANSN,0,tagBuff,tagBuffLen, EmvTagDef.EMV_TAG_5F34_IC_PANSN.length);
		tagBuffLen+=EmvTagDef.EMV_TAG_5F34_IC_PANSN.length;

		byte[] tagList = new byte[tagBuffLen];

		System.arraycopy(tagBuff,0,tagList,0, tagBuffLen);
		
		Log.i("GetTracks ", "tagBuffLen22= "+String.valueOf(tagBuffLen));
		GetEmvDataResult emvdata=GetEmvData(context, tagList);
		tracks.commResult=emvdata.commResult;
		
 	  	int i=0,j=0;
 	  	
	 	 // Fields are filled only when the exchange succeeded. A tag the card did not return
	 	 // leaves its field as EmvTracksResult constructs it.
	 	 if(tracks.commResult.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR))
		 {
	 		Log.i("GetTracks ", "tagBuffLen0");
	 		
	 		for(i=0;i<emvdata.tlvVector.size();i++)
	 		{	
	 			// Each returned TLV is matched by comparing its tag with a constant over that
	 			// constant's length. The first matching branch wins.
	 			if(memcmp(emvdata.tlvVector.get(i).tag,0, EmvTagDef.EMV_TAG_5A_IC_PAN,0, EmvTagDef.EMV_TAG_5A_IC_PAN.length)==0)
	 			{	
	 				
	 				Log.i("GetTracks", "tagBuffLen0");
	 				tracks.pan=new String();
	 				tracks.pan="";
	 				
	 				for(j=0;j<emvdata.tlvVector.get(i).dataLen;j++)
					{
						// Each data byte becomes two lowercase hex digits. %02x applied to a
						// negative Byte uses its unsigned value, so 0x9F prints as "9f".
						tracks.pan+=String.format("%02x",emvdata.tlvVector.get(i).data[j]);
					}	
	 				// A trailing F nibble pads an odd-length number to whole bytes and is dropped.
	 				// Data 0x62 0x25 0x8F gives "62258f" and then "62258".
	 				if(tracks.pan.charAt(tracks.pan.length()-1)=='F'||
    		 	   			tracks.pan.charAt(tracks.pan.length()-1)=='f'){
    		 		   	Log.v("uninpay","pan contains F");
    		 		   	tracks.pan=tracks.pan.substring(0, tracks.pan.length()-1);
    		 	   	}
	 				Log.i("GetTracks ", "pan=    "+String.valueOf(emvdata.tlvVector.get(i).dataLen));
	 			}
	 			else if(memcmp(emvdata.tlvVector.get(i).tag,0, EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA,0, EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA.length)==0)
	 			{
	 				Log.i("GetTracks ", "tagBuffLen1");
	 				tracks.Track2=new String();
	 				tracks.Track2="";
	 				for(j=0;j<emvdata.tlvVector.get(i).dataLen;j++)
					{
	 					tracks.Track2+=String.format("%02x",emvdata.tlvVector.get(i).data[j]);
	 				
					}
	 				// Track 2 data gets the same trailing-F trim, so an odd count of digits comes
	 				// out exact.
	 				if(tracks.Track2.charAt(tracks.Track2.length()-1)=='F'||
	    		 			tracks.Track2.charAt(tracks.Track2.length()-1)=='f'){
	    		 			Log.v("uninpay","ticks contains F");
	    		 			tracks.Track2=tracks.Track2.substring(0, tracks.Track2.length()-1);
	    		 	}
					Log.i("GetTracks ", "Track2= "+String.valueOf(emvdata.tlvVector.get(i).dataLen));
				}
	 			else if(memcmp(emvdata.tlvVector.get(i).tag,0, EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE,0, EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE.length)==0)
				{
					// Expiry date and sequence number are hex-encoded without trimming, so two
					// expiry bytes 0x27 0x12 yield "2712".
					Log.i("GetTracks ", "tagBuffLen3");
					tracks.expridDate=new String();
					tracks.expridDate="";
					
					for(j=0;j<emvdata.tlvVector.get(i).dataLen;j++)
					{
						tracks.expridDate+=String.format("%02x",emvdata.tlvVector.get(i).data[j]);
					}
					Log.i("GetTracks ", "expridDate= "+String.valueOf(emvdata.tlvVector.get(i).dataLen));
				}
	 			else if(memcmp(emvdata.tlvVector.get(i).tag,0, EmvTagDef.EMV_TAG_5F34_IC_PANSN,0, EmvTagDef.EMV_TAG_5F34_IC_PANSN.length)==0)
	 			{
	 				Log.i("GetTracks ", "tagBuffLen4");
	 				tracks.panserial=new String();
	 				tracks.panserial="";
	 				
	 				for(j=0;j<emvdata.tlvVector.get(i).dataLen;j++)
					{
	 					tracks.panserial+=String.format("%02x",emvdata.tlvVector.get(i).data[j]);
					}	
	 				Log.i("GetTracks ", "panserial= "+String.valueOf(emvdata.tlvVector.get(i).dataLen));
	 			}
	 		}
		 }
	
	 	Log.i("GetTracks ", "succed........"+String.valueOf(tracks.Track2));
	
	 	return tracks;
	}
	/*******************************************************
	 * 
	 * * 功 能: 执行EMV流程：启动EMV，读取磁道信息与EMV数据，
	 * 			 启动结果为联机且有卡号时输入密码，最后结束EMV流程
	 * 参 数：authAmount:授权交易金额
			otherAmount:其他金额
			transType:交易类型
			ecashPermit:ECASH许可标识
			emvExecType:是否完整执行EMV流程
			forceOnline:pos是否强制请求联机
			tags:要获取的EMV数据标签，null时使用默认标签
			pinMaxLen:密码最大输入长度
			pintimeout:密码输入等待最大超时时间，单位：秒
	*******************************************************/
	public static ExecutEmvResult ExecutEmv(Context context, long authAmount,long otherAmount, 
			BluetoothCommEnum.TRANSTYPE transType,BluetoothCommEnum.ECASHPERMIT ecashPermit, 
			BluetoothCommEnum.EMVEXECTYPE emvExecType, BluetoothCommEnum.FORCEONLINE forceOnline,
			 byte[] tags, int pinMaxLen,int pintimeout){
		
		// emvResult starts false and is set true only on paths that reach the end of the flow with
		// every exchange succeeding.
		ExecutEmvResult executResult=new ExecutEmvResult();
		executResult.emvResult=false;
		executResult.startResult = StartEmv(context, authAmount, otherAmount,
				transType, ecashPermit, emvExecType, forceOnline);
		Log.i("ExecutEmv", "startResult111");
		// When StartEmv's own exchange fails, nothing else runs, EndEmv is not sent and commResult
		// is not assigned here.
		if(executResult.startResult.commResult.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR))
		{
			
				executResult.commResult=executResult.startResult.commResult;
			
				Log.i("ExecutEmv", "GetEmvData222");
			
				// Reject, fail and fallback outcomes return at once, before tracks are read and
				// without EndEmv.
				if(executResult.startResult.execResult==BluetoothCommEnum.STARTEMVRESULT.REJECT||
						executResult.startResult.execResult==BluetoothCommEnum.STARTEMVRESULT.FAIL||
						executResult.startResult.execResult==BluetoothCommEnum.STARTEMVRESULT.FALLBACK)
				{
					return executResult;
				}
				// GetTracks issues its own GetEmvData for four tags. A successful run therefore
				// makes two data requests: that one and the request for the caller's tags below.
				executResult.tracksResult=GetTracks(context);
				Log.i("ExecutEmv", "96699996dddd........"+String.valueOf(executResult.tracksResult.pan));
				// Each later step overwrites commResult, so it reflects the last exchange that
				// ran.
				executResult.commResult=executResult.tracksResult.commResult;
				
				if(executResult.commResult.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR))
				{
					// A null tags array makes GetEmvData request its default list.
					executResult.dataResult = GetEmvData(context, tags);
					executResult.commResult=executResult.dataResult.commResult;
							
					if(executResult.dataResult.commResult.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR))
					{
						if(executResult.startResult.execResult==BluetoothCommEnum.STARTEMVRESULT.ONLINE)
						{	
							// For an online outcome onlinePinInput is forced true, replacing the
							// value StartEmv read from the device.
							executResult.startResult.onlinePinInput=true;
							Log.i("ExecutEmv ", "gedtdata1 track11112=  onlinePinInput= "+
									String.valueOf(executResult.startResult.onlinePinInput)+"  "+String.valueOf(executResult.tracksResult.pan));
						
							// With no PAN or an empty one the PIN entry is skipped. emvResult is still true,
							// so callers must check pinResult themselves.
							if (executResult.tracksResult.pan != null && executResult.tracksResult.pan.length()!=0) {	
                                // The PIN is bound to the PAN from GetTracks and uses the caller's
                                // limits, each narrowed to a byte. A timeout of 300 therefore
                                // becomes 44.
                                executResult.pinResult = InputPin(context,
                                       (byte) pinMaxLen, (byte) pintimeout,executResult.tracksResult.pan);
                                executResult.commResult=executResult.pinResult.commResult;
                                executResult.emvResult=true;
							} else {
								executResult.emvResult=true;
							}
							
						}else
							executResult.emvResult=true;
					}
					
				}
				Log.i("ExecutEmv", "EndEmv");
				// EndEmv runs once the flow has passed the start checks, whether or not tracks,
				// data or PIN succeeded. Its own result is discarded.
				EndEmv(context);
			
			
		
		
		}
		return executResult;

	}	
	/*******************************************************
	 * 
	 * * 功 能: 执行EMV流程：启动EMV，读取磁道信息与EMV数据，最后结束EMV流程（不输入密码）
	 * 参 数：authAmount:授权交易金额
			otherAmount:其他金额
			transType:交易类型
			ecashPermit:ECASH许可标识
			emvExecType:是否完整执行EMV流程
			forceOnline:pos是否强制请求联机
			tags:要获取的EMV数据标签，null时使用默认标签
	*******************************************************/
	public static ExecutEmvResult ExecutEmvEx2(Context context, long authAmount,long otherAmount, 
			BluetoothCommEnum.TRANSTYPE transType,BluetoothCommEnum.ECASHPERMIT ecashPermit, 
			BluetoothCommEnum.EMVEXECTYPE emvExecType, BluetoothCommEnum.FORCEONLINE forceOnline,
			 byte[] tags){
		
		// Runs the same flow as ExecutEmv without the PIN step. emvResult is true when the start,
		// tracks and data exchanges all succeed, whatever the online decision.
		ExecutEmvResult executResult=new ExecutEmvResult();
		executResult.emvResult=false;
		executResult.startResult = StartEmv(context, authAmount, otherAmount,
				transType, ecashPermit, emvExecType, forceOnline);
		Log.i("ExecutEmv", "startResult111");
		if(executResult.startResult.commResult.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR))
		{
			
				executResult.commResult=executResult.startResult.commResult;
			
				Log.i("ExecutEmv", "GetEmvData222");
			
				if(executResult.startResult.execResult==BluetoothCommEnum.STARTEMVRESULT.REJECT||
						executResult.startResult.execResult==BluetoothCommEnum.STARTEMVRESULT.FAIL||
						executResult.startResult.execResult==BluetoothCommEnum.STARTEMVRESULT.FALLBACK)
				{
					return executResult;
				}
				executResult.tracksResult=GetTracks(context);
				Log.i("ExecutEmv", "96699996dddd........"+String.valueOf(executResult.tracksResult.pan));
				executResult.commResult=executResult.tracksResult.commResult;
				
				if(executResult.commResult.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR))
				{
					executResult.dataResult = GetEmvData(context, tags);
					executResult.commResult=executResult.dataResult.commResult;
							
					if(executResult.dataResult.commResult.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR))
					{
						executResult.emvResult=true;
						
					}
					
				}
				Log.i("ExecutEmv", "EndEmv");
				EndEmv(context);
			
			
		
		
		}
		return executResult;

	}
	/*******************************************************
	 * 
	 * * 功 能: 启动EMV交易。完整流程时将授权金额(9F02)、其它金额(9F03)、交易类型(9C)
	 *       打包为TLV下发，同时下发ECASH许可、执行方式、强制联机标识及当前时间
	*******************************************************/
	public static StartEmvResult StartEmv(Context context, long authAmount,long otherAmount, BluetoothCommEnum.TRANSTYPE transType,
			BluetoothCommEnum.ECASHPERMIT ecashPermit, BluetoothCommEnum.EMVEXECTYPE emvExecType, BluetoothCommEnum.FORCEONLINE forceOnline)
   {
		Log.i("StartEmvff", "--------StartEmvResult-\r\n");
		HashMap<String, Object> item = new HashMap<String, Object>();
		// Only the FULL execution type sends amounts and transaction type. Any other type sends an
		// empty length-prefixed exec_data.
		if(emvExecType.equals(BluetoothCommEnum.EMVEXECTYPE.FULL)){
			// 256 bytes hold the three TLVs with room to spare. packTlv returns the number of
			// bytes it wrote, which advances tlvDataLen.
			byte[] tlvData = new byte[256];
			int tlvDataLen = 0;
			// The amount's decimal digits are padded with "0" to 12 characters and then packed by
			// asc2hex as 12 digits, so 1500 is padded to a 12-digit string before packing.
			byte[] amountAuthorized = Misc.asc2hex(Misc.fillstr(String.valueOf(authAmount), "0", 12, 0), 0, 12, 0);//授权金额
			tlvDataLen += Misc.packTlv(tlvData, tlvDataLen,EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN,EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN.length,amountAuthorized,amountAuthorized.length);
			
			byte[] otheramountAuth = Misc.asc2hex(Misc.fillstr(String.valueOf(otherAmount), "0", 12, 0), 0, 12, 0);//其它金额
			tlvDataLen += Misc.packTlv(tlvData, tlvDataLen,EmvTagDef.EMV_TAG_9F03_TM_OTHERAMNTN,EmvTagDef.EMV_TAG_9F03_TM_OTHERAMNTN.length,otheramountAuth,otheramountAuth.length);
			
			byte[] cTransType = new byte[1];
			// UpayPub.get_emv_trans_type maps the enum to the single transaction type byte carried
			// in tag 9C.
			cTransType[0] = UpayPub.get_emv_trans_type(transType);//交易类型
			tlvDataLen += Misc.packTlv(tlvData, tlvDataLen,EmvTagDef.EMV_TAG_9C_TM_TRANSTYPE,EmvTagDef.EMV_TAG_9C_TM_TRANSTYPE.length,cTransType,cTransType.length);
			
			XnUtils.putBytes(item, "exec_data", Misc.byte2LLxx(tlvData,
					tlvDataLen));
			Log.i("StartEmv333", "amountAuthorized = "+String.valueOf(tlvDataLen)+"otheramountAuth="+String.valueOf(tlvData.length)+"cTransType="+cTransType);
		}else 
			XnUtils.putBytes(item, "exec_data", Misc.Str2LLxx(""));
					
	
		// These three flags are sent for every execution type.
		XnUtils.putByte(item, "cash_ind", ecashPermit.toByte());
		XnUtils.putByte(item, "pboc_ind", emvExecType.toByte());
		XnUtils.putByte(item, "force_online", forceOnline.toByte());
	    
		
		
		// The phone's current local time is sent as a 14-digit yyyyMMddHHmmss string.
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmmss");   
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间          
		String sCurrentTime = formatter.format(curDate);  
	    Log.i("StartEmv[KEY_CURRENT_TIME]", sCurrentTime);
	    XnUtils.putString(item, "current_time",sCurrentTime);
	
		HashMap<String, Object> retMap = CommBlue.blue_comm_prc(context,
				XnSDKManager.EXEC_ICCARD_STD, item);
		Log.i("StartEmv", "-------------------------------------------------------------\r\n");
		int ret = XnUtils.getByte(retMap, "result");
		StartEmvResult result =new StartEmvResult();
		// execResult and onlinePinInput are read only when the result byte is 0. online_pin_input
		// counts as true only when it equals 1.
		result.commResult = UpayPub.convertBluetoothCommErr(XnUtils.getByte(retMap, "result"));
		if (ret == 0) {
			Log.i("StartEmv", "------dddsddssdsd------------------------------------------------------\r\n");
			result.execResult = UpayPub.convertStartEmvResult(XnUtils.getByte(retMap, "exec_result"));
			result.onlinePinInput = (XnUtils.getByte(retMap, "online_pin_input") == 1?true:false);
		}
		Log.i("StartEmv", "--result---dddsddssdsd----------"+result.execResult);
		return result;
	}
	/*******************************************************
	 * 
	 * * 功 能: 获取EMV数据。EMV关键信息设置完毕，可以通过此函数获取EMV数据
	*******************************************************/
	public static GetEmvDataResult GetEmvData(Context context, byte[] tags) {
				
		// Requests TLV data for a concatenated list of tags and unpacks the reply into
		// result.tlvVector.
		HashMap<String, Object> item = new HashMap<String, Object>();

		Log.i("GetEmvData", "1===============");

		// With no tags given, a built-in list of 20 tags is requested. The list is built in a
		// 256-byte scratch buffer and trimmed to its exact length before sending.
		if (tags == null) {
			Log.i("GetEmvData", "2===============");
			byte[] tagBuff = new byte[256];
			int tagBuffLen = 0;
			System.arraycopy(EmvTagDef.EMV_TAG_9F26_IC_AC,0,tagBuff,tagBuffLen, EmvTagDef.EMV_TAG_9F26_IC_AC.length);
			tagBuffLen+=EmvTagDef.EMV_TAG_9F26_IC_AC.length;
			

			System.arraycopy(EmvTagDef.EMV_TAG_9F27_IC_CID,0,tagBuff,tagBuffLen, EmvTagDef.EMV_TAG_9F27_IC_CID.length);
			tagBuffLen+=EmvTagDef.EMV_TAG_9F27_IC_CID.length;

			System.arraycopy(EmvTagDef.EMV_TAG_9F10_IC_ISSAPPDATA,0,tagBuff,tagBuffLen, EmvTagDef.EMV_TAG_9F10_IC_ISSAPPDATA.length);
			tagBuffLen+=EmvTagDef.EMV_TAG_9F10_IC_ISSAPPDATA.length;

			System.arraycopy(EmvTagDef.EMV_TAG_9F37_TM_UNPNUM,0,tagBuff,tagBuffLen, EmvTagDef.EMV_TAG_9F37_TM_UNPNUM.length);
			tagBuffLen+=EmvTagDef.EMV_TAG_9F37_TM_UNPNUM.length;

			System.arraycopy(EmvTagDef.EMV_TAG_9F36_IC_ATC,0,tagBuff,tagBuffLen, EmvTagDef.EMV_TAG_9F36_IC_ATC.length);
			tagBuffLen+=EmvTagDef.EMV_TAG_9F36_IC_ATC.length;

			System.arraycopy(EmvTagDef.EMV_TAG_95_TM_TVR,0,tagBuff,tagBuffLen, EmvTagDef.EMV_TAG_95_TM_TVR.length);
			tagBuffLen+=EmvTagDef.EMV_TAG_95_TM_TVR.length;
		
			System.arraycopy(EmvTagDef.EMV_TAG_9A_TM_TRANSDATE,0,tagBuff,tagBuffLen, EmvTagDef.EMV_TAG_9A_TM_TRANSDATE.length);
			tagBuffLen+=EmvTagDef.EMV_TAG_9A_TM_TRANSDATE.length;

			System.arraycopy(EmvTagDef.EMV_TAG_9C_TM_TRANSTYPE,0,tagBuff,tagBuffLen, EmvTagDef.EMV_TAG_9C_TM_TRANSTYPE.length);
			tagBuffLen+=EmvTagDef.EMV_TAG_9C_TM_TRANSTYPE.length;

			System.arraycopy(EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN,0,tagBuff,tagBuffLen, EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN.length);
			tagBuffLen+=EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN.length;

			System.arraycopy(EmvTagDef.EMV_TAG_5F2A_TM_CURCODE,0,tagBuff,tagBuffLen, EmvTagDef.EMV_TAG_5F2A_TM_CURCODE.length);
			tagBuffLen+=EmvTagDef.EMV_TAG_5F2A_TM_CURCODE.length;

			System.arraycopy(EmvTagDef.EMV_TAG_82_IC_AIP,0,tagBuff,tagBuffLen, EmvTagDef.EMV_TAG_82_IC_AIP.length);
			tagBuffLen+=EmvTagDef.EMV_TAG_82_IC_AIP.length;

			System.arraycopy(EmvTagDef.EMV_TAG_9F1A_TM_CNTRYCODE,0,tagBuff,tagBuffLen, EmvTagDef.EMV_TAG_9F1A_TM_CNTRYCODE.length);
			tagBuffLen+=EmvTagDef.EMV_TAG_9F1A_TM_CNTRYCODE.length;

			System.arraycopy(EmvTagDef.EMV_TAG_9F03_TM_OTHERAMNTN,0,tagBuff,tagBuffLen, EmvTagDef.EMV_TAG_9F03_TM_OTHERAMNTN.length);
			tagBuffLen+=EmvTagDef.EMV_TAG_9F03_TM_OTHERAMNTN.length;

			System.arraycopy(EmvTagDef.EMV_TAG_9F33_TM_CAP,0,tagBuff,tagBuffLen, EmvTagDef.EMV_TAG_9F33_TM_CAP.length);
			tagBuffLen+=EmvTagDef.EMV_TAG_9F33_TM_CAP.length;

			System.arraycopy(EmvTagDef.EMV_TAG_9F34_TM_CVMRESULT,0,tagBuff,tagBuffLen, EmvTagDef.EMV_TAG_9F34_TM_CVMRESULT.length);
			tagBuffLen+=EmvTagDef.EMV_TAG_9F34_TM_CVMRESULT.length;

			System.arraycopy(EmvTagDef.EMV_TAG_9F35_TM_TERMTYPE,0,tagBuff,tagBuffLen, EmvTagDef.EMV_TAG_9F35_TM_TERMTYPE.length);
			tagBuffLen+=EmvTagDef.EMV_TAG_9F35_TM_TERMTYPE.length;

			System.arraycopy(EmvTagDef.EMV_TAG_9F1E_TM_IFDSN,0,tagBuff,tagBuffLen, EmvTagDef.EMV_TAG_9F1E_TM_IFDSN.length);
			tagBuffLen+=EmvTagDef.EMV_TAG_9F1E_TM_IFDSN.length;

			System.arraycopy(EmvTagDef.EMV_TAG_84_IC_DFNAME,0,tagBuff,tagBuffLen, EmvTagDef.EMV_TAG_84_IC_DFNAME.length);
			tagBuffLen+=EmvTagDef.EMV_TAG_84_IC_DFNAME.length;

			System.arraycopy(EmvTagDef.EMV_TAG_9F09_TM_APPVERNO,0,tagBuff,tagBuffLen, EmvTagDef.EMV_TAG_9F09_TM_APPVERNO.length);
			tagBuffLen+=EmvTagDef.EMV_TAG_9F09_TM_APPVERNO.length;

			System.arraycopy(EmvTagDef.EMV_TAG_9F41_TM_TRSEQCNTR,0,tagBuff,tagBuffLen, EmvTagDef.EMV_TAG_9F41_TM_TRSEQCNTR.length);
			tagBuffLen+=EmvTagDef.EMV_TAG_9F41_TM_TRSEQCNTR.length;

			byte[] tagList = new byte[tagBuffLen];

			System.arraycopy(tagBuff,0,tagList,0, tagBuffLen);
			
			Log.i("GetEmvData", "21===============" + String.valueOf(tagBuffLen));
			
			XnUtils.putBytes(item, "trade_data", Misc.byte2LLxx(tagList));

		} else {
			Log.i("GetEmvData", "3===============");
			// Caller-supplied tags are sent as they are, wrapped in a length prefix.
			XnUtils.putBytes(item, "trade_data", Misc.byte2LLxx(tags));
		}

		HashMap<String, Object> retMap = CommBlue.blue_comm_prc(context,
				XnSDKManager.GET_ICCARD_TRADE_DATA, item);

		int ret = XnUtils.getByte(retMap, "result");
		GetEmvDataResult result = new GetEmvDataResult();
		// The converted code comes straight from ret, and the reply is read only when ret is 0.
		result.commResult=UpayPub.convertBluetoothCommErr(ret);
		if (ret == 0) {
			byte[] tlvData = XnUtils.getBytes(retMap, "resp_trade_data");
			// The reply bytes are copied into a new tlvData array and parsed by Misc.unPackTlv
			// into tlvVector, which GetTracks and ExecutEmv search by tag.
			result.tlvLen = tlvData.length;
			result.tlvData = new byte[result.tlvLen];
			Misc.memcpy(result.tlvData, tlvData, tlvData.length);
			Misc.unPackTlv(result.tlvVector, result.tlvData, result.tlvLen);

		}
		return result;
	}
	/*******************************************************
	 * 
	 * * 功 能: 下发联机响应数据，返回EMV二次授权结果
	 * 参 数：bOnlineSucc:联机是否成功 tlvData:联机响应数据 tlvDataLen:数据长度
	*******************************************************/
	public static EmvDealOnlineRspResult  EmvDealOnlineRsp(Context context, boolean bOnlineSucc,
										byte[] tlvData, int tlvDataLen)
	{
		// Sends the host's reply for second authorization. Only the first tlvDataLen bytes of
		// tlvData are copied and sent.
		byte[]data=new byte[tlvDataLen];
		Misc.memcpy(data, tlvData, tlvDataLen);
	
		HashMap<String, Object> item = new HashMap<String, Object>();
		// The flag is inverted: 0 tells the device the online exchange succeeded and 1 tells it
		// the exchange did not.
		XnUtils.putByte(item, "2auth_online_flag",
				(byte) (bOnlineSucc ? 0 : 1));
		XnUtils.putBytes(item, "2auth_data", Misc.byte2LLxx(data));

		HashMap<String, Object> retMap = CommBlue.blue_comm_prc(context,
				XnSDKManager.EXEC_ICCARD_SECOND_AUTHORIZATION, item);
		
		int ret = XnUtils.getByte(retMap, "result");
		EmvDealOnlineRspResult result=new EmvDealOnlineRspResult();
		result.commResult=UpayPub.convertBluetoothCommErr(ret);
		
		if (ret== 0) {
			byte authResult = XnUtils.getByte(retMap, "2auth_result");
			// Reply 1 maps to SUCC, 4 to REJECT and 0xFF to FAIL. The byte is signed, so 0xFF
			// arrives as -1 and is masked before comparing. Any other value leaves authResult as
			// constructed, while a failed exchange gives FAIL.
			if(authResult==1)
				result.authResult=BluetoothCommEnum.EMVDEALONLINERSP.SUCC;
			else if(authResult==4)
				result.authResult=BluetoothCommEnum.EMVDEALONLINERSP.REJECT;
			else if((authResult & 0xFF)==255)
				result.authResult=BluetoothCommEnum.EMVDEALONLINERSP.FAIL;
		}else
			result.authResult=BluetoothCommEnum.EMVDEALONLINERSP.FAIL;
		return result;
	}

	/*******************************************************
	 * 
	 * * 功 能: 终结EMV流程
	*******************************************************/
	public static EndEmvResult EndEmv(Context context){

		// Sends END_ICCARD_STD with no fields and returns only the communication result.
		HashMap<String, Object> item = new HashMap<String, Object>();
		HashMap<String, Object> retMap = CommBlue.blue_comm_prc(context,
				XnSDKManager.END_ICCARD_STD, item);
		int ret = XnUtils.getByte(retMap, "result");
		EndEmvResult result=new EndEmvResult();
		result.commResult= UpayPub.convertBluetoothCommErr(ret);
		
		return result;
	}
	/*******************************************************
	 * 功 能: 获取POS机基本信息
	 * 读取序列号、初始化状态、用户信息、版本号
	*******************************************************/
	public static ReadPosInfoResult ReadPosInfo(Context context) {

		HashMap<String, Object> item = new HashMap<String, Object>();
		HashMap<String, Object> retMap = CommBlue.blue_comm_prc(context,
				XnSDKManager.GET_DEVINFO, item);
		int ret = XnUtils.getByte(retMap, "result");
		ReadPosInfoResult result=new ReadPosInfoResult();
		result.commResult=UpayPub.convertBluetoothCommErr(ret);
		if (ret== 0) {
			// sn is built from the raw bytes and trimmed, which strips leading and trailing
			// characters up to the space, NUL padding included. vinfo and ver are unwrapped from
			// length prefixes first.
			result.sn=new String(XnUtils.getBytes(retMap,"sn"));
			result.sn=result.sn.trim();
			result.initStatus=UpayPub.convertPosStatus(XnUtils.getByte(retMap, "init_status"));
		
			
			byte[] bconstumInfo=Misc.LLxx2Byte(XnUtils.getBytes(retMap, "vinfo"), false);
			result.customInfo=new String(bconstumInfo);
			
			byte[] ver = Misc.LLxx2Byte(XnUtils.getBytes(retMap, "ver"), false);			
			result.posVer=new String(ver);
			
		}
		return result;
	}
	
	/*******************************************************
	 * 
	 * * 功 能: 获取随机数
	 * 用于获取8bytes随机数 获取随机数
	*******************************************************/
	public static GetRandomResult GetRandomNum(Context context){


		HashMap<String, Object> item = new HashMap<String, Object>();
		HashMap<String, Object> retMap = CommBlue.blue_comm_prc(context,
				XnSDKManager.GET_RANDOM, item);

		int ret = XnUtils.getByte(retMap, "result");
		GetRandomResult result=new GetRandomResult();
    	result.commResult=UpayPub.convertBluetoothCommErr(ret);
		if (ret == 0) {
			// On success, exactly 8 bytes of random are copied into randomNum.
			Misc.memcpy(result.randomNum,XnUtils.getBytes(retMap, "random"), 8);
		}
		return result;
	}
	/*******************************************************
	 * 功 能: 设置商户编号与终端编号
	*******************************************************/
	public static SetMTCodeResult SetMTCode(Context context, String mcode, String tcode){

		// Sends merchant and terminal codes as strings. The reply's result byte is the only
		// outcome.
		HashMap<String, Object> item = new HashMap<String, Object>();

		XnUtils.putString(item, "mcode",
				mcode);
		XnUtils.putString(item, "tcode",
				tcode);

		int ret = XnUtils.getByte(CommBlue.blue_comm_prc(context,
				XnSDKManager.SET_MTCODE, item),"result");
		SetMTCodeResult result=new SetMTCodeResult();
		result.commResult=UpayPub.convertBluetoothCommErr(ret);


	    return  result;

	}
	/*******************************************************
	 * 功 能: 读商户, 读终端编号
	 *读取保存在POS内的商户, 终端编号
	*******************************************************/ 
	public static GetMTCodeResult GetMTCode(Context context) {

		HashMap<String, Object> item = new HashMap<String, Object>();

		HashMap<String, Object> retMap = CommBlue.blue_comm_prc(context,
				XnSDKManager.GET_MTCODE, item);
		int ret = XnUtils.getByte(retMap, "result");
		GetMTCodeResult result=new GetMTCodeResult();
		result.commResult=UpayPub.convertBluetoothCommErr(ret);
		if (ret== 0) {
			// Both codes are read as strings, and only after a successful exchange.
			result.mcode=XnUtils.getString(retMap, "mcode");
			result.tcode=XnUtils.getString(retMap, "tcode");
		}
		return  result;
	}
	/**
	 * 功 能: 蜂鸣器

	 * 参 数: beepCount 蜂鸣器鸣叫次数 , freq 蜂鸣器频率 , time 蜂鸣器时间 , duration 间隔时间
	 */
	public static BeepResult Beep(Context context, int beepCount, int freq, int time, int duration){

		HashMap<String, Object> item = new HashMap<String, Object>();

		// Each of the four values goes out as a 2-byte field built by Misc.Int2ToByte.
		byte[]countBytes=new byte[2];
		Misc.Int2ToByte(beepCount, countBytes, 0, 2);
		XnUtils.putBytes(item, "beep_count", countBytes);

		byte[]freqBytes=new byte[2];
		Misc.Int2ToByte(freq, freqBytes, 0, 2);
		XnUtils.putBytes(item, "beep_freq", freqBytes);

		byte[]timeBytes=new byte[2];
		Misc.Int2ToByte(time, timeBytes, 0, 2);
		XnUtils.putBytes(item, "beep_time", timeBytes);

		byte[] intervalBytes = new byte[2];
		Misc.Int2ToByte(duration, intervalBytes, 0, 2);
		XnUtils.putBytes(item, "beep_interval", intervalBytes);

		HashMap<String, Object> retMap = CommBlue.blue_comm_prc(context,
				XnSDKManager.BEEP, item);

		int ret = XnUtils.getByte(retMap, "result");
		BeepResult result=new BeepResult();
		result.commResult=UpayPub.convertBluetoothCommErr(ret);
		return result;
	}
	/*******************************************************
	 * 功 能: 设置时间 参 数datetime：日期时间字符串
	 *
	*******************************************************/
	public static SetDateTimeResult SetDatetime(Context context,
			String datetime) {

		HashMap<String, Object> item = new HashMap<String, Object>();

		// The datetime string goes to the device unchanged. Its format is not checked here.
		XnUtils.putString(item, "datetime", datetime);

		int ret = XnUtils.getByte(CommBlue.blue_comm_prc(context,
				XnSDKManager.SET_DATETIME, item),"result");
		SetDateTimeResult result=new SetDateTimeResult();
		result.commResult=UpayPub.convertBluetoothCommErr(ret);
		return result;
	}

	/*******************************************************
	 * 功 能: 获取日期时间
	 *
	*******************************************************/
	public static  GetDateTimeResult GetDatetime(Context context) {

		HashMap<String, Object> item = new HashMap<String, Object>();

		HashMap<String, Object> retMap = CommBlue.blue_comm_prc(context,
				XnSDKManager.GET_DATETIME, item);
		int ret = XnUtils.getByte(retMap, "result");
		GetDateTimeResult result=new GetDateTimeResult();
		result.commResult=UpayPub.convertBluetoothCommErr(ret);
		if (ret== 0) {
			result.datetime=XnUtils.getString(retMap, "datetime");
		}
		return  result;
	}

	/*******************************************************
	 * 功 能: 复位终端
	 * 复位该终端
	*******************************************************/
	public static ResetPosResult ResetPos(Context context) {

		HashMap<String, Object> item = new HashMap<String, Object>();
		// Only the communication result is reported.
		int ret = XnUtils.getByte(CommBlue.blue_comm_prc(context,
				XnSDKManager.RESET, item),"result");
		ResetPosResult result=new ResetPosResult();
		result.commResult=UpayPub.convertBluetoothCommErr(ret);
		return result;
	}
	/*******************************************************
	 * 功 能: 设置关机功能
	*******************************************************/
	public static PoweroffResult PoweroffPos(Context context,
			BluetoothCommEnum.POWERACTION action) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		// The POWERACTION byte is sent in shutdown_status.
		XnUtils.putByte(item, "shutdown_status", action.toByte());
		HashMap<String, Object> retMap = CommBlue.blue_comm_prc(context,
				XnSDKManager.SHUTDOWN, item);
		PoweroffResult result=new PoweroffResult();
		result.commResult=UpayPub.convertBluetoothCommErr(XnUtils.getByte(retMap, "result"));
		return result;
	}
	
	/**获取电量**/
	public static BatteryInforResult BatteryInfor(Context context){
		HashMap<String, Object> item=new HashMap<String, Object>();
		HashMap<String, Object> retMap = CommBlue.blue_comm_prc(context,
				XnSDKManager.BATTY, item);
		
		BatteryInforResult result=new BatteryInforResult();

		int ret = XnUtils.getByte(retMap, "result");
		result.commResult=UpayPub.convertBluetoothCommErr(ret);
		if (ret == 0) {
			// Voltage and status arrive as strings and level as a single byte. None of them is
			// read unless the exchange succeeded.
			result.Voltage = XnUtils.getString(retMap, "battery_voltage");
			result.vostate = XnUtils.getString(retMap, "battery_status");
			result.level = XnUtils.getByte(retMap, "battery_level");
		}
		return result; 
	
	}
	/**
	 * 调用该函数执行加载签名公钥文件。
	 * @param context
	 *            android应用程序上下文对象
	 * @param PubKeybinUrl
	 *            加载的公钥文件路径
	 * @param PubKeySignbinUrl
	 *            加载的签名公钥文件路径
	 * @param timeout
	 *            通讯超时时间
	 * @return 加载公钥结果
	 */
	public static LoadPubKeyFileResult LoadPubKeyFileFunc(Context context, String PubKeybinUrl,
														  String PubKeySignbinUrl, int timeout) {
		// Loads a public key file and an optional signature file in one PUBKEY_FILE message.
		File Signfile = null;
		FileInputStream fin = null;
		FileInputStream signfin = null;
		byte[] signcontentBuff = null;
		int readCount = 1000;
		int actualReadsignLen = 0;
		LoadPubKeyFileResult result = new LoadPubKeyFileResult();
		// commResult starts as OTHERERR, so every early return for a bad path, a missing file or
		// an exception reports OTHERERR.
		result.commResult = BluetoothCommEnum.BLUETOOTHCOMMRET.OTHERERR;
		int nPubKeySignLen;

		if (PubKeybinUrl != null) {
			if (PubKeybinUrl.length() != 0) {
				Log.i("LoadPubKeyFileFunc", PubKeybinUrl);
			} else {
				Log.i("LoadPubKeyFileFunc", "PubKeybinUrl error!");
				return result;
			}
		} else {
			Log.i("LoadPubKeyFileFunc", "PubKeybinUrl error!");
			return result;
		}

		if (PubKeySignbinUrl != null) {
			if (PubKeySignbinUrl.length() != 0) {
				Log.i("LoadPubKeyFileFunc", PubKeySignbinUrl);
				// nPubKeySignLen holds the path's length and is used only as a flag: non-zero
				// means a signature file is sent.
				nPubKeySignLen = PubKeySignbinUrl.length();
			} else {
				Log.i("LoadPubKeyFileFunc", "PubKeySignbinUrl no text");
				nPubKeySignLen = 0;
			}
		} else {
			Log.i("LoadPubKeyFileFunc", "PubKeySignbinUrl no text");
			nPubKeySignLen = 0;
		}

		try {
			Log.i("LoadPubKeyFileFunc", "LoadPubKeyFileResult");
			File file = new File(PubKeybinUrl);	// 加载的公钥文件

			if (nPubKeySignLen != 0) {
				Signfile = new File(PubKeySignbinUrl);	// 加载的签名文件
			}

			try {
				if (file.exists() == false) {
					Log.i("LoadPubKeyFileFunc", "文件不存在");
					return result;
				}

				if (nPubKeySignLen != 0) {
					if (Signfile.exists() == false) {
						Log.i("LoadPubKeyFileFunc", "sign文件不存在");
						return result;
					}
				}

			} catch (Exception e2) {
				return result;
			}

			fin = new FileInputStream(file);


			if (nPubKeySignLen != 0) {
				signfin = new FileInputStream(Signfile);
				signcontentBuff = new byte[readCount];

				// Makes a single read of at most 1000 bytes. Only what this call returns is sent,
				// so bytes past the first 1000 are not transferred.
				actualReadsignLen = signfin.read(signcontentBuff, 0, readCount);	// 签名数据
			}

			Log.i("LoadAppSignFile2", "LoadAppSignFileResult");
			byte[] contentBuff = new byte[readCount];
			// The key file is read the same way, in one read of at most 1000 bytes.
			int actualReadLen = fin.read(contentBuff, 0, readCount);
			HashMap<String, Object> item = new HashMap<String, Object>();
			XnUtils.putBytes(item, "pubkey_file_content",
					Misc.byte2LLxx(contentBuff, actualReadLen));


			if (nPubKeySignLen != 0) {
				XnUtils.putBytes(item, "pubkey_sign_file_content",
						Misc.byte2LLxx(signcontentBuff, actualReadsignLen));
			} else {
				Log.i("LoadAppSignFile2", "nPubKeySignLen == 0");
				// Without a signature file the field is still sent, as an empty length-prefixed
				// value built from zero bytes of contentBuff.
				XnUtils.putBytes(item, "pubkey_sign_file_content",
						Misc.byte2LLxx(contentBuff, 0));
			}

			// The caller's timeout is handed to CommBlue just before the exchange and is not reset
			// afterwards in this method.
			CommBlue.SetTimeout(timeout);
			HashMap<String, Object> retMap = CommBlue.blue_comm_prc(context,
					XnSDKManager.PUBKEY_FILE, item);
			item.clear();
			fin.close();

			if (nPubKeySignLen != 0) {
				signfin.close();
			}

			int ret = XnUtils.getByte(retMap, "result");
			result.commResult = UpayPub.convertBluetoothCommErr(ret);
			if (ret == 0) {
				Log.i("convertBluetoothCommErr", "result.commResult ok!");
				// Here success is rval 1, unlike the key-loading methods, where rval 0 means
				// success.
				result.loadResult = (XnUtils.getByte(retMap, "rval") == 1?true:false);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Closes both streams if they were opened and ignores any failure to close.
			try {
				if (fin != null) fin.close();
				if (signfin != null) signfin.close();
			} catch (Exception e1) {
			}
			return result;
		}
		return result;
	}
	
	
	/**
	 * 调用该函数执行加载签名文件
	 * @param context android应用程序上下文对象
	 * @param binUrl 签名文件路径
	 * @param timeOut 通讯超时时间
	 * @return 加载结果
	 */
	public static LoadAppSignFileResult LoadAppSignFile(Context context,String binUrl,int timeOut)
	{
		// Sends a signature file in one SIGN_FILE message. commResult starts as OTHERERR, so a
		// missing file or an exception reports OTHERERR.
		Log.i("AppSignFile",binUrl);
		LoadAppSignFileResult result=new LoadAppSignFileResult();
		result.commResult=BluetoothCommEnum.BLUETOOTHCOMMRET.OTHERERR;
		FileInputStream fin = null;
		try
		{
			Log.i("LoadAppSignFile", "LoadAppSignFileResult");
			File file = new File(binUrl);
			try
			{
				if(file.exists() == false)
				{
					Log.i("uninpayddd", "文件不存在");
					return result;
				}
			}
			catch(Exception e2)
			{
				return result;
			}
			fin = new FileInputStream(file);
			Log.i("LoadAppSignFile2", "LoadAppSignFileResult");
			int readCount =1000;
			byte[] contentBuff = new byte[readCount];
			// As in LoadPubKeyFileFunc, a single read of at most 1000 bytes is all that is sent.
			int actualReadLen = fin.read(contentBuff, 0, readCount);
			HashMap<String, Object> item = new HashMap<String, Object>();
			XnUtils.putBytes(item, "sign_file_content",
						Misc.byte2LLxx(contentBuff, actualReadLen));	
			CommBlue.SetTimeout(timeOut);
			HashMap<String, Object> retMap = CommBlue.blue_comm_prc(context,
					XnSDKManager.SIGN_FILE, item);
			item.clear();
			fin.close();
			int ret = XnUtils.getByte(retMap, "result");
			result.commResult=UpayPub.convertBluetoothCommErr(ret);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			try { if (fin != null) fin.close(); } catch (Exception e1) { }
			return result;
		}
		return result;
	}
	/***************************************************
	 * 功 能: 升级终端，回调接口来监控升级状态
	 * 调用该函数执行升级
	 * **************************************************/
	public static UpdatePosResult UpdatePosEx(Context context,String binUrl,
			IUpdatePosProc updateProc, int offSet, int timeOut){
				
		// Sends a firmware file in three phases of the UPDATE command, each marked by
		// request_status. Status 1 opens the update, 2 carries one chunk, and 3 carries the SHA
		// digest of the whole file. offSet lets a caller resume from result.offset of an earlier
		// run.
		Log.i("uninpay", binUrl);
		UpdatePosResult result=new UpdatePosResult();
		result.bUpdateSucc=false;
		result.offset=offSet;
		// OTHERERROR is set at entry, so any early exit reports it. A successful update does not
		// clear it, so callers judge success by bUpdateSucc.
		if(updateProc!=null)
	    	 updateProc.SetErrorCode(BluetoothCommEnum.UPDATEERRORCODE.OTHERERROR);
		FileInputStream fin = null;
		try{
			Log.i("uninpayddd", "UpdatePosEx");
			File file = new File(binUrl);

			try{
				if(file.exists() == false)
				{
					Log.i("uninpayddd","文件不存在");
					return result;
				}

				}catch(Exception e2){
					return result;
			}

			try{
				fin = new FileInputStream(file);
				Log.i("uninpay2", "UpdatePosEx");
				int readCount = 512;
				byte[] contentBuff = new byte[readCount]; 
				
				// available() is taken as the file length and bounds the chunk loop.
				int fileLength = fin.available();
				
				boolean bShaError=false;
				// The "SHA" algorithm name selects SHA-1. It hashes each chunk and then the whole
				// file.
				MessageDigest md = MessageDigest.getInstance("SHA");
				byte[] localSha;
				byte[] digSha;

		
				HashMap<String, Object> item = new HashMap<String, Object>();
				// The opening request has status 1, a zero offset and empty content.
				XnUtils.putByte(item, "request_status", (byte)1);
				XnUtils.putBytes(item, "content_offset", new byte[4]);
				XnUtils.putBytes(item, "content", Misc.Str2LLxx(""));	

				CommBlue.SetTimeout(timeOut);
				HashMap<String, Object> retMap=null;
				

				// The open step runs only when offSet is 0. A non-zero offSet skips it and starts
				// sending chunks at that offset.
				if (offSet==0)
				{	
					Log.i("UpdatePosEx","createfile-------");
					retMap = CommBlue.blue_comm_prc(context,
					 XnSDKManager.UPDATE, item);
					
					// A failed exchange or any resp_code other than "00" ends the update before
					// any chunk is sent.
					if (XnUtils.getByte(retMap, "result") != 0
							|| !XnUtils.getString(retMap, "resp_code").equals("00")) {
						if(updateProc!=null)
							updateProc.SetErrorCode(BluetoothCommEnum.UPDATEERRORCODE.OTHERERROR);
						Log.i("UpdatePosEx","通讯失败");
						fin.close();
						return result;
					}
				} 
		
				int actualReadLen=0;
				int nCount;
				nCount= offSet;

				boolean bReUpdata=true;
	
				Log.i("uninpay", "offSet=" + String.valueOf(offSet));
				// Skips the bytes already sent, so the first chunk read starts at offSet and
				// matches nCount.
				fin.skip(offSet);
				Log.i("uninpay","skip-----------");
				
				
				/* 分包下发升级文件 */
				while(nCount<fileLength)
				{
					
					// bReUpdata lets the first pass through. Later passes continue only while the
					// previous chunk's reply had result 0 and resp_code "00".
					if (bReUpdata||(!bReUpdata&&XnUtils.getByte(retMap, "result") == 0
					&& XnUtils.getString(retMap, "resp_code").equals(
					"00")))
					{	
						
						bReUpdata=false;
						
						if(updateProc!=null){
							
					    	 // Cancel is polled before each chunk. Progress is reported as bytes
					    	 // sent so far against the file length.
					    	 if(updateProc.Cancel()){
					    		 updateProc.SetErrorCode(BluetoothCommEnum.UPDATEERRORCODE.CANCEL);
					    		 fin.close();
					    		 return result;
					    	 }
					    	 updateProc.UpdateProcess(nCount, fileLength);
					     }
						
						item.clear();
						XnUtils.putByte(item, "request_status", (byte)2);
						
						byte[]intBuff=new byte[4];
						
						// The offset is written as 4 little-endian bytes, so offset 1024 becomes
						// 00 04 00 00.
						Misc.Int2ToByteLittleEndian(nCount, intBuff, 0, 4);
						Log.i("uninpay","Int2ToByteLittleEndian="+String.valueOf(nCount)+"intBuff"+intBuff);
						XnUtils.putBytes(item, "content_offset", intBuff);
						

						actualReadLen=fin.read(contentBuff,0,readCount);
						Log.i("uninpay","actualReadLen="+String.valueOf(actualReadLen));
									
						// A full 512-byte chunk is hashed whole, and a shorter final chunk is
						// hashed over only its actualReadLen bytes. digest() resets the
						// MessageDigest, so each chunk hash starts fresh.
						if(actualReadLen==readCount)
							localSha = md.digest(contentBuff);
						else {
							md.update(contentBuff,0,actualReadLen);
							localSha = md.digest();
							md.reset();
						}
						
							
						XnUtils.putBytes(item, "content", Misc.byte2LLxx(contentBuff, actualReadLen));
						
						Log.i("uninpay1", "blue_comm_prc-----------------------");
						retMap = CommBlue.blue_comm_prc(context,
								XnSDKManager.UPDATE, item);
						Log.i("uninpay1", "blue_comm_prc1-----------------------");
						
						if (XnUtils.getByte(retMap, "result") == 0)
						{	
							// The device returns its own hash of the chunk. Any mismatch sets
							// bShaError and stops sending.
							if (Misc.memcmp(localSha, XnUtils.getBytes(retMap,"update_checksum"), localSha.length)!=0)
							{	
							
								Log.i("uninpay1", "shaerror-----------------------");
								bShaError=true;
								break;
							}
						}
						if (XnUtils.getByte(retMap, "result") != 0) {
							Log.i("uninpay", "shaerror1-----------------------------");
							break;
						}
						
						// nCount advances by the bytes actually read. A 1300-byte file usually
						// goes out as 512, 512 and 276 bytes, ending with nCount 1300.
						nCount+=actualReadLen;
										
						Log.i("uninpay","offSet1 actualReadLen="+String.valueOf(nCount)+","+String.valueOf(actualReadLen));
					}
					else
						break;
				}
				
				Log.i("uninpay","!!!! fileLength="+String.valueOf(nCount)+","+String.valueOf(fileLength));
				item.clear();

				fin.close();
				// result.offset records how far the transfer got, so a caller can pass it back as
				// offSet to resume.
				result.offset=nCount;

				// A checksum mismatch or a failed last reply ends here, without the final phase.
				if(bShaError||XnUtils.getByte(retMap, "result")!=0||!XnUtils.getString(retMap, "resp_code").equals("00"))
				{
					 if(updateProc!=null)
				    	 updateProc.SetErrorCode(BluetoothCommEnum.UPDATEERRORCODE.OTHERERROR);
					 Log.i("uninpay","resulth="+String.valueOf(result.offset));
					 return result;
					
				}

				// The file is reopened and read from the start in 10 KB blocks to hash all of it.
				// The last chunk digest already reset the MessageDigest, so no chunk data enters
				// this hash.
				File updatefile = new File(binUrl);

				FileInputStream fin1 = new FileInputStream(updatefile);
				byte[] buff = new byte[1024 * 10];
				int len = 0;
				while ((len = fin1.read(buff, 0, 1024 * 10)) != -1) {
					Log.v("uninpay", String.valueOf(len));
					md.update(buff, 0, len);
				}
				fin1.close();
				digSha = md.digest();

				Log.i("uninapy", Misc.hex2asc(digSha, digSha.length * 2, 0));
				// The final request has status 3, a zero offset and the whole-file digest as
				// content. bUpdateSucc is true only if the device answers result 0 and resp_code
				// "00".
				XnUtils.putByte(item, "request_status", (byte)3);
				XnUtils.putBytes(item, "content_offset", new byte[4]);
				XnUtils.putBytes(item, "content", Misc.byte2LLxx(digSha));
				retMap = CommBlue.blue_comm_prc(context,
						XnSDKManager.UPDATE, item);
				Log.i("uninapy", "update result end "
						+ String.valueOf(XnUtils.getByte(retMap, "result")));
				
				if (XnUtils.getByte(retMap, "result") == 0
						&& XnUtils.getString(retMap, "resp_code").equals(
						"00")) {
					result.bUpdateSucc=true;
				}

				Log.i("uninapy", "update result:" + String.valueOf(result.bUpdateSucc));

			} catch (FileNotFoundException e) {
				// If the file cannot be opened, a status 3 request with a 20-character string of
				// zeros as content is still sent before FILENOTFOUND is reported.
				HashMap<String, Object> item = new HashMap<String, Object>();
				XnUtils.putByte(item, "request_status", (byte)3);
				XnUtils.putBytes(item, "content_offset", new byte[4]);
				XnUtils.putBytes(item, "content", Misc.Str2LLxx("00000000000000000000"));
			
				CommBlue.blue_comm_prc(context,XnSDKManager.UPDATE, item);
				if (updateProc != null)
					updateProc.SetErrorCode(BluetoothCommEnum.UPDATEERRORCODE.FILENOTFOUND);
				result.bUpdateSucc=false;
			} 
		} catch (Exception e) {
			// Any other exception closes the stream if it is open and returns with bUpdateSucc
			// false.
			e.printStackTrace();
			try { if (fin != null) fin.close(); } catch (Exception e1) { }
			result.bUpdateSucc=false;
		   }
		
		Log.i("uninpay","resulth="+String.valueOf(result.offset));
		return result;
	}


	/***************************************************
	 * 功 能: 升级终端，从文件起始处升级，超时60秒
	 * **************************************************/
	public static UpdatePosResult UpdatePos(Context context,String binUrl,
			IUpdatePosProc updateProc){
		
		// Starts at offset 0 with a 60-second timeout.
		int offSet = 0;
		int timeout = 60; //timeoutm=60秒
		return UpdatePosEx(context,binUrl, updateProc,offSet, timeout);
		
	}

	
	/***************************************************
	 * 功 能: 在已配对设备中查找名称为name的蓝牙并连接
	 * 参 数: 
	 * name
	 * timeout:连接超时时间 单位：秒
	 * 
	 * **************************************************/
	public static ConnectPosResult connectPosByName(Context context,String name, int timeout){
		
		// Looks through bonded devices only and connects to the first whose name equals name
		// exactly. No discovery is done, and an unmatched name returns bConnected false.
		ConnectPosResult result=new  ConnectPosResult();
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ;
        // 获取已配对设备
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        Log.i("connectPosByName:", "pairedDevices.size()" + String.valueOf(pairedDevices.size()));       
        // 循环查找已配对设备
        for (BluetoothDevice device : pairedDevices) {
			Log.i("connectPosByName:", " name0" + device.getName()+ "  "+name); 
		 
			if (device.getName() != null && device.getName().equals(name) ) {
				Log.i("connectPosByName:", " name" + device.getName());
				result= connectPosEx(context, device.getAddress(), timeout);
				return result;
			}
        }
    	  
		Log.i("connectPosByName:", " name=-1"); 
		result.bConnected=false;
	  
		return result;
	}	
	
	/***************************************************
	 * 功 能: 在已配对设备中查找名称为name的蓝牙并连接，
	 *       未找到时打开系统蓝牙设置界面
	 * 参 数: 
	 * name
	 * timeout:连接超时时间 单位：秒
	 * 
	 * **************************************************/
	public static ConnectPosResult connectPosByNameEx(Context context,String name, int timeout){
		
		// Searches the same way as connectPosByName. When no bonded device matches, or none is
		// bonded, it opens the system Bluetooth settings screen and returns bConnected false.
		ConnectPosResult result = new ConnectPosResult();

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ;
        // 获取已配对设备
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        Log.i("connectPosByName:", "pairedDevices.size()" + String.valueOf(pairedDevices.size()));       
        
		if (pairedDevices.size() > 0) {
            // 循环查找已配对设备
            for (BluetoothDevice device : pairedDevices) {
   				Log.i("connectPosByName:", " name0" + device.getName()+ "  "+name); 
   			 
   				if (device.getName() != null && device.getName().equals(name) ) {
   					Log.i("connectPosByName:", " name" + device.getName());
   					result= connectPosEx(context, device.getAddress(), timeout);
   					return result;
   				}
            }
			
	     	Intent intent = new Intent();
	     	// FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity, such
	     	// as an application context.
	     	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	     	intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
	     	(context).startActivity(intent);
	     		     	  
   			Log.i("connectPosByName:", " name=-1"); 
   			result.bConnected=false;
		}
		else
		{
	     	Intent intent = new Intent();
	     	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	     	intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
	     	(context).startActivity(intent);
        	result.bConnected=false;
		}
	  
		return result;
	}	
	
	/***************************************************
	 * 功 能: 连接具有地址为macaddress的蓝牙 
	 * 参 数: connectPosEx
	 *        macaddress
	 * 		  timeout:连接超时时间 单位：秒
	 * 
	 * **************************************************/
	public static ConnectPosResult connectPosEx(Context context,String macaddress, int timeout){
		
		// Connects over the classic service only. It sets BlueToothCommType to 1, turns Bluetooth
		// on if needed, starts the connect and polls the state once a second.
		ConnectPosResult result=new  ConnectPosResult();
		BluetoothService bluetoothService=BluetoothService.getInstance(context);
		// 状态1表示已连接
		if (bluetoothService.getState() == BluetoothService.STATE_CONNECTED) {
			// An existing connection is reported as success without checking macaddress and
			// without touching BlueToothCommType.
			result.bConnected=true;
		    return result;
		}

		XnSetting.BlueToothCommType = 1;

        // 获取本地BluetoothAdapter
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
        // Ensure Bluetooth is enabled
        if (!mBluetoothAdapter.isEnabled()) {
            // enable() returns before the adapter is on, so the connect below may start while
            // Bluetooth is still powering up.
            mBluetoothAdapter.enable();
        }
		
		bluetoothService.setAddress(macaddress);
		
		bluetoothService.connect();
		int nCircleCount = 0;
		
		// The wait lasts at most timeout seconds, in 1-second steps. A timeout of 30 gives up to
		// 30 checks, and 0 skips waiting and reads the state at once.
		while(nCircleCount < timeout)
		{
			if (bluetoothService.getState() == BluetoothService.STATE_CONNECTED) break;	
			Misc.Sleep(1000);
			nCircleCount++;
		}
		
		Log.i("uninpay", "connect blue state: " + String.valueOf(bluetoothService.getState()));
		result.bConnected=bluetoothService.getState() == BluetoothService.STATE_CONNECTED;

		return result;
	}
	
	/***************************************************
	 * 功 能: 连接具有地址为macaddress的蓝牙 
	 * 参 数: connectPosEx
	 *        macaddress
	 * 		  超时时间固定为30秒
	 * 
	 * **************************************************/
	public static ConnectPosResult connectPos(Context context,String macaddress){
		
		// Uses a constant 30-second wait.
		int timeout = 30;	//默认超时30秒
		
		return connectPosEx(context, macaddress, timeout);
		
	}
	
	
////////////////////////////////////////////// Add For BLE //////////////////////////////////////////////
	/**************************************************************************************
	 * 函数名称 : nIsSupportBleFunc
	 * 函数功能 : 检查当前设备是否支持BLE功能
	 * 参数     : context应用程序上下文
	 * 返回值   : 1 支持BLE功能；0 不支持BLE功能
	 * **************************************************************************************/
	private static int nIsSupportBleFunc(Context context)
	{
		// Reports BLE support from the platform feature flag FEATURE_BLUETOOTH_LE, as 1 or 0.
		int nIsSupport = 0;

		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			nIsSupport = 1;
		}

		return nIsSupport;
	}

	/***************************************************
	 * 功 能: 连接蓝牙
	 * 参 数: 
			macaddress  设备蓝牙mac地址，不能为空
			PosName     设备蓝牙名称，不能为空。名称前缀为BM77类型时使用经典蓝牙连接，
			            否则使用BLE连接(设备需支持BLE)
			连接等待时间固定为30秒
	 * **************************************************/
	public static ConnectPosResult connectPosEx2(Context context,String macaddress, String PosName) {
		
		// Both services are fetched up front, whichever link is chosen below.
		ConnectPosResult result=new  ConnectPosResult();
		BluetoothService bluetoothService=BluetoothService.getInstance(context);
		QppActivity qppService = QppActivity.getInstance(context);

		// The address and the name must both be non-null and non-empty. Otherwise the call returns
		// bConnected false without touching any shared state.
		if (macaddress != null && macaddress.length() >0 && PosName != null && PosName.length() > 0) {
			
		} else {
			result.bConnected=false;
			return result;
		}
		
		int ble_flg=0;
		int timeout = 30;


		ble_flg = nIsSupportBleFunc(context);


		// The prefix of PosName decides the link: a BM77_DEVICE_TYPE prefix uses the
		// classic service (type 1), anything else uses BLE (type 2). BLE needs device support, or
		// the call returns false.
		if (PosName.startsWith(XnSetting.BM77_DEVICE_TYPE)==true) {
			XnSetting.BlueToothCommType = 1;
		} else {
			if (ble_flg == 1) {
				XnSetting.BlueToothCommType = 2;
			} else {
				result.bConnected=false;
				return result; 
			}
		}
		

		// The existing-connection check comes after BlueToothCommType is set, so a call that
		// returns early here still switches the shared link type.
		if (XnSetting.BlueToothCommType == 1) {
			
			if (bluetoothService.getState() == BluetoothService.STATE_CONNECTED) {
				result.bConnected=true;
				return result;
			}
			
		} else {
			
			if (QppActivity.mConnected== true) {
				result.bConnected=true;
				return result;
			}
		}
		// 获取本地BluetoothAdapter
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
        // Ensure Bluetooth is enabled
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
		
        Log.i("connectPosEx", "Build.VERSION.SDK_INT : " + String.valueOf(Build.VERSION.SDK_INT));
		
		// The chosen service gets the address and starts connecting. Either path then waits 30
		// seconds at most.
		if (XnSetting.BlueToothCommType == 1) {
			bluetoothService.setAddress(macaddress);
			bluetoothService.connect();
		} else {
			qppService.setAddress(macaddress);
			qppService.connect();
		}
		
		int nCircleCount = 0;

		if (XnSetting.BlueToothCommType == 1) {

			while(nCircleCount < timeout)
			{
				if (bluetoothService.getState() == BluetoothService.STATE_CONNECTED) break;	
				Misc.Sleep(1000);
				nCircleCount++;
			}
			
			Log.i("uninpay", "connect blue state: " + String.valueOf(bluetoothService.getState()));
			
			result.bConnected=bluetoothService.getState() == BluetoothService.STATE_CONNECTED;

		} else {
			while(nCircleCount < timeout)
			{ 
				if (QppActivity.mConnected == true) break;	
				Misc.Sleep(1000);
				nCircleCount++;
			}
			
			// The BLE path sleeps one more second after the loop, even when already connected,
			// before reading mConnected.
			Misc.Sleep(1000);
			
			Log.i("connectGatt", "3333333333.........fdafdaf.....qppActivity.mConnected = " + String.valueOf(QppActivity.mConnected));
			
			result.bConnected=QppActivity.mConnected;
		}
		

	
		return result;
	}
	///////////////////////////////////////// END: Add For BLE /////////////////////////////////////////

	
	/***************************************************
	 * 功 能: 断开连接
	 * 参 数: 
	 * 
	 * **************************************************/
	public static void disconnectPos(Context context){
		// Only the link named by BlueToothCommType is closed. A BLE disconnect is followed by a
		// 1.5-second pause before returning.
		if(XnSetting.BlueToothCommType == 1) {
		BluetoothService bluetoothService=BluetoothService.getInstance(context);
		if (bluetoothService.getState() == BluetoothService.STATE_CONNECTED) {
			bluetoothService.disconnect();
		}
		} else if (XnSetting.BlueToothCommType == 2) {
			QppActivity qppService = QppActivity.getInstance(context);
			if (QppActivity.mConnected==true) {
				qppService.disconnect();
				Misc.Sleep(1500);
			}
		}

	}
	
	/***************************************************
	 * 功 能: POS是否连接
	 * 参 数: 
	 * 
	 * **************************************************/
	public static boolean posConnected(Context context){
		
		// Checks the link that BlueToothCommType names. Any type other than 1 or 2 reports false.
		boolean bRet = false;
		
		if(XnSetting.BlueToothCommType == 1) {
			
			BluetoothService bluetoothService = BluetoothService.getInstance(context);
			Log.i("uninpay", "posConnected1: " + String.valueOf(bluetoothService.getState()));
			if (bluetoothService.getState() == BluetoothService.STATE_CONNECTED) {
				bRet = true;
			} else {
				bRet = false;
			}
			
		} else if (XnSetting.BlueToothCommType == 2) {
			
			// getInstance is called before the static mConnected field is read.
			QppActivity.getInstance(context);
			bRet=QppActivity.mConnected;
		
		}
		
		return bRet;
	}
	
	/***************************************************
	 * 功 能: 取消操作
	 * 参 数: 
	 * 
	 * **************************************************/
	public static void CancelComm(Context context){
		// Cancel is sent through a new XnSDKManager built for this call.
		XnSDKManager xnSDK = new XnSDKManager(context);
		xnSDK.Cancel();
	}

	/***************************************************
	 * 功 能: SDK版本
	 * 参 数: 
	 * 
	 * **************************************************/
	public static String SDKVer(Context context){
		// Returns the version string from a new XnSDKManager.
		XnSDKManager xnSDK = new XnSDKManager(context);
		return xnSDK.GetVersion();
	}
	
}
