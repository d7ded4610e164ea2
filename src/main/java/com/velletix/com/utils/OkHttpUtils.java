/*
 * A singleton wrapping one OkHttpClient that sends asynchronous GET or form POST requests and
 * posts every outcome to the main thread through a Handler. A request may show a loading dialog,
 * and cancelling that dialog cancels its call. The dialog is dismissed before the callback runs. A
 * cancelled call always ends in onError with an IOException "Canceled", even if a response had
 * already arrived.
 */
package com.velletix.com.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.velletix.com.R;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * OkHttp 异步 GET / POST，结果回到主线程。被取消的请求以 message 为 "Canceled" 的异常回调 onError。
 */
public class OkHttpUtils {
	private static OkHttpUtils mInstance;
	private OkHttpClient mOkHttpClient;
	private Handler mDelivery;
	/**
	 * Overwritten by every new request, so it refers only to the most recent call.
	 */
	private Call call;

	private OkHttpUtils() {
		mOkHttpClient = new OkHttpClient();
		mOkHttpClient.setConnectTimeout(15, TimeUnit.SECONDS);
		mOkHttpClient.setReadTimeout(30, TimeUnit.SECONDS);
		mDelivery = new Handler(Looper.getMainLooper());
	}

	public static synchronized OkHttpUtils getInstance() {
		if (mInstance == null) {
			mInstance = new OkHttpUtils();
		}
		return mInstance;
	}

	/**
	 * 最近一次发出的请求（用于 cancel()）
	 */
	public Call getCall() {
		return call;
	}

	/**
	 * 异步 GET；showLoading 为 true 时显示可取消的加载框，取消加载框即取消请求
	 */
	public static void getAsyn(Context context, String url, boolean showLoading, ResultCallback<String> callback) {
		getInstance()._getAsyn(context, url, false, showLoading, callback);
	}

	/**
	 * 异步 POST：url 中 ? 之后的 k=v&... 作为表单 body 发送，不出现在地址里；其余同 getAsyn
	 */
	public static void postAsyn(Context context, String url, boolean showLoading, ResultCallback<String> callback) {
		getInstance()._getAsyn(context, url, true, showLoading, callback);
	}

	private void _getAsyn(Context context, String url, boolean post, boolean showLoading, final ResultCallback<String> callback) {
		Request.Builder builder = new Request.Builder().url(url);
		if (post) {
			// The URL must contain '?'. Everything before it becomes the address and everything
			// after it the body. For example, ".../trans.app?3=a&11=1" posts "3=a&11=1" to
			// ".../trans.app". Without '?', indexOf gives -1 and substring throws.
			int q = url.indexOf('?');
			builder.url(url.substring(0, q)).post(RequestBody.create(
					MediaType.parse("application/x-www-form-urlencoded"), url.substring(q + 1)));
		}
		Request request = builder.build();
		final Call thisCall = mOkHttpClient.newCall(request);
		call = thisCall;
		Dialog dialog = null;
		if (showLoading) {
			// Cancelable is true, so the back key can cancel the dialog and, with it, the call.
			dialog = ViewUtils.createLoadingDialog(context, context.getString(R.string.loading_wait), true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					thisCall.cancel();
				}
			});
			dialog.show();
		}
		// A final copy is needed for the anonymous callback below.
		final Dialog loadingDialog = dialog;
		thisCall.enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				sendFailed(thisCall, request, e, loadingDialog, callback);
			}

			@Override
			public void onResponse(Response response) {
				try {
					// A non-2xx status such as 500 becomes an IOException "HTTP 500" and goes to
					// onError.
					if (!response.isSuccessful()) {
						throw new IOException("HTTP " + response.code());
					}
					// The body is read on OkHttp's worker thread; only the finished string is
					// handed to the main thread.
					sendSuccess(thisCall, response.request(), response.body().string(), loadingDialog, callback);
				} catch (IOException e) {
					sendFailed(thisCall, response.request(), e, loadingDialog, callback);
				}
			}
		});
	}

	private void sendFailed(final Call c, final Request request, final Exception e, final Dialog dialog,
			final ResultCallback<String> callback) {
		mDelivery.post(new Runnable() {
			@Override
			public void run() {
				dismiss(dialog);
				// A cancelled call's own exception is replaced by "Canceled", so callers can tell
				// cancellation from network errors by the message.
				callback.onError(request, c.isCanceled() ? new IOException("Canceled") : e);
			}
		});
	}

	private void sendSuccess(final Call c, final Request request, final String response, final Dialog dialog,
			final ResultCallback<String> callback) {
		mDelivery.post(new Runnable() {
			@Override
			public void run() {
				dismiss(dialog);
				// 已取消的请求不再交付结果
				if (c.isCanceled()) {
					callback.onError(request, new IOException("Canceled"));
				} else {
					callback.onResponse(response);
				}
			}
		});
	}

	private static void dismiss(Dialog dialog) {
		// The null check covers requests sent without a loading dialog.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Both methods are called on the main thread, after any loading dialog is dismissed.
	 */
	public static abstract class ResultCallback<T> {
		public abstract void onError(Request request, Exception e);

		public abstract void onResponse(T response);
	}
}
