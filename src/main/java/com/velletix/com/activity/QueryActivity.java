/*
 * Fetches the merchant's trade list once on creation and shows it. getData sends the request map,
 * and the callback parses the array held in response field "57" into JSONObjects. The adapter maps
 * each object's type and status codes to display text.
 */
package com.velletix.com.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.utils.L;
import com.squareup.okhttp.Request;
import com.velletix.com.R;
import com.velletix.com.common.CommonAdapter;
import com.velletix.com.common.CommonViewHolder;
import com.velletix.com.utils.CommonUtils;
import com.velletix.com.utils.Constant;
import com.velletix.com.utils.OkHttpUtils;
import com.velletix.com.utils.StorageCustomerInfoUtil;
import com.velletix.com.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 交易查询：向后台取商户的交易列表（190200）。RealTimeActivity、QueryOldActivity 是同一界面。
 */
public class QueryActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Shared with the adapter; it is refilled in place and the adapter is told to redraw.
	 */
	private List<JSONObject> list = new ArrayList<JSONObject>();
	private CommonAdapter<JSONObject> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query);
		findViewById(R.id.ll_back).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title_des)).setText("交易查询");
		adapter = new CommonAdapter<JSONObject>(context, list, R.layout.item_trade) {
			@Override
			public void convert(CommonViewHolder holder, JSONObject t) {
				// optString and optLong never throw, so a missing key shows as empty text, or as
				// time 0.
				holder.setText(R.id.tv_trade_type, tradeTypeName(t.optString("tradeType")));
				holder.setText(R.id.tv_trade_money, "¥" + CommonUtils.format(t.optString("trxAmt")));
				holder.setText(R.id.tv_trade_time, CommonUtils.getDateFromFormat(t.optLong("tradeTime")));
				holder.setText(R.id.tv_order_no, "订单号：" + t.optString("orderNo"));
				holder.setText(R.id.tv_trade_status, statusName(t.optString("status")));
			}
		};
		((ListView) findViewById(R.id.lv_trade)).setAdapter(adapter);
		getData();
	}

	private static String tradeTypeName(String tradeType) {
		if ("consume".equals(tradeType)) {
			return "刷卡消费";
		} else if ("weixin".equals(tradeType)) {
			return "微信支付";
		} else if ("zhifubao".equals(tradeType)) {
			return "支付宝支付";
		} else if ("quickpay".equals(tradeType)) {
			return "快捷支付";
		}
		// Unknown types fall through unchanged, so a new type such as "unionpay" shows its raw
		// code.
		return tradeType;
	}

	private static String statusName(String status) {
		if ("00".equals(status)) {
			return "交易成功";
		} else if ("08".equals(status)) {
			return "等待支付";
		} else if ("09".equals(status)) {
			return "交易失败";
		}
		// Statuses use the same fallback: any code other than 00, 08 or 09 is shown as received.
		return status;
	}

	private void getData() {
		HashMap<Integer, String> requestData = new HashMap<Integer, String>();
		requestData.put(3, "190200");
		requestData.put(42, StorageCustomerInfoUtil.getInfo("customerNum", context));
		requestData.put(59, Constant.VERSION);
		// Put last because getMacData is given the map as filled so far.
		requestData.put(64, Constant.getMacData(requestData));
		String url = Constant.getUrl(requestData);
		OkHttpUtils.getAsyn(context, url, true, new OkHttpUtils.ResultCallback<String>() {
			@Override
			public void onError(Request request, Exception e) {
				// A "Canceled" error stays silent; any other failure shows the server error text.
				if (!"Canceled".equals(e.getMessage())) {
					ViewUtils.makeToast(context, context.getString(R.string.server_error), 1500);
				}
			}

			@Override
			public void onResponse(String response) {
				L.d("", "response==" + response);
				if (TextUtils.isEmpty(response)) {
					ViewUtils.makeToast(context, "服务连接异常，正在重试，请稍后", 1500);
				} else {
					try {
						JSONObject responseJson = new JSONObject(response);
						String result = responseJson.getString("39");
						if ("00".equals(result)) {
							// The old list is cleared only on success, so a failed query leaves
							// the current rows in place.
							list.clear();
							// Field 57 holds the trades as a JSON array inside a string, hence the
							// second parse; a missing or malformed value throws JSONException,
							// which is only printed.
							JSONArray jsonArray = new JSONArray(responseJson.getString("57"));
							for (int i = 0; i < jsonArray.length(); i++) {
								list.add(jsonArray.getJSONObject(i));
							}
							adapter.notifyDataSetChanged();
						} else {
							String resultValue = MyApplication.getErrorHint(result);
							if (TextUtils.isEmpty(resultValue)) {
								// Codes without a hint show "系统异常" followed by the code.
								ViewUtils.makeToast(context, "系统异常" + result, 1500);
							} else {
								ViewUtils.makeToast(context, resultValue, 1500);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ll_back) {
			ViewUtils.overridePendingTransitionBack(this);
		}
	}
}
