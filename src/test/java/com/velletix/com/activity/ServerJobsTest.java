/*
 * Runs each server-backed job of the app end to end under Robolectric. seed gives every test the
 * same preferences and a BackendServer reloaded from its seed data, launch opens ShouYeActivity_,
 * and click, tab and follow walk from screen to screen. Answers arrive on background threads, so
 * every check after a request goes through await, which alternates sleeping with draining the main
 * looper until its condition holds. follow takes each started intent, checks the target class and
 * builds that screen from the intent, so its extras reach it. The only state shared across tests
 * is the static click guard, zeroed in seed, and the running server, whose data reset wipes
 * earlier tests' orders, withdrawals and password changes.
 */
package com.velletix.com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.squareup.okhttp.Call;
import com.sun.net.httpserver.HttpServer;
import com.velletix.com.R;
import com.velletix.com.utils.CommonUtils;
import com.velletix.com.utils.OkHttpUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** The app's server jobs, each driven from the launcher (ShouYeActivity_) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	/**
	 * The text the app shows when an answer has an empty body; errorCodesAndEmptyAnswer waits for
	 * it.
	 */
	private static final String RETRY = "服务连接异常，正在重试，请稍后";
	/**
	 * The launched activities run in this same application, so preferences written through it are
	 * the ones they read.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Kept so that distributionLevelsAndWithdrawal can pause and resume home, which makes the
	 * share tab reload.
	 */
	private ActivityController<ShouYeActivity_> controller;
	private ShouYeActivity_ home;

	/** The values a login would store (as example/merchant.properties): every gated entry is open. */
	@Before
	public void seed() throws Exception {
		// The clock restarts with each test, the double-click guard's last click time does not.
		Field last = CommonUtils.class.getDeclaredField("lastClickTime");
		last.setAccessible(true);
		// The receiver is null because the field is static. Zeroing it means the first click of a
		// test is never taken for a double click.
		last.setLong(null, 0);
		// start does nothing if the server already runs on this port in this sandbox, so one
		// server can serve many tests. reset is what gives each test fresh data.
		BackendServer.start(BackendServer.DEFAULT_PORT);
		BackendServer.reset();
		// Triples of (preferences file, key, value). The loop steps by 3, so the length must stay
		// a multiple of 3 or v[i + 2] runs past the end.
		String[] v = { "customerInfo", "customerNum", "898100000000001", "customerInfo", "customerName",
				"%E7%A4%BA%E4%BE%8B%E4%BE%BF%E5%88%A9%E5%BA%97", "customerInfo", "feilv", "0.38", "customerInfo02",
				"phone", "13800000001", "customerInfo02", "source", "APP", "customerInfo02", "freezeStatus", "10A",
				"customerInfo02", "fenxiang", "10A", "customerInfo02", "bankAccount", "6222021234567890123",
				"customerInfo02", "infoImageUrl_10M", "m.png", "customerInfo02", "infoImageUrl_10E", "e.png",
				"customerInfo02", "infoImageUrl_10K", "k.png" };
		for (int i = 0; i < v.length; i += 3) {
			store(v[i], v[i + 1], v[i + 2]);
		}
	}

	private void store(String file, String key, String value) {
		// commit writes synchronously, so the value is in place before launch creates the activity
		// that reads it.
		app.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/** Runs the main looper until the answers from the OkHttp / AsyncTask threads have been handled. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 100 rounds of 50 ms, about 5 s of sleep in all. The condition is tested before
		// each sleep, so one that already holds costs nothing.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			// Callbacks that OkHttp or AsyncTask threads post to the main thread only run when the
			// test idles the looper. Without this the condition could never become true.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// After a timeout the condition is asserted once more, so a hang fails the test instead of
		// passing silently.
		assertTrue(done.getAsBoolean());
	}

	private static void awaitToast(String text) throws InterruptedException {
		// Only the latest toast counts. To see the same text twice, a test calls ShadowToast.reset
		// between the two waits, as errorCodesAndEmptyAnswer does.
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private void launch() {
		// setup takes the activity through create, start and resume, so the first tab's fragment
		// and views exist when this returns.
		controller = Robolectric.buildActivity(ShouYeActivity_.class).setup();
		home = controller.get();
	}

	/** The view of the shown tab page. */
	private View page() {
		// Returns the first visible fragment, or null, in which case the caller's findViewById
		// throws. tab idles the looper first for this reason.
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (f.isVisible()) {
				return f.getView();
			}
		}
		return null;
	}

	private void tab(int index) {
		((RadioGroup) home.findViewById(R.id.rgs)).getChildAt(index).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A click on the shown page, past the 500 ms double-click guard. */
	private void click(int id) {
		// Advancing the looper clock by a second also runs any main-thread task that falls due in
		// that second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		page().findViewById(id).performClick();
	}

	/** Waits for the activity that a started, checks its class and builds it from that intent. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
		// peek leaves the intent in place so await can poll for it. getNextStartedActivity then
		// takes it off the queue, so the next follow sees the following start.
		final ShadowActivity s = shadowOf(from);
		await(() -> s.peekNextStartedActivity() != null);
		Intent intent = s.getNextStartedActivity();
		// Only the class name is compared, because the intent's component holds the target as a
		// name.
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	private static String text(Activity a, int id) {
		// The cast holds for any TextView subclass, such as EditText or Button.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void fill(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	@Test
	public void bannerShowsServerPagesAndTurns() throws Exception {
		launch();
		// The view with id viewPager is a container, and its first child is the ViewPager itself.
		final ViewPager pager = (ViewPager) ((ViewGroup) page().findViewById(R.id.viewPager)).getChildAt(0);
		// The adapter is set only once the banner answer is handled. Three pages are expected, one
		// per banner URL the server lists.
		await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
		final ImageView first = (ImageView) pager.getChildAt(0);
		// The ImageView gets a BitmapDrawable only after the banner PNG has been downloaded and
		// decoded.
		await(() -> first.getDrawable() instanceof BitmapDrawable);
		assertEquals(0, pager.getCurrentItem());
		// Three seconds of looper time move the pager exactly one page, from 0 to 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void myQrCodeShowsMerchantLinkAndSaves() throws Exception {
		launch();
		// The entry ll_gdmsk opens WoDeSysErWeiMaActivity_, which asks the server (190110) for the
		// merchant's link.
		click(R.id.ll_gdmsk);
		WoDeSysErWeiMaActivity_ qr = follow(home, WoDeSysErWeiMaActivity_.class);
		assertEquals("商户名称：示例便利店", text(qr, R.id.tv_shanghu_name));
		assertEquals("商户编号：898100000000001", text(qr, R.id.tv_shanghu_num));
		// The rate comes from the seeded feilv of 0.38. The part after "+" is 0 on this screen,
		// unlike the payment code screen.
		assertEquals("费        率：0.38 + 0", text(qr, R.id.tv_feilv));
		ImageView code = (ImageView) qr.findViewById(R.id.iv_erweima);
		// The server builds this link from its base address and the seeded customerNum, so
		// decoding the drawn code checks the whole round trip.
		assertEquals("http://127.0.0.1:1586/hatchet-yfqd/stub/qr?customerNum=898100000000001", decode(code));

		// A long click saves the code as an image. The app then broadcasts a media-scanner intent
		// for the file, which must be the first broadcast of the test and point to a non-empty
		// file.
		code.performLongClick();
		assertEquals("保存二维码成功", ShadowToast.getTextOfLatestToast());
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertTrue(new File(scan.getData().getPath()).length() > 0);
	}

	private static String decode(ImageView view) throws Exception {
		// Reads the ARGB pixels, feeds them to ZXing as luminance and binarizes them. QRCodeReader
		// throws if no code is found, so a missing code fails with an exception rather than a
		// mismatch.
		Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		RGBLuminanceSource src = new RGBLuminanceSource(b.getWidth(), b.getHeight(), px);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(src))).getText();
	}

	/** WeChat: amount, QR order, the code screen polls 190099; "08" goes on, "00" opens PaySuccessActivity. */
	@Test
	public void weChatQrPaymentPollsUntilPaid() throws Exception {
		launch();
		// ll_daiHuan opens SwipeActivity_ for WeChat, and ll_jiaoche opens it for Alipay. The
		// title of the following code screen tells the two apart.
		click(R.id.ll_daiHuan);
		SwipeActivity_ swipe = follow(home, SwipeActivity_.class);
		// The amount is typed in yuan: "100" is shown as ¥100.00 on the success screen.
		fill(swipe, R.id.et_money, "100");
		swipe.findViewById(R.id.bt_ok).performClick();
		WoDeErWeiMaActivity_ qr = follow(swipe, WoDeErWeiMaActivity_.class);
		assertEquals("微信支付", text(qr, R.id.tv_title_des));
		assertEquals("费        率：0.38 + 0.38", text(qr, R.id.tv_feilv));
		// orderNo and pay_url reach the code screen as intent extras, which is why follow builds
		// it from the started intent.
		String orderNo = qr.getIntent().getStringExtra("orderNo");
		assertEquals(qr.getIntent().getStringExtra("pay_url"), decode((ImageView) qr.findViewById(R.id.web_erweima)));

		// Two polls of 190099 answer "08" (pending). The screen must neither finish nor start
		// another one.
		awaitPolls(2);
		assertFalse(qr.isFinishing());
		assertTrue(shadowOf(qr).peekNextStartedActivity() == null);
		// Marks the order as paid on the server's side. "00" returns only while the order exists
		// and is still pending, so a second call for the same order gives "94".
		assertEquals("00", BackendServer.pay(orderNo, "00"));
		PaySuccessActivity done = follow(qr, PaySuccessActivity.class);
		assertEquals("¥100.00", text(done, R.id.tv_money));
		assertTrue(qr.isFinishing());
	}

	/** Waits for n more polls (each a new call of OkHttpUtils) of the code screen. */
	private static void awaitPolls(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			// Each poll creates a new Call that OkHttpUtils hands back from getCall. A changed
			// reference therefore means one more poll. before is taken again each round.
			final Call before = OkHttpUtils.getInstance().getCall();
			await(() -> OkHttpUtils.getInstance().getCall() != before);
		}
	}

	/** The poll's failed outcome: "09" says so and closes the code screen (Alipay entry). */
	@Test
	public void alipayQrPaymentFailedSaysSo() throws Exception {
		launch();
		click(R.id.ll_jiaoche);
		SwipeActivity_ swipe = follow(home, SwipeActivity_.class);
		// An amount below one yuan is accepted and goes through the same order path.
		fill(swipe, R.id.et_money, "0.5");
		swipe.findViewById(R.id.bt_ok).performClick();
		final WoDeErWeiMaActivity_ qr = follow(swipe, WoDeErWeiMaActivity_.class);
		assertEquals("支付宝支付", text(qr, R.id.tv_title_des));
		// "09" makes the next poll answer failed. The screen then finishes with a toast and starts
		// no result screen.
		assertEquals("00", BackendServer.pay(qr.getIntent().getStringExtra("orderNo"), "09"));
		await(qr::isFinishing);
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(qr).peekNextStartedActivity() == null);
	}

	@Test
	public void distributionLevelsAndWithdrawal() throws Exception {
		launch();
		tab(1);
		// The value must be the loaded one, not a placeholder, before the other fields are read.
		// The seed gives a profit of ¥19.40 and a withdrawable amount of ¥14.40, so ¥5.00 counts
		// as already withdrawn.
		await(() -> "¥14.40".equals(((TextView) page().findViewById(R.id.tv_tixian)).getText().toString()));
		View p = page();
		// Paired by index with ids. The profit ¥19.40 is ¥15.00 (level 1) + ¥4.00 (level 2,
		// checked on the withdrawal screen) + ¥0.40 (level 3). The sales ¥25000.00 are ¥15000.00 +
		// ¥8000.00 + ¥2000.00.
		String[] shown = { "示例便利店", "推荐人：李推荐", "¥25000.00", "¥19.40", "¥15.00", "2", "¥15000.00", "¥0.40",
				"1", "¥2000.00" };
		int[] ids = { R.id.tv_name, R.id.tv_tuijianren, R.id.tv_jiaoyi, R.id.tv_lirun, R.id.tv_shouyi1,
				R.id.tv_count1, R.id.tv_money1, R.id.tv_shouyi3, R.id.tv_count3, R.id.tv_money3 };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(shown[i], ((TextView) p.findViewById(ids[i])).getText().toString());
		}

		int[] levels = { R.id.ll_yi, R.id.ll_er, R.id.ll_san };
		// The expected list length per level; 2 matches the count of 2 shown on the tab for level
		// 1.
		int[] rows = { 2, 1, 1 };
		for (int i = 0; i < 3; i++) {
			click(levels[i]);
			// All three levels open the same activity. click's one-second idle keeps the three
			// clicks apart despite the double-click guard.
			final ErJiFenXiaoActivity_ level = follow(home, ErJiFenXiaoActivity_.class);
			final ListView lv = (ListView) level.findViewById(R.id.lv_fenxiao);
			final int n = rows[i];
			await(() -> lv.getAdapter().getCount() == n);
			if (i == 0) {
				assertEquals("一级分享", text(level, R.id.tv_title_des));
				assertEquals("累计销售总额：¥15000.00", text(level, R.id.tv_zonge));
				// A null convertView makes the adapter inflate and fill a fresh row.
				View row = lv.getAdapter().getView(0, null, lv);
				assertEquals("张记水果", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
				assertEquals("¥10000.00", ((TextView) row.findViewById(R.id.tv_money)).getText().toString());
			}
		}

		p.findViewById(R.id.rl_tixian).performClick();
		final TiXianActivity_ tixian = follow(home, TiXianActivity_.class);
		// The withdrawal screen loads the amount itself and formats it with a space after ¥,
		// unlike the tab.
		await(() -> "¥ 14.40".equals(text(tixian, R.id.tv_tixian_money)));
		assertEquals("收益：¥ 4.00", text(tixian, R.id.tv_shouyi2));
		// Withdraws the whole ¥14.40. Clicking before the amount has loaded gives a toast instead,
		// as errorCodesAndEmptyAnswer shows.
		tixian.findViewById(R.id.bt_tixian).performClick();
		await(tixian::isFinishing);
		assertEquals("提现成功", ShadowToast.getTextOfLatestToast());
		// Resuming home makes the share tab ask again. After withdrawing everything the amount is
		// ¥0.00.
		controller.pause().resume();
		await(() -> "¥0.00".equals(((TextView) page().findViewById(R.id.tv_tixian)).getText().toString()));
	}

	@Test
	public void accountShowsTodayTotalAndOpensTradeLists() throws Exception {
		launch();
		tab(2);
		// Today's total of paid trades, as the account tab shows it once the server has answered.
		await(() -> "50.00".equals(((TextView) page().findViewById(R.id.tv_top)).getText().toString()));
		click(R.id.ll_realtime);
		// These entries start their screens with no request first, so the intent is already queued
		// and no await is needed.
		assertEquals(RealTimeActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		click(R.id.ll_tradelist);
		assertEquals(QueryActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/** RealTimeActivity (account tab) and QueryOldActivity (home entry, another channel) list the trades. */
	@Test
	public void tradeListsShowMerchantTrades() throws Exception {
		// With source "POS" the home entry ll_tradelist opens QueryOldActivity. With the seeded
		// "APP" it opens QueryActivity, as accountShowsTodayTotalAndOpensTradeLists shows.
		store("customerInfo02", "source", "POS");
		launch();
		click(R.id.ll_tradelist);
		Activity old = follow(home, QueryOldActivity.class);
		tab(2);
		click(R.id.ll_realtime);
		Activity realtime = follow(home, RealTimeActivity.class);
		for (Activity a : new Activity[] { old, realtime }) {
			final ListView lv = (ListView) a.findViewById(R.id.lv_trade);
			// The server lists trades newest first, so index 1 is the second newest of the four
			// seeded ones.
			await(() -> lv.getAdapter().getCount() == 4);
			View row = lv.getAdapter().getView(1, null, lv);
			assertEquals("¥30.00", ((TextView) row.findViewById(R.id.tv_trade_money)).getText().toString());
			assertEquals("交易失败", ((TextView) row.findViewById(R.id.tv_trade_status)).getText().toString());
		}
	}

	@Test
	public void quickPayConfirmsWithTheSentCode() throws Exception {
		launch();
		click(R.id.ll_kuaijie);
		KuaiJieZhiFuActivity_ form = follow(home, KuaiJieZhiFuActivity_.class);
		form.findViewById(R.id.bt_tijiao).performClick();
		// With every field empty, the account-name check comes first and is the only toast.
		assertEquals("银行账户名称不能为空", ShadowToast.getTextOfLatestToast());
		int[] ids = { R.id.et_zhanghu, R.id.et_kahao, R.id.et_jine, R.id.et_shenfenzheng, R.id.et_shouji,
				R.id.et_cvv, R.id.et_youxiaoqi };
		String[] values = { "张三", "6222021234567890123", "88.00", "110101199001011234", "13900000000", "123", "2812" };
		for (int i = 0; i < ids.length; i++) {
			fill(form, ids[i], values[i]);
		}
		form.findViewById(R.id.bt_tijiao).performClick();
		assertEquals("银行名称不能为空", ShadowToast.getTextOfLatestToast());

		// The bank list starts without a request, so its intent is already queued and the list
		// screen is built from it directly.
		form.findViewById(R.id.tv_yinhang).performClick();
		Intent toList = shadowOf(form).getNextStartedActivity();
		KuaiJieBankNameListActivity banks = Robolectric.buildActivity(KuaiJieBankNameListActivity.class, toList)
				.setup().get();
		ListView lv = (ListView) banks.findViewById(R.id.lv_banklist);
		// Position 3 in the list is expected to be 建设银行.
		lv.performItemClick(lv.getChildAt(3), 3, 3);
		assertTrue(banks.isFinishing());
		// Robolectric does not link the two activities, so the list screen's result is handed to
		// the form by hand.
		shadowOf(form).receiveResult(toList, Activity.RESULT_OK, shadowOf(banks).getResultIntent());
		assertEquals("建设银行", text(form, R.id.tv_yinhang));

		form.findViewById(R.id.bt_tijiao).performClick();
		KuaiJieEnsureActivity_ ensure = follow(form, KuaiJieEnsureActivity_.class);
		assertEquals("张三", text(ensure, R.id.tv_shanghu_name));
		assertEquals("建设银行", text(ensure, R.id.tv_yinhangName));
		// The code exists only in the server's memory and is looked up by the order id that the
		// confirm screen received.
		String code = BackendServer.verifyCode(ensure.getIntent().getStringExtra("merOrderId"));
		// Appending a digit makes the code wrong. The rejection must leave the screen in place.
		fill(ensure, R.id.et_yanzhengma, code + "9");
		ensure.findViewById(R.id.tv_tijiao).performClick();
		awaitToast("验证码错误");
		assertTrue(shadowOf(ensure).peekNextStartedActivity() == null);
		fill(ensure, R.id.et_yanzhengma, code);
		ensure.findViewById(R.id.tv_tijiao).performClick();
		awaitToast("支付成功");
		// Success returns to the launcher.
		assertEquals(ShouYeActivity_.class.getName(),
				shadowOf(ensure).getNextStartedActivity().getComponent().getClassName());
		tab(2);
		click(R.id.ll_realtime);
		final ListView trades = (ListView) follow(home, RealTimeActivity.class).findViewById(R.id.lv_trade);
		// Four seeded trades plus the new one. Newest first puts the quick payment at index 0.
		await(() -> trades.getAdapter().getCount() == 5);
		View row = trades.getAdapter().getView(0, null, trades);
		assertEquals("快捷支付", ((TextView) row.findViewById(R.id.tv_trade_type)).getText().toString());
	}

	@Test
	public void changePasswordFromSettings() throws Exception {
		launch();
		tab(4);
		click(R.id.rl_modifypwd);
		final ModifyPwdActivity modify = follow(home, ModifyPwdActivity.class);
		// The old password must equal the seeded one. It holds in every test only because seed
		// resets the server, which would otherwise keep the new password.
		fill(modify, R.id.et_old_pwd, "123456");
		fill(modify, R.id.et_new_pwd, "654321");
		fill(modify, R.id.et_new_pwd_again, "654321");
		modify.findViewById(R.id.bt_confirm).performClick();
		await(modify::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * A code with a hint shows the hint, one without shows "系统异常" and the code, an empty answer the retry toast;
	 * withdrawal waits for a loaded amount; quick pay posts the card fields and shows a failure's retMsg.
	 */
	@Test
	public void errorCodesAndEmptyAnswer() throws Exception {
		// This merchant number is not in the server's data. Every merchant request is then
		// answered with code "03", which the app shows as 无效商户.
		store("customerInfo", "customerNum", "898100000000009");
		launch();
		click(R.id.ll_gdmsk);
		awaitToast("无效商户");
		ShadowToast.reset();
		// Built directly rather than from the launcher. It loads its amount on creation and fails
		// in the same way.
		TiXianActivity_ tixian = Robolectric.buildActivity(TiXianActivity_.class).setup().get();
		awaitToast("无效商户");
		tixian.findViewById(R.id.bt_tixian).performClick();
		// No amount was loaded, so the click is refused at once, with no request.
		assertEquals("未获取到可提现金额，请稍后重试", ShadowToast.getTextOfLatestToast());

		// Neither of the other answers comes from the stand-in: a bare server takes its port.
		final String[] body = { "{\"39\":\"Z9\"}", "" };
		// Frees the port. The finally block starts BackendServer again for the tests that follow.
		BackendServer.stop();
		HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", BackendServer.DEFAULT_PORT), 0);
		bare.createContext("/", ex -> {
			body[1] = ex.getRequestMethod() + " " + ex.getRequestURI() + " "
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] b = body[0].getBytes(StandardCharsets.UTF_8);
			// With HttpServer, a length of -1 means no body, while 0 would mean chunked. An empty
			// answer is therefore sent as a true empty body.
			ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		bare.start();
		try {
			click(R.id.ll_gdmsk);
			// Z9 has no hint (see UtilsRulesTest), so the app shows the generic text followed by
			// the code.
			awaitToast("系统异常Z9");
			body[0] = "";
			click(R.id.ll_gdmsk);
			awaitToast(RETRY);
			// A failed or empty answer must not open the next screen.
			assertTrue(shadowOf(home).peekNextStartedActivity() == null);

			body[0] = "{\"retCode\":\"1003\",\"retMsg\":\"商户不存在\"}";
			KuaiJieZhiFuActivity_ form = Robolectric.buildActivity(KuaiJieZhiFuActivity_.class).setup().get();
			// tv_yinhang is set directly here, bypassing the bank list, so that every check on the
			// form passes and the request is sent.
			int[] ids = { R.id.et_zhanghu, R.id.tv_yinhang, R.id.et_kahao, R.id.et_jine, R.id.et_shenfenzheng,
					R.id.et_shouji, R.id.et_cvv, R.id.et_youxiaoqi };
			String[] values = { "张三", "建设银行", "6222021234567890123", "88.00", "110101199001011234", "13900000000",
					"123", "2812" };
			for (int i = 0; i < ids.length; i++) {
				((TextView) form.findViewById(ids[i])).setText(values[i]);
			}
			form.findViewById(R.id.bt_tijiao).performClick();
			awaitToast("商户不存在");
			// body[1] serves as the failure message, so a mismatch shows the request that was
			// actually sent.
			assertTrue(body[1], body[1].startsWith("POST /hatchet-yfqd/placeQuickPay.app "));
			// The card fields travel in the form-encoded POST body, not in the address.
			assertTrue(body[1], body[1].contains("cvv=123") && body[1].contains("expireDate=2812"));
			assertTrue(shadowOf(form).peekNextStartedActivity() == null);
		} finally {
			bare.stop(0);
			BackendServer.start(BackendServer.DEFAULT_PORT);
		}
	}
}
