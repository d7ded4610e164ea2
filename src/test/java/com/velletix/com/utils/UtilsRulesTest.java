/*
 * Pins down the helper rules that the screens' requests and displays depend on. Request fields are
 * sorted by number, the MAC in field 64 covers the other values, URLs are percent-encoded, unknown
 * error codes give an empty hint, fen amounts are formatted as yuan, and unset stored values read
 * as empty. The last test builds a bare activity to show how FragmentTableUtils adds and hides
 * fragments as radio buttons are checked.
 */
package com.velletix.com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.velletix.com.activity.MyApplication;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the request helpers, stored values and tab switching that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

	/** A consume-like request: HashMap would iterate 2,3,35,4,52,...; the protocol wants ascending field order. */
	private HashMap<Integer, String> consume() {
		HashMap<Integer, String> m = new HashMap<Integer, String>();
		m.put(59, "1.0.0");
		m.put(52, "ABCD");
		m.put(35, "6222=2512");
		m.put(4, "100");
		m.put(3, "190402");
		m.put(2, "6222");
		return m;
	}

	@Test
	public void macIsUpperMd5OfValuesInFieldOrderWithout64() {
		HashMap<Integer, String> m = consume();
		String mac = Constant.getMacData(m);
		// The expected value is the digest of the six values joined in key order 2, 3, 4, 35, 52,
		// 59.
		assertEquals("CE7FF785679CAEAAD0F7E8F90A67D700", mac);
		// Once field 64 holds the MAC, computing it again gives the same value, so field 64 is
		// left out of its own input.
		m.put(64, mac);
		assertEquals(mac, Constant.getMacData(m));
	}

	@Test
	public void urlCarriesEncodedFieldsInOrder() {
		HashMap<Integer, String> m = consume();
		m.put(64, "M");
		// Keys appear in ascending numeric order, with 64 last, and the "=" inside field 35 is
		// sent as %3D.
		assertEquals("http://127.0.0.1:1586/hatchet-yfqd/app/trans.app?2=6222&3=190402&4=100&35=6222%3D2512"
				+ "&52=ABCD&59=1.0.0&64=M", Constant.getUrl(m));
	}

	@Test
	public void urlDetailEncodesValuesAfterIdCode() {
		// A LinkedHashMap keeps the two keys in insertion order, so the expected string is fixed.
		HashMap<String, String> m = new LinkedHashMap<String, String>();
		m.put("merOrderId", "A 1&2");
		m.put("verifyCode", "中");
		// Form encoding turns the space into +, & into %26, and the Chinese character into its
		// UTF-8 bytes in percent form.
		assertEquals("http://127.0.0.1:1586/hatchet-yfqd/confirmPay.app?merOrderId=A+1%262&verifyCode=%E4%B8%AD",
				Constant.getUrlDetail(m, "confirmPay.app?"));
	}

	@Test
	public void errorHintKnownCodeAndEmptyFallback() {
		assertEquals("余额不足", MyApplication.getErrorHint("51"));
		assertEquals("密码错误", MyApplication.getErrorHint("55"));
		// A code with no hint gives the empty string, not null. The screens then show the generic
		// text followed by the code.
		assertEquals("", MyApplication.getErrorHint("Z9"));
	}

	@Test
	public void formatTurnsFenIntoYuan() {
		// A fen string becomes yuan with two decimals: "1234" gives "12.34", and "5" is padded to
		// "0.05".
		assertEquals("12.34", CommonUtils.format("1234"));
		assertEquals("0.05", CommonUtils.format("5"));
	}

	@Test
	public void storedValuesDefaultToEmptyAndPutInfoIsRead() {
		Context c = RuntimeEnvironment.getApplication();
		// Keys that were never stored read as the empty string in all three stores.
		assertEquals("", StorageCustomerInfoUtil.getInfo("customerNum", c));
		assertEquals("", StorageCustomerInfo02Util.getInfo("phone", c));
		assertEquals("", StorageAppInfoUtil.getInfo("terminal_type", c));
		StorageAppInfoUtil.putInfo(c, "terminal_type", "3");
		assertEquals("3", StorageAppInfoUtil.getInfo("terminal_type", c));
	}

	@Test
	public void tabsShowFirstThenTheCheckedOne() {
		// A plain FragmentActivity whose views all get generated ids, so no layout resource is
		// involved.
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		LinearLayout root = new LinearLayout(a);
		FrameLayout box = new FrameLayout(a);
		box.setId(View.generateViewId());
		RadioGroup rg = new RadioGroup(a);
		int[] ids = new int[3];
		for (int i = 0; i < 3; i++) {
			RadioButton rb = new RadioButton(a);
			ids[i] = View.generateViewId();
			rb.setId(ids[i]);
			rg.addView(rb);
		}
		root.addView(box);
		root.addView(rg);
		a.setContentView(root);
		List<Fragment> fs = Arrays.asList(new Fragment(), new Fragment(), new Fragment());
		// The constructor alone shows the first fragment. The others are added only when their
		// button is first checked.
		new FragmentTableUtils(a, a.getSupportFragmentManager(), fs, box.getId(), rg);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fs.get(0).isAdded());
		assertFalse(fs.get(2).isAdded());

		rg.check(ids[2]);
		shadowOf(Looper.getMainLooper()).idle();
		// Checking a button adds its fragment on first use and hides the one shown before, leaving
		// it added.
		assertTrue(fs.get(2).isAdded() && !fs.get(2).isHidden());
		assertTrue(fs.get(0).isHidden());

		rg.check(ids[0]);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(fs.get(0).isHidden());
		assertTrue(fs.get(2).isHidden());
		// A tab that was never checked never has its fragment added.
		assertFalse(fs.get(1).isAdded());
	}
}
