/*
 * Tracks headset plug broadcasts and publishes the result to the HXPos singleton and its handler.
 * An intent with a missing "state" extra counts as unplugged.
 */
package com.syberex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 耳机插拔监听：音频刷卡器插在耳机孔上，插入/拔出时更新 HXPos.headPhonePluged 并发消息 20/21。
 */
public class HeadPhoneService extends BroadcastReceiver {
	public static boolean registed = false;
	/** Time (ms) of the last insertion; the first send waits 800 ms after it. */
	public static long PosInsertTime = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		HXPos pos = HXPos.getObj();
		// Does nothing until HXPos has an instance, and ignores every other broadcast.
		if (pos == null || !Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()))
			return;
		if (intent.getIntExtra("state", 0) == 1) {
			pos.headPhonePluged = true;
			PosInsertTime = System.currentTimeMillis();
			HXPos.mHnd.sendEmptyMessage(HXPos.MSG_POS_PLUGGED);
		} else {
			pos.headPhonePluged = false;
			HXPos.mHnd.sendEmptyMessage(HXPos.MSG_POS_UNPLUGGED);
		}
	}
}
