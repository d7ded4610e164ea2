/*
 * Checks an update server and drives the APK update. isUpdateAvailable must run first: it reads
 * the server URL from a string resource, queries the server, and keeps the reply in static fields.
 * checkForUpdates, buildDownloadUrl and getApkFileName later read those fields. The dialogs run on
 * the main thread, and the download itself is handed to ApkDownloadThread. The static state is
 * shared by all callers and overwritten by every check.
 */
package com.symevan.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.symevan.ApkDownloadThread;
import com.symevan.DismissClickListener;
import com.symevan.UpdateDialogClickListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 版本检测与APK更新。
 * 更新服务器的地址取自应用的字符串资源 zhongci_update_url (以 "/" 结尾);
 * GET 地址 + "update?appId=..&version=.." 返回
 * {"versionCode":int,"versionName":"..","updateInfo":"APK 下载路径","description":".."},
 * 下载地址为 地址 + "download/" + updateInfo (updateInfo 为完整 http 地址时直接使用)。
 */
public final class VersionUtils {

	private static final String TAG = "VersionUtils";

	public static final String SETTING_NAME = "zhongci_update_url";

	/**
	 * Set by isUpdateAvailable. Before the first check it is empty, so buildDownloadUrl then
	 * returns a relative path.
	 */
	private static String serverUrl = "";
	private static int latestVersionCode = 0;
	private static String latestVersionName = "";
	private static String latestUpdateInfo = "";
	private static String latestDescription = "";

	private VersionUtils() {
	}

	/**
	 * 向更新服务器查询最新版本, 最新版本高于 appVersion 时返回 true (网络操作, 勿在主线程调用)
	 *
	 * @param appVersion 版本名 (如 "1.0.0") 或版本号 (纯数字)
	 */
	public static boolean isUpdateAvailable(Context context, String appId, String appVersion) {
		// Results are cleared first, so a failed check leaves no stale version from an earlier
		// one.
		latestVersionCode = 0;
		latestVersionName = "";
		latestUpdateInfo = "";
		latestDescription = "";
		// getIdentifier returns 0 when the app defines no such string resource.
		int id = context.getResources().getIdentifier(SETTING_NAME, "string", context.getPackageName());
		if (id == 0) {
			Log.e(TAG, "no update server setting " + SETTING_NAME);
			return false;
		}
		serverUrl = context.getString(id);
		try {
			// Both values are URL-encoded, so "1.0 beta" is sent as "1.0+beta".
			String body = get(serverUrl + "update?appId=" + URLEncoder.encode(appId, "UTF-8")
					+ "&version=" + URLEncoder.encode(appVersion, "UTF-8"));
			JsonObject json = JsonParser.parseString(body).getAsJsonObject();
			// Missing fields default to 0 or an empty string. A body that is not a JSON object
			// throws, and the check returns false.
			latestVersionCode = json.has("versionCode") ? json.get("versionCode").getAsInt() : 0;
			latestVersionName = json.has("versionName") ? json.get("versionName").getAsString() : "";
			latestUpdateInfo = json.has("updateInfo") ? json.get("updateInfo").getAsString() : "";
			latestDescription = json.has("description") ? json.get("description").getAsString() : "";
		} catch (Exception e) {
			Log.e(TAG, "On isUpdateAvailable " + e);
			return false;
		}
		// A version code of 0 or less, including a missing one, means no update.
		if (latestVersionCode <= 0) {
			return false;
		}
		// A purely numeric appVersion is compared with versionCode. Otherwise versionName is
		// compared segment by segment.
		if (appVersion.matches("\\d+")) {
			return latestVersionCode > Integer.parseInt(appVersion);
		}
		return compareVersion(latestVersionName, appVersion) > 0;
	}

	/** 按点分的各段数字比较版本名 */
	static int compareVersion(String a, String b) {
		// Missing segments count as 0 and non-digits are stripped. So 1.2 equals 1.2.0, 1.10 is
		// above 1.9, and 2.0-beta reads as 2.0.
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? parseInt(x[i]) : 0;
			int q = i < y.length ? parseInt(y[i]) : 0;
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}

	private static int parseInt(String s) {
		try {
			// A segment with no digits becomes an empty string, which throws and is read as 0.
			return Integer.parseInt(s.replaceAll("\\D", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static int getLatestVersionCode() {
		return latestVersionCode;
	}

	public static String getLatestUpdateInfo() {
		return latestUpdateInfo;
	}

	/**
	 * 把 updateInfo 变成下载地址
	 */
	public static String buildDownloadUrl(String updateInfo) {
		if (updateInfo == null) {
			return null;
		}
		// An absolute URL is used as is; anything else is appended to serverUrl plus "download/".
		if (updateInfo.startsWith("http://") || updateInfo.startsWith("https://")) {
			return updateInfo;
		}
		return serverUrl + "download/" + updateInfo;
	}

	/**
	 * 下载保存的文件名: 下载地址的最后一段
	 */
	public static String getApkFileName() {
		String url = buildDownloadUrl(latestUpdateInfo);
		// Falls back to update.apk when there is no file segment, for example when updateInfo is
		// empty and the URL ends in "download/".
		if (url == null || url.length() == 0 || url.endsWith("/")) {
			return "update.apk";
		}
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/**
	 * 提示有新版本 (需在主线程, context 为 Activity)
	 */
	public static void checkForUpdates(Context context) {
		new AlertDialog.Builder(context)
				.setTitle("发现新版本 " + latestVersionName)
				.setMessage(latestDescription)
				.setPositiveButton("立即更新", new UpdateDialogClickListener(context))
				.setNegativeButton("以后再说", new DismissClickListener())
				.show();
	}

	/**
	 * 显示下载进度并在后台下载, 完成后安装
	 */
	public static void downloadApk(Context context) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("正在下载新版本...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		new ApkDownloadThread(progressDialog, context).start();
	}

	public static void installApk(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// FLAG_ACTIVITY_NEW_TASK allows starting the installer from a context that is not an
		// Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private static String get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Five-second connect and read timeouts bound how long the check can block.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		try {
			// Any status other than 200 becomes an IOException, which isUpdateAvailable turns into
			// false.
			if (conn.getResponseCode() != 200) {
				throw new java.io.IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			// Disconnects in finally, so the connection is released on errors too.
			conn.disconnect();
		}
	}
}
