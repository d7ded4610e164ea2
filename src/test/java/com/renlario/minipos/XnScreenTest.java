package com.renlario.minipos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.renlario.minipos.bluetooth.BluetoothService;
import com.renlario.minipos.pub.BluetoothControler;
import com.velletix.com.R;
import com.velletix.com.activity.PaySuccessActivity;
import com.velletix.com.activity.SwipeWaitXinNuoBlueActivity_;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;
import stubs.xinnuo.XnReader;

/** The XinNuo waiting screen (terminal type 7) against the reader and backend stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class XnScreenTest {
	Context ctx = RuntimeEnvironment.getApplication();
	XnReader reader;

	@Before
	public void setUp() {
		BackendServer.start(BackendServer.DEFAULT_PORT);
		// The reset gives every test the same account state, which the balance figures below
		// depend on.
		BackendServer.reset();
		// commit() writes the value before the activity is built.
		ctx.getSharedPreferences("customerInfo", Context.MODE_PRIVATE).edit().putString("customerNum", "898100000000001").commit();
		ReflectionHelpers.setStaticField(BluetoothService.class, "service", null);
		reader = XnReader.install(ctx);
	}

	@After
	public void tearDown() {
		BluetoothControler.disconnectPos(ctx);
		reader.stop();
	}

	/**
	 * The extras give the trade, the fee rate, the amount and the reader's address and name;
	 * setup() takes the activity through to resumed and visible.
	 */
	ActivityController<SwipeWaitXinNuoBlueActivity_> open(String tradetype, String money) {
		Intent i = new Intent(ctx, SwipeWaitXinNuoBlueActivity_.class).putExtra("tradetype", tradetype)
				.putExtra("feeRate", "0.38").putExtra("money", money)
				.putExtra("blue_address", XnReader.ADDRESS).putExtra("mName", XnReader.NAME);
		return Robolectric.buildActivity(SwipeWaitXinNuoBlueActivity_.class, i).setup();
	}

	/** Runs the main looper until the text of view id is text (or 30 s pass). */
	static String await(android.app.Activity a, int id, String text) throws InterruptedException {
		TextView v = (TextView) a.findViewById(id);
		// 600 rounds of 50 ms give the 30 s limit; the current text is returned either way, so a
		// failed assertEquals shows what was on screen.
		for (int i = 0; i < 600 && !text.equals(v.getText().toString()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return v.getText().toString();
	}

	@Test
	public void balanceInquiry_chipCard_showsTheBalance() throws Exception {
		SwipeWaitXinNuoBlueActivity_ a = open("querybalance", null).get();
		assertEquals("¥5000.00", await(a, R.id.tv_balance, "¥5000.00"));
	}

	@Test
	public void consume_stripeCard_opensPaySuccess() throws Exception {
		reader.card.chip = false;
		SwipeWaitXinNuoBlueActivity_ a = open("consume", "1234").get();
		Intent next = null;
		// The started activity is only recorded after the main looper runs the screen's posted
		// work, so each round runs the looper first.
		for (int i = 0; i < 600 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(a).getNextStartedActivity();
			Thread.sleep(50);
		}
		assertEquals(PaySuccessActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1234", next.getStringExtra("money"));
		assertTrue(a.isFinishing());
		// The amount is in cents, so paying 1234 takes the balance from 5000.00 to 5000.00 − 12.34
		// = 4987.66.
		a = open("querybalance", null).get();
		assertEquals("¥4987.66", await(a, R.id.tv_balance, "¥4987.66"));
	}

	@Test
	public void readerAndServerFailures_areShown_andClosingDisconnects() throws Exception {
		reader.pin = null;
		ActivityController<SwipeWaitXinNuoBlueActivity_> c = open("querybalance", null);
		assertEquals("交易已取消", await(c.get(), R.id.tv_prompt, "交易已取消"));
		// Closing the screen must end the Bluetooth link; the disconnect may finish after destroy,
		// so this polls for up to 5 s.
		c.pause().stop().destroy();
		for (int i = 0; i < 100 && BluetoothControler.posConnected(ctx); i++) {
			Thread.sleep(50);
		}
		assertFalse(BluetoothControler.posConnected(ctx));

		reader.pin = "123456";
		// An amount of 999999.99 is more than the balance, so the backend refuses the payment and
		// the prompt shows the refusal.
		SwipeWaitXinNuoBlueActivity_ a = open("consume", "99999999").get();
		assertEquals("余额不足", await(a, R.id.tv_prompt, "余额不足"));
	}
}
