package com.renlario.minipos.pub;

import com.renlario.minipos.manager.XnSDKManager;

/**
 * Maps the reader's codes onto the public enums.
 */
public class UpayPub {

	/**
	 * Result byte of a field map -> BLUETOOTHCOMMRET. 0x97 (-105, link not up in the transport)
	 * and 0x87 (-121, CommBlue's not-connected answer) both read as CONNFAIL; 0x96 (-106) is a
	 * reply that could not be parsed.
	 */
	public static BluetoothCommEnum.BLUETOOTHCOMMRET convertBluetoothCommErr(int ret) {
		switch (ret) {
		case XnSDKManager.RESULT_OK:
			return BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR;
		case XnSDKManager.RESULT_CANCEL:
			return BluetoothCommEnum.BLUETOOTHCOMMRET.CANCEL;
		case XnSDKManager.RESULT_CMD_NOT_SUPPORT:
			return BluetoothCommEnum.BLUETOOTHCOMMRET.CMDNOTSUPPORT;
		case XnSDKManager.RESULT_PARAMS:
			return BluetoothCommEnum.BLUETOOTHCOMMRET.PARAMSERR;
		case XnSDKManager.RESULT_DATALEN:
			return BluetoothCommEnum.BLUETOOTHCOMMRET.DATALENERR;
		case XnSDKManager.RESULT_TIMEOUT:
			return BluetoothCommEnum.BLUETOOTHCOMMRET.TIMEOUT;
		case XnSDKManager.RESULT_BLUETOOTH_CONN_FAIL:
		case (byte) 0x87:
			return BluetoothCommEnum.BLUETOOTHCOMMRET.CONNFAIL;
		case XnSDKManager.RESULT_PARSE_DATA:
			return BluetoothCommEnum.BLUETOOTHCOMMRET.PARSEDATAERR;
		default:
			return BluetoothCommEnum.BLUETOOTHCOMMRET.OTHERERR;
		}
	}

	/**
	 * exec_result of StartEmv (EmvInterface.EMV_RES_*): 0 accepted offline, 1 go online, refused /
	 * 2nd GAC AAC / AAR rejected, GOTOUPCARD (-10) falls back to the stripe, anything else fails.
	 */
	public static BluetoothCommEnum.STARTEMVRESULT convertStartEmvResult(byte ret) {
		switch (ret) {
		case EmvInterface.EMV_RES_ACCEPT:
			return BluetoothCommEnum.STARTEMVRESULT.ACCEPT;
		case EmvInterface.EMV_RES_REQ_ONLINE:
			return BluetoothCommEnum.STARTEMVRESULT.ONLINE;
		case EmvInterface.EMV_RES_REFUSE:
		case EmvInterface.EMV_RES_2GACAAC:
		case EmvInterface.EMV_RES_AAR:
			return BluetoothCommEnum.STARTEMVRESULT.REJECT;
		case EmvInterface.GOTOUPCARD:
			return BluetoothCommEnum.STARTEMVRESULT.FALLBACK;
		default:
			return BluetoothCommEnum.STARTEMVRESULT.FAIL;
		}
	}

	/** 交易类型 -> 9C */
	public static byte get_emv_trans_type(BluetoothCommEnum.TRANSTYPE transType) {
		switch (transType) {
		case FUNC_BALANCE:
		case FUNC_EC_BALANCE:
		case FUNC_PHONE_BALANCE:
		case FUNC_ALLIANCE_BALANCE:
			return EmvInterface.EMV_INQUIRY;
		case FUNC_PREAUTH:
		case FUNC_PHONE_PREAUTH:
		case FUNC_ORDER_PREAUTH:
			return EmvInterface.EMV_PREAUTH;
		case FUNC_EC_LOAD:
			return EmvInterface.EC_BINDLOAD;
		case FUNC_EC_NOT_BIND_IN:
			return EmvInterface.EC_NOBINDLOAD;
		case FUNC_EC_LOAD_CASH:
			return EmvInterface.EC_CASHLOAD;
		case FUNC_EC_VOID_LOAD_CASH:
			return EmvInterface.EC_CASHLOAD_VOID;
		default:
			return EmvInterface.EMV_SALE;
		}
	}

	/** init_status -> POSSTATUS (0 work keys, 1 main key, 2 KEK, else default) */
	public static BluetoothCommEnum.POSSTATUS convertPosStatus(byte status) {
		for (BluetoothCommEnum.POSSTATUS s : BluetoothCommEnum.POSSTATUS.values()) {
			if (s.toByte() == status) {
				return s;
			}
		}
		return BluetoothCommEnum.POSSTATUS.DEFAULT;
	}
}
