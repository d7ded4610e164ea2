/*
 * Event-driven flow on BluetoothHandler callbacks that run on the main thread. Discovery finds the
 * first reader, and the connection switches it to plaintext tracks. A swipe triggers a track read
 * that tracks parses; a chip card instead ends in onEmvFinished. Both paths meet in cardRead,
 * which opens the reader's PIN pad; ENTER reads the PIN block and send submits it once. Blocking
 * reader calls run in @Background methods, while the found, reading, awaitingTracks and done flags
 * gate duplicate or late events.
 */
package com.velletix.com.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.TextView;

import com.symevan.BluetoothBean;
import com.symevan.BluetoothHandler;
import com.symevan.EmvSwipeControllerListener;
import com.symevan.Settings;
import com.symevan.emv.EMVConstants;
import com.symevan.enums.BluetoothType;
import com.symevan.enums.CardDetected;
import com.symevan.enums.PinPadEvent;
import com.symevan.tlv.Tlv;
import com.symevan.utils.StringUtils;
import com.velletix.com.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 中磁蓝牙读卡器（终端类型4）：搜索并连接读卡器，刷磁条卡或插IC卡（SDK 自动走EMV读卡号、二磁等效数据），
 * 在读卡器上输密码，再向后台发余额查询(190401)或消费(190402)。余额显示在本页，消费成功进入支付成功页；
 * 关闭时释放读卡器。
 */
@EActivity(R.layout.activity_swipe_wait_reader)
public class SwipeWaitZhongCiBlueActivity extends SwipeWaitReaderActivity implements EmvSwipeControllerListener {
	@ViewById
	TextView tv_prompt;

	private ReaderHandler handler;
	// 以下只在主线程读写
	private boolean found, reading, awaitingTracks, done;
	/**
	 * Kept from cardRead until the PIN pad reports ENTER; a non-null pan also marks that a card
	 * has been read.
	 */
	private String pan, track2;

	@AfterViews
	void init() {
		showTrade();
		tv_prompt.setText(R.string.zc_searching);
		handler = new ReaderHandler();
		handler.setEmvSwipeListener(this);
		handler.startDiscovery();
	}

	/** 读卡器的事件（主线程） */
	private class ReaderHandler extends BluetoothHandler {
		ReaderHandler() {
			super(SwipeWaitZhongCiBlueActivity.this);
		}

		@Override
		public void startedDiscovery() {
			prompt(getString(R.string.zc_searching));
		}

		@Override
		public void findReader(BluetoothBean bean) {
			// 连接搜到的第一台读卡器
			if (!found && !closed) {
				found = true;
				prompt(getString(R.string.zc_connecting));
				connectReader(bean);
			}
		}

		@Override
		public void finishedDiscovery() {
			// found is set by the first findReader, so reaching here means discovery ended with no
			// reader.
			if (!found) {
				fail(getString(R.string.zc_not_found));
			}
		}

		@Override
		public void connected(BluetoothType type) {
			plainTracks();
		}

		@Override
		public void disconnect() {
			// Once done is set, by a submitted request or a cancel, a disconnect is no longer
			// reported.
			if (!done) {
				fail(getString(R.string.zc_disconnected));
			}
		}

		@Override
		public void cardDetected(CardDetected state) {
			// reading blocks a second card event while one is in progress. It is cleared only when
			// a read fails, which lets the user try again.
			if (reading || done) {
				return;
			}
			if (state == CardDetected.SWIPED) {
				reading = true;
				// awaitingTracks makes parseData take the next reply longer than one status byte
				// as the track data.
				awaitingTracks = true;
				readTracks();
			} else if (state == CardDetected.INSERTED) {
				reading = true;
				prompt(getString(R.string.zc_ic_reading));
			} else if (state == CardDetected.BAD_SWIPE) {
				prompt(getString(R.string.zc_bad_swipe));
			}
		}

		@Override
		public void parseData(String data) {
			// 只有 writeGetData 的应答是磁道数据（其余指令的应答只有状态字节），其余不用
			if (awaitingTracks && data.length() > 2) {
				awaitingTracks = false;
				tracks(data);
			}
		}

