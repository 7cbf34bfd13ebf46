package com.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Tells the direction of a vertical swipe: once a touch has moved further than the touch slop, the
 * direction is reported (UP or DOWN, whichever way it went); a new touch starts as NOT_DETECTED.
 */
public abstract class SwipeDetector {

    public enum SwipeDirection {
        NOT_DETECTED,
        UP,
        DOWN
    }

    private final int touchSlop;
    private float startY;
    private SwipeDirection direction = SwipeDirection.NOT_DETECTED;

    public SwipeDetector(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Feeds a touch event; answers whether a direction is known. */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                setDirection(SwipeDirection.NOT_DETECTED);
                break;
            case MotionEvent.ACTION_MOVE:
                if (direction == SwipeDirection.NOT_DETECTED) {
                    float dy = event.getY() - startY;
                    if (Math.abs(dy) > touchSlop) {
                        setDirection(dy < 0 ? SwipeDirection.UP : SwipeDirection.DOWN);
                    }
                }
                break;
            default:
                break;
        }
        return direction != SwipeDirection.NOT_DETECTED;
    }

    private void setDirection(SwipeDirection newDirection) {
        if (newDirection != direction) {
            direction = newDirection;
            onDirectionChanged(newDirection);
        }
    }

    public abstract void onDirectionChanged(SwipeDirection direction);
}
