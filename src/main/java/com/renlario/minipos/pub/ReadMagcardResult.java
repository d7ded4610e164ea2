package com.renlario.minipos.pub;

/**
 * @读磁条卡返回数据
 */
public class ReadMagcardResult extends BluetoothCommResult {
	public boolean readResult;					// 读卡是否成功
	public BluetoothCommEnum.PANMASK panMask;	// 卡号掩码方式
	public String sPan;							// 卡号
	public String sExpData;						// 有效期 YYMM
	public byte[] serviceCode = new byte[3];	// 服务代码
	public int Track2Len;						// 二磁道长度
	public int Track3Len;						// 三磁道长度
	public String sTrack2;						// 二磁道数据
	public String sTrack3;						// 三磁道数据
}
