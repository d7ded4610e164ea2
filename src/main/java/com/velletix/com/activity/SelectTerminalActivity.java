/*
 * Shows the reader types as a list and saves the chosen one's code under "terminal_type".
 * SwipeActivity.consume reads that key to pick the card screen. Tapping a row saves and closes the
 * screen; the back bar leaves without saving.
 */
package com.velletix.com.activity;

import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velletix.com.R;
import com.velletix.com.utils.StorageAppInfoUtil;
import com.velletix.com.utils.ViewUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;

/**
 * 选择终端类型（首页按 terminal_type 选择刷卡界面），点选后保存并返回。
 */
@EActivity(R.layout.activity_select_terminal)
public class SelectTerminalActivity extends BaseActivity {
	@ViewById
	TextView tv_title_des;
	@ViewById
	ListView lv_terminal;

	/**
	 * Parallel to names by index: row i stores types[i], so both arrays must keep the same length
	 * and order. The codes skip 13 and 14, so the thirteenth row (index 12) stores "15".
	 */
	private String[] types = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "15", "16"};
	private String[] names = {"蓝牙刷卡器", "汇兴音频刷卡器", "摩方刷卡器", "中磁蓝牙刷卡器", "摩方蓝牙刷卡器",
			"易丰蓝牙刷卡器", "新诺蓝牙刷卡器", "BBPOS蓝牙刷卡器", "BBPOS音频刷卡器", "新联达刷卡器",
			"摩方2.0蓝牙刷卡器", "扫码终端", "安付蓝牙刷卡器（无键盘）", "安付蓝牙刷卡器"};

	@AfterViews
	void init() {
		context = this;
		tv_title_des.setText("选择终端");
		lv_terminal.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@ItemClick(R.id.lv_terminal)
	void selectTerminal(int position) {
		StorageAppInfoUtil.putInfo(context, "terminal_type", types[position]);
		finish();
	}

	@Click(R.id.ll_back)
	void back() {
		ViewUtils.overridePendingTransitionBack(this);
	}
}
