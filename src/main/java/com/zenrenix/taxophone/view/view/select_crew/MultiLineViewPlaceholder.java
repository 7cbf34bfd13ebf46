/*
 * Uses the same two-line layout but pulses only when startAnimation is called, and can hide its
 * second line. disable sets a flag that both startAnimation and the setVisibility override obey,
 * so after it no later call can show or animate the view again. Detaching from the window stops
 * the pulses.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

/**
 * Loading placeholder of one or two pulsing lines. Once disabled it stays hidden and no longer
 * pulses.
 */
public class MultiLineViewPlaceholder extends OverScrollBaseView {

	private final View firstLine;
	private final View secondLine;
	@Nullable
	private ValueAnimator firstPulse;
	@Nullable
	private ValueAnimator secondPulse;
	private boolean disabled;

	public MultiLineViewPlaceholder(@NonNull Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.multi_line_view_placeholder, this, true);
		firstLine = findViewById(R.id.ph_line_first);
		secondLine = findViewById(R.id.ph_line_second);
	}

	public void setDoubleLineMode(boolean doubleLine) {
		// Only visibility changes here. startAnimation still pulses both lines, whichever is
		// shown.
		secondLine.setVisibility(doubleLine ? VISIBLE : GONE);
	}

	public void startAnimation() {
		// Any running pulses are cancelled first, so calling this repeatedly never stacks
		// animators.
		stopAnimation();
		// Once disabled, the call only stops the pulses and starts nothing.
		if (disabled) {
			return;
		}
		firstPulse = ViewLayoutUtils.startColorPulse(getContext(), ViewLayoutUtils.getBackgroundGradient(firstLine), R.color.placeholder_color);
		secondPulse = ViewLayoutUtils.startColorPulse(getContext(), ViewLayoutUtils.getBackgroundGradient(secondLine), R.color.placeholder_color);
	}

	public void stopAnimation() {
		if (firstPulse != null) {
			firstPulse.cancel();
			firstPulse = null;
		}
		if (secondPulse != null) {
			secondPulse.cancel();
			secondPulse = null;
		}
	}

	/** Hides the placeholder for good. */
	public void disable() {
		// The flag is set first, so every later setVisibility call is forced to GONE.
		disabled = true;
		stopAnimation();
		setVisibility(GONE);
	}

	@Override
	public void setVisibility(int visibility) {
		// For example, after disable a call to setVisibility(VISIBLE) still ends as GONE.
		super.setVisibility(disabled ? GONE : visibility);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Pulses stop before the view leaves the window.
		stopAnimation();
		super.onDetachedFromWindow();
	}
}
