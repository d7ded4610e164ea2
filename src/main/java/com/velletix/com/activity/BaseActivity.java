/*
 * Base activity that subclasses extend to get a title-less window, registration with
 * ActivityManager, a Volley request queue and two loading dialogs, one cancellable and one not,
 * all set up in onCreate. The queue is stopped again in onDestroy. The back key is consumed after
 * ViewUtils.overridePendingTransitionBack runs, and other keys go to the superclass.
 */
package com.velletix.com.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.velletix.com.R;
import com.velletix.com.utils.ActivityManager;
import com.velletix.com.utils.ViewUtils;

public class BaseActivity extends FragmentActivity {
	public RequestQueue newRequestQueue;// 请求队列
	public Dialog loadingDialog;// 加载对话框
	public Dialog loadingDialogCanCancel;// 加载对话框可以手动取消
	public Activity context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature before content is set, so subclasses must call
		// super.onCreate before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ActivityManager.getInstance().add(this);
		newRequestQueue = Volley.newRequestQueue(this);
		loadingDialog = ViewUtils.createLoadingDialog(this, getString(R.string.loading_wait), false);
		loadingDialogCanCancel = ViewUtils.createLoadingDialog(this, getString(R.string.loading_wait), true);
		context = this;
	}

	@Override
	protected void onDestroy() {
		// Stops the queue's dispatcher threads, which would otherwise outlive the activity.
		newRequestQueue.stop();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is reported as handled, so the superclass never receives that key; only the other
		// keys fall through to super.onKeyDown.
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			ViewUtils.overridePendingTransitionBack(this);
			handled = true;
			break;

		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	protected void setImmerseLayout(View view) {
		// FLAG_TRANSLUCENT_STATUS is only applied from API 19 on, and older versions leave the
		// layout unchanged.
		if (Build.VERSION.SDK_INT >= 19) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			int statusBarHeight = ViewUtils.getStatusBarHeight(getBaseContext());
			// Top padding equal to the status bar height keeps the view's content from being drawn
			// under the translucent status bar, and the other three sides are set to zero.
			view.setPadding(0, statusBarHeight, 0, 0);
		}
	}

}
