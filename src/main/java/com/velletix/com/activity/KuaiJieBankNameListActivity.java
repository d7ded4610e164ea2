/*
 * Lets the user pick a bank from a fixed list of names and hands the choice back to the caller.
 * onCreate fills a ListView from datas through a simple ArrayAdapter. A tap returns the chosen
 * name under "selectBankname" with RESULT_OK and finishes, and the back row leaves through the
 * transition helper. The caller has to start this screen for a result to read the choice.
 */
package com.velletix.com.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velletix.com.R;
import com.velletix.com.utils.CommonUtils;
import com.velletix.com.utils.ViewUtils;

import java.util.ArrayList;

public class KuaiJieBankNameListActivity extends BaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener{

	/**
	 * The adapter shows these names in this order, and onItemClick indexes this same array by the
	 * tapped position, so both must keep using one array.
	 */
	private String[] datas = {"北京银行","光大银行","广发银行","建设银行","平安银行","浦发银行",
			"邮政储蓄银行","招商银行","中国工商银行","中国银行","中信银行","上海银行",
			"杭州银行","中国农业银行","兴业银行","中国民生银行","华夏银行","宁波银行",
			"包商银行","盛京银行","南京银行"};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bank_name_list);
		findViewById(R.id.ll_back).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title_des)).setText("银行列表");
		ListView lv_banklist = (ListView) findViewById(R.id.lv_banklist);
		lv_banklist.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, datas));
		lv_banklist.setOnItemClickListener(this);
	}

	private ArrayList<String> list;
	/**
	 * 侦听ListView条目的事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position comes from the adapter built on datas, so it lies in 0 to 20 for the 21 names.
		String selectBankname = datas[position];
		Intent intent = new Intent();
		intent.putExtra("selectBankname", selectBankname);
		setResult(RESULT_OK, intent);
		KuaiJieBankNameListActivity.this.finish();
	}

	@Override
	public void onClick(View v) {
		// A click that comes too soon after the previous one is dropped, so a double tap cannot
		// trigger the back transition twice.
		if(CommonUtils.isFastDoubleClick()){
			return;
		}
		switch (v.getId()) {
		case R.id.ll_back:
			ViewUtils.overridePendingTransitionBack(KuaiJieBankNameListActivity.this);
			break;
		default:
			break;
		}
	}
}
