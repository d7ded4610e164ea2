/*
 * Opens single screens directly from built intents instead of through the home. It covers amount
 * entry and routing, QR ordering and the code screen's polling, the merchant code's fee label,
 * terminal selection, notification detail, password change and the trade list. seed starts
 * BackendServer and stores the customer number and phone the screens send. Any screen that calls
 * the backend is then followed with await, which sleeps and idles the main looper until a
 * condition holds.
 */
package com.velletix.com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.okhttp.Call;
import com.velletix.com.R;
import com.velletix.com.db.NotificationData;
import com.velletix.com.utils.OkHttpUtils;
import com.velletix.com.utils.StorageAppInfoUtil;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void seed() {
		BackendServer.start(BackendServer.DEFAULT_PORT);
		BackendServer.reset();
		app.getSharedPreferences("customerInfo", 0).edit().putString("customerNum", "898100000000001").commit();
		app.getSharedPreferences("customerInfo02", 0).edit().putString("phone", "13800000001").commit();
	}

	private static <T extends Activity> T open(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	private Intent swipe(String tradetype) {
		// Every SwipeActivity_ test starts from this intent. tradetype chooses between the
		// card-consume path and the QR path.
		return new Intent(app, SwipeActivity_.class).putExtra("tradetype", tradetype).putExtra("feeRate", "0.38");
	}

	/** Runs the main looper until the backend's answer has been handled. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Makes 200 rounds of 25 ms of real time, about 5 s, idling the looper each round so
		// backend callbacks run. The final assert fails the test if the condition never held.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void fill(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void swipeNeedsAmountAndRoutesConsumeByTerminalType() {
		SwipeActivity_ swipe = open(SwipeActivity_.class, swipe("consume"));
		swipe.findViewById(R.id.bt_ok).performClick();
		assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(swipe).getNextStartedActivity());
		// A lone "." is not accepted as an amount, so no screen starts.
		fill(swipe, R.id.et_money, ".");
		swipe.findViewById(R.id.bt_ok).performClick();
		assertNull(shadowOf(swipe).getNextStartedActivity());

		// Type 3 needs no Bluetooth, so it opens SwipeWaitMoFangActivity_ at once. "12.34" is sent
		// as money "1234", an amount in cents, and shown back as ¥12.34.
		StorageAppInfoUtil.putInfo(app, "terminal_type", "3");
		fill(swipe, R.id.et_money, "12.34");
		swipe.findViewById(R.id.bt_ok).performClick();
		Intent wait = shadowOf(swipe).getNextStartedActivity();
		assertEquals(SwipeWaitMoFangActivity_.class.getName(), wait.getComponent().getClassName());
		assertEquals("1234", wait.getStringExtra("money"));
		assertEquals("consume", wait.getStringExtra("tradetype"));
		SwipeWaitMoFangActivity_ waiting = open(SwipeWaitMoFangActivity_.class, wait);
		assertEquals("金额：¥12.34", text(waiting.getWindow().getDecorView(), R.id.tv_money));

		// A Bluetooth reader without a stored address goes to device selection first.
		StorageAppInfoUtil.putInfo(app, "terminal_type", "5");
		// The amount 12.34 is still in the field, so only the terminal type changes the route.
		swipe.findViewById(R.id.bt_ok).performClick();
		assertEquals(BluetoothSelectActivity_.class.getName(),
				shadowOf(swipe).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void qrPaymentOrdersAndOpensCode() throws Exception {
		final SwipeActivity_ swipe = open(SwipeActivity_.class, swipe("weixin"));
		fill(swipe, R.id.et_money, "100");
		swipe.findViewById(R.id.bt_ok).performClick();
		// The QR path places an order with the backend first. peek leaves the intent in place for
		// getNextStartedActivity to take.
		await(() -> shadowOf(swipe).peekNextStartedActivity() != null);
		Intent code = shadowOf(swipe).getNextStartedActivity();
		assertEquals(WoDeErWeiMaActivity_.class.getName(), code.getComponent().getClassName());
		// "100" is sent as "10000", the same cents form used for card payments.
		assertEquals("10000", code.getStringExtra("money"));
		assertEquals("00F38", code.getStringExtra("shouXuFei"));
		assertTrue(code.getStringExtra("pay_url").endsWith(code.getStringExtra("orderNo")));

		// The code screen polls on through a volume key; its destroy ends the polls and its request queue.
		ActivityController<WoDeErWeiMaActivity_> screen = Robolectric.buildActivity(WoDeErWeiMaActivity_.class, code)
				.setup();
		screen.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// Each pass waits until OkHttpUtils holds a newer Call than before, so two further polls
		// must be issued.
		for (int i = 0; i < 2; i++) {
			final Call before = OkHttpUtils.getInstance().getCall();
			await(() -> OkHttpUtils.getInstance().getCall() != before);
		}
		// The request queue's cache dispatcher thread is captured before destroy, so the test can
		// check afterwards that it ended.
		Thread queue = ReflectionHelpers.getField(screen.get().newRequestQueue, "mCacheDispatcher");
		screen.pause().stop().destroy();
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		// After destroy, 2.1 s with the same current Call shows that no further poll was started.
		Call last = OkHttpUtils.getInstance().getCall();
		Thread.sleep(2100);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(OkHttpUtils.getInstance().getCall() == last);
		queue.join(1000);
		assertFalse(queue.isAlive());
	}

	@Test
	public void merchantQrCodeShowsFeeAsGiven() {
		// Each pair holds the shouXuFei given and the part expected on screen: "0.6" is kept as it
		// is, while "05" is shown as "5".
		String[][] fees = { { "0", "0" }, { "0.6", "0.6" }, { "05", "5" } };
		for (String[] f : fees) {
			Activity qr = open(WoDeSysErWeiMaActivity_.class, new Intent(app, WoDeSysErWeiMaActivity_.class)
					.putExtra("pay_url", "http://127.0.0.1/qr").putExtra("feeRate", "0.38").putExtra("shouXuFei", f[0]));
			assertEquals("费        率：0.38 + " + f[1], text(qr.getWindow().getDecorView(), R.id.tv_feilv));
		}
	}

	@Test
	public void selectTerminalStoresType() {
		SelectTerminalActivity_ select = open(SelectTerminalActivity_.class, new Intent());
		ListView lv = (ListView) select.findViewById(R.id.lv_terminal);
		// Position 12 in the terminal list stores type "15" and finishes the screen.
		lv.performItemClick(null, 12, 12);
		assertEquals("15", StorageAppInfoUtil.getInfo("terminal_type", app));
		assertTrue(select.isFinishing());
	}

	@Test
	public void notificationDetailMarksRowRead() throws Exception {
		// The app only reads rows (they come with pushed notices): fill one through its fields.
		NotificationData n = new NotificationData();
		// The id is set by reflection on the declared field, then save stores the row the detail
		// screen looks up by id.
		Field id = NotificationData.class.getDeclaredField("notificationId");
		id.setAccessible(true);
		id.set(n, "N1");
		n.save();
		NotificationDetailActivity_ detail = open(NotificationDetailActivity_.class,
				new Intent().putExtra("title", "公告").putExtra("id", "N1").putExtra("content", "内容"));
		assertEquals("内容", text(detail.getWindow().getDecorView(), R.id.tv_notification_content));
		// The row is read back through LitePal's DataSupport to prove the detail screen marked it
		// read.
		assertTrue(DataSupport.where("notificationId = ?", "N1").find(NotificationData.class).get(0).isNotificationIsRead());
	}

	@Test
	public void modifyPwdChecksFormThenChanges() throws Exception {
		final ModifyPwdActivity modify = open(ModifyPwdActivity.class, new Intent());
		View ok = modify.findViewById(R.id.bt_confirm);
		ok.performClick();
		// With an empty form, the old password is the first field complained about.
		assertEquals("原密码不能为空", ShadowToast.getTextOfLatestToast());
		fill(modify, R.id.et_old_pwd, "000000");
		fill(modify, R.id.et_new_pwd, "a1");
		fill(modify, R.id.et_new_pwd_again, "a2");
		ok.performClick();
		// Mismatched new passwords are caught on the screen before any request is sent.
		assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast());

		fill(modify, R.id.et_new_pwd_again, "a1");
		ok.performClick();
		// The backend rejects 000000 with a toast and the screen stays open. After 123456 the
		// change succeeds and the screen finishes.
		await(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(modify.isFinishing());
		fill(modify, R.id.et_old_pwd, "123456");
		ok.performClick();
		await(modify::isFinishing);
	}

	@Test
	public void queryListsTradesNewestFirst() throws Exception {
		QueryActivity query = open(QueryActivity.class, new Intent());
		final ListView lv = (ListView) query.findViewById(R.id.lv_trade);
		// The list is filled from the backend's answer, so the test waits for four rows. It then
		// expects the newest trade first: ¥50.00, a card consume.
		await(() -> lv.getAdapter().getCount() == 4);
		View first = lv.getAdapter().getView(0, null, lv);
		assertEquals("¥50.00", text(first, R.id.tv_trade_money));
		assertEquals("刷卡消费", text(first, R.id.tv_trade_type));
	}
}
