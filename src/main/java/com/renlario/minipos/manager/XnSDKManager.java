/*
 * Sends one numbered command to a card-reading payment terminal over either classic Bluetooth or
 * Bluetooth Low Energy, then blocks until a reply arrives, the timeout passes or the call is
 * cancelled. GetData picks the link from XnSetting.BlueToothCommType and registers a callback that
 * stores the parsed reply in mData. It then packs the request fields for the command into one byte
 * array, frames it with MessageFactory.createPacket and sends it. waitData polls mData and the
 * static isLoop flag every 100 ms, and Cancel, which is not synchronized, can clear isLoop from
 * another thread to end the wait. Every failure comes back as a map whose KEY_RESULT byte holds
 * one of the RESULT_ codes.
 */
package com.renlario.minipos.manager;

import android.content.Context;
import android.util.Log;

import com.renlario.minipos.bluetooth.BluetoothService;
import com.renlario.minipos.pub.QppActivity;
import com.renlario.minipos.pub.QppApi;
import com.renlario.minipos.util.Logger;
import com.renlario.minipos.util.XnSetting;
import com.renlario.minipos.util.XnUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance keeps its own reply slot and link objects, but the loop flag, timeout and update
 * counter are static, so they are shared by every instance.
 */
public class XnSDKManager {
	public static final String TAG = "XnSDKManager";
	/**
	 * Static and volatile: GetData sets it true at the start of each call, Cancel sets it false
	 * from another thread, and the waitData loop must see that change to stop.
	 */
	private static volatile boolean isLoop = true;
	// 命令常量定义
	public static final int TM = 0x00000100; // 初始化

	/**
	 * Command ids are passed unchanged to MessageFactory.createPacket and to the send call;
	 * GetData also uses them to choose which request fields to pack.
	 */
	public static final int GET_DEVINFO = 0x00000101; // 获取设备信息
	public static final int GET_RANDOM = 0x00000102; // 获取随机数
	public static final int SET_MTCODE = 0x00000103; // 设置商户号和终端号
	public static final int GET_MTCODE = 0x00000104; // 获取商户号和终端号

	public static final int BEEP = 0x00000105; // 蜂鸣器
	public static final int SET_DATETIME = 0x00000106; // 设置系统日期时间
	public static final int GET_DATETIME = 0x00000107; // 获取系统日期时间
	public static final int RESET = 0x00000108; // 复位
	public static final int SHUTDOWN = 0x00000109; // 关机
	public static final int UPDATE = 0x0000010a; // 升级设备软件
	public static final int BATTY = 0x0000010b; // 获取电池的电压与电量

	public static final int PUBKEY_FILE = 0x0000010d; // 下载公钥文件
	public static final int SIGN_FILE = 0x0000010c; // 下载签名文件

	public static final int CARD = 0x00000010; // 寻卡
	public static final int MAGNETIC_OPEN = 0x00000011; // 打开磁条卡阅读器
	public static final int MAGNETIC_READ = 0x00000012; // 读取磁道数据
	public static final int SET_ICCARD_PUBKEY = 0x00000013; // 设置IC卡公钥
	public static final int SET_AID_PARAMS = 0x00000014; // 设置IC卡支持的应用
	public static final int SET_ICCARD_TRADE_ATTR = 0x00000015; // 设置IC卡交易属性
	public static final int GET_ICCARD_TRADE_DATA = 0x00000016; // 获取IC交易内的部分SDK自动组装的数据
	public static final int EXEC_ICCARD_STD = 0x00000017; // 执行标准EMV流程
	public static final int EXEC_ICCARD_SECOND_AUTHORIZATION = 0x00000018; // 二次授权的转发
	public static final int END_ICCARD_STD = 0x00000019; // 交易完成后的通知

