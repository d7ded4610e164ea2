package com.syberex.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.syberex.sdk.listener.PosEvent;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.huixing.HxReader;
import stubs.huixing.HxShadows;

/** A screen joined to HXPos on the audio jack, with the HX reader stand-in plugged in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = { HxShadows.Track.class, HxShadows.Device.class })
public abstract class HxBase {
	public static class Screen extends Activity implements PosEvent {
		/**
		 * Copy-on-write lists let the test thread read events while other threads add them.
		 */
		final List<Object[]> ev = new CopyOnWriteArrayList<Object[]>();
		final List<Boolean> conn = new CopyOnWriteArrayList<Boolean>();

		public void onRecvData(int type, byte[] data) {
			ev.add(new Object[] { type, data });
		}

		public void OnLogInfo(String info) {
		}

		public void OnPosConnect(boolean c) {
			conn.add(c);
		}
	}

	Screen scr;
	HxReader rd;
	HXPos pos;
	// Index of the next unread event in scr.ev; event() moves it past every event it looks at, so
	// an event of another type is passed over for good.
	int seen;

	@Before
	public void up() {
		fskPara.loadDefault();
		RecordPCM.createDir(fskPara.getCfgDir());
		scr = Robolectric.buildActivity(Screen.class).setup().get();
		rd = HxReader.install(scr);
		// onStart reports the connection through OnPosConnect, and the idle() call that follows
		// lets job1 find exactly [true] in scr.conn.
		pos = HXPos.init(scr, HXPos.MODE_VOC);
		pos.onStart(scr);
		idle();
	}

	@After
	public void down() throws Exception {
		// These flags are static and would outlive the test, so they are reset here for the next
		// one.
		HXPos.quitAutoTest = true;
		HXPos.testFlag = HXPos.blockRecv = false;
		pos.close();
		BlueConn.getObj().close();
		HXPos.setCommMode(0);
		pos.unHookMicPlugDetect();
		// the recording thread ends after its current read
		Thread.sleep(300);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits (running the main looper) until c holds; false on timeout. */
	static boolean until(Callable<Boolean> c, long ms) throws Exception {
		// Runs to a wall-clock deadline and runs the main looper before each check, so posted
		// callbacks can change what c sees.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idle();
			if (c.call())
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	/** The next event of the given type that arrives. */
	byte[] event(final int type) throws Exception {
		final byte[][] got = new byte[1][];
		assertTrue("no event " + type, until(new Callable<Boolean>() {
			public Boolean call() {
				// Each unmatched event advances seen; on a match the extra seen++ also moves past
				// the matched event, so the next call starts after it.
				for (; seen < scr.ev.size(); seen++)
					if ((Integer) scr.ev.get(seen)[0] == type) {
						got[0] = (byte[]) scr.ev.get(seen++)[1];
						return true;
					}
				return false;
			}
		}, 15000));
		return got[0];
	}

	/** The reader's answer to cmd (its "waiting for the card" acks skipped). */
	HXPos.PosData reply(int cmd) throws Exception {
		while (true) {
			HXPos.PosData d = HXPos.Parse(event(0));
			// Events that do not parse are skipped, and so is result 1 for command 3, the interim
			// ack sent while waiting for the card.
			if (d != null && d.cmdType == (byte) cmd && !(cmd == 3 && d.result == 1))
				return d;
		}
	}

	static byte[] des(byte[] key, byte[] data, boolean enc) throws Exception {
		// A 16-byte key is stretched to 24 bytes as K1 K2 K1 for DESede; with NoPadding, data must
		// be a multiple of 8 bytes.
		byte[] k3 = new byte[24];
		System.arraycopy(key, 0, k3, 0, 16);
		System.arraycopy(key, 0, k3, 16, 8);
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k3, "DESede"));
		return c.doFinal(data);
	}

	static byte[] cat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
