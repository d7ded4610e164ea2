package com.renlario.minipos.pub;

/**
 * @两磁数据
 */
public class EmvTracksResult extends BluetoothCommResult {
	/**
	 * All four strings stay null until assigned; check before use.
	 */
	public String pan; 			// 帐号
	public String expridDate; 	// 有效期
	public String panserial; 	// 卡片序列号
	public String Track2; 		// 二磁数据
}
