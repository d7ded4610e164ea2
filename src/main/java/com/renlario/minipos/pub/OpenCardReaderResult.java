/*
 * Result reporting the card type seen by the reader.
 */
package com.renlario.minipos.pub;

/**
 * @开卡器返回数据
 */
public class OpenCardReaderResult  extends BluetoothCommResult {
	/**
	 * Null until assigned.
	 */
	public BluetoothCommEnum.SWIPECARDTYPE cardType;	//卡类型
}
