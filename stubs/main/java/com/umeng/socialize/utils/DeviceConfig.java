// Stand-in for Umeng share (not served by any registry): the Context the app keeps here (WoDeFenXiangActivity sets it).
package com.umeng.socialize.utils;

import android.content.Context;

public class DeviceConfig {

	public static Context context;
}
