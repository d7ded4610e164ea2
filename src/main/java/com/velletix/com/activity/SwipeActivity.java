/*
 * Reads an amount in yuan and turns it into a whole-fen digit string. It then routes by the
 * tradetype extra: "consume" opens the card screen that matches the stored terminal_type. Any
 * other value places a QR order with the server, then opens the payment-code screen with the
 * returned link and order number. The saved bluetooth_address decides whether a Bluetooth reader
 * screen opens directly or the device picker comes first. tradetype, money and feeRate are
 * forwarded to the next screen.
 */
package com.velletix.com.activity;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.utils.L;
import com.squareup.okhttp.Request;
import com.velletix.com.R;
import com.velletix.com.utils.Constant;
import com.velletix.com.utils.OkHttpUtils;
import com.velletix.com.utils.StorageAppInfoUtil;
import com.velletix.com.utils.StorageCustomerInfoUtil;
import com.velletix.com.utils.ViewUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 输入金额：consume 进入所选终端的刷卡等待界面，weixin/zhifubao 向后台下二维码订单。
 * 金额以分（数字串）传给下一个界面。
 */
@EActivity(R.layout.activity_swipe)
public class SwipeActivity extends BaseActivity {
	@ViewById
	TextView tv_title_des;
	@ViewById
	EditText et_money;
	@Extra
	String tradetype;
	@Extra
	String feeRate;
	@Extra
	String topFeeRate;

	@AfterViews
	void init() {
		context = this;
		// Any tradetype other than "weixin" or "zhifubao", including a missing one, gets the
		// card-consumption title.
		if ("weixin".equals(tradetype)) {
			tv_title_des.setText("微信支付");
		} else if ("zhifubao".equals(tradetype)) {
			tv_title_des.setText("支付宝支付");
		} else {
			tv_title_des.setText("刷卡消费");
		}
	}

