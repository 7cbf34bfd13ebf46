/*
 * Abstract base holding the shared state of a vertical drag animator: a target view taken from a
 * container, a header offset fixed at construction from the status bar height plus a small header
 * dimension, drag and animation flags, and fixed durations. updateDirection compares an event's
 * raw Y with lastRawY to set moveDirection, and clampByDirection then reads that direction to
 * scale drag progress. Callers must store each event's Y in lastRawY themselves, since
 * updateDirection never writes it.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

public abstract class BaseDragAnimator {
    protected final Context context;
    protected View targetView;
    protected final int headerOffset;
    protected int pendingOffset;
    protected boolean isAnimating;
    protected boolean isDragging;

    protected final boolean canDrag = false;
    protected final int dragThreshold = 10;

    protected final int expandDuration = 300;
    protected final int collapseDuration = 250;

    protected final int preDuration = 200;
    protected final int mainDuration = 100;
    protected final int startOffset = 0;

    /**
     * -1 means no previous event; while it stays -1, any event with a raw Y of 0 or more reads as
     * a downward move.
     */
    protected int lastRawY = -1;
    protected FinishAction finishAction = FinishAction.UNKNOWN;
    protected MoveDirection moveDirection = MoveDirection.NONE;

    @Keep
    protected enum FinishAction {
        MOVE_UP, MOVE_DOWN, UNKNOWN
    }

    @Keep
    protected enum MoveDirection {
        MOVE_UP, MOVE_DOWN, NONE
    }

    @Keep
    public enum State {
        COLLAPSE, PRE_SCREEN, MAIN_SCREEN, EXPANDED, NONE
    }

    public enum Position {
        TOP_POSITION, MAIN_POSITION, PRE_POSITION, BOTTOM_POSITION, NONE
    }

    public BaseDragAnimator(Context context) {
        this.context = context;
        // Runs after context is assigned because the header height lookup uses it; the offset then
        // stays fixed for this instance.
        this.headerOffset = computeHeaderHeight();
    }

    // Upward moves are damped, downward moves are amplified; the result stays within [0, 1].
    protected float clampByDirection(float progress) {
        // For example, progress 1.0 moving up gives 0.45, and 0.5 moving down gives about 0.59;
        // with no direction yet, progress comes back as given, without clamping.
        if (moveDirection == MoveDirection.MOVE_UP) {
            return Math.min(Math.max(progress * 0.45f, 0f), 1f);
        } else if (moveDirection == MoveDirection.MOVE_DOWN) {
            return Math.min(Math.max(progress / 0.85f, 0f), 1f);
        }
        return progress;
    }

    public void setTargetView(ViewGroup list) {
        // Only the first child becomes the target; a null or empty container leaves the previous
        // target in place.
        if (list != null && list.getChildCount() > 0) {
            targetView = list.getChildAt(0);
        }
    }

    public View getTargetView() {
        return targetView;
    }

    protected int computeHeaderHeight() {
        int statusBar = com.zenrenix.taxophone.utils.ScreenUtils.getStatusBarHeight(context);
        int header = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.header_view_height_small);
        return statusBar + header;
    }

    protected void updateDirection(MotionEvent e) {
        int currentY = (int) e.getRawY();
        // An equal Y keeps the direction from the previous event.
        if (currentY > lastRawY) {
            moveDirection = MoveDirection.MOVE_DOWN;
        } else if (currentY < lastRawY) {
            moveDirection = MoveDirection.MOVE_UP;
        }
    }
}
