package com.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Watches the touches of a dragged panel and tells which way the drag goes (UP or DOWN once it
 * has moved further than the touch slop; NOT_DETECTED at a new touch), using a SwipeDetector.
 */
public abstract class TouchInterceptor {

    public enum Direction {
        NOT_DETECTED,
        UP,
        DOWN
    }

    private final SwipeDetector detector;

    public TouchInterceptor(Context context) {
        detector = new SwipeDetector(context) {
            @Override
            public void onDirectionChanged(SwipeDirection direction) {
                TouchInterceptor.this.onDirectionChanged(Direction.valueOf(direction.name()));
            }
        };
    }

    /** Feeds a touch event; answers whether a direction is known. */
    public boolean intercept(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public abstract void onDirectionChanged(Direction direction);
}
