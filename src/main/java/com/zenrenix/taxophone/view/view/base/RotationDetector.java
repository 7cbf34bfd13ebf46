package com.zenrenix.taxophone.view.view.base;

import android.view.MotionEvent;

/**
 * Two-finger gesture detector for the maps: while two fingers move it reports the distance
 * between them (the span) with the event time; when a finger lifts the gesture ends.
 */
public class RotationDetector {

	public interface RotationListener {
		void onGesture(RotationEvent event);
		void onGestureEnd();
	}

	public static class RotationEvent {
		private final float span;
		private final long time;

		public RotationEvent(float span, long time) {
			this.span = span;
			this.time = time;
		}

		/** Distance between the first two fingers, in pixels. */
		public float getSpan() {
			return span;
		}

		/** Event time, in milliseconds of uptime. */
		public long getTime() {
			return time;
		}
	}

	private final RotationListener listener;
	private boolean inGesture;

	public RotationDetector(RotationListener listener) {
		this.listener = listener;
	}

	/** Returns true while a two-finger gesture is under way. */
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() >= 2) {
					inGesture = true;
					float dx = event.getX(0) - event.getX(1);
					float dy = event.getY(0) - event.getY(1);
					listener.onGesture(new RotationEvent((float) Math.hypot(dx, dy), event.getEventTime()));
					return true;
				}
				return inGesture;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (inGesture) {
					inGesture = false;
					listener.onGestureEnd();
					return true;
				}
				return false;
			default:
				return inGesture;
		}
	}
}
