package com.renlario.minipos.pub;

/**
 * @升级结果
 */
public class UpdatePosResult extends BluetoothCommResult {
	public boolean bUpdateSucc;	// 是否升级成功
	public int offset;			// 已被设备接收的字节数, 续传时作为起始偏移
}
