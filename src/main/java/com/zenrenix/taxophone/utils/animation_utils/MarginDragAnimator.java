/*
 * Slides a content view up and down by changing its top margin as the user drags, between a
 * minimum margin and the screen height, and fades an overlay in step with it. handleTouch drives
 * everything. A press records startY and starts a VelocityTracker. Each move samples the vertical
 * velocity, updates the direction, fires onDragBegin once, and shifts the margin by the change in
 * raw Y since the previous event. A release or cancel frees the tracker, picks a finish action
 * from position and velocity, and animates to the chosen end. Reaching the minimum reports
 * onExpanded, guarded by isAnimating. Reaching the maximum reports onCollapsed, guarded by
 * isFinishing. onDragBegin and reset clear both guards.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import static com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils.createAnimation;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils.AnimatedProperty;
import com.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator.FinishAction;
import com.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator.MoveDirection;

public class MarginDragAnimator extends TouchDragHandler {

    private final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    /**
     * Obtained on a press, cleared and reused on the next press, and recycled and set to null on
     * release or cancel.
     */
    private VelocityTracker velocityTracker;
    /**
     * Vertical velocity in pixels per second, because computeCurrentVelocity is called with 1000.
     * Reset to 0 after each release.
     */
    private float yVelocity;
    /**
     * yVelocity is still 0 at construction, so this starts at 150. animateFinish recomputes it on
     * every release.
     */
    int swipeDuration = Math.abs(yVelocity) >= 2000 ? 50 : 150;

    /**
     * The view's layout params must be MarginLayoutParams; any other type makes the cast throw.
     */
    private int getTopMargin(View view) {
        return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
    }

    private int getDragTopMargin(DragEvent dragEvent) {
        return ((ViewGroup.MarginLayoutParams) dragEvent.contentView.getLayoutParams()).topMargin;
    }

    /**
     * Clearing instead of obtaining again keeps a single tracker, so earlier samples do not leak
     * into the next gesture.
     */
    private void obtainVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
    }

    private boolean isActionUpOrCancel(DragEvent dragEvent) {
        return dragEvent != null
                && (dragEvent.event.getAction() == MotionEvent.ACTION_UP
                || dragEvent.event.getAction() == MotionEvent.ACTION_CANCEL);
    }

    private boolean isActionMove(DragEvent dragEvent) {
        return dragEvent != null
                && (dragEvent.event.getAction() == MotionEvent.ACTION_MOVE);
    }

    private boolean isActionDown(DragEvent dragEvent) {
        return dragEvent != null && dragEvent.event.getAction() == MotionEvent.ACTION_DOWN;
    }

    /**
     * Static so the overlay's end-action lambda holds only the event.
     */
    private static void hideOverlay(DragEvent dragEvent) {
        dragEvent.overlayView.setVisibility(View.GONE);
    }

    /**
     * Bundles one touch event with the views it moves. maxTopMargin is the screen height read at
     * construction.
     */
    public static class DragEvent {
        public final int minTopMargin;
        public final MotionEvent event;
        public final View contentView;
        public final View overlayView;
        public final int maxTopMargin;

        public DragEvent(
                int minTopMargin, MotionEvent event, View contentView, View overlayView) {
            this.minTopMargin = minTopMargin;
            this.event = event;
            this.contentView = contentView;
            this.overlayView = overlayView;
            this.maxTopMargin = ScreenUtils.getScreenHeight();
        }
    }

    public DragEvent createDragEvent(int minTopMargin, MotionEvent event, View contentView, View overlayView) {
        return new DragEvent(minTopMargin, event, contentView, overlayView);
    }

    /**
     * Returns the gesture state to the no-press baseline, so the next move sets a fresh startY and
     * both end callbacks may fire again.
     */
    public void reset() {
        isDragging = false;
        isAnimating = false;
        isFinishing = false;
        startY = -1;
        yVelocity = 0;
    }

    /**
     * isFinishing makes onCollapsed fire once per gesture, even when both the snap in onDragMoved
     * and the end of the downward animation reach it.
     */
    private void notifyOpened() {
        if (!isFinishing) {
            isFinishing = true;
            if (listener != null) listener.onCollapsed();
            isDragging = false;
        }
    }

    /**
     * isAnimating guards onExpanded in the same way for the minimum end.
     */
    private void notifyClosed() {
        if (!isAnimating) {
            isAnimating = true;
            if (listener != null) listener.onExpanded();
            isDragging = false;
        }
    }

    /**
     * Reads the screen height again instead of using maxTopMargin.
     */
    private void setTopMarginToMax(DragEvent dragEvent) {
        ViewGroup.MarginLayoutParams marginParams =
                (ViewGroup.MarginLayoutParams) dragEvent.contentView.getLayoutParams();
        marginParams.topMargin = ScreenUtils.getScreenHeight();
        dragEvent.contentView.setLayoutParams(marginParams);
        dragEvent.contentView.requestLayout();
    }

    private void setTopMarginToMin(DragEvent dragEvent) {
        ViewGroup.MarginLayoutParams marginParams =
                (ViewGroup.MarginLayoutParams) dragEvent.contentView.getLayoutParams();
        marginParams.topMargin = dragEvent.minTopMargin;
        dragEvent.contentView.setLayoutParams(marginParams);
        dragEvent.contentView.requestLayout();
    }

    /**
     * The floor is 0, not minTopMargin; onDragMoved keeps the value above the minimum before
     * calling this.
     */
    private void shiftTopMargin(DragEvent dragEvent, int deltaY) {
        ViewGroup.MarginLayoutParams marginParams =
                (ViewGroup.MarginLayoutParams) dragEvent.contentView.getLayoutParams();
        marginParams.topMargin = Math.max(marginParams.topMargin + deltaY, 0);
        dragEvent.contentView.setLayoutParams(marginParams);
        dragEvent.contentView.requestLayout();
    }

    /**
     * Maps the content's Y from min to max onto overlay alpha 1 to 0. Example: min 200, max 2000,
     * Y 1100 gives 900/1800 = 0.5, so the overlay alpha is 0.5.
     */
    private void updateAlpha(DragEvent dragEvent) {
        if (dragEvent.overlayView.getAlpha() >= 0) {
            float contentTop = dragEvent.contentView.getY();
            int topLimit = dragEvent.maxTopMargin;
            int bottomLimit = dragEvent.minTopMargin;

            float alpha = (float) ((int) contentTop - bottomLimit) / (topLimit - bottomLimit);
            dragEvent.overlayView.setAlpha(1f - alpha);
        }
    }

    private boolean isDragEventValid(DragEvent dragEvent) {
        return dragEvent != null
                && dragEvent.event != null
                && dragEvent.contentView != null
                && dragEvent.overlayView != null;
    }

    /**
     * A downward fling of at least 2000 px/s always settles down. Otherwise the content settles up
     * only within the first quarter of the range. Example: min 200 and max 2000 give Y 500 a
     * progress of about 0.17 (MOVE_UP) and Y 800 a progress of about 0.33 (MOVE_DOWN).
     */
    private void computeFinishAction(DragEvent dragEvent) {
        float contentY = dragEvent.contentView.getY();
        int top = dragEvent.maxTopMargin;
        int bottom = dragEvent.minTopMargin;
        float progress = (float) ((int) contentY - bottom) / (top - bottom);

        if (moveDirection == MoveDirection.MOVE_DOWN && Math.abs(yVelocity) >= 2000) {
            finishAction = FinishAction.MOVE_DOWN;

        } else if (progress < 0.25f) {
            finishAction = FinishAction.MOVE_UP;
        } else {
            finishAction = FinishAction.MOVE_DOWN;
        }
    }

    /**
     * While moving down, a new margin in [min, max) is applied; anything else snaps to max and
     * reports onCollapsed. While moving up, the margin must stay strictly inside (min, max), or it
     * snaps to min and reports onExpanded. Example: min 200, margin 210, delta -20 gives 190,
     * which snaps to 200.
     */
    private void onDragMoved(DragEvent dragEvent, int deltaY) {
        int newTopMargin = getDragTopMargin(dragEvent) + deltaY;

        if (moveDirection == MoveDirection.MOVE_DOWN) {
            if (newTopMargin < dragEvent.maxTopMargin && newTopMargin >= dragEvent.minTopMargin) {
                shiftTopMargin(dragEvent, deltaY);
                updateAlpha(dragEvent);
            } else {
                setTopMarginToMax(dragEvent);
                updateAlpha(dragEvent);
                notifyOpened();
            }
        } else if (moveDirection == MoveDirection.MOVE_UP) {
            if (newTopMargin < dragEvent.maxTopMargin && newTopMargin > dragEvent.minTopMargin) {
                shiftTopMargin(dragEvent, deltaY);
                updateAlpha(dragEvent);
            } else {
                setTopMarginToMin(dragEvent);
                updateAlpha(dragEvent);
                notifyClosed();
            }
        }
    }

    /**
     * MOVE_UP animates the margin to the minimum and the overlay back to alpha 1, or reports
     * onExpanded at once if the margin is already at or above the minimum. MOVE_DOWN always
     * animates to the screen height, then fades the overlay out and sets it to GONE.
     */
    private void animateFinish(DragEvent dragEvent) {
        // A fast fling finishes with a shorter animation.
        swipeDuration = Math.abs(yVelocity) >= 2000 ? 50 : 150;
        if (finishAction == FinishAction.MOVE_UP) {
            int currentTopMargin = getTopMargin(dragEvent.contentView);
            int targetTopMargin = dragEvent.minTopMargin;

            if (currentTopMargin > targetTopMargin) {
                PropertyAnimator moveUp =
                        createAnimation(
                                dragEvent.contentView,
                                AnimatedProperty.MARGIN_TOP,
                                currentTopMargin,
                                targetTopMargin,
                                swipeDuration);
                moveUp.setInterpolator(accelerateInterpolator);
                moveUp.setEndListener(this::notifyClosed);
                dragEvent.overlayView.animate().alpha(1f).setDuration(swipeDuration).start();
                moveUp.start2();
            } else {
                notifyClosed();
            }

        } else if (finishAction == FinishAction.MOVE_DOWN) {
            PropertyAnimator moveDown =
                    createAnimation(
                            dragEvent.contentView,
                            AnimatedProperty.MARGIN_TOP,
                            getTopMargin(dragEvent.contentView),
                            dragEvent.maxTopMargin,
                            swipeDuration);
            moveDown.setInterpolator(accelerateInterpolator);
            moveDown.setEndListener(this::notifyOpened);
            dragEvent.overlayView
                    .animate()
                    .alpha(0f)
                    .setDuration(swipeDuration)
                    .withEndAction(() -> hideOverlay(dragEvent))
                    .start();
            moveDown.start2();
        }
    }

    /**
     * Clearing both guards lets the end callbacks fire again for this new drag.
     */
    @Override
    protected void onDragBegin() {
        if (!isDragging) {
            isDragging = true;
            if (listener != null) listener.onDragStarted();
            isAnimating = false;
            isFinishing = false;
        }
    }

    public void handleTouch(DragEvent dragEvent) {
        if (!isDragEventValid(dragEvent)) return;

        if (isActionDown(dragEvent)) {
            startY = (int) dragEvent.event.getRawY();
            obtainVelocityTracker();
            velocityTracker.addMovement(dragEvent.event);

        } else if (isActionMove(dragEvent)) {
            if (velocityTracker != null) {
                // Velocity is read for the pointer that caused this event.
                int pointerId = dragEvent.event.getPointerId(dragEvent.event.getActionIndex());
                velocityTracker.addMovement(dragEvent.event);
                velocityTracker.computeCurrentVelocity(1000);
                yVelocity = velocityTracker.getYVelocity(pointerId);
            }

            // A move with no prior press sets the baseline here, so its own delta is 0.
            if (startY == -1) {
                startY = (int) dragEvent.event.getRawY();
            }

            updateDirection(dragEvent.event);
            onDragBegin();

            // Positive when the finger moves down, which raises the top margin and moves the
            // content down.
            int deltaY = (int) dragEvent.event.getRawY() - startY;
            onDragMoved(dragEvent, deltaY);
            // The baseline follows every move, so deltaY is always incremental and not measured
            // from the press.
            startY = (int) dragEvent.event.getRawY();

        } else if (isActionUpOrCancel(dragEvent)) {
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }

            // These run before yVelocity is reset, because both read it.
            computeFinishAction(dragEvent);
            animateFinish(dragEvent);
            isDragging = false;
            startY = -1;
            yVelocity = 0;
        }
    }
}
