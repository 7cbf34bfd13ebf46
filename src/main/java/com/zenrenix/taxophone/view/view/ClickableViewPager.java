/*
 * Every touch the pager sees in onInterceptTouchEvent goes to a gesture detector, and its
 * single-tap callback reports the current item's index. The pager's own interception result is
 * returned unchanged, so paging behaves as in a plain ViewPager.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

/** Pager that also reports a tap on the current page (a swipe is not a tap). */
public class ClickableViewPager extends ViewPager {

	public interface OnViewPagerClickListener {
		void onViewPagerClick(int position);
	}

	@Nullable
	private OnViewPagerClickListener clickListener;
	private final GestureDetector tapDetector;

	public ClickableViewPager(Context context) {
		this(context, null);
	}

	public ClickableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (clickListener != null) {
					clickListener.onViewPagerClick(getCurrentItem());
				}
				// The return value is unused, because onInterceptTouchEvent ignores the detector's
				// result.
				return false;
			}
		});
	}

	public void setOnViewPagerClickListener(@Nullable OnViewPagerClickListener listener) {
		this.clickListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		tapDetector.onTouchEvent(event);
		return super.onInterceptTouchEvent(event);
	}
}
