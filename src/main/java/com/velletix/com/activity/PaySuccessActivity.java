/*
 * Shows the paid amount from the "money" extra, and the button returns to the home screen.
 */
package com.velletix.com.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velletix.com.R;
import com.velletix.com.utils.CommonUtils;

/**
 * 支付成功：显示金额（extra money，单位分），按钮回到首页。
 */
public class PaySuccessActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_success);
		((TextView) findViewById(R.id.tv_title_des)).setText("支付成功");
		((TextView) findViewById(R.id.tv_money)).setText("¥" + CommonUtils.format(getIntent().getStringExtra("money")));
		findViewById(R.id.bt_back_home).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bt_back_home) {
			Intent intent = new Intent(this, ShouYeActivity_.class);
			// CLEAR_TOP with SINGLE_TOP brings an existing home screen to the front and closes the
			// screens above it, instead of creating a second home screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		}
	}
}