	public static final int PK = 0x00000001; // 下载主密钥
	public static final int DOWNLOAD_KEK = 0x00000002; // 下载密钥加密密钥
	public static final int DOWNLOAD_MKEY = 0x00000003; // 下载终端唯一标识主密钥
	public static final int DOWNLOAD_WKEY = 0x00000004; // 下载工作密钥
	public static final int SELECT_KEY = 0x00000005; // 密钥选择
	public static final int INPUT_PASSWORD = 0x00000006; // 输入密码
	public static final int CALC_MAC = 0x00000007; // 计算mac并返回

	// 数据类型定义, 下载主密钥
	public static final String KEY_RKEY = "rkey"; // 密钥
	public static final String KEY_VER = "ver"; // 版本
	public static final String KEY_RVAL = "rval"; // 校验值
	// 数据类型定义, 下载密钥加密密钥
	public static final String KEY_KEK_D1 = "kek_d1";
	public static final String KEY_KEK_D2 = "kek_d2";
	/**
	 * DOWNLOAD_KEK and DOWNLOAD_MKEY both read their check value from this same key.
	 */
	public static final String KEY_KVC = "kek_kvc";
	public static final String KEY_KEK_LEN = "kek_len";
	// 数据类型定义, 下载密钥
	public static final String KEY_MKEY_D1 = "mkey_d1";
	public static final String KEY_MKEY_D2 = "mkey_d2";
	/**
	 * The key index is read by DOWNLOAD_MKEY, DOWNLOAD_WKEY and SELECT_KEY.
	 */
	public static final String KEY_MKEY_INX = "mkey_inx";
	public static final String KEY_MKEY_LEN = "mkey_len";
	public static final String KEY_ENCRYPT = "mkey_encrypt";
	// 数据类型定义, 下载工作密钥
	public static final String KEY_PIN_KVC = "wkey_pin_kvc";
	public static final String KEY_PIN_D1 = "wkey_pin_d1";
	public static final String KEY_PIN_D2 = "wkey_pin_d2";

	public static final String KEY_MAC_KVC = "wkey_mac_kvc";
	public static final String KEY_MAC_D1 = "wkey_mac_d1";
	public static final String KEY_MAC_D2 = "wkey_mac_d2";

	public static final String KEY_TRACK_KVC = "wkey_track_kvc";
	public static final String KEY_TRACK_D1 = "wkey_track_d1";
	public static final String KEY_TRACK_D2 = "wkey_track_d2";