	@Click({R.id.ll_back, R.id.bt_ok})
	void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			ViewUtils.overridePendingTransitionBack(this);
			break;
		case R.id.bt_ok:
			String input = et_money.getText().toString().trim();
			// The pattern accepts digits with an optional point and fraction, or a bare fraction
			// such as ".5". So BigDecimal below never receives a sign, letters or an empty string.
			if (TextUtils.isEmpty(input) || !input.matches("\\d+\\.?\\d*|\\.\\d+")) {
				ViewUtils.makeToast(context, "请输入金额", 1000);
				return;
			}
			// 元 -> 分
			String money = new BigDecimal(input).movePointRight(2).setScale(0, RoundingMode.DOWN).toPlainString();
			if ("consume".equals(tradetype)) {
				consume(money);
			} else {
				queryOrder(money);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 与首页余额查询相同的终端类型 -> 刷卡界面选择；蓝牙终端未存地址时先去选择设备。
	 */
	private void consume(String money) {
		Intent intent = new Intent();
		String terminal_type = StorageAppInfoUtil.getInfo("terminal_type", context);
		String bluetooth_address = StorageAppInfoUtil.getInfo("bluetooth_address", context);
		String mName = StorageAppInfoUtil.getInfo("mName", context);
		// Each stored terminal_type code maps to one screen. needAddress marks the Bluetooth
		// readers that need a saved device address before they can start.
		Class<?> target;
		boolean needAddress = false;
		if ("1".equals(terminal_type)) {
			target = SwipeWaitBluetoothActivity_.class;
			needAddress = true;
		} else if ("2".equals(terminal_type)) {
			target = SwipeWaitHuiXingActivity_.class;
		} else if ("3".equals(terminal_type)) {
			target = SwipeWaitMoFangActivity_.class;
		} else if ("4".equals(terminal_type)) {
			target = SwipeWaitZhongCiBlueActivity_.class;
		} else if ("5".equals(terminal_type)) {
			target = SwipeWaitMoFangBlueActivity_.class;
			needAddress = true;
		} else if ("6".equals(terminal_type)) {
			target = SwipeWaitYiFengBlueActivity_.class;
			needAddress = true;
		} else if ("7".equals(terminal_type)) {
			target = SwipeWaitXinNuoBlueActivity_.class;
			needAddress = true;
		} else if ("8".equals(terminal_type)) {
			target = SwipeWaitBBPoseBuleActivity_.class;
		} else if ("9".equals(terminal_type)) {
			target = SwipeWaitBBPoseActivity_.class;
		} else if ("10".equals(terminal_type)) {
			target = SwipeWaitXinLianDaActivity_.class;
		} else if ("11".equals(terminal_type)) {
			target = SwipeWaitMoFangBlueNoKeyActivity_.class;
			needAddress = true;
		} else if ("12".equals(terminal_type)) {
			// 扫码终端需要系统版本高于18
			if (Build.VERSION.SDK_INT > 18) {
				target = ScanActivity.class;
			} else {
				Toast.makeText(context, "暂不支持当前系统版本", Toast.LENGTH_LONG).show();
				return;
			}
		} else if ("15".equals(terminal_type)) {
			target = SwipeWaitAnFuBlueNoKeyActivity_.class;
			needAddress = true;
		} else if ("16".equals(terminal_type)) {
			target = SwipeWaitAnFuBlueActivity_.class;
			needAddress = true;
		} else {
			// An unset or unknown terminal_type, including the unlisted 13 and 14, falls back to
			// the plain waiting screen.
			target = SwipeWaitActivity.class;
		}
		// With no saved address the device picker opens instead and still receives tradetype,
		// money and feeRate. A saved address is forwarded as "blue_address".
		if (needAddress) {
			if (TextUtils.isEmpty(bluetooth_address)) {
				target = BluetoothSelectActivity_.class;
			} else {
				intent.putExtra("blue_address", bluetooth_address);
				// Only type 7 also gets the saved mName, which SwipeWaitXinNuoBlueActivity needs
				// together with the address in order to connect.
				if ("7".equals(terminal_type)) {
					intent.putExtra("mName", mName);
				}
			}
		}
		intent.setClass(context, target);
		intent.putExtra("tradetype", tradetype);
		intent.putExtra("money", money);
		intent.putExtra("feeRate", feeRate);
		startActivity(intent);
		ViewUtils.overridePendingTransitionCome(this);
	}

	/**
	 * 二维码下单（190100），成功后打开收款二维码界面。
	 */
	private void queryOrder(final String money) {
		HashMap<Integer, String> requestData = new HashMap<Integer, String>();
		requestData.put(3, "190100");
		requestData.put(4, money);
		requestData.put(26, tradetype);
		requestData.put(42, StorageCustomerInfoUtil.getInfo("customerNum", context));
		requestData.put(59, Constant.VERSION);
		// The MAC is computed from the map as filled at this point, so a field put after this line
		// would not be part of it.
		requestData.put(64, Constant.getMacData(requestData));
		String url = Constant.getUrl(requestData);
		OkHttpUtils.getAsyn(context, url, true, new OkHttpUtils.ResultCallback<String>() {
			@Override
			public void onError(Request request, Exception e) {
				// An error message of "Canceled" shows nothing; any other error shows the
				// server-error toast.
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
						// Field "39" is the result code, and "00" means success. A missing key
						// throws JSONException, which is only printed.
						String result = responseJson.getString("39");
						if ("00".equals(result)) {
							Intent intent = new Intent(context, WoDeErWeiMaActivity_.class);
							intent.putExtra("pay_url", responseJson.getString("61"));
							intent.putExtra("orderNo", responseJson.getString("62"));
							intent.putExtra("money", money);
							intent.putExtra("tradetype", tradetype);
							intent.putExtra("feeRate", feeRate);
							// optString gives "" when "28" is absent, while a missing "61" or "62"
							// throws.
							intent.putExtra("shouXuFei", responseJson.optString("28"));
							startActivity(intent);
							ViewUtils.overridePendingTransitionCome(context);
						} else {
							// A non-success code is looked up in the app's hint table. An unknown
							// code shows the generic system-error text followed by the raw code.
							String resultValue = MyApplication.getErrorHint(result);
							if (TextUtils.isEmpty(resultValue)) {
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
}
