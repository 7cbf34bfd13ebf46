/*
 * Resizes the height of the holder's bottom container as the user drags vertically, then settles
 * it fully expanded or fully collapsed when the finger lifts. handleTouch routes each event. A
 * press records the target height and the starting raw Y. A move marks the drag as started,
 * updates the direction, and either reports that the top container has reached a bound or grows or
 * shrinks the bottom container by the finger's movement. A release or cancel picks a finish action
 * from the top container's position, animates to it, and clears the gesture state. The gesture
 * state lives in base-class fields: lastRawY (-1 means no press since the last release),
 * moveDirection, pendingOffset, headerOffset, finishAction and isDragging.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import static com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils.collapseHeight;
import static com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils.setViewHeight;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.utils.animation_utils.ContainerDragAnimator.CancelReasonActions;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils.AnimatedProperty;
import touch2.TouchTargetHolder;

public class HeightDragAnimator extends BaseDragAnimator {

    /**
     * Measured height of the holder's top container, taken on the first press. 0 means not yet
     * measured, so it stays fixed until resetHeaderHeight clears it.
     */
    private int cachedHeaderHeight;
    private final int smallMargin;
    private final Resources resources;

    public HeightDragAnimator(Context context) {
        super(context);
        this.resources = TaxophoneApplication.instance().getResources();
        // Height threshold used by finishDrag: at or below it, a collapse happens at once instead
        // of being animated.
        smallMargin = (int) resources.getDimension(R.dimen.small_margin);
    }

    public int getSmallMargin() {
        return smallMargin;
    }

    /**
     * Call this when the header's size may have changed, so the next press measures it again.
     */
    public void resetHeaderHeight() {
        cachedHeaderHeight = 0;
    }

    /**
     * The thresholds differ by direction. With a range of 1000, a downward drag ending at top 300
     * (below 350) settles up, while one ending at 400 settles down. An upward drag settles down
     * only if the top is still above 850.
     */
    protected void updateFinishAction(View holder) {
        int topMargin = holder.getTop();
        int range = pendingOffset - headerOffset;
        if (moveDirection == MoveDirection.MOVE_DOWN) {
            if (topMargin < (0.35 * range)) {
                finishAction = FinishAction.MOVE_UP;
            } else {
                finishAction = FinishAction.MOVE_DOWN;
            }
        } else if (moveDirection == MoveDirection.MOVE_UP) {
            if (topMargin > (0.85 * range)) {
                finishAction = FinishAction.MOVE_DOWN;
            } else {
                finishAction = FinishAction.MOVE_UP;
            }
        } else {
            // UNKNOWN matches neither branch in finishDrag, so a release without a known direction
            // leaves the height as it is.
            finishAction = FinishAction.UNKNOWN;
        }
    }

    public void hideView(View bottomContainer) {
        if (bottomContainer != null) {
            collapseHeight(bottomContainer);
        }
    }

    /**
     * Returns without any change unless the event and all five containers are present.
     */
    public void handleTouch(TouchTargetHolder holder, CancelReasonActions actions) {
        if (!isHolderValid(holder)) {
            return;
        }
        int action = holder.lastEvent.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Example: left container 1600, cached header 200, center 300 gives pendingOffset
                // 1100.
                pendingOffset = computeTargetHeight(holder);
                lastRawY = (int) holder.lastEvent.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // This runs first, so onDragStarted fires once per gesture, before any expand or
                // collapse callback from the move.
                notifyDragStarted(actions);
                updateDirection(holder.lastEvent);
                handleDragMove(holder, actions);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The finish action is chosen before the state is reset, because finishDrag and
                // isMovingUp/isMovingDown still read lastRawY and moveDirection.
                updateFinishAction(holder.topContainer);
                finishDrag(holder, actions);
                // With lastRawY back at -1, moves that arrive before the next press are ignored by
                // handleDragMove.
                lastRawY = -1;
                isDragging = false;
                moveDirection = MoveDirection.NONE;
                break;
        }
    }

    /**
     * Sets the height straight to pendingOffset - headerOffset, with no animation.
     */
    public void animateToTarget(View bottomContainer) {
        if (bottomContainer != null) {
            setViewHeight(bottomContainer, pendingOffset - headerOffset);
        }
    }

    private void notifyDragStarted(CancelReasonActions actions) {
        if (!isDragging) {
            isDragging = true;
            if (actions != null) actions.onDragStarted();
        }
    }

    /**
     * Target height is the left container's height minus the cached header height and the center
     * container's height.
     */
    private int computeTargetHeight(TouchTargetHolder holder) {
        if (cachedHeaderHeight == 0) {
            cachedHeaderHeight = holder.topContainer.getMeasuredHeight();
        }
        return holder.leftContainer.getMeasuredHeight()
                - cachedHeaderHeight
                - holder.centerContainer.getMeasuredHeight();
    }

    private boolean isHolderValid(TouchTargetHolder holder) {
        return holder != null
                && holder.lastEvent != null
                && holder.leftContainer != null
                && holder.topContainer != null
                && holder.rightContainer != null
                && holder.bottomContainer != null
                && holder.centerContainer != null;
    }

    /**
     * When this event's predicted top would cross a bound, only the callback runs. Height and
     * lastRawY are left unchanged, so later moves are still measured from the last applied
     * position.
     */
    private void handleDragMove(TouchTargetHolder holder, CancelReasonActions actions) {
        if (lastRawY == -1) return;
        if (isMovingUp(holder)) {
            notifyCollapsed(actions);
        } else if (isMovingDown(holder)) {
            notifyExpanded(actions);
        } else {
            updateDragPosition(holder);
        }
    }

    /**
     * Reached when the predicted top passes headerOffset while moving up; reported through
     * onExpanded.
     */
    private void notifyCollapsed(CancelReasonActions actions) {
        if (actions != null) actions.onExpanded();
    }

    /**
     * Reached when the predicted top passes pendingOffset while moving down; reported through
     * onCollapsed.
     */
    private void notifyExpanded(CancelReasonActions actions) {
        if (actions != null) actions.onCollapsed();
    }

    private void updateDragPosition(TouchTargetHolder holder) {
        resizeHeight(holder);
        updateOverlayAlpha(holder);
        // The baseline moves only after a resize, so each diff covers just the movement since the
        // last applied event.
        lastRawY = (int) holder.lastEvent.getRawY();
    }

    private void resizeHeight(TouchTargetHolder holder) {
        // diff is positive when the finger moves up (raw Y shrinks), which grows the container.
        // Example: lastRawY 500, raw Y 470 gives diff 30, so the height grows by 30.
        int diff = lastRawY - (int) holder.lastEvent.getRawY();

        // Takes the larger of the measured and laid-out heights, since one can lag the other after
        // the previous requestLayout.
        int height = Math.max(holder.bottomContainer.getMeasuredHeight(),
                holder.bottomContainer.getHeight());
        // Clamped at 0, so a fast downward move cannot produce a negative layout height.
        int newHeight = Math.max(height + diff, 0);

        ViewGroup.LayoutParams layoutParams = holder.bottomContainer.getLayoutParams();
        layoutParams.height = newHeight;
        holder.bottomContainer.setLayoutParams(layoutParams);
        holder.bottomContainer.requestLayout();
    }

    private void updateOverlayAlpha(TouchTargetHolder holder) {
        // Ratio of headerOffset to the top container's top, clamped to 0..1. Example: headerOffset
        // 200 and top 400 give alpha 0.5.
        float alpha = Math.min(Math.max((float) headerOffset / holder.topContainer.getTop(), 0), 1);

        if (holder.touchView != null) {
            if (holder.touchView.getVisibility() != View.VISIBLE) {
                holder.touchView.setVisibility(View.VISIBLE);
            }
            holder.touchView.setAlpha(alpha);
        }
        // The target view fades only while moving down.
        if (targetView != null && moveDirection == MoveDirection.MOVE_DOWN) {
            targetView.setAlpha(alpha);
        }
    }

    /**
     * MOVE_UP animates the height to pendingOffset - headerOffset over 100 ms, or reports
     * onExpanded at once if it is already there. MOVE_DOWN animates the height to 0, or collapses
     * at once at small heights. Each branch is skipped when this event's predicted top is already
     * past that bound.
     */
    private void finishDrag(TouchTargetHolder holder, CancelReasonActions actions) {
        if (finishAction == FinishAction.MOVE_UP && !isMovingUp(holder)) {
            int targetHeight = pendingOffset - headerOffset;
            int currentHeight = holder.bottomContainer.getHeight();

            if (currentHeight < targetHeight) {
                PropertyAnimator heightAnimator =
                        new PropertyAnimator(
                                holder.bottomContainer,
                                AnimatedProperty.HEIGHT,
                                currentHeight,
                                targetHeight,
                                100);
                // onExpanded is reported only after the animation ends, so callers see the final
                // height.
                heightAnimator.setEndListener(() -> onMovedUp(actions));
                heightAnimator.start2();
            } else if (actions != null) {
                actions.onExpanded();
            }

        } else if (finishAction == FinishAction.MOVE_DOWN && !isMovingDown(holder)) {
            int currentHeight = holder.bottomContainer.getHeight();

            // Example: smallMargin 8 and current height 5 skip the animation; the view collapses
            // and onCollapsed fires at once.
            if (currentHeight > getSmallMargin()) {
                PropertyAnimator heightAnimator =
                        new PropertyAnimator(
                                holder.bottomContainer,
                                AnimatedProperty.HEIGHT,
                                currentHeight,
                                0,
                                100);
                heightAnimator.setEndListener(() -> onMovedDown(actions));
                heightAnimator.start2();
            } else {
                hideView(holder.bottomContainer);
                if (actions != null) actions.onCollapsed();
            }
        }
    }

    /**
     * Applies this event's delta to predict the top position; true once that prediction reaches
     * pendingOffset while moving down.
     */
    public boolean isMovingDown(TouchTargetHolder holder) {
        // Example: pendingOffset 1100, top 1080, lastRawY 500, raw Y 530 give diff -30, a
        // predicted top of 1110, and so true.
        int diff = lastRawY - (int) holder.lastEvent.getRawY();
        return moveDirection == MoveDirection.MOVE_DOWN
                && pendingOffset <= (holder.topContainer.getTop() - diff);
    }

    /**
     * Example: headerOffset 100, top 120, lastRawY 500, raw Y 470 give diff 30, a predicted top of
     * 90, and so true.
     */
    public boolean isMovingUp(TouchTargetHolder holder) {
        int diff = lastRawY - (int) holder.lastEvent.getRawY();
        return moveDirection == MoveDirection.MOVE_UP
                && headerOffset >= (holder.topContainer.getTop() - diff);
    }

    /**
     * Static so the animator end-listener lambda holds only the callbacks, not this animator.
     */
    private static void onMovedUp(CancelReasonActions actions) {
        if (actions != null) {
            actions.onExpanded();
        }
    }

    private static void onMovedDown(CancelReasonActions actions) {
        if (actions != null) {
            actions.onCollapsed();
        }
    }
}
