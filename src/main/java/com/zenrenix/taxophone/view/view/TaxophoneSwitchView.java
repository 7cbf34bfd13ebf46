/*
 * On/off switch whose state lives in checked: updateTrack gives the track its selected state and
 * colour, and TaxophoneSwitchAnimator moves the thumb. Touches go to the animator, which reports
 * drags through dragFinishListener. A drag end sets the side the drag finished on, while an UP
 * with no drag is a tap that flips the state through performClick. Both user paths and setChecked
 * call the listener only when the value really changes.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.TaxophoneSwitchAnimator;

/**
 * On/off switch drawn as a track and a thumb. A tap flips it; the thumb can also be dragged,
 * and the switch takes the side the drag ends on. Listeners hear only the user's changes and
 * setChecked.
 */
public class TaxophoneSwitchView extends FrameLayout {

	/** How a drag of the thumb ends. */
	public interface DragFinishListener {
		void onStartDrag();
		void onFinishToChecked();
		void onFinishToUnchecked();
	}

	public interface OnCheckedChangeListener {
		void onCheckedChanged(boolean isChecked);
	}

	private final View trackView;
	private final View thumbView;
	private final TaxophoneSwitchAnimator animator;
	private boolean checked;
	/**
	 * Set by the animator when a drag starts and cleared on each ACTION_DOWN; at ACTION_UP it
	 * tells a tap from a drag.
	 */
	private boolean dragged;
	@Nullable
	private OnCheckedChangeListener listener;

	private final DragFinishListener dragFinishListener = new DragFinishListener() {
		@Override
		public void onStartDrag() {
			dragged = true;
		}

		@Override
		public void onFinishToChecked() {
			changeByUser(true);
		}

		@Override
		public void onFinishToUnchecked() {
			changeByUser(false);
		}
	};

	public TaxophoneSwitchView(Context context) {
		this(context, null);
	}

	public TaxophoneSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.taxophone_switch_view, this, true);
		trackView = findViewById(R.id.taxophone_switch_track);
		thumbView = findViewById(R.id.taxophone_switch_thumb);
		int padding = getResources().getDimensionPixelSize(R.dimen.taxophone_switch_thumb_padding);
		animator = new TaxophoneSwitchAnimator(trackView, thumbView, padding);
		// Needed for onTouchEvent, which ignores touches while the view is not clickable.
		setClickable(true);
	}

	public void setOnCheckedChangeListener(@Nullable OnCheckedChangeListener listener) {
		this.listener = listener;
	}

	public boolean isChecked() {
		return checked;
	}

	/** Moves the thumb without animation; the listener is told. */
	public void setChecked(boolean checked) {
		boolean changed = this.checked != checked;
		this.checked = checked;
		updateTrack();
		// Posted, and reads this.checked when it runs, so after several quick calls the thumb
		// snaps to the last value.
		post(() -> {
			if (this.checked) {
				animator.snapToChecked(null);
			} else {
				animator.snapToUnchecked(null);
			}
		});
		if (changed && listener != null) {
			listener.onCheckedChanged(checked);
		}
	}

	private void changeByUser(boolean newChecked) {
		// Same value means no track update and no listener call, e.g. a drag that ends on the side
		// already on.
		if (newChecked == checked) {
			return;
		}
		checked = newChecked;
		updateTrack();
		if (listener != null) {
			listener.onCheckedChanged(checked);
		}
	}

	private void updateTrack() {
		trackView.setSelected(checked);
		trackView.setBackgroundResource(checked ? R.color.accent : R.color.icon_disabled_color);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setAlpha(enabled ? 1f : 0.5f);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || !isClickable()) {
			return false;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			dragged = false;
		}
		animator.onTouchEvent(event, dragFinishListener);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// animator.onTouchEvent runs before this check, so any drag-finish callback it makes
			// for this event has already changed checked before the thumb settles below; CANCEL
			// never flips.
			if (!dragged && action == MotionEvent.ACTION_UP) {
				performClick();
			}
			// The thumb settles on the side the switch is on.
			if (checked) {
				animator.animateToChecked(null);
			} else {
				animator.animateToUnchecked(null);
			}
		}
		return true;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		// Toggles after super.performClick runs any click listener; the result is always true.
		changeByUser(!checked);
		return true;
	}
}
