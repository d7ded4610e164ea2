/*
 * Encodes a URL as a QR bitmap, copies it into the luminance plane of an NV21 preview frame and
 * passes the frame to CaptureActivity.onPreviewFrame. The decode runs off the main thread, so the
 * test idles the looper until the activity finishes, then reads its result and the activity it
 * started.
 */
package com.velletix.com.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;

import com.velletix.com.Zxing.CaptureActivity;
import com.velletix.com.Zxing.decoding.EncodingUtils;
import com.velletix.com.activity.H5Activity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A QR code made by EncodingUtils, seen in a camera frame: returned as "result", a URL also opens H5Activity_. */
@RunWith(RobolectricTestRunner.class)
public class CaptureScanTest {

	@Test
	public void scannedUrlIsReturnedAndOpened() throws Exception {
		String text = "http://127.0.0.1:1586/pay?orderNo=7";
		int n = 200;
		Bitmap qr = EncodingUtils.createQRCode(text, n, n, null);
		// NV21 holds n*n luminance bytes followed by n*n/2 chroma bytes: 60000 bytes for n = 200.
		// Only luminance is filled, since that is what the decoder reads.
		byte[] nv21 = new byte[n * n * 3 / 2];
		for (int y = 0; y < n; y++) {
			for (int x = 0; x < n; x++) {
				// Black modules become 0 and all other pixels 255, which gives the highest
				// contrast.
				nv21[y * n + x] = (byte) (qr.getPixel(x, y) == Color.BLACK ? 0 : 255);
			}
		}
		CaptureActivity a = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		// The preview size set here must match n, or the frame's bytes would be read with the
		// wrong width and height.
		Camera cam = Camera.open();
		Camera.Parameters p = cam.getParameters();
		p.setPreviewSize(n, n);
		cam.setParameters(p);
		a.onPreviewFrame(nv21, cam);
		// Up to 300 rounds of 10 ms. If the activity never finishes, the result assertions below
		// fail.
		for (int i = 0; i < 300 && !a.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ShadowActivity sa = shadowOf(a);
		assertEquals(Activity.RESULT_OK, sa.getResultCode());
		assertEquals(text, sa.getResultIntent().getStringExtra("result"));
		Intent h5 = sa.getNextStartedActivity();
		assertEquals(H5Activity_.class.getName(), h5.getComponent().getClassName());
		assertEquals(text, h5.getStringExtra("pay_url"));
	}
}
