/*
 * ConstraintLayout whose touch interception follows a flag. While it is true, which is the
 * default, every touch is taken from the children and goes to this layout's own onTouchEvent.
 * While it is false, events pass to the children as usual.
 */
package com.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

public class InterceptableConstraintLayoutLayout extends ConstraintLayout {

    private boolean interceptable = true;

    public InterceptableConstraintLayoutLayout(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return interceptable;
    }

    public boolean getInterceptable() {
        return interceptable;
    }

    public void setInterceptable(boolean interceptable) {
        this.interceptable = interceptable;
    }

    @NonNull
    @Override
    public String toString() {
        // Describes the current mode in text, which is handy in logs: "layout scrollable" while
        // intercepting, "content scrollable" otherwise.
        return interceptable ? "layout scrollable" : "content scrollable";
    }
}
