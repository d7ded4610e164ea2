/*
 * Result pairing two string codes; each stays null until assigned.
 */
package com.renlario.minipos.pub;

/**
 * @设备码
 */
public class GetMTCodeResult extends BluetoothCommResult {
	public String mcode;	// 设备码
	public String tcode;	// 应用识别码
}
