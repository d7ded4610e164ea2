package com.symevan;

/**
 * 插入IC卡后 SDK 自动执行 EMV 读卡流程, 结束时回调 (主线程)。
 * 成功后卡号/二磁道等数据用 BluetoothHandler.getTLV("5A") / getTLV("57") 读取。
 */
public interface EmvSwipeControllerListener {

	/**
	 * @param status EMVConstants.EMV_OK, EMV_FAIL 或 EMV_TIME_OUT
	 */
	void onEmvFinished(int status);
}
