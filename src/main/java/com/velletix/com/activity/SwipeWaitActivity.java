/*
 * Plain waiting screen that shows the trade and talks to no reader. It reads tradetype, money and
 * blue_address from the launching intent. The subclassed terminal types use it, and SwipeActivity
 * falls back to it for unknown types.
 */
package com.velletix.com.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.velletix.com.R;
import com.velletix.com.utils.CommonUtils;
import com.velletix.com.utils.ViewUtils;

/**
 * 刷卡等待界面（读卡器 SDK 不在本工程中的终端共用）：标题随交易类型，显示金额、设备地址与刷卡提示。
 */
public class SwipeWaitActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_swipe_wait);
		findViewById(R.id.ll_back).setOnClickListener(this);
		String tradetype = getIntent().getStringExtra("tradetype");
		String money = getIntent().getStringExtra("money");
		String blue_address = getIntent().getStringExtra("blue_address");
		((TextView) findViewById(R.id.tv_title_des)).setText("querybalance".equals(tradetype) ? "余额查询" : "刷卡消费");
		TextView tv_money = (TextView) findViewById(R.id.tv_money);
		// A missing amount or address hides its row rather than showing an empty label.
		if (TextUtils.isEmpty(money)) {
			tv_money.setVisibility(View.GONE);
		} else {
			tv_money.setText("金额：¥" + CommonUtils.format(money));
		}
		TextView tv_address = (TextView) findViewById(R.id.tv_address);
		if (TextUtils.isEmpty(blue_address)) {
			tv_address.setVisibility(View.GONE);
		} else {
			tv_address.setText("设备地址：" + blue_address);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ll_back) {
			ViewUtils.overridePendingTransitionBack(this);
		}
	}
}
