// Stand-in for com.thefinestartist:finestwebview (not served by any registry): the web screen that FinestWebView.Builder opens.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A title bar (back, title, the address unless hidden, a menu of the items left on) over a
 * WebView that loads the given URL and follows its links in place.
 */
public class FinestWebViewActivity extends Activity {

	static final String URL = "url", TITLE_DEFAULT = "titleDefault", UPDATE_TITLE = "updateTitleFromHtml",
			SHOW_URL = "showUrl", URL_SIZE = "urlSize", MENU_REFRESH = "showMenuRefresh",
			MENU_SHARE = "showMenuShareVia", MENU_COPY = "showMenuCopyLink", MENU_OPEN = "showMenuOpenWith",
			JAVASCRIPT = "webViewJavaScriptEnabled", BUILT_IN_ZOOM = "webViewBuiltInZoomControls",
			DISPLAY_ZOOM = "webViewDisplayZoomControls", STR_REFRESH = "stringResRefresh",
			STR_SHARE = "stringResShareVia", STR_COPY = "stringResCopyLink",
			STR_COPIED = "stringResCopiedToClipboard", STR_OPEN = "stringResOpenWith";

	private WebView webView;
	private TextView titleView;
	private TextView urlView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Intent in = getIntent();
		int pad = dp(10);

		LinearLayout bar = new LinearLayout(this);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setPadding(pad, pad, pad, pad);
		TextView back = new TextView(this);
		back.setText("\u2190");
		back.setTextSize(22);
		back.setPadding(0, 0, pad, 0);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		bar.addView(back);

		LinearLayout texts = new LinearLayout(this);
		texts.setOrientation(LinearLayout.VERTICAL);
		titleView = new TextView(this);
		titleView.setTextSize(18);
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setText(in.getStringExtra(TITLE_DEFAULT));
		texts.addView(titleView);
		urlView = new TextView(this);
		urlView.setSingleLine(true);
		urlView.setEllipsize(TextUtils.TruncateAt.END);
		if (in.hasExtra(URL_SIZE)) {
			urlView.setTextSize(TypedValue.COMPLEX_UNIT_PX, in.getIntExtra(URL_SIZE, 0));
		}
		urlView.setVisibility(in.getBooleanExtra(SHOW_URL, true) ? View.VISIBLE : View.GONE);
		texts.addView(urlView);
		bar.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		final boolean refresh = in.getBooleanExtra(MENU_REFRESH, true);
		final boolean share = in.getBooleanExtra(MENU_SHARE, true);
		final boolean copy = in.getBooleanExtra(MENU_COPY, true);
		final boolean open = in.getBooleanExtra(MENU_OPEN, true);
		if (refresh || share || copy || open) {
			final TextView more = new TextView(this);
			more.setText("\u22ee");
			more.setTextSize(22);
			more.setPadding(pad, 0, 0, 0);
			more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PopupMenu popup = new PopupMenu(FinestWebViewActivity.this, more);
					Menu menu = popup.getMenu();
					if (refresh) menu.add(0, 1, 0, label(STR_REFRESH, "Refresh"));
					if (share) menu.add(0, 2, 0, label(STR_SHARE, "Share via"));
					if (copy) menu.add(0, 3, 0, label(STR_COPY, "Copy link"));
					if (open) menu.add(0, 4, 0, label(STR_OPEN, "Open with"));
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							onMenu(item.getItemId());
							return true;
						}
					});
					popup.show();
				}
			});
			bar.addView(more);
		}

		// Unlike FinestWebView's own screen, which can show a progress bar and swipe-to-refresh
		// around its WebView, this stub adds the WebView bare, with neither.
		webView = new WebView(this);
		WebSettings settings = webView.getSettings();
		if (in.hasExtra(JAVASCRIPT)) settings.setJavaScriptEnabled(in.getBooleanExtra(JAVASCRIPT, false));
		if (in.hasExtra(BUILT_IN_ZOOM)) settings.setBuiltInZoomControls(in.getBooleanExtra(BUILT_IN_ZOOM, false));
		if (in.hasExtra(DISPLAY_ZOOM)) settings.setDisplayZoomControls(in.getBooleanExtra(DISPLAY_ZOOM, true));
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				urlView.setText(url);
			}
		});
		final boolean updateTitle = in.getBooleanExtra(UPDATE_TITLE, true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				if (updateTitle && !TextUtils.isEmpty(title)) {
					titleView.setText(title);
				}
			}
		});

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(bar);
		root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);

		String url = in.getStringExtra(URL);
		urlView.setText(url);
		webView.loadUrl(url);
	}

	private void onMenu(int id) {
		String url = webView.getUrl() != null ? webView.getUrl() : getIntent().getStringExtra(URL);
		if (id == 1) {
			webView.reload();
		} else if (id == 2) {
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_TEXT, url);
			startActivity(Intent.createChooser(send, label(STR_SHARE, "Share via")));
		} else if (id == 3) {
			ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setPrimaryClip(ClipData.newPlainText("url", url));
			Toast.makeText(this, label(STR_COPIED, "Copied to clipboard"), Toast.LENGTH_SHORT).show();
		} else if (id == 4) {
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(Intent.createChooser(view, label(STR_OPEN, "Open with")));
		}
	}

	private String label(String key, String fallback) {
		int resId = getIntent().getIntExtra(key, 0);
		return resId != 0 ? getString(resId) : fallback;
	}

	private int dp(int v) {
		return (int) (v * getResources().getDisplayMetrics().density);
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}
}
