// Stand-in for com.thefinestartist:finestwebview (not served by any registry): a builder that opens FinestWebViewActivity.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class FinestWebView {

	/** Collects the settings of the web screen; show(url) opens it. */
	public static class Builder {

		private final Context context;
		private final Intent intent;

		public Builder(Context context) {
			this.context = context;
			this.intent = new Intent(context, FinestWebViewActivity.class);
		}

		/** Title shown until (unless updateTitleFromHtml(false)) the page's own title arrives. */
		public Builder titleDefault(String title) {
			intent.putExtra(FinestWebViewActivity.TITLE_DEFAULT, title);
			return this;
		}

		public Builder updateTitleFromHtml(boolean update) {
			intent.putExtra(FinestWebViewActivity.UPDATE_TITLE, update);
			return this;
		}

		/** Whether the address line under the title is shown. */
		public Builder showUrl(boolean show) {
			intent.putExtra(FinestWebViewActivity.SHOW_URL, show);
			return this;
		}

		/** Text size of the address line, in pixels. */
		public Builder urlSize(int px) {
			intent.putExtra(FinestWebViewActivity.URL_SIZE, px);
			return this;
		}

		public Builder showMenuRefresh(boolean show) {
			intent.putExtra(FinestWebViewActivity.MENU_REFRESH, show);
			return this;
		}

		public Builder showMenuShareVia(boolean show) {
			intent.putExtra(FinestWebViewActivity.MENU_SHARE, show);
			return this;
		}

		public Builder showMenuCopyLink(boolean show) {
			intent.putExtra(FinestWebViewActivity.MENU_COPY, show);
			return this;
		}

		public Builder showMenuOpenWith(boolean show) {
			intent.putExtra(FinestWebViewActivity.MENU_OPEN, show);
			return this;
		}

		public Builder webViewJavaScriptEnabled(boolean enabled) {
			intent.putExtra(FinestWebViewActivity.JAVASCRIPT, enabled);
			return this;
		}

		public Builder webViewBuiltInZoomControls(boolean enabled) {
			intent.putExtra(FinestWebViewActivity.BUILT_IN_ZOOM, enabled);
			return this;
		}

		public Builder webViewDisplayZoomControls(boolean display) {
			intent.putExtra(FinestWebViewActivity.DISPLAY_ZOOM, display);
			return this;
		}

		/** Label of the refresh menu item. */
		public Builder stringResRefresh(int resId) {
			intent.putExtra(FinestWebViewActivity.STR_REFRESH, resId);
			return this;
		}

		/** Label of the share menu item and title of the share sheet. */
		public Builder stringResShareVia(int resId) {
			intent.putExtra(FinestWebViewActivity.STR_SHARE, resId);
			return this;
		}

		/** Label of the copy-link menu item. */
		public Builder stringResCopyLink(int resId) {
			intent.putExtra(FinestWebViewActivity.STR_COPY, resId);
			return this;
		}

		/** Toast shown once the link is copied. */
		public Builder stringResCopiedToClipboard(int resId) {
			intent.putExtra(FinestWebViewActivity.STR_COPIED, resId);
			return this;
		}

		/** Label of the open-with menu item and title of the browser chooser. */
		public Builder stringResOpenWith(int resId) {
			intent.putExtra(FinestWebViewActivity.STR_OPEN, resId);
			return this;
		}

		public void show(String url) {
			intent.putExtra(FinestWebViewActivity.URL, url);
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		}
	}
}
