/*
 * Shows a QR code for the pay_url extra with the merchant's number, name and fee line, then polls
 * the server until the order's payment state is known. init fills the views from the intent extras
 * and stored customer info, draws the code and starts a Timer that calls queryState once a second
 * after a two-second wait. queryState sends the order number and acts on response field "39": "00"
 * opens PaySuccessActivity, "08" keeps polling, other codes and errors stop it. The back button,
 * back key and onDestroy all cancel the timer.
 */
package com.velletix.com.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.utils.L;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.velletix.com.R;
import com.velletix.com.Zxing.decoding.EncodingUtils;
import com.velletix.com.utils.CommonUtils;
import com.velletix.com.utils.Constant;
import com.velletix.com.utils.OkHttpUtils;
import com.velletix.com.utils.StorageCustomerInfoUtil;
import com.velletix.com.utils.ViewUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_wo_de_er_wei_ma)
public class WoDeErWeiMaActivity extends BaseActivity {

	@ViewById
	LinearLayout ll_back;
	@ViewById
	TextView tv_title_des;
	@ViewById
	TextView tv_shanghu_num;
	@ViewById
	TextView tv_shanghu_name;
	@ViewById
	TextView tv_feilv;
	@ViewById
	TextView tv_loading;
	/**
	 * Extras injected before init runs: pay_url is the text encoded in the QR code, orderNo goes
	 * with each poll, money is passed to the success screen, and feeRate and shouXuFei form the
	 * fee line.
	 */
	@Extra String pay_url;
	@Extra String orderNo;
	@Extra String money;
	@Extra String tradetype;
	@Extra String feeRate;
	@Extra String shouXuFei;
	private ImageView iv_erweima;
	Dialog dialog;
	/**
	 * Both are created in init, while click, onKeyDown, onDestroy and the poll callbacks call
	 * timer.cancel(), so all of them rely on init having run.
	 */
	private TimerTask task;
	private Timer timer;

	public void loadWeb(String h5WebUrl) {
	}

