package com.velletix.com.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.syberex.sdk.HXPos;
import com.syberex.sdk.Util;
import com.syberex.sdk.listener.PosEvent;
import com.velletix.com.R;
import com.velletix.com.utils.CommonUtils;
import com.velletix.com.utils.Constant;
import com.velletix.com.utils.OkHttpUtils;
import com.velletix.com.utils.StorageCustomerInfoUtil;
import com.velletix.com.utils.ViewUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * 汇星音频刷卡器（终端类型2）：在耳机孔上启动SDK，刷卡后在刷卡器上输密码，
 * 再向后台发余额查询(190401)或消费(190402)。余额显示在本页，消费成功进入支付成功页；关闭时停止SDK。
 */
@EActivity(R.layout.activity_swipe_wait_hui_xing)
public class SwipeWaitHuiXingActivity extends BaseActivity implements PosEvent {
	@ViewById
	TextView tv_title_des, tv_money, tv_prompt, tv_balance;
	@ViewById
	View ll_back;

	private String tradetype, money, pan, track2;
	private boolean consume, started, closed;
	private HXPos pos;

	@AfterViews
	void init() {
		context = this;
		tradetype = getIntent().getStringExtra("tradetype");
		money = getIntent().getStringExtra("money");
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
				ViewUtils.overridePendingTransitionBack(SwipeWaitHuiXingActivity.this);
			}
		});
		// 插着的刷卡器经 OnPosConnect(true) 通知，收到后开始刷卡
		pos = HXPos.init(this, HXPos.MODE_VOC);
		pos.Start(HXPos.MODE_VOC);
	}

	@Override
	public void OnPosConnect(boolean connected) {
		if (closed) {
			return;
		}
		if (!connected) {
			started = false;
			fail(getString(R.string.hx_unplugged));
		} else if (!started) {
			started = true;
			tv_prompt.setText(R.string.hx_swipe);
			pos.SendSwipeCard(60, 0, consume ? money.getBytes() : null, consume ? "消费" : "余额查询");
		}
	}

	@Override
	public void onRecvData(int type, byte[] data) {
		if (closed) {
			return;
		}
		HXPos.PosData d = type == 0 ? HXPos.Parse(data) : null;
		if (d == null) {
			fail(getString(R.string.hx_comm_error));
		} else if (d.cmdType == HXPos.CMD_SWIPECARD && d.result == 1) {
			tv_prompt.setText(R.string.hx_swipe);
		} else if (d.result != 0) {
			fail(readerError(d.result));
		} else if (d.cmdType == HXPos.CMD_SWIPECARD) {
			if (d.cardMingWen == null || d.cd2 == null) {
				fail(getString(R.string.hx_read_fail));
				return;
			}
			pan = new String(d.cardMingWen);
			track2 = Util.B2Hex(d.cd2);
			tv_prompt.setText(R.string.hx_pin);
			pos.SendInputPass((byte) 60, HXPos.makeKeyIndex(0, 0, 0), null, HXPos.INPUTPASS_WITH_PAN_FROM_SWIPE_CARD,
					consume ? money.getBytes() : null, null);
		} else if (d.cmdType == HXPos.CMD_INPUTPASS && d.pin != null) {
			send(Util.B2Hex(d.pin));
		}
	}

	@Override
	public void OnLogInfo(String info) {
	}

	private String readerError(int result) {
		switch (result) {
		case HXPos.ERR_TIME_OUT:
			return getString(R.string.hx_timeout);
		case HXPos.ERR_USER_CANCEL:
			return getString(R.string.hx_cancelled);
		case HXPos.ERR_SWIPE_CARD:
			return getString(R.string.hx_read_fail);
		default:
			return "刷卡器错误：" + result;
		}
	}

	void fail(String text) {
		tv_prompt.setText(text);
		ViewUtils.makeToast(context, text, 1500);
	}

	/** 余额查询 190401 / 消费 190402 */
	void send(String pinBlock) {
		tv_prompt.setText(R.string.hx_sending);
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
				if (!closed && !"Canceled".equals(e.getMessage())) {
					fail(getString(R.string.server_error));
				}
			}

			@Override
			public void onResponse(String response) {
				if (closed) {
					return;
				}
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
							tv_prompt.setText(R.string.hx_balance);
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
		// 停止录音放音、恢复音量，并注销耳机插拔监听
		pos.onStop();
		pos.unHookMicPlugDetect();
		super.onDestroy();
	}
}
