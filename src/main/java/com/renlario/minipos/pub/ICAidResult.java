package com.renlario.minipos.pub;

/**
 * @ic 卡AID列表返回数据
 */
public class ICAidResult extends BluetoothCommResult {
	/**
	 * aid starts null; aidLen is a separate count, not derived from it.
	 */
	public int aidLen;	// Aid长度
	public byte[] aid;	// Aid列表
}
