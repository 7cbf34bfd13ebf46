/*
 * FrameLayout that takes every touch from its children while its flag is true, the default, and
 * passes events down normally while it is false.
 */
package com.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public class InterceptableFrameLayout extends FrameLayout {

    private boolean interceptable = true;

    public InterceptableFrameLayout(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends the gesture to this layout and cancels it for the children.
        return interceptable;
    }

    public void setInterceptable(boolean interceptable) {
        this.interceptable = interceptable;
    }
}
