package com.zenrenix.taxophone.view.view.base;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * One-finger camera gestures of the maps: a double tap, and a double tap held and dragged up or
 * down, which zooms (reported as a scale whose span grows with the drag).
 */
public class TouchHandler {

	public interface CameraGestureListener {
		void onScale(RotationDetector.RotationEvent event);
		void onScaleEnd();
		void onDoubleTap();
	}

	// A drag shorter than this (px) still counts as a tap.
	private static final float TAP_SLOP = 24f;
	// The span starts here so the zoom ratio stays finite at the start of the drag.
	private static final float BASE_SPAN = 200f;

	private CameraGestureListener listener;
	private long lastUpTime;
	private float lastUpX;
	private float lastUpY;
	private boolean secondTap;
	private boolean scaling;
	private float startY;

	public void setCameraGestureListener(CameraGestureListener listener) {
		this.listener = listener;
	}

	public void onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				secondTap = event.getEventTime() - lastUpTime <= ViewConfiguration.getDoubleTapTimeout()
						&& Math.abs(event.getX() - lastUpX) < TAP_SLOP * 2
						&& Math.abs(event.getY() - lastUpY) < TAP_SLOP * 2;
				startY = event.getY();
				scaling = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (secondTap && (scaling || Math.abs(event.getY() - startY) > TAP_SLOP)) {
					scaling = true;
					if (listener != null) {
						float span = Math.max(1f, BASE_SPAN + event.getY() - startY);
						listener.onScale(new RotationDetector.RotationEvent(span, event.getEventTime()));
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (scaling) {
					endScale();
				} else if (secondTap && listener != null) {
					listener.onDoubleTap();
				}
				// A second tap does not start a third.
				lastUpTime = secondTap ? 0 : event.getEventTime();
				lastUpX = event.getX();
				lastUpY = event.getY();
				secondTap = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				cancel();
				break;
			default:
				break;
		}
	}

	/** Drops the gesture in progress, e.g. when a second finger takes over. */
	public void cancel() {
		if (scaling) {
			endScale();
		}
		secondTap = false;
		lastUpTime = 0;
	}

	private void endScale() {
		scaling = false;
		if (listener != null) {
			listener.onScaleEnd();
		}
	}
}
