/*
 * Inflates the two-line placeholder layout and pulses the background gradient of each line while
 * the view is in a window. The pulses start in onAttachedToWindow and stop in
 * onDetachedFromWindow, so no outside call is needed to start or stop them.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

/** Two pulsing placeholder lines, shown while a two-line text loads; the pulse stops on detach. */
public class DoubleLineViewPlaceholder extends OverScrollBaseView {

	@Nullable
	private ValueAnimator firstPulse;
	@Nullable
	private ValueAnimator secondPulse;

	public DoubleLineViewPlaceholder(@NonNull Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.multi_line_view_placeholder, this, true);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Earlier pulses are cancelled first, so each line never has more than one animator.
		stopPulse();
		// The returned animator is kept so that it can be cancelled later.
		firstPulse = ViewLayoutUtils.startColorPulse(getContext(),
				ViewLayoutUtils.getBackgroundGradient(findViewById(R.id.ph_line_first)), R.color.placeholder_color);
		secondPulse = ViewLayoutUtils.startColorPulse(getContext(),
				ViewLayoutUtils.getBackgroundGradient(findViewById(R.id.ph_line_second)), R.color.placeholder_color);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The pulses stop before the view leaves the window, so no animator keeps running for a
		// detached view.
		stopPulse();
		super.onDetachedFromWindow();
	}

	private void stopPulse() {
		// Each field is nulled after cancelling, so a second stop call does nothing.
		if (firstPulse != null) {
			firstPulse.cancel();
			firstPulse = null;
		}
		if (secondPulse != null) {
			secondPulse.cancel();
			secondPulse = null;
		}
	}
}