	public static final String KEY_WKEY_LEN = "wkey_len";
	// 数据类型定义, 输入密码，计算MAC
	public static final String KEY_ENCRY_PINBLOCK = "encry_pinblock";
	public static final String KEY_RANDOM = "random";
	public static final String KEY_MACCOUNT = "maccount";
	public static final String KEY_MACCOUNT_MASK = "maccount_mask";
	public static final String KEY_PWD_LEN = "pwd_len";
	public static final String KEY_MAC_VALUE = "mac_value";
	// 数据类型定义, 输入密码, 计算mac
	public static final String KEY_CARDID = "cardid";
	public static final String KEY_PWD_MAXLEN = "pwd_maxlen";
	/**
	 * This is a request field sent to the device by MAGNETIC_OPEN and INPUT_PASSWORD; it is
	 * separate from the static timeout that bounds how long GetData waits.
	 */
	public static final String KEY_TIMEOUT = "timeout";
	public static final String KEY_MAC_ALGORITHM = "mac_algorithm";
	public static final String KEY_PACKAGE_CACL = "package_cacl";
	// 数据类型定义, 获取设备信息
	public static final String KEY_INITSTATUS = "init_status";
	public static final String KEY_SN = "sn";
	// 数据类型定义, 设置商户号和终端号
	public static final String KEY_MCODE = "mcode";
	public static final String KEY_TCODE = "tcode";
	// 数据类型定义, 蜂鸣器
	public static final String KEY_BEEP_COUNT = "beep_count";
	public static final String KEY_BEEP_FREQ = "beep_freq";
	public static final String KEY_BEEP_TIME = "beep_time";
	public static final String KEY_BEEP_INTERVAL = "beep_interval";
	// 数据类型定义, 下载公钥文件
	public static final String KEY_PUBKEY_FILE_CONTENT = "pubkey_file_content";
	public static final String KEY_PUBKEY_SIGN_FILE_CONTENT = "pubkey_sign_file_content";
	// 数据类型定义, 下载签名文件
	public static final String KEY_SIGN_FILE_CONTENT = "sign_file_content";
	// 数据类型定义, 设置系统日期时间
	public static final String KEY_DATETIME = "datetime";
	// 数据类型定义, 复位
	public static final String KEY_RESET_STATUS = "reset_status";
	// 数据类型定义, 关机
	public static final String KEY_SHUTDOWN_STATUS = "shutdown_status";
	// 数据类型定义, 升级设备软件
	public static final String KEY_UPDATE_REQUEST_STATUS = "request_status";
	public static final String KEY_UPDATE_CONTENT_OFFSET = "content_offset";
	public static final String KEY_UPDATE_CONTENT = "content";
	public static final String KEY_UPDATE_RESP_STATUS = "resp_status";
	public static final String KEY_UPDATE_RESP_CODE = "resp_code";
	public static final String KEY_UPDATE_CHECKSUM = "update_checksum";
	// 数据类型定义, 获取电池的电压与电量
	public static final String KEY_BATTERY_VOLTAGE = "battery_voltage";
	public static final String KEY_BATTERY_LEVEL = "battery_level";
	public static final String KEY_BATTERY_STATUS = "battery_status";
	// 数据类型定义, 打开磁条卡阅读器
	public static final String KEY_CARD_RMODE = "card_rmode";
	public static final String KEY_CARD_RESP_RMODE = "card_resp_rmode";
	public static final String KEY_TRADE_DMODE = "trade_dmode";
	public static final String KEY_TRADE_TYPE = "trade_type";
	public static final String KEY_TRADE_MONEY = "trade_money";
	public static final String KEY_SERV_CODE = "serv_code";
	public static final String KEY_SCREEN_INFO = "screen_info";
	// 数据类型定义, 读取磁条道数据
	public static final String KEY_TRADE_RESP_DATA = "resp_trade_data";
	public static final String KEY_TRACK_RMODE = "track_rmode";
	/**
	 * Although listed with the magnetic track keys, this field is read by EXEC_ICCARD_STD.
	 */
	public static final String KEY_FORCE_ONLINE = "force_online";
	public static final String KEY_TRACK2_LEN = "track2_len";
	public static final String KEY_TRACK3_LEN = "track3_len";
	public static final String KEY_TRACK2_ENCRYPT_DATA = "track2_encrypt_data";
	public static final String KEY_TRACK3_ENCRYPT_DATA = "track3_encrypt_data";
	// 数据类型定义, 设置IC卡公钥
	public static final String KEY_PKEY_INFO = "pkey_info";
	public static final String KEY_RESP_PKEY_INFO = "resp_pkey_info";
	// 数据类型定义, 设置IC卡支持的应用
	public static final String KEY_AID_INFO = "aid_info";
	public static final String KEY_RESP_AID_INFO = "resp_aid_info";
	// 数据类型定义, 设置IC卡交易属性
	public static final String KEY_TRADE_ATTR = "trade_attr";
	// 数据类型定义, 获取IC交易内的部分SDK自动组装的数据
	public static final String KEY_TRADE_DATA = "trade_data";
	// 数据类型定义, 执行标准EMV流程
	public static final String KEY_PBOC_IND = "pboc_ind";
	public static final String KEY_EXEC_DATA = "exec_data";
	/**
	 * Read first, ahead of the key or AID data, by both SET_ICCARD_PUBKEY and SET_AID_PARAMS.
	 */
	public static final String KEY_FUNC_SET = "func_set";
	public static final String KEY_ONLINE_PIN_INPUT = "online_pin_input";
	// 数据类型定义, 二次授权的转发
	public static final String KEY_EXEC_RESULT = "exec_result";
	public static final String KEY_2AUTH_RESULT = "2auth_result";
	public static final String KEY_2AUTH_ONLINE_FLAG = "2auth_online_flag";
	public static final String KEY_2AUTH_DATA = "2auth_data";
	// 数据类型定义, 交易完成后的通知
	public static final String KEY_CASH_IND = "cash_ind";
	public static final String KEY_CURRENT_TIME = "current_time";
	// 其他数据类型
	public static final String KEY_ATIME = "atime";
	public static final String KEY_VINFO = "vinfo";
	// 返回数据中的结果码
	public static final String KEY_RESULT = "result";

