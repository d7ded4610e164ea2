// Stand-in for com.bigkoo:convenientbanner (not served by any registry): one banner page.
package com.bigkoo.convenientbanner.holder;

import android.content.Context;
import android.view.View;

/** Builds the view of one page and fills it with that page's data. */
public interface Holder<T> {

	View createView(Context context);

	void UpdateUI(Context context, int position, T data);
}
