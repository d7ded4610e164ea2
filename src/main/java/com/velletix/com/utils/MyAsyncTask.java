/*
 * Fetches a URL with HttpURLConnection on a background thread and hands the body text to the
 * callback. isLoadingContent runs on the main thread before the request. isLoadedContent runs on
 * the main thread after it.
 */
package com.velletix.com.utils;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET execute(url) 给出的地址，结果（失败时为 ""）回到主线程的 isLoadedContent
 */
public class MyAsyncTask extends AsyncTask<String, Void, String> {

	public interface LoadResourceCall {
		void isLoadingContent();

		void isLoadedContent(String content);
	}

	private LoadResourceCall call;

	public MyAsyncTask(LoadResourceCall call) {
		this.call = call;
	}

	@Override
	protected void onPreExecute() {
		call.isLoadingContent();
	}

	@Override
	protected String doInBackground(String... params) {
		HttpURLConnection conn = null;
		try {
			// Only params[0] is read. Both connecting and reading give up after 15 seconds.
			conn = (HttpURLConnection) new URL(params[0]).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			// Any status other than 200, including other 2xx codes, yields an empty string, the
			// same as a failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			// The body is always decoded as UTF-8, whatever charset the response declares.
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		call.isLoadedContent(result);
	}
}
