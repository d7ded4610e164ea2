/*
 * Builds the launcher ShouYeActivity_ under Robolectric and runs each job from it: tabs, entry
 * gates, balance and consume routing, settings, notifications, sharing, web pages and merchant
 * info. seed seeds the two customer preference files with values that pass every gate. Each test
 * first overwrites one key with put, then builds a home with home(), which reads the preferences
 * at setup. tap clicks only after the double-click window has passed. next, toastOf, text and bell
 * read back what the click produced. Every home built is kept in homes so close can deliver
 * outstanding answers and then destroy them.
 */
package com.velletix.com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.okhttp.OkHttpClient;
import com.thefinestartist.finestwebview.FinestWebViewActivity;
import com.velletix.com.R;
import com.velletix.com.Zxing.CaptureActivity;
import com.velletix.com.db.NotificationData;
import com.velletix.com.utils.CommonUtils;
import com.velletix.com.utils.OkHttpUtils;
import com.velletix.com.utils.StorageAppInfoUtil;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

/** The app's own jobs, each run from the launcher ShouYeActivity_, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
	/**
	 * Texts the gates are expected to show, plus a Bluetooth address that tests store as the
	 * reader's address.
	 */
	private static final String REVIEW = "您的信息已经重新提交，我们正在加紧审核，请稍侯", NOT_OPEN = "暂未开放，敬请期待",
			NO_FEE = "请联系客服设置交易费率", REAL_NAME = "请先进入商户信息进行实名认证", ADDR = "00:11:22:33:44:55";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Every home built in a test, kept so close can destroy all of them, not only the latest.
	 */
	private final List<ActivityController<ShouYeActivity_>> homes = new ArrayList<>();
	/**
	 * The most recently built home; next() and most taps act on it.
	 */
	private ShouYeActivity_ home;

	@Before
	public void seed() {
		BackendServer.start(BackendServer.DEFAULT_PORT);
		BackendServer.reset();
		// The clock restarts with each test, the last click time does not: leave its 500 ms window.
		CommonUtils.isFastDoubleClick();
		// The first call stamps the clock and 600 ms of looper time passes, so the second call
		// falls outside the 500 ms window and leaves a fresh stamp. A stamp left by an earlier
		// test therefore cannot turn this test's first tap into a dropped double click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		CommonUtils.isFastDoubleClick();
		// The customer name is stored percent-encoded. feilv is the fee rate that the consume
		// entries check and pass on as feeRate.
		put("customerInfo", "customerNum", "898100000000001", "customerName", "%E7%A4%BA%E4%BE%8B%E5%BA%97",
				"feilv", "0.38");
		// These values pass every gate: freezeStatus 10A, source APP, a non-empty bankAccount and
		// all three image URLs. A test trips a gate by overwriting one key before building a home.
		put("customerInfo02", "phone", "13800000001", "source", "APP", "freezeStatus", "10A", "fenxiang", "10A",
				"bankAccount", "6222021234567890123", "infoImageUrl_10M", "m.png", "infoImageUrl_10E", "e.png",
				"infoImageUrl_10K", "k.png");
	}

	/** Destroyed homes leave EventBus, so a later test's share event reaches only its own home. */
	@After
	public void close() throws InterruptedException {
		// Answers still on their way are delivered first: after destroy their screens have no views.
		OkHttpClient client = ReflectionHelpers.getField(OkHttpUtils.getInstance(), "mOkHttpClient");
		// Waits up to 100 × 50 ms for OkHttp calls still running. The idle after it runs their
		// callbacks while the screens still have views.
		for (int i = 0; i < 100 && client.getDispatcher().getRunningCallCount() > 0; i++) {
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		for (ActivityController<ShouYeActivity_> c : homes) {
			c.pause().stop().destroy();
		}
	}

	private void put(String file, String... kv) {
		SharedPreferences.Editor e = app.getSharedPreferences(file, 0).edit();
		// kv is read as key, value pairs, so an odd count throws at kv[i + 1]. Keys that are not
		// listed keep their stored values.
		for (int i = 0; i < kv.length; i += 2) {
			e.putString(kv[i], kv[i + 1]);
		}
		e.commit();
	}

	private ShouYeActivity_ home() {
		// The home reads preferences during setup, so a put must come before home() to take
		// effect. A home built earlier keeps the old state.
		ActivityController<ShouYeActivity_> c = Robolectric.buildActivity(ShouYeActivity_.class).setup();
		homes.add(c);
		return home = c.get();
	}

	/** Clicks after the 500 ms double-click window has passed. */
	private static void tap(Object where, int id) {
		// One second of looper time clears the 500 ms double-click window. The idle after the
		// click runs whatever the click posted, such as dialogs and toasts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		(where instanceof Dialog ? ((Dialog) where).findViewById(id) : ((Activity) where).findViewById(id)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent next() {
		// getNextStartedActivity removes the intent it returns, so each start can be read once. It
		// returns null when nothing was started.
		return shadowOf(home).getNextStartedActivity();
	}

	private static String cls(Intent i) {
		return i.getComponent().getClassName();
	}

	private static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static String text(Object where, int id) {
		View v = where instanceof Dialog ? ((Dialog) where).findViewById(id) : ((Activity) where).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static boolean shows(View v, String s) {
		// A depth-first search through the view tree that matches any TextView containing s, not
		// only one equal to it.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), s)) {
				return true;
			}
		}
		return false;
	}

	/** Toast of an entry that opens nothing. */
	private String toastOf(int id) {
		// Resetting first means a toast from an earlier tap cannot be returned. The assertNull
		// checks that the entry opened no screen.
		ShadowToast.reset();
		tap(home, id);
		assertNull(next());
		return ShadowToast.getTextOfLatestToast();
	}

	private static void row(String id, String title, boolean read) throws Exception {
		NotificationData n = new NotificationData();
		String[][] fields = {{"notificationId", id}, {"notificationTitle", title}, {"notificationContent", title + "的内容"}};
		for (String[] f : fields) {
			// The id, title and content are set by reflection on the declared fields. Read state
			// goes through its setter, and save writes the row to the database the home reads.
			Field field = NotificationData.class.getDeclaredField(f[0]);
			field.setAccessible(true);
			field.set(n, f[1]);
		}
		n.setNotificationIsRead(read);
		n.save();
	}

	private int bell() {
		// Returns the drawable resource id behind the bell's background, which the tests compare
		// with have_new_msg and no_new_msg.
		return shadowOf(((ImageView) home.findViewById(R.id.iv_notification)).getBackground()).getCreatedFromResId();
	}

	// ---- 1. tabs ----

	@Test
	public void distributionTabHiddenFor10BShownFor10A() {
		// With fenxiang 10B the distribution tab is gone. After 10A is stored, a newly built home
		// shows it again.
		put("customerInfo02", "fenxiang", "10B");
		assertEquals(View.GONE, home().findViewById(R.id.lc_rb).getVisibility());
		put("customerInfo02", "fenxiang", "10A");
		assertEquals(View.VISIBLE, home().findViewById(R.id.lc_rb).getVisibility());
	}

	// ---- 2. gates ----

	@Test
	public void reviewDialogClosesAndGatesEntries() {
		// With freezeStatus 10D the home opens its REVIEW dialog as soon as it is set up.
		put("customerInfo02", "freezeStatus", "10D");
		home();
		Dialog review = ShadowDialog.getLatestDialog();
		assertEquals(REVIEW, text(review, R.id.title_text));
		// Closing the dialog with left_bt does not lift the gate, so consume still only toasts
		// REVIEW.
		tap(review, R.id.left_bt);
		assertFalse(review.isShowing());
		assertEquals(REVIEW, toastOf(R.id.ll_consume));
	}

	@Test
	public void fastSecondTapIsDropped() {
		home();
		assertEquals(NOT_OPEN, toastOf(R.id.ll_xyksq));
		ShadowToast.reset();
		// 300 ms is inside the 500 ms window. performClick is called directly because tap would
		// first wait a full second, so this second click is dropped and shows no toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		home.findViewById(R.id.ll_xyksq).performClick();
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void incompleteRealNameDialogOpensMerchantInfo() {
		// An empty 10K image URL marks real-name details as incomplete. Consume then shows the
		// REAL_NAME dialog instead of starting the payment screen.
		put("customerInfo02", "infoImageUrl_10K", "");
		home();
		tap(home, R.id.ll_consume);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(REAL_NAME, text(d, R.id.title_text));
		tap(d, R.id.left_bt);
		Intent info = next();
		assertEquals(CustomerinfoActivity.class.getName(), cls(info));
		// The default of true means this assertion proves the screen was opened with
		// isInfoComplete set to false.
		assertFalse(info.getBooleanExtra("isInfoComplete", true));
	}

	/** Gate order: consume and gdmsk check the fee rate before the review; the others the review first. */
	@Test
	public void gateOrderFeeRateReviewChannelRealName() {
		// Both gates are tripped here. consume and gdmsk answer NO_FEE while the other entries
		// answer REVIEW, which shows those entries check the review state first.
		put("customerInfo", "feilv", "");
		put("customerInfo02", "freezeStatus", "10D");
		home();
		assertEquals(NO_FEE, toastOf(R.id.ll_consume));
		assertEquals(NO_FEE, toastOf(R.id.ll_gdmsk));
		for (int id : new int[]{R.id.ll_realtime, R.id.ll_tradelist, R.id.ll_improve, R.id.ll_querybalance,
				R.id.ll_customerinfo}) {
			assertEquals(REVIEW, toastOf(id));
		}
		// With the review state cleared, tradelist reaches its fee-rate check, so its fee check
		// comes after the review check.
		put("customerInfo02", "freezeStatus", "10A");
		home();
		assertEquals(NO_FEE, toastOf(R.id.ll_tradelist));
		put("customerInfo", "feilv", "0.38");
		// With source POS, the listed entries only toast NOT_OPEN, yet tradelist still works and
		// opens QueryOldActivity.
		put("customerInfo02", "source", "POS");
		home();
		for (int id : new int[]{R.id.ll_consume, R.id.ll_gdmsk, R.id.ll_querybalance, R.id.ll_customerinfo,
				R.id.ll_oprate_declar}) {
			assertEquals(NOT_OPEN, toastOf(id));
		}
		tap(home, R.id.ll_tradelist);
		assertEquals(QueryOldActivity.class.getName(), cls(next()));
		// source is back to APP but bankAccount is empty. The three payment entries show the
		// REAL_NAME dialog and open nothing, while customerinfo opens with isInfoComplete false.
		put("customerInfo02", "source", "APP", "bankAccount", "");
		home();
		for (int id : new int[]{R.id.ll_consume, R.id.ll_gdmsk, R.id.ll_querybalance}) {
			// Resetting makes getLatestDialog return only a dialog created by this tap.
			ShadowDialog.reset();
			tap(home, id);
			assertEquals(REAL_NAME, text(ShadowDialog.getLatestDialog(), R.id.title_text));
			assertNull(next());
		}
		tap(home, R.id.ll_customerinfo);
		assertFalse(next().getBooleanExtra("isInfoComplete", true));
	}

	@Test
	public void notYetOpenEntriesToast() {
		home();
		for (int id : new int[]{R.id.ll_xyksq, R.id.ll_dianping, R.id.ll_tuangou, R.id.ll_rongtongbao,
				R.id.ll_transfer, R.id.ll_jipiao, R.id.ll_lvyou, R.id.ll_phonechongzhi, R.id.ll_shuidianmei,
				R.id.ll_cardchongzhi, R.id.ll_creditrepay}) {
			assertEquals(NOT_OPEN, toastOf(id));
		}
	}

	// ---- 3. balance inquiry and consume ----

	@Test
	public void balanceInquiryOpensWaitingScreenOfStoredType() {
		// Terminal type 10 selects SwipeWaitXinLianDaActivity_. The stored feilv travels along as
		// feeRate.
		StorageAppInfoUtil.putInfo(app, "terminal_type", "10");
		home();
		tap(home, R.id.ll_querybalance);
		Intent i = next();
		assertEquals(SwipeWaitXinLianDaActivity_.class.getName(), cls(i));
		assertEquals("0.38", i.getStringExtra("feeRate"));
		Activity wait = open(SwipeWaitXinLianDaActivity_.class, i);
		assertEquals("余额查询", text(wait, R.id.tv_title_des));
		// A balance inquiry has no amount, so the waiting screen hides tv_money.
		assertEquals(View.GONE, wait.findViewById(R.id.tv_money).getVisibility());
		assertEquals("请刷卡或插卡", text(wait, R.id.tv_prompt));
	}

	@Test
	public void consumeAsksAmountThenWaitsOnStoredReader() {
		// Type 16 with a stored address needs no device selection. Consume first asks for the
		// amount in SwipeActivity_ with topFeeRate "0".
		StorageAppInfoUtil.putInfo(app, "terminal_type", "16");
		StorageAppInfoUtil.putInfo(app, "bluetooth_address", ADDR);
		home();
		tap(home, R.id.ll_consume);
		Intent i = next();
		assertEquals(SwipeActivity_.class.getName(), cls(i));
		assertEquals("consume", i.getStringExtra("tradetype"));
		assertEquals("0", i.getStringExtra("topFeeRate"));
		Activity swipe = open(SwipeActivity_.class, i);
		((EditText) swipe.findViewById(R.id.et_money)).setText("8");
		tap(swipe, R.id.bt_ok);
		Activity wait = open(SwipeWaitAnFuBlueActivity_.class, shadowOf(swipe).getNextStartedActivity());
		assertEquals("刷卡消费", text(wait, R.id.tv_title_des));
		// The entered "8" comes back formatted with two decimals as ¥8.00, and the stored address
		// is shown on the waiting screen.
		assertEquals("金额：¥8.00", text(wait, R.id.tv_money));
		assertEquals("设备地址：" + ADDR, text(wait, R.id.tv_address));
	}

	/** Terminal type -> screen; Bluetooth types without a stored address go to device selection. */
	@Test
	public void balanceRoutingByTerminalType() {
		// Maps each terminal_type to the waiting screen it should open. An empty type and type 13
		// fall through to SwipeWaitActivity.
		Object[][] table = {{"1", SwipeWaitBluetoothActivity_.class}, {"2", SwipeWaitHuiXingActivity_.class},
				{"3", SwipeWaitMoFangActivity_.class}, {"4", SwipeWaitZhongCiBlueActivity_.class},
				{"5", SwipeWaitMoFangBlueActivity_.class}, {"6", SwipeWaitYiFengBlueActivity_.class},
				{"7", SwipeWaitXinNuoBlueActivity_.class}, {"8", SwipeWaitBBPoseBuleActivity_.class},
				{"9", SwipeWaitBBPoseActivity_.class}, {"10", SwipeWaitXinLianDaActivity_.class},
				{"11", SwipeWaitMoFangBlueNoKeyActivity_.class}, {"12", ScanActivity.class},
				{"15", SwipeWaitAnFuBlueNoKeyActivity_.class}, {"16", SwipeWaitAnFuBlueActivity_.class},
				{"", SwipeWaitActivity.class}, {"13", SwipeWaitActivity.class}};
		List<String> bluetooth = java.util.Arrays.asList("1", "5", "6", "7", "11", "15", "16");
		home();
		// The table runs twice. Without an address, every Bluetooth type goes to
		// BluetoothSelectActivity_. With ADDR, those types open their own screen and get
		// blue_address, and only type 7 also gets the stored mName.
		for (String address : new String[]{"", ADDR}) {
			StorageAppInfoUtil.putInfo(app, "bluetooth_address", address);
			StorageAppInfoUtil.putInfo(app, "mName", "MF-01");
			for (Object[] t : table) {
				StorageAppInfoUtil.putInfo(app, "terminal_type", (String) t[0]);
				tap(home, R.id.ll_querybalance);
				Intent i = next();
				// For example, address "" and type "5" make select true, so
				// BluetoothSelectActivity_ opens with no blue_address. With ADDR, type "5" opens
				// SwipeWaitMoFangBlueActivity_ with blue_address ADDR.
				boolean select = address.isEmpty() && bluetooth.contains(t[0]);
				// The terminal type is the assertion message, so a failure names the row that
				// broke.
				assertEquals((String) t[0], select ? BluetoothSelectActivity_.class.getName() : ((Class<?>) t[1]).getName(), cls(i));
				assertEquals("querybalance", i.getStringExtra("tradetype"));
				assertEquals(!select && bluetooth.contains(t[0]) ? ADDR : null, i.getStringExtra("blue_address"));
				assertEquals(!select && "7".equals(t[0]) ? "MF-01" : null, i.getStringExtra("mName"));
			}
		}
		// The scan terminal (12) needs an OS level above 18: below, only a toast.
		String sdk = Build.VERSION.SDK;
		// Build.VERSION.SDK is overwritten by reflection and restored in finally, so later tests
		// see the real value even if the assertion fails.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "18");
		try {
			StorageAppInfoUtil.putInfo(app, "terminal_type", "12");
			assertEquals("暂不支持当前系统版本", toastOf(R.id.ll_querybalance));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", sdk);
		}
	}

	// ---- 4. settings ----

	@Test
	public void serviceDialogCallsNumberWithoutDashes() {
		home();
		tap(home, R.id.setting); // the home's icon shows the "mine" tab
		tap(home, R.id.rl_callservice);
		Dialog d = ShadowDialog.getLatestDialog();
		// right_bt only closes the dialog and starts nothing.
		tap(d, R.id.right_bt);
		assertFalse(d.isShowing());
		assertNull(next());
		tap(home, R.id.rl_callservice);
		d = ShadowDialog.getLatestDialog();
		assertEquals("400-000-0000", text(d, R.id.phonenum));
		tap(d, R.id.left_bt);
		assertFalse(d.isShowing());
		Intent call = next();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The number shown with dashes is dialled with the dashes removed.
		assertEquals("tel:4000000000", call.getDataString());
	}

	@Test
	public void settingsRowsOpenTheirScreens() {
		home();
		tap(home, R.id.rb_mine);
		tap(home, R.id.rl_update);
		// The update row opens VerActivity_, which shows version 1.0. The about row opens the same
		// screen.
		assertEquals("1.0", text(open(VerActivity_.class, next()), R.id.tv_version));
		tap(home, R.id.rl_about_us);
		assertEquals(VerActivity_.class.getName(), cls(next()));
		tap(home, R.id.rl_shaoyishao);
		assertEquals(CaptureActivity.class.getName(), cls(next()));
		tap(home, R.id.rl_caozuoshuming);
		// This row starts no screen and only shows a toast.
		assertEquals("即将上线", ShadowToast.getTextOfLatestToast());
		tap(home, R.id.rl_modifypwd);
		Activity modify = open(ModifyPwdActivity.class, next());
		((EditText) modify.findViewById(R.id.et_old_pwd)).setText("123456");
		tap(modify, R.id.bt_confirm);
		assertEquals("新密码不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) modify.findViewById(R.id.et_new_pwd)).setText("a1");
		tap(modify, R.id.bt_confirm);
		assertEquals("确认密码不能为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void selectedTerminalAndBluetoothFeedBalanceEntry() {
		home();
		tap(home, R.id.rb_mine);
		tap(home, R.id.rl_setting_terminal);
		Activity select = open(SelectTerminalActivity_.class, next());
		((ListView) select.findViewById(R.id.lv_terminal)).performItemClick(null, 4, 4); // 摩方蓝牙刷卡器
		// Selecting position 4 stores its terminal type and closes the list. The later routing to
		// SwipeWaitMoFangBlueActivity_ shows this is type 5.
		assertTrue(select.isFinishing());
		tap(home, R.id.rb_home);
		tap(home, R.id.ll_querybalance);
		// No address is stored yet, so the balance tap went to device selection. A bonded device
		// named MF-01 at ADDR is listed there, and choosing it stores its address and name and
		// closes the list. The next balance tap then goes straight to the reader screen.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDR);
		shadowOf(device).setName("MF-01");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		Activity bt = open(BluetoothSelectActivity_.class, next());
		((ListView) bt.findViewById(R.id.lv_bluetooth)).performItemClick(null, 0, 0);
		assertTrue(bt.isFinishing());
		assertEquals("MF-01", StorageAppInfoUtil.getInfo("mName", app));
		tap(home, R.id.ll_querybalance);
		Intent i = next();
		assertEquals(SwipeWaitMoFangBlueActivity_.class.getName(), cls(i));
		assertEquals(ADDR, i.getStringExtra("blue_address"));
	}

	@SuppressWarnings("removal")
	@Test
	public void exitRowEndsTheApp() {
		home();
		tap(home, R.id.rb_mine);
		SecurityManager previous = System.getSecurityManager();
		// This SecurityManager turns System.exit into a SecurityException that carries the status
		// and allows every other permission. The previous manager is restored in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		String exit = null;
		try {
			home.findViewById(R.id.rl_exit).performClick();
		} catch (SecurityException expected) {
			exit = expected.getMessage();
		} finally {
			System.setSecurityManager(previous);
		}
		assertEquals("exit 0", exit);
		// The exit row finishes the home as well as calling exit with status 0.
		assertTrue(home.isFinishing());
	}

	// ---- 5. notifications ----

	@Test
	public void newNotificationPromptOpensDetailAndBellFollows() throws Exception {
		// An unread row whose id is stored as newNotificationId lights the bell and makes the home
		// open a prompt.
		row("N1", "停机公告", false);
		StorageAppInfoUtil.putInfo(app, "newNotificationId", "N1");
		home();
		assertEquals(R.drawable.have_new_msg, bell());
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("查看新的公告", text(prompt, R.id.dialog_chose02_title));
		tap(prompt, R.id.dialog_chose02_right);
		Intent i = next();
		assertEquals(NotificationDetailActivity_.class.getName(), cls(i));
		assertEquals("停机公告的内容", i.getStringExtra("content"));
		open(NotificationDetailActivity_.class, i);
		// Opening the detail marks N1 read. Pausing and resuming the first home makes it check
		// again, so the bell turns off, and a newly built home shows no prompt.
		homes.get(0).pause().resume();
		assertEquals(R.drawable.no_new_msg, bell());
		ShadowDialog.reset();
		home();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void notificationListOpensDetail() throws Exception {
		row("N1", "公告一", true);
		row("N2", "公告二", false);
		home();
		tap(home, R.id.ll_notification);
		Activity list = open(NotificationListActivity_.class, next());
		ListView lv = (ListView) list.findViewById(R.id.lv_notification);
		assertEquals(2, lv.getAdapter().getCount());
		View second = lv.getAdapter().getView(1, null, lv);
		assertEquals("公告二", ((TextView) second.findViewById(R.id.tv_notification_title)).getText().toString());
		assertEquals("未读", ((TextView) second.findViewById(R.id.tv_unread)).getText().toString());
		lv.performItemClick(second, 1, 1);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(NotificationDetailActivity_.class.getName(), cls(detail));
		assertEquals("N2", detail.getStringExtra("id"));
	}

	/** The bell shows unread while any row is unread; the prompt only for the stored new id, while unread. */
	@Test
	public void bellAndPromptFollowReadState() throws Exception {
		home();
		assertEquals(R.drawable.no_new_msg, bell());
		// Unread N2 keeps the bell lit, but the stored id N1 is already read, so no prompt opens.
		row("N1", "一", true);
		row("N2", "二", false);
		StorageAppInfoUtil.putInfo(app, "newNotificationId", "N1");
		ShadowDialog.reset();
		home();
		assertEquals(R.drawable.have_new_msg, bell());
		assertNull(ShadowDialog.getLatestDialog());
	}

	// ---- 6. sharing ----

	@Test
	public void shareButtonSharesRegistrationLink() {
		home();
		// Switching to the distribution tab makes tv_fenxiang clickable.
		tap(home, R.id.lc_rb);
		int[] targets = {R.id.dialog_fenxiang_weixin, R.id.dialog_fenxiang_pengyouquan, R.id.dialog_fenxiang_qq,
				R.id.dialog_fenxiang_kongjian};
		// All four targets start a chooser whose text ends with the registration link for the
		// stored phone number. Each shows the success toast, which begins with a space.
		for (int target : targets) {
			tap(home, R.id.tv_fenxiang);
			ShadowToast.reset();
			tap(ShadowDialog.getLatestDialog(), target);
			Intent chooser = next();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			String sent = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
			assertTrue(sent, sent.endsWith("distributionMobileRegister.jhtml?phone=13800000001"));
			assertEquals(" 分享成功啦", ShadowToast.getTextOfLatestToast());
		}
		// checkActivities(true) makes startActivity fail when no activity resolves the intent, so
		// the share falls to the failure toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app takes the share
		tap(home, R.id.tv_fenxiang);
		tap(ShadowDialog.getLatestDialog(), R.id.dialog_fenxiang_qq);
		assertEquals(" 分享失败啦", ShadowToast.getTextOfLatestToast());
	}

	// ---- 7. web pages ----

	@Test
	public void webEntriesOpenBrowserWithTitleAndAddress() {
		home();
		// Web entries start FinestWebViewActivity and pass the page title in titleDefault and the
		// address in url.
		tap(home, R.id.ll_xinYongShenQing);
		Intent i = next();
		assertEquals(FinestWebViewActivity.class.getName(), cls(i));
		assertEquals("信用卡申请", i.getStringExtra("titleDefault"));
		assertEquals("http://m.51credit.com/mp/kaku/", i.getStringExtra("url"));
		tap(home, R.id.ll_jishangVip);
		i = next();
		assertEquals("理财", i.getStringExtra("titleDefault"));
		assertEquals("http://p2p.51dingfa.com", i.getStringExtra("url"));
		tap(home, R.id.rb_more);
		tap(home, R.id.ll_gengduo);
		Activity more = open(GengDuoActivity_.class, next());
		Object[][] tiles = {{R.id.ll_xinyongkashenqing, "信用卡申请"}, {R.id.ll_daikuan, "贷款"}, {R.id.ll_licai, "理财"},
				{R.id.ll_chepiaoyuding, "车票预订"}, {R.id.ll_shoujijiaofei, "手机缴费"}, {R.id.ll_baike, "百科工具"},
				{R.id.ll_qiche, "汽车票"}, {R.id.ll_huochepiao, "火车票"}, {R.id.ll_feijipiao, "飞机票"},
				{R.id.ll_jiudian, "酒店预订"}, {R.id.ll_yangguangshangcheng, "阳光商城"}, {R.id.ll_huiyuan, "会员登录"}};
		// Each tile of GengDuoActivity_ opens a web page with its own title and an http address.
		// ll_zhengxin only toasts NOT_OPEN, and ll_back finishes the screen.
		for (Object[] t : tiles) {
			tap(more, (Integer) t[0]);
			i = shadowOf(more).getNextStartedActivity();
			assertEquals(t[1], i.getStringExtra("titleDefault"));
			assertTrue(i.getStringExtra("url").startsWith("http"));
		}
		tap(more, R.id.ll_zhengxin);
		assertEquals(NOT_OPEN, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(more).getNextStartedActivity());
		tap(more, R.id.ll_back);
		assertTrue(more.isFinishing());
	}

	@Test
	public void h5PageLoadsItsAddress() {
		// H5Activity_ puts h5title in its title bar and loads pay_url into its WebView unchanged.
		Activity h5 = open(H5Activity_.class, new Intent(app, H5Activity_.class).putExtra("h5title", "扫码结果")
				.putExtra("pay_url", "http://127.0.0.1:1586/pay?orderNo=7"));
		assertEquals("扫码结果", text(h5, R.id.tv_title_des));
		assertEquals("http://127.0.0.1:1586/pay?orderNo=7",
				shadowOf((WebView) h5.findViewById(R.id.main_detail)).getLastLoadedUrl());
	}

	// ---- 8. merchant info, bound cards, declaration ----

	@Test
	public void merchantInfoCardsAndDeclaration() {
		home();
		tap(home, R.id.ll_customerinfo);
		Intent i = next();
		// The default of false means the seeded data must produce isInfoComplete true. The info
		// screen then shows the stored name in readable form rather than its encoded form.
		assertTrue(i.getBooleanExtra("isInfoComplete", false));
		Activity info = open(CustomerinfoActivity.class, i);
		assertEquals("商户名称：示例店", text(info, R.id.tv_customer_name));
		assertEquals("结算账户：6222021234567890123", text(info, R.id.tv_bank_account));
		assertEquals("实名认证：已完成", text(info, R.id.tv_info_complete));
		tap(home, R.id.ll_improve);
		ListView cards = (ListView) open(BindCardListActivity_.class, next()).findViewById(R.id.lv_card);
		// The settlement account is masked to its first and last four digits: 6222021234567890123
		// becomes "6222 **** **** 0123".
		assertEquals("6222 **** **** 0123", cards.getAdapter().getItem(0));
		tap(home, R.id.ll_oprate_declar);
		Activity declaration = open(InstructionsAct_.class, next());
		// shows searches the whole decor view, so the statement passes wherever it sits on the
		// screen.
		assertTrue(shows(declaration.getWindow().getDecorView(), "使用本应用即表示您已阅读并同意以上声明"));
	}
}
