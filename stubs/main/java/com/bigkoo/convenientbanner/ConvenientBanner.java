// Stand-in for com.bigkoo:convenientbanner (not served by any registry): pages in a ViewPager, indicator dots, turning on a timer.
package com.bigkoo.convenientbanner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;

import java.util.ArrayList;
import java.util.List;

/**
 * A banner: one page per data item, a row of dots at the bottom (the focused dot marks the page
 * shown) and, while turning, the next page every given number of milliseconds (after the last
 * page it goes back to the first).
 */
public class ConvenientBanner<T> extends FrameLayout {

	private final ViewPager viewPager;
	private final LinearLayout dots;
	private CBViewHolderCreator<? extends Holder<T>> creator;
	private List<T> datas = new ArrayList<T>();
	private int[] indicatorIds;
	private long turningTime;
	private boolean turning;

	/**
	 * Unlike the library's banner, which loops its pages endlessly in both directions, this stub
	 * uses a plain ViewPager: a swipe stops at the first or last page, and only this timer jumps
	 * from the last page back to the first.
	 */
	private final Runnable turnTask = new Runnable() {
		@Override
		public void run() {
			if (!turning) {
				return;
			}
			int count = datas.size();
			if (count > 1) {
				viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % count, true);
			}
			postDelayed(this, turningTime);
		}
	};

	public ConvenientBanner(Context context) {
		this(context, null);
	}

	public ConvenientBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewPager = new ViewPager(context);
		viewPager.setId(View.generateViewId());
		addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		dots = new LinearLayout(context);
		dots.setOrientation(LinearLayout.HORIZONTAL);
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		dots.setPadding(pad, pad, pad, pad);
		addView(dots, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				markDot(position);
			}
		});
	}

	/** Shows one page per item of datas, each built by a holder from creator. */
	public ConvenientBanner<T> setPages(CBViewHolderCreator<? extends Holder<T>> creator, List<T> datas) {
		this.creator = creator;
		this.datas = datas;
		viewPager.setAdapter(new BannerAdapter());
		buildDots();
		return this;
	}

	/** The dot images: ids[0] for the other pages, ids[1] for the page shown. */
	public ConvenientBanner<T> setPageIndicator(int[] ids) {
		this.indicatorIds = ids;
		buildDots();
		return this;
	}

	/** Turns to the next page every ms milliseconds until stopTurning. */
	public ConvenientBanner<T> startTurning(long ms) {
		// The library's banner stops turning while the user touches it and starts again on
		// release; this stub keeps turning through a touch.
		stopTurning();
		turningTime = ms;
		turning = true;
		postDelayed(turnTask, ms);
		return this;
	}

	public void stopTurning() {
		turning = false;
		removeCallbacks(turnTask);
	}

	private void buildDots() {
		dots.removeAllViews();
		if (indicatorIds == null || indicatorIds.length < 2) {
			return;
		}
		int gap = (int) (3 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < datas.size(); i++) {
			ImageView dot = new ImageView(getContext());
			dot.setPadding(gap, 0, gap, 0);
			dots.addView(dot);
		}
		markDot(viewPager.getCurrentItem());
	}

	private void markDot(int position) {
		if (indicatorIds == null || indicatorIds.length < 2) {
			return;
		}
		for (int i = 0; i < dots.getChildCount(); i++) {
			((ImageView) dots.getChildAt(i)).setImageResource(indicatorIds[i == position ? 1 : 0]);
		}
	}

	private class BannerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Holder<T> holder = creator.createHolder();
			View view = holder.createView(getContext());
			holder.UpdateUI(getContext(), position, datas.get(position));
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
