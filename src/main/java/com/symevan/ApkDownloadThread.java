/*
 * Downloads the newest APK named by VersionUtils into the root of external storage, driving a
 * ProgressDialog with the byte count, then hands the file to VersionUtils.installApk. Any
 * exception during connect, read or write is logged and skips installation. The streams are closed
 * and the dialog is dismissed either way.
 */
package com.symevan;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.symevan.utils.VersionUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版APK线程
 *
 */
public final class ApkDownloadThread extends Thread {
    private final ProgressDialog progressDialog;
    private final Context context;

    public ApkDownloadThread(ProgressDialog progressDialog, Context context) {
        this.progressDialog = progressDialog;
        this.context = context;
    }

    public void run() {
        String cacheDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        File saveFile = new File(cacheDirPath + VersionUtils.getApkFileName());
        InputStream inStream = null;
        FileOutputStream outStream = null;
        boolean downloadSuccessful = false;
        try {
            URL url = new URL(VersionUtils.buildDownloadUrl(VersionUtils.getLatestUpdateInfo()));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(5000);
            // The dialog's maximum is the length reported by the server, and its progress is the
            // running total of bytes written.
            int length = urlConnection.getContentLength();
            progressDialog.setMax(length);
            outStream = new FileOutputStream(saveFile);
            inStream = new BufferedInputStream(urlConnection.getInputStream());
            byte[] buffer = new byte[1024];
            int total = 0;
            int readed = 0;
            while ((readed = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, readed);
                total += readed;
                progressDialog.setProgress(total);
            }
            outStream.flush();
            // Set only after the whole body is written and flushed, so a download that fails
            // partway is never passed to installApk.
            downloadSuccessful = true;
        } catch (Exception e) {
            Log.e("VersionUtils", "On downloadApk", e);
        } finally {
            // Close failures are swallowed so that an error on one stream cannot stop the other
            // from closing or skip the dismiss.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception e) {

                }
            }
        }
        progressDialog.dismiss();
        if (downloadSuccessful) {
            VersionUtils.installApk(context, saveFile);
        }
    }
}
