// Stand-in for Umeng share (not served by any registry): share() hands the link to Android's share sheet.
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {

	private final Activity activity;
	private SHARE_MEDIA platform;
	private UMShareListener listener;
	private UMWeb web;

	public ShareAction(Activity activity) {
		this.activity = activity;
	}

	public ShareAction setPlatform(SHARE_MEDIA platform) {
		this.platform = platform;
		return this;
	}

	public ShareAction setCallback(UMShareListener listener) {
		this.listener = listener;
		return this;
	}

	public ShareAction withMedia(UMWeb web) {
		this.web = web;
		return this;
	}

	/**
	 * Reports onStart, opens an ACTION_SEND chooser with the title (as subject) and the
	 * description and link (as text), then reports onResult for the platform asked, or onError
	 * when no app can take it.
	 */
	public void share() {
		// Unlike Umeng, which shares to the platform that was set, this stub opens the same
		// Android chooser for every platform and only passes the platform on to the listener.
		listener.onStart(platform);
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, web.getTitle());
		send.putExtra(Intent.EXTRA_TEXT, web.getDescription() + "\n" + web.toUrl());
		try {
			activity.startActivity(Intent.createChooser(send, web.getTitle()));
			listener.onResult(platform);
		} catch (ActivityNotFoundException e) {
			listener.onError(platform, e);
		}
	}
}
