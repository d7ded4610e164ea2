/*
 * Drives the audio-jack reader through HXPos callbacks. init starts the SDK, and the first
 * OnPosConnect(true) sends the swipe command. onRecvData then moves from the swipe result to PIN
 * entry. It finally hands the card number, hex track 2 and hex PIN block to send in
 * SwipeWaitReaderActivity. Every callback is ignored once onDestroy has set closed.
 */
package com.velletix.com.activity;

import android.widget.TextView;

import com.syberex.sdk.HXPos;
import com.syberex.sdk.Util;
import com.syberex.sdk.listener.PosEvent;
import com.velletix.com.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 汇星音频刷卡器（终端类型2）：在耳机孔上启动SDK，刷卡后在刷卡器上输密码，
 * 再向后台发余额查询(190401)或消费(190402)。余额显示在本页，消费成功进入支付成功页；关闭时停止SDK。
 */
@EActivity(R.layout.activity_swipe_wait_reader)
public class SwipeWaitHuiXingActivity extends SwipeWaitReaderActivity implements PosEvent {
	@ViewById
	TextView tv_prompt;

	private String pan, track2;
	/**
	 * Set once the swipe command has gone out on the current connection, so repeated connect
	 * events do not resend it. It is cleared on unplug, so a replug starts over.
	 */
	private boolean started;
	private HXPos pos;

	@AfterViews
	void init() {
		showTrade();
		tv_prompt.setText(R.string.hx_plug_in);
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
			// The amount bytes reach the reader only for consume; a balance query passes null.
			pos.SendSwipeCard(60, 0, consume ? money.getBytes() : null, consume ? "消费" : "余额查询");
		}
	}

	@Override
	public void onRecvData(int type, byte[] data) {
		if (closed) {
			return;
		}
		// Only type 0 is parsed. Any other type, or data HXPos.Parse cannot read, ends as a
		// communication error.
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
			// pan and track2 are kept in fields because the PIN arrives in a later onRecvData
			// call.
			pan = new String(d.cardMingWen);
			track2 = Util.B2Hex(d.cd2);
			tv_prompt.setText(R.string.hx_pin);
			pos.SendInputPass((byte) 60, HXPos.makeKeyIndex(0, 0, 0), null, HXPos.INPUTPASS_WITH_PAN_FROM_SWIPE_CARD,
					consume ? money.getBytes() : null, null);
		} else if (d.cmdType == HXPos.CMD_INPUTPASS && d.pin != null) {
			send(pan, track2, Util.B2Hex(d.pin));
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

	@Override
	protected void onDestroy() {
		// 停止录音放音、恢复音量，并注销耳机插拔监听
		pos.onStop();
		pos.unHookMicPlugDetect();
		super.onDestroy();
	}
}
