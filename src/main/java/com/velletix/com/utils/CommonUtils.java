/*
 * Static helpers shared across screens: a click debounce, saving a bitmap as PNG, the app's
 * version name, formatting millisecond times, and converting an amount in fen to yuan. The
 * debounce keeps its last accepted time in one static field, so every caller shares a single 500
 * ms window.
 */
package com.velletix.com.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {
	private static final long DOUBLE_CLICK_TIME = 500;
	private static long lastClickTime;

	/**
	 * 距上一次有效点击不足 500 毫秒时返回 true（此次点击应忽略）
	 */
	public static boolean isFastDoubleClick() {
		long time = SystemClock.uptimeMillis();
		long timeD = time - lastClickTime;
		// Only accepted clicks update lastClickTime. With clicks at t, t+400 and t+800, the second
		// is ignored and the third is accepted, since it comes 800 ms after t. The first call ever
		// compares against 0 and is accepted.
		if (0 < timeD && timeD < DOUBLE_CLICK_TIME) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	/**
	 * 把图片存为 PNG，返回文件路径
	 */
	public static String saveImage(Context context, Bitmap bitmap) {
		// getExternalFilesDir returns null when shared storage is unavailable, so the image then
		// goes to internal storage.
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		dir.mkdirs();
		File file = new File(dir, "qrcode_" + System.currentTimeMillis() + ".png");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return file.getAbsolutePath();
	}

	/**
	 * 版本名，取不到时为 ""
	 */
	public static String getAppVersionName(Context context) {
		try {
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return versionName == null ? "" : versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 毫秒时间转为 yyyy-MM-dd HH:mm:ss
	 */
	public static String getDateFromFormat(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(time));
	}

	/**
	 * 金额：分转元，保留两位小数，如 "1234" -> "12.34"
	 */
	public static String format(String amount) {
		// Example: "1234" gives 12.34 and "5" gives 0.05. Decimals are rounded half up, so
		// "12.345" becomes 0.12345 and then 0.12. Text that is not a number throws
		// NumberFormatException.
		return new BigDecimal(amount.trim()).movePointLeft(2).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
	}
}
