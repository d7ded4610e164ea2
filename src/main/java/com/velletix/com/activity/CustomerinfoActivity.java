/*
 * Fills a read-only merchant details screen from two stored-info utilities and the isInfoComplete
 * extra, and offers only a back button.
 */
package com.velletix.com.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velletix.com.R;
import com.velletix.com.utils.StorageCustomerInfo02Util;
import com.velletix.com.utils.StorageCustomerInfoUtil;
import com.velletix.com.utils.ViewUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 商户信息：显示保存的商户资料及实名资料是否完整（extra isInfoComplete）。
 */
public class CustomerinfoActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customerinfo);
		findViewById(R.id.ll_back).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title_des)).setText("商户信息");
		// Number, name and rate come from StorageCustomerInfoUtil, while phone and bank account
		// come from StorageCustomerInfo02Util; the keys must match the ones those stores were
		// written with.
		String customerName = StorageCustomerInfoUtil.getInfo("customerName", this);
		try {
			// 商户名称以 URL 编码保存
			customerName = URLDecoder.decode(customerName, "utf-8");
		} catch (UnsupportedEncodingException e) {
			// If decoding throws, customerName keeps the stored, still encoded value.
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.tv_customer_num)).setText("商户编号：" + StorageCustomerInfoUtil.getInfo("customerNum", this));
		((TextView) findViewById(R.id.tv_customer_name)).setText("商户名称：" + customerName);
		((TextView) findViewById(R.id.tv_phone)).setText("手机号码：" + StorageCustomerInfo02Util.getInfo("phone", this));
		((TextView) findViewById(R.id.tv_feilv)).setText("费        率：" + StorageCustomerInfoUtil.getInfo("feilv", this));
		((TextView) findViewById(R.id.tv_bank_account)).setText("结算账户：" + StorageCustomerInfo02Util.getInfo("bankAccount", this));
		// A missing extra counts as incomplete, so callers must pass true explicitly.
		boolean isInfoComplete = getIntent().getBooleanExtra("isInfoComplete", false);
		((TextView) findViewById(R.id.tv_info_complete)).setText(isInfoComplete ? "实名认证：已完成" : "实名认证：资料不完整");
	}

	@Override
	public void onClick(View v) {
		// Only the back row is registered with this listener.
		if (v.getId() == R.id.ll_back) {
			ViewUtils.overridePendingTransitionBack(this);
		}
	}
}
