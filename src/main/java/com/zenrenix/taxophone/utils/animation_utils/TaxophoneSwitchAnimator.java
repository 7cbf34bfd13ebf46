/*
 * Moves a switch thumb along its track by changing the thumb's start margin, between thumbPadding
 * for unchecked and track width minus thumb width minus thumbPadding for checked. onTouchEvent
 * drives a drag: a down event records the raw X, each move updates the direction, reports through
 * dispatchFinish and shifts the margin by the X delta, and an up or cancel event animates the
 * thumb toward the side it was last moving to. lastRawX, moveDirection, wasMoved and dragStarted
 * carry state from one touch event to the next. The animate methods slide the thumb over 75 ms;
 * the snap methods place it at once.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.view.view.TaxophoneSwitchView;

public class TaxophoneSwitchAnimator {
    private final View trackView;
    private final View thumbView;
    private final int animationDuration = 75;
    private boolean dragStarted;
    /**
     * Set true on a down event and then rewritten by the finish checks on each move; it decides
     * whether moveThumb runs for that move.
     */
    private boolean wasMoved;
    private final int thumbPadding;

    private MoveDirection moveDirection = MoveDirection.NONE;

    @Keep
    protected enum MoveDirection {
        MOVE_TO_START, MOVE_TO_END, NONE
    }

    private FinishAction finishAction = FinishAction.UNKNOWN;

    @Keep
    protected enum FinishAction {
        MOVE_TO_CHECKED, MOVE_TO_UNCHECKED, UNKNOWN
    }

    private int lastRawX = -1;

    public TaxophoneSwitchAnimator(View trackView, View thumbView, int thumbPadding) {
        this.trackView = trackView;
        this.thumbView = thumbView;
        this.thumbPadding = thumbPadding;
    }

    private boolean hasViews() {
        return thumbView != null && trackView != null;
    }

    private void dispatchFinish(TaxophoneSwitchView.DragFinishListener dragFinishListener) {
        // The check toward start comes first, so one call fires at most one listener; with no
        // direction yet, neither fires and wasMoved is left as it was.
        if (canFinishToUnchecked()) {
            dragFinishListener.onFinishToUnchecked();
        } else if (canFinishToChecked()) {
            dragFinishListener.onFinishToChecked();
        }
    }

    private void finishDrag(TaxophoneSwitchView.DragFinishListener dragFinishListener) {
        // With direction NONE nothing animates and no listener is called; the direction is not
        // reset here, so a later gesture without movement reuses the last drag's direction.
        if (moveDirection == MoveDirection.MOVE_TO_END) {
            animateToChecked(dragFinishListener::onFinishToChecked);
        } else if (moveDirection == MoveDirection.MOVE_TO_START) {
            animateToUnchecked(dragFinishListener::onFinishToUnchecked);
        }
    }

    private int clampMargin(int currentMargin, int dx) {
        // For example, with a 100 px track, 40 px thumb and 4 px padding the end is 56: margin 50
        // plus dx 10 gives 56, and moving toward start, margin 6 plus dx -5 gives 4; only the side
        // being moved toward is bounded.
        if (moveDirection == MoveDirection.MOVE_TO_END) {
            int end = trackView.getWidth() - thumbView.getWidth() - thumbPadding;
            return Math.min(end, currentMargin + dx);
        } else if (moveDirection == MoveDirection.MOVE_TO_START) {
            return Math.max(thumbPadding, currentMargin + dx);
        }
        return currentMargin + dx;
    }

    private boolean canFinishToChecked() {
        if (moveDirection == MoveDirection.MOVE_TO_END) {
            int end = trackView.getWidth() - thumbView.getWidth() - thumbPadding;
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) thumbView.getLayoutParams();
            if (lp != null) {
                // True while the thumb still has room before the checked end; once it reaches the
                // end, wasMoved turns false and further moves stop shifting it.
                wasMoved = lp.getMarginStart() < end;
                return wasMoved;
            }
        }
        return false;
    }

    private boolean canFinishToUnchecked() {
        if (moveDirection == MoveDirection.MOVE_TO_START) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) thumbView.getLayoutParams();
            if (lp != null) {
                wasMoved = lp.getMarginStart() > thumbPadding;
                return wasMoved;
            }
        }
        return false;
    }

    private void moveThumb(int dx, TaxophoneSwitchView.DragFinishListener dragFinishListener) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) thumbView.getLayoutParams();
        if (lp != null) {
            int current = lp.getMarginStart();
            int newMargin = clampMargin(current, dx);
            // Setting the params back on the view is what applies the new margin.
            lp.setMarginStart(newMargin);
            thumbView.setLayoutParams(lp);
        }
    }

    public void animateToChecked(PropertyAnimator.EndListener finishListener) {
        if (!hasViews()) {
            return;
        }
        int end = trackView.getWidth() - thumbView.getWidth() - thumbPadding;
        int start = thumbPadding;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) thumbView.getLayoutParams();
        if (lp != null) {
            start = lp.getMarginStart();
        }
        // Only a track whose two ends coincide skips the animation and calls the listener at once;
        // a thumb already at the end still runs an animation from end to end.
        if (thumbPadding != end) {
            PropertyAnimator animation = new PropertyAnimator(thumbView, ViewLayoutUtils.AnimatedProperty.MARGIN_LEFT, start, end, 75);
            animation.setEndListener(finishListener);
            animation.start2();
        } else if (finishListener != null) {
            finishListener.onFinished();
        }
    }

    public void animateToUnchecked(PropertyAnimator.EndListener finishListener) {
        if (!hasViews()) {
            return;
        }
        int end = trackView.getWidth() - thumbView.getWidth() - thumbPadding;
        int start = end;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) thumbView.getLayoutParams();
        if (lp != null) {
            start = lp.getMarginStart();
        }
        // A thumb already at thumbPadding skips the animation and gets the listener called at
        // once.
        if (thumbPadding != start) {
            PropertyAnimator animation = new PropertyAnimator(thumbView, ViewLayoutUtils.AnimatedProperty.MARGIN_LEFT, start, thumbPadding, 75);
            animation.setEndListener(finishListener);
            animation.start2();
        } else if (finishListener != null) {
            finishListener.onFinished();
        }
    }

    protected void updateSwipeDirection(MotionEvent e) {
        int currentX = (int) e.getRawX();
        if (currentX > lastRawX) {
            moveDirection = MoveDirection.MOVE_TO_END;
        } else if (currentX < lastRawX) {
            moveDirection = MoveDirection.MOVE_TO_START;
        }
    }

    public void onTouchEvent(MotionEvent event, TaxophoneSwitchView.DragFinishListener dragFinishListener) {
        if (!hasViews()) {
            return;
        }
        // Action codes 0, 2, 1 and 3 are MotionEvent's down, move, up and cancel.
        if (event.getAction() == 0) {
            lastRawX = (int) event.getRawX();
            wasMoved = true;
        } else if (event.getAction() == 2) {
            updateSwipeDirection(event);
            // The finish check runs before the thumb moves, so wasMoved reflects the margin from
            // before this event.
            dispatchFinish(dragFinishListener);
            // The delta uses the X stored by the previous event, so lastRawX must be updated only
            // after this line.
            int dx = (int) event.getRawX() - lastRawX;
            if (wasMoved) {
                // onStartDrag fires once per gesture, on the first move where wasMoved is true;
                // the flag is cleared on up or cancel.
                if (!dragStarted) {
                    dragStarted = true;
                    dragFinishListener.onStartDrag();
                }
                moveThumb(dx, dragFinishListener);
            }
            lastRawX = (int) event.getRawX();
        } else if (event.getAction() == 1 || event.getAction() == 3) {
            finishDrag(dragFinishListener);
            lastRawX = -1;
            dragStarted = false;
        }
    }

    public void snapToChecked(PropertyAnimator.EndListener finishListener) {
        if (!hasViews()) {
            return;
        }
        int end = trackView.getWidth() - thumbView.getWidth() - thumbPadding;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) thumbView.getLayoutParams();
        if (lp != null) {
            int current = lp.getMarginStart();
            // A thumb already at or past the end is left alone, but the listener is still called.
            if (current < end) {
                lp.setMarginStart(end);
                thumbView.setLayoutParams(lp);
                thumbView.getParent().requestLayout();
            }
        }
        if (finishListener != null) {
            finishListener.onFinished();
        }
    }

    public void snapToUnchecked(PropertyAnimator.EndListener finishListener) {
        if (!hasViews()) {
            return;
        }
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) thumbView.getLayoutParams();
        if (lp != null) {
            int current = lp.getMarginStart();
            // Only a thumb right of thumbPadding is moved; the listener is called either way.
            if (current > thumbPadding) {
                lp.setMarginStart(thumbPadding);
                thumbView.setLayoutParams(lp);
                thumbView.getParent().requestLayout();
            }
        }
        if (finishListener != null) {
            finishListener.onFinished();
        }
    }
}
