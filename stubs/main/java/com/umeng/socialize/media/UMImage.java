// Stand-in for Umeng share (not served by any registry): an image from the app's resources.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

	final Context context;
	final int resId;

	public UMImage(Context context, int resId) {
		this.context = context;
		this.resId = resId;
	}
}
