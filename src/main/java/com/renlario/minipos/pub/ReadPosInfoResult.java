package com.renlario.minipos.pub;

/**
 * @POS基本信息
 */
public class ReadPosInfoResult extends BluetoothCommResult {
	public String sn;								// 序列号
	public BluetoothCommEnum.POSSTATUS initStatus;	// 初始化状态
	public String customInfo;						// 用户信息
	public String posVer;							// 版本号
}
