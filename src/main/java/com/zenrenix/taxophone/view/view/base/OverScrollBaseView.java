package com.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Base of the screens' custom views: the life, container and keyboard helpers of
 * VtmGroupManager and the over-scroll setting of BaseCustomView.
 */
public abstract class OverScrollBaseView extends BaseCustomView {

	public OverScrollBaseView(Context context) {
		super(context);
	}

	public OverScrollBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Hook for a subclass that lays out its views after inflating; nothing to set up here. */
	protected void setupView() {
	}

	/** Turns the over-scroll effect off for a scrolling child that is about to go. */
	protected void releaseOverScroll(@Nullable View view) {
		if (view != null) {
			view.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
	}
}
