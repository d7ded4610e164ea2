/*
 * Shows the saved settlement account as a one-row list, or the empty view when no account is
 * saved.
 */
package com.velletix.com.activity;

import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velletix.com.R;
import com.velletix.com.utils.StorageCustomerInfo02Util;
import com.velletix.com.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 已绑定的银行卡（保存的结算账户，中间位隐去）。
 */
@EActivity(R.layout.activity_bind_card_list)
public class BindCardListActivity extends BaseActivity {
	@ViewById
	TextView tv_title_des, tv_empty;
	@ViewById
	ListView lv_card;

	@AfterViews
	void init() {
		context = this;
		tv_title_des.setText("我的银行卡");
		List<String> cards = new ArrayList<String>();
		String bankAccount = StorageCustomerInfo02Util.getInfo("bankAccount", context);
		if (!TextUtils.isEmpty(bankAccount)) {
			// Accounts longer than 8 characters keep only their first and last 4 characters, so
			// "6222021234567890" becomes "6222 **** **** 7890"; shorter ones are shown as saved.
			if (bankAccount.length() > 8) {
				bankAccount = bankAccount.substring(0, 4) + " **** **** " + bankAccount.substring(bankAccount.length() - 4);
			}
			cards.add(bankAccount);
		}
		// With no account saved, the list stays empty and tv_empty is shown instead.
		lv_card.setEmptyView(tv_empty);
		lv_card.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, cards));
	}

	@Click(R.id.ll_back)
	void back() {
		ViewUtils.overridePendingTransitionBack(this);
	}
}
