// Stand-in for Umeng share (not served by any registry): WeChat's callback screen. Shares go through Android's share sheet here, so no WeChat reply ever comes to deliver: it closes at once.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
