/*
 * Shows a payment QR code built from the pay_url extra, with the merchant's name and number from
 * stored customer info and a rate line that joins feeRate and the fee. init runs after the views
 * are injected. It fills the text views, encodes the QR bitmap and adds a long-press handler that
 * saves that bitmap to the gallery. Leaving through the back bar, or pressing any key, cancels the
 * call held by the shared OkHttpUtils instance.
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

import com.squareup.okhttp.Call;
import com.velletix.com.R;
import com.velletix.com.Zxing.decoding.EncodingUtils;
import com.velletix.com.utils.CommonUtils;
import com.velletix.com.utils.OkHttpUtils;
import com.velletix.com.utils.StorageCustomerInfoUtil;
import com.velletix.com.utils.ViewUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * 二维码
 * 
 */
@EActivity(R.layout.activity_wo_de_sys_er_wei_ma)
public class WoDeSysErWeiMaActivity extends BaseActivity {
	@ViewById
	LinearLayout ll_back;
	@ViewById
	ImageView iv_erweima;
	@ViewById
	TextView tv_loading;
	@ViewById
	TextView tv_shanghu_name;
	@ViewById
	TextView tv_shanghu_num;
	@ViewById
	TextView tv_feilv;
	@ViewById
	TextView tv_title_des;
	Dialog dialog;
	String qrcode = "";
	private TimerTask task;
	private Timer timer;
	@Extra
	String money;
	@Extra
	String orderNo;
	@Extra
	String pay_url;
	@Extra
	String shouXuFei;
	@Extra
	String tradetype;
	@Extra
	String feeRate;
	private Bitmap qrCodeBitmap = null;

	@AfterViews
	void init() {
		setImmerseLayout(findViewById(R.id.setting_common_back));
			tv_title_des.setText("二维码");
			String customerNum = StorageCustomerInfoUtil.getInfo("customerNum", context);
			String customerName = StorageCustomerInfoUtil.getInfo("customerName",
					context);
			String name;
			try {

				// The stored name is URL-decoded as UTF-8 before display, so a '+' in the stored
				// value shows as a space.
				name = URLDecoder.decode(customerName, "utf-8");

				tv_shanghu_name.setText("商户名称：" + name);
			} catch (UnsupportedEncodingException e) {
				// If decoding fails, the name view keeps its layout text; the merchant number
				// below is still set.
				e.printStackTrace();
			}
			
			tv_shanghu_num.setText("商户编号：" + customerNum);
		if(!TextUtils.isEmpty(shouXuFei)){
			// A leading zero before another digit is dropped, so "05" is shown as "5"; "0" and
			// "0.6" are shown as they are.
			if (shouXuFei.matches("0\\d.*")) {
				shouXuFei = shouXuFei.substring(1);
			}
			
		}else{
			// An empty or null fee becomes "0", so with feeRate "0.6" the line reads "0.6 + 0"
			// rather than ending in "null".
			shouXuFei="0";
		}
		
			tv_feilv.setText("费        率：" + feeRate + " + " + shouXuFei);

		// The bitmap is kept in a field so the long-press handler saves the same 350x350 image
		// that is shown.
		qrCodeBitmap = EncodingUtils.createQRCode(pay_url, 350, 350, BitmapFactory.decodeResource(getResources(), 0));
		iv_erweima.setImageBitmap(qrCodeBitmap);
		iv_erweima.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if(qrCodeBitmap!=null){
				// The image is saved twice: insertImage adds it to the media store, and saveImage
				// writes a file whose path is broadcast for a media scan so the gallery lists it.
				MediaStore.Images.Media.insertImage(getContentResolver(), qrCodeBitmap, null, null);
				Intent intent =new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(new File(CommonUtils.saveImage(WoDeSysErWeiMaActivity.this, qrCodeBitmap)));
				intent.setData(uri);
				context.sendBroadcast(intent);
				ViewUtils.makeToast(WoDeSysErWeiMaActivity.this, "保存二维码成功", 1000);

				}
				// Returning false leaves the long press unconsumed, so other long-click handling
				// for the view still runs.
				return false;
			}
		});

	}
	

	public void loadWeb(String h5WebUrl) {
	}

	/**
	 * Keeps link navigation inside the same WebView by loading each requested URL there and
	 * returning true.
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

	@Click(R.id.ll_back)
	void click(View v) {

		switch (v.getId()) {

		case R.id.ll_back:
			// 关闭界面

			ViewUtils.overridePendingTransitionBack(WoDeSysErWeiMaActivity.this);
			// Cancels the shared in-flight request so its callback does not run after the screen
			// is left.
			Call call = OkHttpUtils.getInstance().getCall();
			call.cancel();
			break;

		default:
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Runs for every key, not only Back, before the default key handling.
		Call call = OkHttpUtils.getInstance().getCall();
		call.cancel();
		return super.onKeyDown(keyCode, event);
	}

}
