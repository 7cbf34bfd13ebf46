package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager that scrolls smoothly to a page set from code, as a swipe does, instead of jumping.
 */
public class SmoothScrollableViewPager extends ViewPager {

	public SmoothScrollableViewPager(Context context) {
		super(context);
	}

	public SmoothScrollableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(item, true);
	}
}