	// 返回码定义
	public static final int RESULT_OK = 0; // 命令执行成功
	/**
	 * These codes are stored with a (byte) cast, so each must fit in -128..127; the lowest, -120,
	 * does. The device's own result byte is compared against RESULT_OK, which is 0.
	 */
	public static final int RESULT_CANCEL = -1; // 取消
	public static final int RESULT_CMD_NOT_SUPPORT = -101; // 不支持此命令
	public static final int RESULT_PARAMS = -102; // 错误的参数
	public static final int RESULT_DATALEN = -103; // 错误的数据包长度
	public static final int RESULT_TIMEOUT = -104; // 设备应答超时
	public static final int RESULT_BLUETOOTH_CONN_FAIL = -105; // 与设备通讯异常：设备未连接（蓝牙）
	public static final int RESULT_PARSE_DATA = -106; // 解析设备返回数据包异常
	public static final int RESULT_OTHER_ERRORS = -120; // 其他错误

	// 一些参数
	private volatile Map<String, Object> mData = null;
	/**
	 * Static, in seconds, and shared by every instance. waitData polls timeout*10 times, so 60
	 * gives 600 polls of 100 ms. A value of 0 or less skips polling, and GetData then returns
	 * RESULT_TIMEOUT unless the reply has already been stored.
	 */
	private static int timeout = 60; // (second) 
	/**
	 * Counts UPDATE calls across all instances; it is used only in the log line.
	 */
	private static int times = 0;
	private Context mContext;

	// 组件
	private boolean inFun = true;
	/**
	 * Only one of these two is non-null, chosen in the constructor. GetData reads the setting
	 * again on each call and uses the matching field without a null check, so the setting must not
	 * change after construction.
	 */
	BluetoothService btservice = null;
	QppActivity btBleservice = null;

	/**
	 * 设置读数据的回调
	 * */
	public interface DataCallback {
		/**
		 * GetData's implementations only store the map in mData; all the checks on it happen after
		 * waitData returns.
		 */
		void onDataAvaiable(final Map<String, Object> resultmap);
	}

	/**
	 * 构造函数
	 * */
	public XnSDKManager(Context context) {
		// Only the service for the configured link type is fetched; the other field stays null.
		this.mContext = context;
		if(XnSetting.BlueToothCommType == 1 ){
			btservice = BluetoothService.getInstance(mContext);
		}else{
			btBleservice = QppActivity.getInstance(mContext);
		}
	}

	/**
	 * 设置超时时间
	 * */
	public void SetTimeout(int timeout) {
		// GetData is synchronized on this instance, so this block waits until any GetData running
		// on the same object finishes. The new value is static and reaches every instance, but
		// waitData reads it once at its start, so it applies from the next wait.
		Logger.d(TAG, "setTimeout : " + timeout);
		synchronized (this) {
			XnSDKManager.timeout = timeout;
		}
	}

