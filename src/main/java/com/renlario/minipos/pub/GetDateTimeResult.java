/*
 * Result that carries a date and time as one text string.
 */
package com.renlario.minipos.pub;

/**
 * @获取时间返回数据
 */
public class GetDateTimeResult extends BluetoothCommResult {
	public String datetime;	// 时间字符串
}