		@Override
		public void pinPad(PinPadEvent pinPadEvent) {
			// Key events before a card is read, or after a submit or cancel, are ignored.
			if (pan == null || done) {
				return;
			}
			if (pinPadEvent == PinPadEvent.ENTER) {
				readPin(pan, track2);
			} else if (pinPadEvent == PinPadEvent.CANCEL || pinPadEvent == PinPadEvent.TIMEOUT) {
				done = true;
				fail(getString(R.string.zc_cancelled));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 蓝牙打开后开始搜索
		handler.notifyBtEnable(requestCode, resultCode);
	}

	@Background
	void connectReader(BluetoothBean bean) {
		handler.connect(bean);
	}

	/** 磁道数据以明文返回 */
	@Background
	void plainTracks() {
		Settings settings = handler.shareSettingsInstance();
		// The swipe prompt appears only if the plaintext-mode write succeeds; otherwise the
		// earlier prompt stays.
		if (settings != null && settings.writeMode(Settings.TYPE_PLAINTEXT)) {
			prompt(getString(R.string.zc_swipe));
		}
	}

	@Background
	void readTracks() {
		Settings settings = handler.shareSettingsInstance();
		if (settings == null || !settings.writeGetData()) {
			fail(getString(R.string.zc_read_fail));
		}
	}

	/** 磁道数据: 模式(01 明文) 一磁长度 一磁 二磁长度 二磁 */
	private void tracks(String data) {
		String t2 = null;
		try {
			byte[] b = StringUtils.convertHexToBytes(data);
			// For example, hex "0100053132333D34" gives len1 0 and len2 5, so track 2 is "123=4"
			// and the card number is "123". Lengths that run past the data throw and are caught as
			// a failed read.
			int len1 = b[1] & 0xff;
			int len2 = b[2 + len1] & 0xff;
			if (b[0] == 0x01 && len2 > 0) {
				t2 = new String(b, 3 + len1, len2, "US-ASCII");
			}
		} catch (Exception e) {
			t2 = null;
		}
		// A track with no '=', or with nothing before it, is rejected. reading is cleared so
		// another swipe is accepted.
		if (t2 == null || t2.indexOf('=') <= 0) {
			reading = false;
			fail(getString(R.string.zc_read_fail));
			return;
		}
		cardRead(t2.substring(0, t2.indexOf('=')), t2);
	}

	/** IC卡EMV读卡结束（主线程） */
	@Override
	public void onEmvFinished(int status) {
		if (done) {
			return;
		}
		Tlv tag5a = handler.getTLV("5A");
		Tlv tag57 = handler.getTLV("57");
		// Tag 57 is required. Tag 5A is optional because the card number can be cut from track 2.
		if (status != EMVConstants.EMV_OK || tag57 == null) {
			reading = false;
			fail(getString(R.string.zc_read_fail));
			return;
		}
		// For example, "6222021234D2512F" becomes "6222021234=2512"; every 'F' is removed.
		String t2 = tag57.getValue().toUpperCase().replace('D', '=').replace("F", "");
		String p = tag5a != null ? tag5a.getValue().toUpperCase().replace("F", "") : t2.substring(0, t2.indexOf('='));
		cardRead(p, t2);
	}

	private void cardRead(String p, String t2) {
		pan = p;
		track2 = t2;
		prompt(getString(R.string.zc_pin));
		openPin(p);
	}

	/** 在读卡器上打开密码键盘, 密码按卡号加密 */
	@Background
	void openPin(String p) {
		Settings settings = handler.shareSettingsInstance();
		// The regex splits the hex string into spaced pairs, so "3632" becomes "36 32". The pad
		// counts as open only if both writes succeed and pinOpen returns "00".
		if (settings == null || !settings.writePAN(StringUtils.convertStringToHex(p).replaceAll("..", "$0 ").trim())
				|| !"00".equals(settings.pinOpen(Settings.PIN_TYPE_3DES))) {
			fail(getString(R.string.zc_pin_fail));
		}
	}

	@Background
	void readPin(String p, String t2) {
		Settings settings = handler.shareSettingsInstance();
		String pinBlock = settings == null ? null : settings.getPinData();
		// The pad is closed whether or not a PIN block came back.
		if (settings != null) {
			settings.pinClose();
		}
		if (TextUtils.isEmpty(pinBlock)) {
			fail(getString(R.string.zc_pin_fail));
			return;
		}
		send(p, t2, pinBlock);
	}

	@UiThread
	void prompt(String text) {
		if (!closed) {
			tv_prompt.setText(text);
		}
	}

	/** 只提交一次 */
	@UiThread
	@Override
	void send(String p, String t2, String pinBlock) {
		// Runs on the main thread, so done is read and set on the same thread as the other flags.
		// A second call, or one after a cancel, is dropped.
		if (!done) {
			done = true;
			super.send(p, t2, pinBlock);
		}
	}

	@Override
	protected void onDestroy() {
		// 断开读卡器并注销广播
		if (handler != null) {
			handler.onDestory();
		}
		super.onDestroy();
	}
}
