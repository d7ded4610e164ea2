package com.velletix.com.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.renlario.minipos.pub.BluetoothCommEnum;
import com.renlario.minipos.pub.BluetoothControler;
import com.renlario.minipos.pub.ExecutEmvResult;
import com.renlario.minipos.pub.InputPinResult;
import com.renlario.minipos.pub.OpenCardReaderResult;
import com.renlario.minipos.pub.ReadMagcardResult;
import com.squareup.okhttp.Request;
import com.velletix.com.R;
import com.velletix.com.utils.CommonUtils;
import com.velletix.com.utils.Constant;
import com.velletix.com.utils.OkHttpUtils;
import com.velletix.com.utils.StorageCustomerInfoUtil;
import com.velletix.com.utils.ViewUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * 信诺 XN80 蓝牙读卡器（终端类型7）：连接读卡器，刷磁条卡或走IC卡EMV流程，在读卡器上输密码，
 * 再向后台发余额查询(190401)或消费(190402)。余额显示在本页，消费成功进入支付成功页；关闭时断开读卡器。
 */
@EActivity(R.layout.activity_swipe_wait_xin_nuo_blue)
public class SwipeWaitXinNuoBlueActivity extends BaseActivity {
	@ViewById
	TextView tv_title_des, tv_money, tv_prompt, tv_balance;
	@ViewById
	View ll_back;

	private String tradetype, money, blue_address, mName;
	private boolean consume;
	// SDK的蓝牙服务是进程内单例，只交给它应用的Context
	private Context appContext;
	private volatile boolean closed;

