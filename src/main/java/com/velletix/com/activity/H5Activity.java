/*
 * Displays a web page inside this screen's own WebView. The caller passes h5title and pay_url as
 * extras, and init puts the title in the header and hands the url to loadWeb. loadWeb enables
 * JavaScript and zoom, fits the page with a wide viewport and overview mode, starts the load and
 * installs a client that keeps followed links inside the same view.
 */
package com.velletix.com.activity;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.velletix.com.R;
import com.velletix.com.utils.ViewUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_h5)
public class H5Activity extends BaseActivity implements View.OnClickListener{

	@Extra
	String h5title;
	@Extra
	String pay_url;
	@ViewById
	WebView main_detail;
	@ViewById
	TextView tv_title_des;
	@AfterViews
	void init(){
		tv_title_des.setText(h5title);
		loadWeb(pay_url);
	}
	/**
	 * Any view that uses this listener leaves the screen through the ViewUtils back transition.
	 */
	@Override
	public void onClick(View v) {
		ViewUtils.overridePendingTransitionBack(H5Activity.this);
	}
	public void loadWeb(String h5WebUrl){
		main_detail.getSettings().setJavaScriptEnabled(true);
		main_detail.getSettings().setSupportZoom(true);
		main_detail.getSettings().setBuiltInZoomControls(true);
		main_detail.getSettings().setUseWideViewPort(true);
		main_detail.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		main_detail.getSettings().setLoadWithOverviewMode(true);
		WebSettings settings = main_detail.getSettings();
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		main_detail.loadUrl(h5WebUrl);
		//如果不设置WebViewClient，请求会跳转系统浏览器
		main_detail.setWebViewClient(new HelloWebViewClient());
	}

	/**
	 * Loading the url in the same view and returning true marks the navigation as handled, so each
	 * tapped link stays in this WebView.
	 */
	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
}