	@AfterViews
	void init(){
		setImmerseLayout(findViewById(R.id.setting_common_back));
		/**
		 *  tradetype:如果是weixin，则显示微信支付，否则显示支付宝支付
		 */

		if("weixin".equals(tradetype)){
			tv_title_des.setText("微信支付");
		}else{
			tv_title_des.setText("支付宝支付");
		}

		iv_erweima = (ImageView) findViewById(R.id.web_erweima);
		//商户名称和编号
		String customerNum = StorageCustomerInfoUtil.getInfo("customerNum", context);
		String customerName = StorageCustomerInfoUtil.getInfo("customerName", context);
		// The stored name goes through URLDecoder with UTF-8, so percent escapes and '+' become
		// text; the number is shown unchanged.
		try {
			String name = URLDecoder.decode(customerName, "utf-8");
			tv_shanghu_name.setText("商户名称："+name);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		tv_shanghu_num.setText("商户编号："+customerNum);
		
		// Normalises the fee text: one leading "0" before another digit is dropped and every "F"
		// becomes ".", so "02F00" shows as "2F00" and then "2.00". A null or empty value shows as "0".
		if (!TextUtils.isEmpty(shouXuFei)) {
			if(shouXuFei.matches("0\\d.*")){
				shouXuFei = shouXuFei.substring(1);
			}
			if (shouXuFei.contains("F")) {
				shouXuFei = shouXuFei.replace("F", ".");
			}
		} else {
			shouXuFei = "0";
		}
		// With feeRate "0.38" and shouXuFei "02F00", the line ends in "0.38 + 2.00".
		tv_feilv.setText("费        率："+feeRate+" + "+shouXuFei);
		

		// Encodes pay_url as a 350×350 bitmap and keeps it in the qrCodeBitmap field, so the
		// long-press handler saves the same image.
		qrCodeBitmap = EncodingUtils.createQRCode(pay_url, 350, 350,
				BitmapFactory.decodeResource(getResources(), 0));

		iv_erweima.setImageBitmap(qrCodeBitmap);
		// A long press saves the code twice, once through MediaStore and once as a file from
		// CommonUtils.saveImage, whose path is sent to the media scanner; returning false leaves
		// the press unconsumed.
		iv_erweima.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (qrCodeBitmap != null) {
					MediaStore.Images.Media.insertImage(getContentResolver(), qrCodeBitmap, null,null);
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri uri = Uri.fromFile(new File(CommonUtils.saveImage(WoDeErWeiMaActivity.this,qrCodeBitmap)));
					mediaScanIntent.setData(uri);
					context.sendBroadcast(mediaScanIntent);
					ViewUtils.makeToast(WoDeErWeiMaActivity.this, "保存二维码成功",1000);
				}
				return false;
			}
		});

		// 轮询支付状态
		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				queryState();
			}
		};
		// The first poll comes after 2000 ms, then one every 1000 ms on the Timer's own thread.
		// queryState is @UiThread, so each tick only posts work to the main thread, and ticks
		// never wait for earlier responses.
		timer.schedule(task, 2000, 1000);
		
	}


	@Click(R.id.ll_back)
	void click(View v){
		switch (v.getId()) {
			case R.id.ll_back:
				ViewUtils.overridePendingTransitionBack(this);
				Call call = OkHttpUtils.getInstance().getCall();
				call.cancel();
				timer.cancel();
				break;
			}
	}

	private Bitmap qrCodeBitmap = null;// 二维码
	String qrcode = "";

	@UiThread
	void queryState(){
		// Fields are numbered: 3 carries a fixed code and 61 the order number. 64 is a MAC that
		// Constant.getMacData computes from the map as it then stands, so it must be added last.
		HashMap<Integer, String> requestData = new HashMap<Integer, String>();
		requestData.put(3, "190099");
		requestData.put(61, orderNo);
		requestData.put(64,Constant.getMacData(requestData));
		String url = Constant.getUrl(requestData);
		OkHttpUtils.getAsyn(this, url,false, new OkHttpUtils.ResultCallback<String>() {
			@Override
			public void onError(Request request, Exception e) {
				// Any error, including a cancelled call, cancels the timer, and polling never
				// restarts on this screen.
				if("Canceled".equals(e.getMessage())){
				}
				timer.cancel();
			}

			@Override
			public void onResponse(String response) {
				L.d("", "response==" + response);
				if (isFinishing()) {
					// An earlier, slower poll: this screen has already ended.
					return;
				}
				if (TextUtils.isEmpty(response)) {
					ViewUtils.makeToast(context, "服务连接异常，正在重试，请稍后", 1500);
					timer.cancel();
				} else {
					try {
						JSONObject object = new JSONObject(response);
						// getString throws when the body is not JSON or lacks field "39"; the
						// catch below only logs that, so the next tick polls again.
						String responseCode = object.getString("39");
						if("00".equals(responseCode)){
							//跳转到成功页面
							Intent intent = new Intent(context,PaySuccessActivity.class);
							intent.putExtra("money", money);
							startActivity(intent);
							ViewUtils.makeToast(context, "支付成功", 1000);
							context.finish();
							ViewUtils.overridePendingTransitionCome(context);
							timer.cancel();
						} else if("08".equals(responseCode)){
							// 等待支付，继续轮询
						} else if("09".equals(responseCode)){
							ViewUtils.makeToast(context, "支付失败", 1000);
							context.finish();
							timer.cancel();
						} else{
							// For any other code, shows the message MyApplication maps the code
							// to, or "系统异常" plus the raw code when there is none; the screen stays
							// open but polling stops.
							String errorHint = MyApplication.getErrorHint(responseCode);
							if(TextUtils.isEmpty(errorHint)){
								ViewUtils.makeToast(context, "系统异常"+responseCode, 1500);
							}else{
								ViewUtils.makeToast(context, errorHint, 1500);
							}
							timer.cancel();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Keeps navigation inside the WebView: the same view loads each requested URL, and returning
	 * true stops the system from handling it.
	 */
	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves the screen and stops polling; other keys (volume) leave it running.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Call call = OkHttpUtils.getInstance().getCall();
			call.cancel();
			timer.cancel();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Polling ends with the screen; a recreated screen starts its own timer.
		timer.cancel();
		super.onDestroy();
	}
}