	@AfterViews
	void init() {
		context = this;
		appContext = getApplicationContext();
		tradetype = getIntent().getStringExtra("tradetype");
		money = getIntent().getStringExtra("money");
		blue_address = getIntent().getStringExtra("blue_address");
		mName = getIntent().getStringExtra("mName");
		consume = "consume".equals(tradetype);
		tv_title_des.setText(consume ? "刷卡消费" : "余额查询");
		if (consume) {
			tv_money.setText("金额：¥" + CommonUtils.format(money));
		} else {
			tv_money.setVisibility(View.GONE);
		}
		ll_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtils.overridePendingTransitionBack(SwipeWaitXinNuoBlueActivity.this);
			}
		});
		readCard();
	}

	/** 连接、读卡、输密码；在后台线程里依次调用读卡器 */
	@Background
	void readCard() {
		if (TextUtils.isEmpty(blue_address) || TextUtils.isEmpty(mName)
				|| !BluetoothControler.connectPosEx2(appContext, blue_address, mName).bConnected) {
			fail(getString(R.string.xn_connect_fail));
			return;
		}
		long amount = consume ? Long.parseLong(money) : 0;
		prompt(getString(R.string.xn_swipe));
		OpenCardReaderResult open = BluetoothControler.OpenCardReader(appContext, consume ? "消费" : "余额查询", amount, 60,
				BluetoothCommEnum.OPENCARDTYPE.COMBINED, getString(R.string.xn_swipe));
		if (open.commResult != BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR) {
			fail(readerError(open.commResult));
			return;
		}
		String pan, track2;
		InputPinResult pin;
		if (open.cardType == BluetoothCommEnum.SWIPECARDTYPE.MAGCARD) {
			ReadMagcardResult mag = BluetoothControler.ReadMagcard(appContext, BluetoothCommEnum.READCARDTRACK.TRACK2,
					BluetoothCommEnum.PANMASK.NOMASK);
			if (mag.commResult != BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR || !mag.readResult) {
				fail(getString(R.string.xn_read_fail));
				return;
			}
			pan = mag.sPan;
			track2 = mag.sTrack2;
			prompt(getString(R.string.xn_pin));
			pin = BluetoothControler.InputPin(appContext, (byte) 6, (byte) 60, pan);
		} else if (open.cardType == BluetoothCommEnum.SWIPECARDTYPE.ICCARD) {
			prompt(getString(R.string.xn_ic_reading));
			// 联机交易：EMV流程里读卡号、二磁等效数据，并在读卡器上输入联机密码
			ExecutEmvResult emv = BluetoothControler.ExecutEmv(appContext, amount, 0,
					consume ? BluetoothCommEnum.TRANSTYPE.FUNC_SALE : BluetoothCommEnum.TRANSTYPE.FUNC_BALANCE,
					BluetoothCommEnum.ECASHPERMIT.FORBIT, BluetoothCommEnum.EMVEXECTYPE.FULL,
					BluetoothCommEnum.FORCEONLINE.YES, null, 6, 60);
			if (!emv.emvResult || emv.pinResult == null || emv.tracksResult.Track2 == null) {
				fail(emv.commResult == BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR ? getString(R.string.xn_read_fail)
						: readerError(emv.commResult));
				return;
			}
			pan = emv.tracksResult.pan;
			track2 = emv.tracksResult.Track2.toUpperCase().replace('D', '=');
			pin = emv.pinResult;
		} else {
			fail(getString(R.string.xn_cancelled));
			return;
		}
		if (pin.commResult != BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR) {
			fail(readerError(pin.commResult));
			return;
		}
		if (pin.keyType != BluetoothCommEnum.POSKEYTYPE.OK) {
			fail(getString(R.string.xn_cancelled));
			return;
		}
		StringBuilder pinBlock = new StringBuilder();
		for (byte b : pin.pinBlock) {
			pinBlock.append(String.format("%02X", b & 0xff));
		}
		send(pan, track2, pinBlock.toString());
	}

	private String readerError(BluetoothCommEnum.BLUETOOTHCOMMRET ret) {
		switch (ret) {
		case TIMEOUT:
			return "读卡器响应超时";
		case CANCEL:
			return getString(R.string.xn_cancelled);
		case CONNFAIL:
		case CONNDISCONNECT:
			return "读卡器未连接";
		default:
			return "读卡器错误：" + ret;
		}
	}

	@UiThread
	void prompt(String text) {
		tv_prompt.setText(text);
	}

	@UiThread
	void fail(String text) {
		if (closed) {
			return;
		}
		tv_prompt.setText(text);
		ViewUtils.makeToast(context, text, 1500);
	}

	/** 余额查询 190401 / 消费 190402 */
	@UiThread
	void send(String pan, String track2, String pinBlock) {
		if (closed) {
			return;
		}
		tv_prompt.setText(R.string.xn_sending);
		HashMap<Integer, String> requestData = new HashMap<Integer, String>();
		requestData.put(2, pan);
		requestData.put(3, consume ? "190402" : "190401");
		if (consume) {
			requestData.put(4, money);
		}
		requestData.put(35, track2);
		requestData.put(42, StorageCustomerInfoUtil.getInfo("customerNum", context));
		requestData.put(52, pinBlock);
		requestData.put(59, Constant.VERSION);
		// 校验码
		requestData.put(64, Constant.getMacData(requestData));
		OkHttpUtils.getAsyn(this, Constant.getUrl(requestData), true, new OkHttpUtils.ResultCallback<String>() {
			@Override
			public void onError(Request request, Exception e) {
				if (!"Canceled".equals(e.getMessage())) {
					fail(getString(R.string.server_error));
				}
			}

			@Override
			public void onResponse(String response) {
				if (TextUtils.isEmpty(response)) {
					fail("服务连接异常，请稍后再试");
					return;
				}
				try {
					JSONObject json = new JSONObject(response);
					String str39 = json.getString("39");
					if ("00".equals(str39)) {
						if (consume) {
							Intent intent = new Intent(context, PaySuccessActivity.class);
							intent.putExtra("money", money);
							startActivity(intent);
							finish();
						} else {
							tv_prompt.setText(R.string.xn_balance);
							tv_balance.setText("¥" + CommonUtils.format(json.getString("54")));
						}
					} else {
						String resultValue = MyApplication.getErrorHint(str39);
						fail(TextUtils.isEmpty(resultValue) ? "系统异常" + str39 : resultValue);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					fail(getString(R.string.server_error));
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		closed = true;
		// 结束正在等待读卡器的调用，再在后台断开（BLE断开要等1.5秒）
		final Context ctx = getApplicationContext();
		BluetoothControler.CancelComm(ctx);
		new Thread(new Runnable() {
			@Override
			public void run() {
				BluetoothControler.disconnectPos(ctx);
			}
		}).start();
		super.onDestroy();
	}
}
