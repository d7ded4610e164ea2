/*
 * Account management tab. After view injection it requests today's total received amount and shows
 * it in tv_top, hides the settings and notification icons, and routes both buttons to this
 * fragment's onClick. A stored freezeStatus of "10D" sets recheck. When recheck is set, a review
 * notice dialog appears and both buttons show a toast instead of opening a screen. The stored
 * source value decides which trade-list screen opens.
 */
package com.velletix.com.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velletix.com.R;
import com.velletix.com.utils.CommonUtils;
import com.velletix.com.utils.Constant;
import com.velletix.com.utils.LogUtil;
import com.velletix.com.utils.MyAsyncTask;
import com.velletix.com.utils.StorageCustomerInfo02Util;
import com.velletix.com.utils.StorageCustomerInfoUtil;
import com.velletix.com.utils.StringUtil;
import com.velletix.com.utils.ViewUtils;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.fragment_zhanghu)
public class ZhangHuFragment extends Fragment implements View.OnClickListener {
	@ViewById
	Button ll_realtime;
	@ViewById
	Button ll_tradelist;
	@ViewById
	TextView tv_top;
	private Dialog checkDialog;
	private Button dialog_confirmBt;
	private TextView dialog_title_text;
	private boolean recheck = false;
	private String freezeStatus;
	private String source = "APP";

	@ViewById
	TextView tv_title_des;
	@ViewById
	ImageView iv_notification;
	@ViewById
	ImageView setting;

	@AfterViews
	void init() {
		// The request is started first; its result arrives later in the callback and only then
		// updates tv_top.
		getTodayMoney();
		tv_title_des.setText("账户管理");
		setting.setVisibility(View.GONE);
		iv_notification.setVisibility(View.GONE);
		ll_tradelist.setOnClickListener(this);
		ll_realtime.setOnClickListener(this);
		// The "APP" default is replaced by the stored value; any value other than exactly "APP"
		// later routes the trade list to QueryOldActivity.
		source = StorageCustomerInfo02Util.getInfo("source", getActivity());
		freezeStatus = StorageCustomerInfo02Util.getInfo("freezeStatus", getActivity());
		// equals is called on the literal, so a null freezeStatus just leaves recheck false.
		if ("10D".equals(freezeStatus)) {
			recheck = true;
			checkDialog();
		}
	}

	/**
	 * 获取当日收款总金额
	 */
	private void getTodayMoney() {
		String customerNo = StorageCustomerInfoUtil.getInfo("customerNum", getActivity());
		// Fields are keyed by number: 42 carries the customer number and 59 the app version. Field
		// 64 is a MAC computed from the map as it stands, so it must be put after every other
		// field.
		HashMap<Integer, String> requestData = new HashMap<Integer, String>();
		requestData.put(0, "0700");
		requestData.put(3, "190978");
		requestData.put(9, "00000000");
		requestData.put(42, customerNo);
		requestData.put(59, Constant.VERSION);
		requestData.put(60, "03000001010");
		requestData.put(64, Constant.getMacData(requestData));
		String url = Constant.getUrl(requestData);
		LogUtil.syso("url:" + url);
		MyAsyncTask myAsyncTask = new MyAsyncTask(new MyAsyncTask.LoadResourceCall() {

			@Override
			public void isLoadingContent() {

			}

			@Override
			public void isLoadedContent(String content) {
				LogUtil.syso("content==" + content);
				// An empty response shows the server error toast and leaves tv_top unchanged.
				if (StringUtil.isEmpty(content)) {
					ViewUtils.makeToast(getActivity(),
							getString(R.string.server_error), 1500);
				} else {
					try {
						JSONObject obj = new JSONObject(content);
						String result = (String) obj.get("39");
						// Field "39" is the result code; any code but "00" shows its message from
						// responseCodeMap.
						String resultValue = MyApplication.responseCodeMap.get(result);
						if ("00".equals(result)) {
							String tradeHistory = (String) obj.get("57");
							// Field "57" is a JSON array string, and only its first element is
							// read. With [{"todayAmount":"1200"}], tv_top shows
							// CommonUtils.format("1200"). Without todayAmount, tv_top is left as
							// it was.
							JSONObject todayEntry = (JSONObject) new JSONArray(
									tradeHistory).get(0);
							if (todayEntry.has("todayAmount")) {
								String todayAmount = todayEntry
										.getString("todayAmount");
								tv_top.setText((CommonUtils.format(todayAmount)));
							}
							LogUtil.syso("tradeHistory===" + tradeHistory);
							Message.obtain().what = 0;
						} else {
							ViewUtils.makeToast(getActivity(), resultValue, 1500);
						}
					} catch (JSONException e) {
						// A parse failure is only printed; no toast is shown and tv_top keeps its
						// text.
						e.printStackTrace();
					}
				}
			}
		});
		myAsyncTask.execute(url);
		LogUtil.d("TAG", "url==" + url);
	}

	private void checkDialog() {
		// Only the left button is visible, and touching outside does not close the dialog. The
		// button closes it only while its text is exactly "确定".
		checkDialog = new Dialog(getActivity(), R.style.MyProgressDialog);
		checkDialog.setContentView(R.layout.chose_dialog_upload);
		checkDialog.setCanceledOnTouchOutside(false);
		dialog_confirmBt = (Button) checkDialog.findViewById(R.id.left_bt);
		Button right_bt = (Button) checkDialog.findViewById(R.id.right_bt);
		right_bt.setVisibility(View.GONE);
		dialog_title_text = (TextView) checkDialog.findViewById(R.id.title_text);
		dialog_title_text.setText("您的信息已经重新提交，我们正在加紧审核，请稍侯");
		dialog_confirmBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String confirmBt_des = dialog_confirmBt.getText().toString();
				if ("确定".equals(confirmBt_des)) {
					checkDialog.dismiss();
				}
			}
		});
		checkDialog.show();
	}

	// 交易明细，实时查询
	@Override
	public void onClick(View v) {
		// Taps that CommonUtils.isFastDoubleClick treats as rapid repeats are dropped, so one tap
		// does not start a screen twice.
		if (!CommonUtils.isFastDoubleClick()) {
			Intent intent_realtime = null;
			Intent intent_tradelist = null;
			switch (v.getId()) {
			case R.id.ll_tradelist:
				// While recheck is set, the toast repeats the dialog's review notice and no screen
				// opens; the same rule guards the real-time query below.
				if (recheck) {
					ViewUtils.makeToast(getActivity(),
							"您的信息已经重新提交，我们正在加紧审核，请稍侯", 1500);
				} else {

					intent_tradelist = new Intent();
					if (!"APP".equals(source)) {
						intent_tradelist.setClass(getActivity(),
								QueryOldActivity.class);
					} else {
						intent_tradelist.setClass(getActivity(),
								QueryActivity.class);
					}
					startActivity(intent_tradelist);
					ViewUtils.overridePendingTransitionCome(getActivity());
				}
				break;
			// 实时查询
			case R.id.ll_realtime:
				if (recheck) {
					ViewUtils.makeToast(getActivity(),
							"您的信息已经重新提交，我们正在加紧审核，请稍侯", 1500);
				} else {
					intent_realtime = new Intent();
					intent_realtime.setClass(getActivity(), RealTimeActivity.class);
					startActivity(intent_realtime);
					ViewUtils.overridePendingTransitionCome(getActivity());
				}
				break;
			}
		}
	}

}
