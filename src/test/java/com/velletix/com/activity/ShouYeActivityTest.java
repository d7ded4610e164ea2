/*
 * Checks the launcher on its own, with no server answers needed. The bottom RadioGroup swaps the
 * visible fragment for each tab, and the back key is handled by onKeyDown.
 */
package com.velletix.com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.RadioGroup;

import com.velletix.com.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShouYeActivityTest {

	/**
	 * Returns the first visible fragment, or null, in which case the caller's getClass throws.
	 */
	private static Fragment shown(ShouYeActivity_ home) {
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (f.isVisible()) {
				return f;
			}
		}
		return null;
	}

	@Test
	public void tabsSwitchTheirPages() {
		ShouYeActivity_ home = Robolectric.buildActivity(ShouYeActivity_.class).setup().get();
		// Before any click, the first tab's fragment is the one shown.
		assertTrue(shown(home) instanceof StartActivity_);
		RadioGroup rgs = (RadioGroup) home.findViewById(R.id.rgs);
		Class<?>[] pages = {WoDeFenXiangActivity_.class, ZhangHuFragment_.class, LiCaiFragment_.class,
				SettingActivity_.class, StartActivity_.class};
		// Indexes of the RadioGroup's children, paired with pages. It ends at 0 so that going back
		// to the first tab is checked too.
		int[] order = {1, 2, 3, 4, 0};
		for (int i = 0; i < order.length; i++) {
			rgs.getChildAt(order[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(pages[i], shown(home).getClass());
		}
	}

	/**
	 * The SecurityManager calls are marked for removal in recent JDKs, and this silences their
	 * warnings.
	 */
	@SuppressWarnings("removal")
	@Test
	public void backTwiceWithinThreeSecondsLeaves() {
		ShouYeActivity_ home = Robolectric.buildActivity(ShouYeActivity_.class).setup().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first press is consumed and only warns with a toast.
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		SecurityManager previous = System.getSecurityManager();
		// The second press calls System.exit(0). This manager allows every other permission but
		// turns the exit into an exception, so the test JVM keeps running and the status can be
		// checked.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		} catch (SecurityException expected) {
			assertEquals("exit 0", expected.getMessage());
		} finally {
			// Restored so that later tests do not run under the throwing manager.
			System.setSecurityManager(previous);
		}
		assertTrue(home.isFinishing());
	}
}
