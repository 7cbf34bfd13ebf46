package com.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Tells whether a drag goes up or down: once the finger has moved past the touch slop
 * vertically (more than sideways), the direction is reported once per gesture.
 */
public abstract class DirectionDetector {

	public enum Direction {UP, DOWN, NOT_DETECTED}

	private final int touchSlop;
	private float startX;
	private float startY;
	private boolean detected;

	public DirectionDetector(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public abstract void onDirectionDetected(Direction direction);

	public void processTouch(MotionEvent event) {
		if (event == null) {
			return;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startX = event.getX();
				startY = event.getY();
				detected = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!detected) {
					float dy = event.getY() - startY;
					float dx = event.getX() - startX;
					if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
						detected = true;
						onDirectionDetected(dy < 0 ? Direction.UP : Direction.DOWN);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				detected = false;
				break;
			default:
				break;
		}
	}
}
