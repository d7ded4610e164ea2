/*
 * Runs the whole reader exchange as one blocking sequence on a background thread. It connects by
 * address and name, opens the reader for magnetic or chip cards, reads the card, and takes the PIN
 * on the reader. It then hands the card number, track 2 and hex PIN block to send. Each step stops
 * with fail on the first error. prompt posts progress to the main thread, and onDestroy cancels
 * any pending reader call before disconnecting.
 */
package com.velletix.com.activity;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.renlario.minipos.pub.BluetoothCommEnum;
import com.renlario.minipos.pub.BluetoothControler;
import com.renlario.minipos.pub.ExecutEmvResult;
import com.renlario.minipos.pub.InputPinResult;
import com.renlario.minipos.pub.OpenCardReaderResult;
import com.renlario.minipos.pub.ReadMagcardResult;
import com.velletix.com.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 信诺 XN80 蓝牙读卡器（终端类型7）：连接读卡器，刷磁条卡或走IC卡EMV流程，在读卡器上输密码，
 * 再向后台发余额查询(190401)或消费(190402)。余额显示在本页，消费成功进入支付成功页；关闭时断开读卡器。
 */
@EActivity(R.layout.activity_swipe_wait_reader)
public class SwipeWaitXinNuoBlueActivity extends SwipeWaitReaderActivity {
	@ViewById
	TextView tv_prompt;

	private String blue_address, mName;
	// SDK的蓝牙服务是进程内单例，只交给它应用的Context
	private Context appContext;

	@AfterViews
	void init() {
		appContext = getApplicationContext();
		blue_address = getIntent().getStringExtra("blue_address");
		mName = getIntent().getStringExtra("mName");
		showTrade();
		tv_prompt.setText(R.string.xn_connecting);
		readCard();
	}

	/** 连接、读卡、输密码；在后台线程里依次调用读卡器 */
	@Background
	void readCard() {
		// Both extras are required; SwipeActivity passes mName only for terminal type 7, the type
		// that opens this screen.
		if (TextUtils.isEmpty(blue_address) || TextUtils.isEmpty(mName)
				|| !BluetoothControler.connectPosEx2(appContext, blue_address, mName).bConnected) {
			fail(getString(R.string.xn_connect_fail));
			return;
		}
		// money is a whole-fen digit string from SwipeActivity, so "1234" becomes 1234. Balance
		// queries pass 0.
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
		// The reader reports which kind of card was presented. Anything besides a magnetic or chip
		// card is treated as a cancel.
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
			// Chip track 2 uses 'D' as its separator, so "6222021234D2512" becomes
			// "6222021234=2512".
			track2 = emv.tracksResult.Track2.toUpperCase().replace('D', '=');
			pin = emv.pinResult;
		} else {
			fail(getString(R.string.xn_cancelled));
			return;
		}
		// Both branches end with a PIN result. Its link status is checked before the key the user
		// pressed.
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
			// Masking with 0xff keeps each byte in 0..255, so every byte becomes exactly two
			// uppercase hex digits; for example, -1 gives "FF".
			pinBlock.append(String.format("%02X", b & 0xff));
		}
		send(pan, track2, pinBlock.toString());
	}

	/**
	 * CONNFAIL and CONNDISCONNECT share one message; any other status shows its enum name.
	 */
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

	@Override
	protected void onDestroy() {
		// 结束正在等待读卡器的调用，再在后台断开（BLE断开要等1.5秒）
		final Context ctx = getApplicationContext();
		// Cancelling first lets a readCard call that is blocked in the reader return. Its fail
		// then finds closed set and shows nothing.
		BluetoothControler.CancelComm(ctx);
		// Disconnect runs on its own thread, so onDestroy does not wait for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				BluetoothControler.disconnectPos(ctx);
			}
		}).start();
		super.onDestroy();
	}
}
