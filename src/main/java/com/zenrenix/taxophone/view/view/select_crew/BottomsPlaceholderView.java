/*
 * A plain View filled with the placeholder colour that fades its alpha back and forth while shown.
 * onShow starts the fade, while onHide and detaching from the window stop it, and every stop puts
 * the alpha back to fully opaque.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;

/**
 * Loading placeholder in place of the order screen's bottom buttons: a grey block that pulses
 * while it is shown.
 */
public class BottomsPlaceholderView extends View {

	@Nullable
	private ObjectAnimator pulse;

	public BottomsPlaceholderView(Context context) {
		this(context, null);
	}

	public BottomsPlaceholderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.color.placeholder_color);
	}

	/** Starts the pulse. */
	public void onShow() {
		// Any running pulse is cancelled first, so repeated onShow calls never leave two animators
		// driving the same alpha.
		stopAnimation();
		pulse = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0.4f);
		// Each half-cycle lasts 600 ms. With REVERSE and INFINITE repeats the alpha goes 1 → 0.4 →
		// 1 until the animator is cancelled.
		pulse.setDuration(600);
		pulse.setRepeatMode(ValueAnimator.REVERSE);
		pulse.setRepeatCount(ValueAnimator.INFINITE);
		pulse.start();
	}

	public void onHide() {
		stopAnimation();
	}

	public void stopAnimation() {
		if (pulse != null) {
			pulse.cancel();
			pulse = null;
		}
		// Cancelling leaves the alpha wherever the fade stopped, for example at 0.7, so it is
		// reset here even when there was no pulse.
		setAlpha(1f);
	}

	@Override
	protected void onDetachedFromWindow() {
		stopAnimation();
		super.onDetachedFromWindow();
	}
}
