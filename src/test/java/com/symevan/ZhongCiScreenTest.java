/*
 * Drives SwipeWaitZhongCiBlueActivity_ under Robolectric through three flows: a balance inquiry, a
 * chip-card consume, and a failed consume followed by a powered-off reader. BackendServer answers
 * the screen's requests, and a ZhongCiReader is installed in setUp and shut down in tearDown, so
 * each test gets a fresh reader. Every test follows the same order. It opens the screen with open,
 * waits in await until tv_prompt shows the zc_swipe text, then acts on the reader. Finally it
 * polls the main looper until the expected text or the next started activity appears.
 */
package com.symevan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.velletix.com.R;
import com.velletix.com.activity.PaySuccessActivity;
import com.velletix.com.activity.SwipeWaitZhongCiBlueActivity_;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import backend.BackendServer;
import stubs.zhongci.ZhongCiReader;

/** The ZhongCi waiting screen (terminal type 4) as the home page opens it, against the reader and backend stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ZhongCiScreenTest {
	Context ctx = RuntimeEnvironment.getApplication();
	ZhongCiReader reader;

	@Before
	public void setUp() {
		// The backend listens on the port inside the app's server_url string, so the screen's
		// requests reach it. reset then drops whatever an earlier test left behind.
		BackendServer.start(android.net.Uri.parse(ctx.getString(R.string.server_url)).getPort());
		BackendServer.reset();
		ctx.getSharedPreferences("customerInfo", Context.MODE_PRIVATE).edit().putString("customerNum", "898100000000001").commit();
		reader = ZhongCiReader.install();
	}

	@After
	public void tearDown() {
		// Shutting the reader down after every test lets the next setUp install a new one.
		reader.shutdown();
	}

	ActivityController<SwipeWaitZhongCiBlueActivity_> open(String tradetype, String money) {
		Intent i = new Intent(ctx, SwipeWaitZhongCiBlueActivity_.class).putExtra("tradetype", tradetype)
				.putExtra("feeRate", "0.38").putExtra("money", money);
		// setup runs the whole create, start and resume sequence, so the returned screen is
		// already live and working with the reader.
		return Robolectric.buildActivity(SwipeWaitZhongCiBlueActivity_.class, i).setup();
	}

	/** Runs the main looper (50 ms of its clock a step) until view id shows text, 30 s at most */
	static String await(android.app.Activity a, int id, String text) throws InterruptedException {
		TextView v = (TextView) a.findViewById(id);
		// Each step advances the looper clock by 50 ms to run posted work, then sleeps 50 ms of
		// real time for the reader and backend threads. The loop stops after 600 steps, about 30
		// s. The method returns the last text even when it never matched, so the caller's
		// assertEquals reports what was actually shown.
		for (int i = 0; i < 600 && !text.equals(v.getText().toString()); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		return v.getText().toString();
	}

	String s(int id) {
		return ctx.getString(id);
	}

	@Test
	public void balanceInquiry_swipedCard_showsTheBalance() throws Exception {
		SwipeWaitZhongCiBlueActivity_ a = open("querybalance", null).get();
		assertEquals(s(R.string.zc_swipe), await(a, R.id.tv_prompt, s(R.string.zc_swipe)));
		reader.swipe(ZhongCiReader.DEFAULT_CARD);
		assertEquals("¥5000.00", await(a, R.id.tv_balance, "¥5000.00"));
	}

	@Test
	public void consume_chipCard_opensPaySuccess() throws Exception {
		SwipeWaitZhongCiBlueActivity_ a = open("consume", "1234").get();
		await(a, R.id.tv_prompt, s(R.string.zc_swipe));
		reader.insert(ZhongCiReader.DEFAULT_CARD);
		Intent next = null;
		// This loop polls for a started activity rather than a text, with the same 600-step bound.
		// If nothing starts, next stays null and the assertion below fails on the null.
		for (int i = 0; i < 600 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			next = shadowOf(a).getNextStartedActivity();
			Thread.sleep(50);
		}
		assertEquals(PaySuccessActivity.class.getName(), next.getComponent().getClassName());
		// The amount passes through to the success screen exactly as it was given to open.
		assertEquals("1234", next.getStringExtra("money"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void failuresAreShown_andClosingReleasesTheReader() throws Exception {
		ActivityController<SwipeWaitZhongCiBlueActivity_> c = open("consume", "99999999");
		await(c.get(), R.id.tv_prompt, s(R.string.zc_swipe));
		reader.swipe(ZhongCiReader.DEFAULT_CARD);
		// An amount of 99999999 is far above the card's ¥5000.00 balance, so the failure text
		// replaces the prompt.
		assertEquals("余额不足", await(c.get(), R.id.tv_prompt, "余额不足"));
		// The screen's handler field is read by reflection to check that the reader connection is
		// held while the screen is alive.
		BluetoothHandler h = ReflectionHelpers.getField(c.get(), "handler");
		assertTrue(h.isConnected());
		// Destroying the screen must drop the connection, which the next assertion checks.
		c.pause().stop().destroy();
		assertFalse(h.isConnected());

		// With the reader off, a newly opened screen finds no device and shows zc_not_found
		// instead of the swipe prompt.
		reader.powerOff();
		SwipeWaitZhongCiBlueActivity_ a = open("querybalance", null).get();
		assertEquals(s(R.string.zc_not_found), await(a, R.id.tv_prompt, s(R.string.zc_not_found)));
	}
}
