package com.renlario.minipos.pub;

/**
 * @获取PIN 结果返回
 */
public class InputPinResult extends BluetoothCommResult {
	/**
	 * Preallocated as 8 bytes, one PIN block, while keyType starts null.
	 */
	public byte[] pinBlock = new byte[8]; // PIN密码块
	public BluetoothCommEnum.POSKEYTYPE keyType;			  //密钥类型
	public int pwdLen;					  //密码长度
}
