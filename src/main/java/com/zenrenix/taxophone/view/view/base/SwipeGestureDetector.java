package com.zenrenix.taxophone.view.view.base;

import android.content.Context;

/** A SwipeDetector that reports each detected direction as a gesture. */
public abstract class SwipeGestureDetector extends SwipeDetector {

    public SwipeGestureDetector(Context context) {
        super(context);
    }

    @Override
    public final void onDirectionChanged(SwipeDirection direction) {
        onGesture(direction);
    }

    public abstract void onGesture(SwipeDirection gesture);
}
