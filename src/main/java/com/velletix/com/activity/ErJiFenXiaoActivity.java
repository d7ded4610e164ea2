/*
 * Screen that lists rows fetched from the server for the given rank and shows a total amount above
 * them. AndroidAnnotations injects the views and the title and rank extras, then calls init, which
 * wires the back button and calls initData. initData builds the adapter over the list field and
 * starts getData. getData fetches asynchronously and, on code "00", refills the list and refreshes
 * the adapter; otherwise it shows an error toast.
 */
package com.velletix.com.activity;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.utils.L;
import com.squareup.okhttp.Request;
import com.velletix.com.R;
import com.velletix.com.common.CommonAdapter;
import com.velletix.com.common.CommonViewHolder;
import com.velletix.com.model.ErJiFenXiaoBean;
import com.velletix.com.utils.CommonUtils;
import com.velletix.com.utils.Constant;
import com.velletix.com.utils.GsonUtil;
import com.velletix.com.utils.OkHttpUtils;
import com.velletix.com.utils.StorageCustomerInfoUtil;
import com.velletix.com.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二级分销
 */
@EActivity(R.layout.activity_er_ji_fen_xiao)
public class ErJiFenXiaoActivity extends BaseActivity {
	@ViewById
	TextView back_text;
	@ViewById
	TextView tv_title_des;// 标题
	@ViewById
	ListView lv_fenxiao;
	@ViewById
	TextView tv_zonge;

	private CommonAdapter<ErJiFenXiaoBean> adapter;
	@Extra
	String title;
	@Extra
	String rank;

	/**
	 * The list is cleared and refilled in place rather than reassigned, which keeps it the same
	 * object the adapter was built with.
	 */
	List<ErJiFenXiaoBean> list = new ArrayList<ErJiFenXiaoBean>();

	@AfterViews
	void init() {
		context = this;
		tv_title_des.setText(title);
		back_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initData();
	}

	private void initData() {
		adapter = new CommonAdapter<ErJiFenXiaoBean>(context, list, R.layout.item_erji_fenxiao) {

			@Override
			public void convert(CommonViewHolder holder, ErJiFenXiaoBean t) {
				ErJiFenXiaoBean.TradeTimeBean tradeTime = t.getTradeTime();
				if (tradeTime != null) {
					holder.setText(R.id.tv_time, CommonUtils.getDateFromFormat(tradeTime.getTime()));
				}
				holder.setText(R.id.tv_name, t.getMerchantName());
				holder.setText(R.id.tv_money, "¥" + t.getTrxAmt());
				holder.setText(R.id.tv_phone, t.getLinkPhone());
			}
		};
		lv_fenxiao.setAdapter(adapter);
		getData();
	}

	private void getData() {
		// getData creates a new local dialog on each call, separate from the inherited dialog
		// fields, and dismisses it on both the error path and the response path.
		final Dialog loadingDialog = ViewUtils.createLoadingDialog(context, "加载中...", true);
		HashMap<Integer, String> requestData = new HashMap<Integer, String>();
		String customerNum = StorageCustomerInfoUtil.getInfo("customerNum", context);
		requestData.put(3, "190902");
		requestData.put(42, customerNum);
		requestData.put(43, rank);
		requestData.put(59, Constant.VERSION);
		// Entry 64 is put after the others because Constant.getMacData reads the map as filled so
		// far.
		requestData.put(64, Constant.getMacData(requestData));
		String url = Constant.getUrl(requestData);
		loadingDialog.show();
		OkHttpUtils.getAsyn(this, url, false, new OkHttpUtils.ResultCallback<String>() {

			@Override
			public void onError(Request request, Exception e) {
				// Errors whose message is "Canceled" get no toast.
				if (!("Canceled".equals(e.getMessage()))) {
					ViewUtils.makeToast(context, context.getString(R.string.server_error), 1500);
				}
				loadingDialog.dismiss();
			}

			@Override
			public void onResponse(String response) {
				loadingDialog.dismiss();
				L.d("", "response==" + response);
				if (TextUtils.isEmpty(response)) {
					ViewUtils.makeToast(context, "服务连接异常，正在重试，请稍后", 1500);
				} else {
					try {
						JSONObject responseJson = new JSONObject(response);
						// getString throws JSONException when the key is missing, and the catch
						// below only prints it.
						String result = responseJson.getString("39");
						if ("00".equals(result)) {
							String totalJson = responseJson.getString("33");
							JSONObject totalObject = new JSONObject(totalJson);
							String trxAmt = totalObject.getString("trxAmt");
							tv_zonge.setText("累计销售总额：\u00A5" + trxAmt);
							// Old rows are cleared so that a repeated load replaces the rows
							// instead of appending to them.
							if (list.size() > 0) {
								list.clear();
							}
							// The rows arrive as a JSON string under key "7". Each element is
							// re-serialised and then converted to a bean with GsonUtil.
							String rowsJson = responseJson.getString("7");
							JSONArray jsonArray = new JSONArray(rowsJson);
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject rowObject = jsonArray.getJSONObject(i);
								ErJiFenXiaoBean bean = GsonUtil.jsonToBean(rowObject.toString(), ErJiFenXiaoBean.class);
								list.add(bean);
							}
							adapter.notifyDataSetChanged();
						} else {
							// With no hint for the code, the raw code is appended to a generic
							// message.
							String errorHint = MyApplication.getErrorHint(result);
							if (TextUtils.isEmpty(errorHint)) {
								ViewUtils.makeToast(context, "系统异常" + result, 1500);
							} else {
								ViewUtils.makeToast(context, errorHint, 1500);
							}
						}
					} catch (JSONException e) {
						// Parse failures show no toast, and any steps already done before the
						// failure stay applied.
						e.printStackTrace();
					}
				}
			}
		});

	}
}
