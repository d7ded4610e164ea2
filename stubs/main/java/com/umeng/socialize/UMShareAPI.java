// Stand-in for Umeng share (not served by any registry): the share service's entry point.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {

	private static UMShareAPI instance;

	public static synchronized UMShareAPI get(Context context) {
		if (instance == null) {
			instance = new UMShareAPI();
		}
		return instance;
	}

	/**
	 * Screens forward their results here. ShareAction reports its result when it hands the link to
	 * Android's share sheet, so no share waits on a result and there is nothing to deliver.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
