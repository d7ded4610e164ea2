/*
 * Shared base for the reader screens. Subclasses drive their own reader, call fail on errors, and
 * call send once the card number, track 2 and PIN block are known. Both methods post to the main
 * thread and drop their work once closed is set, so reader callbacks after onDestroy change
 * nothing. request builds the server call and shows the outcome in tv_prompt, in tv_balance or by
 * opening the payment-success screen.
 */
package com.velletix.com.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.velletix.com.R;
import com.velletix.com.utils.CommonUtils;
import com.velletix.com.utils.Constant;
import com.velletix.com.utils.OkHttpUtils;
import com.velletix.com.utils.StorageCustomerInfoUtil;
import com.velletix.com.utils.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * 读卡器刷卡界面的共用部分（信诺、汇兴、中磁）：交易类型与金额，读到的卡号、二磁和密码块发给后台，
 * 余额查询(190401)显示余额，消费(190402)成功进入支付成功页；失败显示在提示行。
 */
public abstract class SwipeWaitReaderActivity extends BaseActivity {
	protected String money;
	protected boolean consume;
	/**
	 * Set on the main thread in onDestroy but read from reader and background threads, hence
	 * volatile. Every UI update checks it first.
	 */
	protected volatile boolean closed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		money = getIntent().getStringExtra("money");
		// Any tradetype other than "consume", including none, runs as a balance query with no
		// amount.
		consume = "consume".equals(getIntent().getStringExtra("tradetype"));
	}

	/** 标题、金额和返回 */
	protected void showTrade() {
		((TextView) findViewById(R.id.tv_title_des)).setText(consume ? "刷卡消费" : "余额查询");
		TextView tv_money = (TextView) findViewById(R.id.tv_money);
		if (consume) {
			tv_money.setText("金额：¥" + CommonUtils.format(money));
		} else {
			tv_money.setVisibility(View.GONE);
		}
		findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtils.overridePendingTransitionBack(SwipeWaitReaderActivity.this);
			}
		});
	}

	/** 在主线程显示失败原因 */
	void fail(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (closed) {
					return;
				}
				((TextView) findViewById(R.id.tv_prompt)).setText(text);
				ViewUtils.makeToast(context, text, 1500);
			}
		});
	}

	/** 余额查询 190401 / 消费 190402 */
	void send(final String pan, final String track2, final String pinBlock) {
		// Posting to the main thread lets subclasses call this from SDK or background threads,
		// since request touches views.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!closed) {
					request(pan, track2, pinBlock);
				}
			}
		});
	}

	private void request(String pan, String track2, String pinBlock) {
		((TextView) findViewById(R.id.tv_prompt)).setText(R.string.reader_sending);
		HashMap<Integer, String> requestData = new HashMap<Integer, String>();
		requestData.put(2, pan);
		requestData.put(3, consume ? "190402" : "190401");
		if (consume) {
			// Only a consume sends the amount field; a balance query leaves it out.
			requestData.put(4, money);
		}
		requestData.put(35, track2);
		requestData.put(42, StorageCustomerInfoUtil.getInfo("customerNum", context));
		requestData.put(52, pinBlock);
		requestData.put(59, Constant.VERSION);
		// 校验码
		requestData.put(64, Constant.getMacData(requestData));
		OkHttpUtils.getAsyn(this, Constant.getUrl(requestData), true, new OkHttpUtils.ResultCallback<String>() {
			@Override
			public void onError(Request request, Exception e) {
				if (!"Canceled".equals(e.getMessage())) {
					fail(getString(R.string.server_error));
				}
			}

			@Override
			public void onResponse(String response) {
				if (TextUtils.isEmpty(response)) {
					fail("服务连接异常，请稍后再试");
					return;
				}
				try {
					JSONObject json = new JSONObject(response);
					String result = json.getString("39");
					// closed is checked after parsing but before any view change, so a response
					// arriving after the screen closed is dropped.
					if (closed) {
						return;
					}
					if ("00".equals(result)) {
						if (consume) {
							Intent intent = new Intent(context, PaySuccessActivity.class);
							intent.putExtra("money", money);
							startActivity(intent);
							// The waiting screen finishes, so going back from the success screen
							// does not return to it.
							finish();
						} else {
							((TextView) findViewById(R.id.tv_prompt)).setText(R.string.reader_balance);
							((TextView) findViewById(R.id.tv_balance)).setText("¥" + CommonUtils.format(json.getString("54")));
						}
					} else {
						String resultValue = MyApplication.getErrorHint(result);
						fail(TextUtils.isEmpty(resultValue) ? "系统异常" + result : resultValue);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A body without "39", or a balance reply without "54", lands here and shows
					// the server-error text.
					fail(getString(R.string.server_error));
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Set before super.onDestroy, so callbacks racing with teardown already see it.
		closed = true;
		super.onDestroy();
	}
}
