/*
 * Drives the app's screens under Robolectric, from the home page to SwipeWaitHuiXingActivity_,
 * with BackendServer running and an HxReader installed in setUp. Customer data and the terminal
 * type go into SharedPreferences first, so the screens find them when they are created. Each test
 * builds its activities and taps views by id. It then runs the main looper in 50 ms steps until an
 * expected text or started activity appears, because results are not ready right after a tap.
 */
package com.syberex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.velletix.com.R;
import com.velletix.com.activity.PaySuccessActivity;
import com.velletix.com.activity.ShouYeActivity_;
import com.velletix.com.activity.SwipeActivity_;
import com.velletix.com.activity.SwipeWaitHuiXingActivity_;
import com.velletix.com.utils.CommonUtils;
import com.velletix.com.utils.StorageAppInfoUtil;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import backend.BackendServer;
import stubs.huixing.HxReader;
import stubs.huixing.HxShadows;

/** Balance inquiry and consume from the home page with terminal type 2, against the reader and backend stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HxShadows.Track.class, HxShadows.Device.class })
public class HxScreenTest {
	// This is the Robolectric application, shared by the preference writes and by
	// HxReader.install.
	Context ctx = RuntimeEnvironment.getApplication();
	HxReader reader;

	@Before
	public void setUp() {
		BackendServer.start(BackendServer.DEFAULT_PORT);
		BackendServer.reset();
		// This check runs once before any screen exists; the one-second idle in tap then keeps
		// each later click outside the double-click window.
		CommonUtils.isFastDoubleClick();
		put("customerInfo", "customerNum", "898100000000001", "customerName", "shop", "feilv", "0.38");
		put("customerInfo02", "phone", "13800000001", "source", "APP", "freezeStatus", "10A", "fenxiang", "10A",
				"bankAccount", "6222021234567890123", "infoImageUrl_10M", "m.png", "infoImageUrl_10E", "e.png",
				"infoImageUrl_10K", "k.png");
		StorageAppInfoUtil.putInfo(ctx, "terminal_type", "2");
		reader = HxReader.install(ctx);
	}

	// Writes alternating key and value strings into the named preferences file; an odd count would
	// throw on kv[i + 1]. It uses commit rather than apply, so the values are stored before the
	// method returns.
	void put(String file, String... kv) {
		SharedPreferences.Editor e = ctx.getSharedPreferences(file, 0).edit();
		for (int i = 0; i < kv.length; i += 2)
			e.putString(kv[i], kv[i + 1]);
		e.commit();
	}

	/** Taps a view after the double-click window and returns the screen it opened. */
	static Intent tap(Activity a, int id) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null if the click opened no activity.
		return shadowOf(a).getNextStartedActivity();
	}

	// Polls up to 600 times at 50 ms (about 30 s), running the main looper each time. It returns
	// the view's text even if it never matched, so the assertion shows what the screen really
	// displayed.
	static String await(Activity a, int id, String text) throws InterruptedException {
		TextView v = (TextView) a.findViewById(id);
		for (int i = 0; i < 600 && !text.equals(v.getText().toString()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return v.getText().toString();
	}

	// setup runs create, start and resume, so the screen is resumed when this returns.
	ActivityController<SwipeWaitHuiXingActivity_> open(Intent i) {
		assertEquals(SwipeWaitHuiXingActivity_.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(SwipeWaitHuiXingActivity_.class, i).setup();
	}

	@Test
	public void balanceInquiryFromHome_showsTheBalance_andClosingStopsTheSdk() throws Exception {
		Activity home = Robolectric.buildActivity(ShouYeActivity_.class).setup().get();
		ActivityController<SwipeWaitHuiXingActivity_> c = open(tap(home, R.id.ll_querybalance));
		assertEquals("¥5000.00", await(c.get(), R.id.tv_balance, "¥5000.00"));
		c.pause().stop().destroy();
		// Destroying the screen must stop the SDK's receive thread; polling for up to 5 s (100 ×
		// 50 ms) gives it time to wind down.
		for (int i = 0; i < 100 && HXPos.getObj().isVocOrBlueRecvThreadStillRun(); i++)
			Thread.sleep(50);
		assertFalse(HXPos.getObj().isVocOrBlueRecvThreadStillRun());
	}

	@Test
	public void consumeFromHome_opensPaySuccess() throws Exception {
		Activity home = Robolectric.buildActivity(ShouYeActivity_.class).setup().get();
		Activity swipe = Robolectric.buildActivity(SwipeActivity_.class, tap(home, R.id.ll_consume)).setup().get();
		((EditText) swipe.findViewById(R.id.et_money)).setText("12.34");
		ActivityController<SwipeWaitHuiXingActivity_> c = open(tap(swipe, R.id.bt_ok));
		Intent next = null;
		for (int i = 0; i < 600 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(c.get()).getNextStartedActivity();
			Thread.sleep(50);
		}
		assertEquals(PaySuccessActivity.class.getName(), next.getComponent().getClassName());
		// The amount 12.34 reaches PaySuccessActivity as the string 1234, counted in hundredths.
		assertEquals("1234", next.getStringExtra("money"));
		c.destroy();
	}

	@Test
	public void readerAndServerFailuresAreShown() throws Exception {
		// With no PIN from the reader, the balance inquiry ends as cancelled. The same intent then
		// gets new extras, and a consume of 99999999 with PIN 123456 is refused for insufficient
		// balance.
		reader.pin = null;
		Intent i = new Intent(ctx, SwipeWaitHuiXingActivity_.class).putExtra("tradetype", "querybalance");
		ActivityController<SwipeWaitHuiXingActivity_> c = open(i);
		assertEquals("交易已取消", await(c.get(), R.id.tv_prompt, "交易已取消"));
		c.destroy();
		reader.pin = "123456";
		// putExtra replaces the earlier tradetype, so the reused intent now asks for a consume.
		c = open(i.putExtra("tradetype", "consume").putExtra("money", "99999999"));
		assertEquals("余额不足", await(c.get(), R.id.tv_prompt, "余额不足"));
		c.destroy();
	}
}
