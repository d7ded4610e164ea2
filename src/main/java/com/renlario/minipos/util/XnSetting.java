/*
 * Holds mutable static settings shared app-wide, with defaults applied at class load.
 */
package com.renlario.minipos.util;

public class XnSetting {
	public static byte ID = 0x0;// 校验ID 默认为0
	public static int BlueToothCommType = 1;
	public static int nSupportDeviceCount = 2;// 最多支持的外部设备数
	public static String BM77_DEVICE_TYPE="XN80-";
}