	/**
	 * 取消该操作
	 * */
	public void Cancel() {
		// Not synchronized, so it can run while GetData holds the lock. Clearing isLoop makes
		// waitData exit within about 100 ms, and GetData then returns RESULT_CANCEL. A Cancel made
		// before GetData starts is lost, because GetData resets isLoop to true.
		Logger.d(TAG, "Cancel invoke() ...");
		if (inFun) {
			isLoop = false;
			// 低功耗蓝牙模式下没有普通蓝牙服务
			if (btservice != null) {
				// The classic link is also told to cancel; on the low-energy link only the wait is
				// ended.
				btservice.setCancel(true);
			}
			inFun = false;
		}
	}

	/**
	 * Returns a fixed string without contacting the device.
	 */
	public String GetVersion() {
		Logger.d(TAG, "getVersion invoke() ...");
		return "Mpos_Andriod_SDK_v1.0.1_2015122601";
	}

	/**
	 * Polls in 100 ms steps until a reply is stored, isLoop is cleared, or timeout*10 steps pass.
	 * An InterruptedException is only printed: that one sleep ends early, but the loop carries on.
	 */
	private void waitData() {
		int i;
		Log.i(TAG, "################ Force Cancel operation ."+String.valueOf(timeout));
		Logger.d(TAG, "################ Force Cancel operation .");
		// Converts seconds to 100 ms polls, for example 30 s gives 300 iterations, roughly 30 s of
		// waiting.
		int ntimeout = XnSDKManager.timeout * 10;
		Logger.d(TAG, "Waitting timeout : " + XnSDKManager.timeout + "(s) " + ", isLoop : " + isLoop);
		for (i = 0; i < ntimeout ; i++) {
			if ( (mData != null) || (isLoop == false)) {
				break;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Logger.d("waitData is OK", "Waitting is timeout "+ String.valueOf(i));
		Logger.d(TAG, "Wait end. ");
	}

	/**
	 * 输入命令和数据，向设备发送数据，等待设备响应，并返回结果
	 * */
	public synchronized Map<String, Object> GetData(int commandid, Map<String, Object> data) {
		// Runs one request/reply exchange while holding this instance's lock, so calls on one
		// object run one at a time. The result is either the device's reply map, or a new map
		// holding only KEY_RESULT.
		Logger.i("ceeddds", "------+++++++++++===+++------------ "+String.valueOf(commandid));
		List<byte[]> addSrcArrays = new ArrayList<byte[]>();
		// createPacket writes the framed request into this buffer and returns how many bytes it
		// used.
		byte[] datapacket = new byte[1280];
		byte[] sendbuffer = null;
		// Every failure path returns this map, filled with a single KEY_RESULT byte.
		Map<String, Object> error = new HashMap<String, Object>();
        int m_length = 0;

		// 初始化一些状态
		isLoop = true;
		// Both are reset before sending, so neither a reply nor a cancel left over from an earlier
		// call can end this one.
		this.mData = null;

		// ID增加1
		if(XnSetting.ID == 0x7f) {
            // The sequence id cycles 1..0x7f: 0x7e becomes 0x7f, and 0x7f wraps to 0x01, so 0 is
            // not produced after the first wrap.
            XnSetting.ID = 0x01;
        } else {
            XnSetting.ID++;
        }
		// The id is advanced even if the call then fails the connection check.
		Logger.d(TAG, "ID : " + XnSetting.ID);
		// 检测通道
		
		if(XnSetting.BlueToothCommType == 1 ){//普通蓝牙
			// The callback is registered before the connection check and before sending, so a fast
			// reply already has a handler to store it.
			btservice.setDatacallback(new DataCallback() {
				@Override
				public void onDataAvaiable(Map<String, Object> resultmap) {
					Logger.d(TAG, "--------------onDataAvaiable data >>>");
					mData = resultmap;
				}
			});
	
			// 状态 1 表示已连接
			if (btservice.getState() != BluetoothService.STATE_CONNECTED) {
				// Returns before any packet is built, so nothing is sent over a disconnected link.
				Logger.e(TAG, "Bluetooth Service is not connected .");
				XnUtils.putByte(error, KEY_RESULT, (byte) RESULT_BLUETOOTH_CONN_FAIL);
				return error;
			}
		}else{  //低功耗蓝牙
			// The low-energy callback is set through a static method of QppApi rather than on an
			// instance.
			QppApi.setDatacallback(new DataCallback() {
				@Override
				public void onDataAvaiable(Map<String, Object> resultmap) {
					Logger.d(TAG, "--------------onDataAvaiable data >>>");
					mData = resultmap;
				}
			});
	
			// The connection state for low-energy comes from a static flag rather than a state
			// query.
			if (!QppActivity.mConnected) {
				Logger.e(TAG, "Bluetooth Service is not connected .");
				XnUtils.putByte(error, KEY_RESULT, (byte) RESULT_BLUETOOTH_CONN_FAIL);
				return error;
			}
		}
		

		// 创建报文
		switch (commandid) {
		// Each case appends its fields in the order they go into the packet body; cases that
		// append nothing send an empty body.
		case XnSDKManager.GET_DEVINFO:
			Logger.d(TAG, "############# GET_DEVINFO ");
			break;

		case XnSDKManager.GET_RANDOM:
			Logger.d(TAG, "############# GET_RANDOM ");
			// 不需要传入参数
			break;

		case XnSDKManager.SET_MTCODE:
			Logger.d(TAG, "############# SET_MTCODE ");
			// The merchant code goes first, then the terminal code.
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_MCODE));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_TCODE));
			break;

