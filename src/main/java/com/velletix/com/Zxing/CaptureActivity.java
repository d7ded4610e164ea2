/*
 * Scans QR codes from the camera preview and returns the decoded text to the caller. The camera
 * opens only once the preview surface exists, either directly from onResume or later from
 * surfaceCreated, and it closes in onPause. A one-shot preview callback hands over one frame at a
 * time. Each frame is decoded on a single background thread, and the outcome is posted to the UI
 * thread, which either finishes with the result or asks for the next frame.
 */
package com.velletix.com.Zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velletix.com.R;
import com.velletix.com.activity.H5Activity_;
import com.velletix.com.utils.ViewUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 扫一扫：相机预览帧交给 zxing 解码，扫到的内容以 extra "result" 返回（RESULT_OK）；
 * 内容是 http(s) 地址时同时用 H5Activity 打开。
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private SurfaceHolder surfaceHolder;
	/**
	 * True between surfaceCreated and surfaceDestroyed; it tells onResume whether it can open the
	 * camera at once.
	 */
	private boolean hasSurface;
	private Camera camera;
	private ExecutorService decodeExecutor;
	/**
	 * Set by the first decoded result, so later frames and queued results are ignored.
	 */
	private boolean handled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((TextView) findViewById(R.id.tv_title_des)).setText(R.string.utils_capture_title);
		findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		surfaceHolder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recreated on every resume because onPause shuts the previous executor down for good.
		decodeExecutor = Executors.newSingleThreadExecutor();
		if (hasSurface) {
			openCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		closeCamera();
		decodeExecutor.shutdownNow();
		if (!hasSurface) {
			surfaceHolder.removeCallback(this);
		}
	}

	private void openCamera(SurfaceHolder holder) {
		try {
			// Returns null when there is no back-facing camera and throws a RuntimeException when
			// the camera is in use; both cases are caught below.
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no camera");
			}
			Camera.Parameters parameters = camera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// Only one frame is delivered; each failed decode re-arms this, so at most one frame
			// is being decoded at a time.
			camera.setOneShotPreviewCallback(this);
		} catch (IOException | RuntimeException e) {
			closeCamera();
			ViewUtils.makeToast(this, getString(R.string.utils_capture_no_camera), 1500);
		}
	}

	private void closeCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * 每次取一帧，在后台线程解码；没解出时再取下一帧
	 */
	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		// Frames can still arrive after onPause, and executing on a shut-down executor would
		// throw.
		if (handled || data == null || decodeExecutor.isShutdown()) {
			return;
		}
		Camera.Size size = cam.getParameters().getPreviewSize();
		final int width = size.width;
		final int height = size.height;
		decodeExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final String text = decode(data, width, height);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (text != null) {
							handleResult(text);
						} else if (camera != null) {
							camera.setOneShotPreviewCallback(CaptureActivity.this);
						}
					}
				});
			}
		});
	}

	private static String decode(byte[] data, int width, int height) {
		try {
			// Uses the whole frame without mirroring; only the luminance plane at the start of the
			// data is read.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return null;
		}
	}

	private void handleResult(String text) {
		if (handled) {
			return;
		}
		handled = true;
		String lower = text.toLowerCase(Locale.US);
		if (lower.startsWith("http://") || lower.startsWith("https://")) {
			Intent h5 = new Intent(this, H5Activity_.class);
			h5.putExtra("h5title", getString(R.string.utils_capture_h5_title));
			h5.putExtra("pay_url", text);
			startActivity(h5);
		}
		Intent intent = new Intent();
		intent.putExtra("result", text);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			openCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}