		case XnSDKManager.GET_MTCODE:
			Logger.d(TAG, "############# GET_MTCODE ");
			// 不需要传入参数
			break;

		case XnSDKManager.BEEP:
			Logger.d(TAG, "############# BEEP ");
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_BEEP_COUNT));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_BEEP_FREQ));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_BEEP_TIME));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_BEEP_INTERVAL));
			break;

		case XnSDKManager.SET_DATETIME:
			Logger.d(TAG, "############# SET_DATETIME ");
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_DATETIME));
			break;

		case XnSDKManager.GET_DATETIME:
			Logger.d(TAG, "############# GET_DATETIME ");
			// 不需要传入参数
			break;

		case XnSDKManager.RESET:
			Logger.d(TAG, "############# RESET ");
			// 不需要传入参数
			break;

		case XnSDKManager.SHUTDOWN:
			Logger.d(TAG, "############# SHUTDOWN ");
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_SHUTDOWN_STATUS));
			break;

		case XnSDKManager.UPDATE:
			times++;
			Logger.i(TAG, "############# UPDATE " + times);
			// Each update chunk carries the request status, the content offset, then the content
			// bytes.
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_UPDATE_REQUEST_STATUS));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_UPDATE_CONTENT_OFFSET));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_UPDATE_CONTENT));
			break;

		case XnSDKManager.BATTY:
			Logger.d(TAG, "############# BATTY ");
			// 不需要传入参数
			break;

		case XnSDKManager.MAGNETIC_OPEN:
			Logger.d(TAG, "############# MAGNETIC_OPEN ");
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_CARD_RMODE));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_TIMEOUT));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_TRADE_DMODE));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_TRADE_TYPE));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_TRADE_MONEY));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_SCREEN_INFO));
			break;

		case XnSDKManager.MAGNETIC_READ:
			Logger.d(TAG, "############# MAGNETIC_READ ");
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_TRACK_RMODE));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_MACCOUNT_MASK));
			break;

		case XnSDKManager.SET_ICCARD_PUBKEY:
			Logger.d(TAG, "############# SET_ICCARD_PUBKEY ");
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_FUNC_SET));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_PKEY_INFO));
			break;

		case XnSDKManager.SET_AID_PARAMS:
			Logger.d(TAG, "############# SET_AID_PARAMS ");
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_FUNC_SET));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_AID_INFO));
			break;

		case XnSDKManager.GET_ICCARD_TRADE_DATA:
			Logger.d(TAG, "############# GET_ICCARD_TRADE_DATA ");
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_TRADE_DATA));
			break;

		case XnSDKManager.EXEC_ICCARD_STD:
			Logger.e(TAG, "############# EXEC_ICCARD_STD ");

			// Five fields are appended in this order: exec data, cash indicator, PBOC indicator,
			// force-online flag, current time. Each is read a second time into sendbuffer only to
			// log its length; sendbuffer itself is never sent.
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_EXEC_DATA));
			sendbuffer = XnUtils.getBytes(data, XnSDKManager.KEY_EXEC_DATA);
			Logger.e(TAG, "^^^^^^^^^^^^ EXEC_ICCARD_STD " + sendbuffer.length);

			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_CASH_IND));
			sendbuffer = XnUtils.getBytes(data, XnSDKManager.KEY_CASH_IND);
			Logger.e(TAG, "^^^^^^^^^^^^ EXEC_ICCARD_STD " + sendbuffer.length);

			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_PBOC_IND));
			sendbuffer = XnUtils.getBytes(data, XnSDKManager.KEY_PBOC_IND);
			Logger.e(TAG, "^^^^^^^^^^^^ EXEC_ICCARD_STD " + sendbuffer.length);

			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_FORCE_ONLINE));
			sendbuffer = XnUtils.getBytes(data, XnSDKManager.KEY_FORCE_ONLINE);
			Logger.e(TAG, "^^^^^^^^^^^^ EXEC_ICCARD_STD " + sendbuffer.length);

			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_CURRENT_TIME));
			sendbuffer = XnUtils.getBytes(data, XnSDKManager.KEY_CURRENT_TIME);
			Logger.e(TAG, "^^^^^^^^^^^^ KEY_CURRENT_TIME " + sendbuffer.length);
			break;

		case XnSDKManager.EXEC_ICCARD_SECOND_AUTHORIZATION:
			Logger.d(TAG, "############# EXEC_ICCARD_SECOND_AUTHORIZATION ");
			// The online flag goes first, then the second-authorization data.
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_2AUTH_ONLINE_FLAG));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_2AUTH_DATA));
			break;

		// This command sends an empty body.
		case XnSDKManager.END_ICCARD_STD:
			Logger.d(TAG, "############# END_ICCARD_STD ");
			break;

		case XnSDKManager.DOWNLOAD_KEK:
			Logger.d(TAG, "############# DOWNLOAD_KEK ");
			// Body order is the key length, the two key halves, then the check value.
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_KEK_LEN));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_KEK_D1));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_KEK_D2));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_KVC));
			break;

		case XnSDKManager.DOWNLOAD_MKEY:
			Logger.d(TAG, "############# DOWNLOAD_MKEY ");
			// Body order is the encrypt flag, key index, length, the two halves, then the shared
			// check value.
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_ENCRYPT));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_MKEY_INX));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_MKEY_LEN));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_MKEY_D1));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_MKEY_D2));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_KVC));
			break;

		case XnSDKManager.DOWNLOAD_WKEY:
			Logger.d(TAG, "############# DOWNLOAD_WKEY ");
			// The key index and length come first, then three groups of half 1, half 2 and check
			// value, for PIN, MAC and track in that order.
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_MKEY_INX));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_WKEY_LEN));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_PIN_D1));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_PIN_D2));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_PIN_KVC));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_MAC_D1));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_MAC_D2));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_MAC_KVC));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_TRACK_D1));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_TRACK_D2));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_TRACK_KVC));
			break;

		case XnSDKManager.SELECT_KEY:
			Logger.d(TAG, "############# SELECT_KEY ");
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_MKEY_INX));
			break;

		case XnSDKManager.INPUT_PASSWORD:
			Logger.d(TAG, "############# INPUT_PASSWORD ");
			// Body order is the maximum PIN length, the device-side timeout, then the card id.
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_PWD_MAXLEN));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_TIMEOUT));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_CARDID));
			break;

		case XnSDKManager.CALC_MAC:
			Logger.d(TAG, "############# CALC_MAC ");
			// The algorithm selector goes before the data to be MAC'd.
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_MAC_ALGORITHM));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_PACKAGE_CACL));
			break;
		case XnSDKManager.PUBKEY_FILE:
			Logger.i(TAG, "############# PUBKEY_FILE ");
			// The public key file content is followed by its signature file content.
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_PUBKEY_FILE_CONTENT));
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_PUBKEY_SIGN_FILE_CONTENT));
			break;
		case XnSDKManager.SIGN_FILE:
			Logger.i(TAG, "############# SIGN_FILE ");
			addSrcArrays.add(XnUtils.getBytes(data, XnSDKManager.KEY_SIGN_FILE_CONTENT));
			break;
		// Ids without a case, including TM, CARD, SET_ICCARD_TRADE_ATTR and PK, end here without
		// sending anything.
		default:
			Logger.e(TAG, "############# Command is Not Support .");
			XnUtils.putByte(error, KEY_RESULT, (byte) RESULT_CMD_NOT_SUPPORT);
			return error;
		}

		// The collected fields are joined into one body. When data is null the packet is framed
		// with no body and a length of 0.
		if (data != null) {
			byte[] srcbyte = XnUtils.streamCopy(addSrcArrays);
			Logger.e(TAG, "++???????????????? ." + srcbyte.length);
			m_length = MessageFactory.createPacket(commandid, srcbyte, srcbyte.length, datapacket);
		} else {
			m_length = MessageFactory.createPacket(commandid, null, 0, datapacket);
		}
		// m_length is the full framed length, which is how many bytes of datapacket are logged and
		// sent.
		Logger.e(TAG, "+++7???????????????? ." + m_length);
		Logger.i("btservice", "send : " + XnUtils.printHex(datapacket, m_length));
		// No result from the classic send is checked here, so GetData goes straight on to wait.
		if(XnSetting.BlueToothCommType == 1 ){//普通蓝牙
			btservice.send(commandid, datapacket, m_length);
		}else{//低功耗蓝牙
			// A failed low-energy send returns RESULT_BLUETOOTH_CONN_FAIL at once, as the classic
			// link does when it is not connected.
			if(QppApi.qppSendData(QppActivity.mBluetoothGatt, commandid, m_length,datapacket) == false){
		         Log.e(TAG, "QppApi.qppSendData send data failed");
		         XnUtils.putByte(error, KEY_RESULT, (byte) RESULT_BLUETOOTH_CONN_FAIL);
		         return error;
			}
		}

		// Re-arms Cancel for this wait. A Cancel that arrived earlier, while inFun was false, did
		// nothing.
		inFun = true;

		// Blocks here until a reply, a cancel, or the timeout.
		waitData();

		// Cancel is checked before the reply, so a cancel wins even if a reply was stored in the
		// same moment.
		if (isLoop == false) {
			Logger.d(TAG, "################ Force Cancel operation .");
			XnUtils.putByte(error, KEY_RESULT, (byte) RESULT_CANCEL);
			return error;
		}

		// Null here means the full number of polls passed with no reply stored.
		if (mData == null) {
			Logger.d(TAG, "############### Get Data timeout .");
			XnUtils.putByte(error, KEY_RESULT, (byte) RESULT_TIMEOUT);
			return error;
		}

		byte result = 0x00;
		// The device reports its own status under KEY_RESULT in the reply map.
		result = XnUtils.getByte(mData, KEY_RESULT);
		if (result != RESULT_OK) {
			Logger.e(TAG, "############### Sorry, Error code :  " + result);
			// A nonzero device code is copied into the error map, so the caller gets only the code
			// and none of the reply's other fields.
			XnUtils.putByte(error, KEY_RESULT, result);
			return error;
		}

		// Returns the very map the callback stored, not a copy.
		return mData;
	}
}
