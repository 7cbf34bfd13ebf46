/*
 * Resizes a bottom container while the user drags it up or down, then settles it expanded or
 * collapsed when the finger lifts. handleTouch switches on the action of the event held in a
 * TouchDispatchState. A down stores the drag limit in pendingOffset and the start Y in lastRawY.
 * Each move reports the drag start, updates the direction, and then either reports a reached edge
 * or resizes the container and fades the footer and anchor views. An up or cancel picks a finish
 * action from the container's top, animates the height over 100 ms, notifies the
 * CancelReasonActions callback, and resets lastRawY to -1.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.touch.TouchDispatchState;

import com.zenrenix.taxophone.utils.animation_utils.ContainerDragAnimator.CancelReasonActions;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderStatus;
import com.zenrenix.taxophone.utils.ScreenUtils;

import logging.ErrorLogger;

public class DragAnimator extends BaseDragAnimator {
    private Anchor2 anchor = Anchor2.NONE;

    /**
     * Resolved once from the application object at construction and used only for the
     * corner-radius and margin dimensions read below.
     */
    private final Resources resources = TaxophoneApplication.getApplication().getResources();

    public DragAnimator(Context context) {
        super(context);
    }

    /**
     * lastRawY must be updated last. updateHeight measures the move as the distance from the
     * previous event, so storing the new Y first would make every move zero.
     */
    private void updateDragLayout(@NonNull TouchDispatchState state) {
        updateHeight(state);
        updateAlpha(state);

        lastRawY = (int) state.getDownEvent().getRawY();
    }

    private void updateAlpha(@NonNull TouchDispatchState state) {
        // Footer opacity follows how far headerOffset reaches into the container's top. For
        // example, headerOffset 200 and top 800 give 0.25, clamped to 0..1.
        float rawDragPercent = (float) headerOffset / state.getBottomContainer().getTop();
        float dragPercent = Math.min(Math.max(rawDragPercent, 0.0f), 1.0f);
        float decreaseDragPercent = 1.0f - dragPercent;

        // While moving up or down, the anchor starts from the inverse (0.25 becomes 0.75).
        // Otherwise it starts from the unclamped raw value, which clampByDirection then limits.
        float anchorDragPercent = (moveDirection == MoveDirection.MOVE_UP || moveDirection == MoveDirection.MOVE_DOWN)
                ? decreaseDragPercent
                : rawDragPercent;
        anchorDragPercent = clampByDirection(anchorDragPercent);

        state.getFooterView().setAlpha(dragPercent);

        if (state.getFooterView().getVisibility() != View.VISIBLE) {
            state.getFooterView().setVisibility(View.VISIBLE);
        }

        if (state.getAnchorView() != null) {
            if (state.getAnchorView().getVisibility() != View.VISIBLE) {
                state.getAnchorView().setVisibility(View.VISIBLE);
            }
            state.getAnchorView().setAlpha(anchorDragPercent);

            if (state.getAnchorView() != null) {
                // For an up or down direction, the value set just above is replaced. Moving up
                // gives 0.45 × (1 − dragPercent), so 0.25 becomes 0.3375. Moving down gives
                // dragPercent / 0.85, which reaches full opacity at 0.85. Only with no direction
                // does the earlier alpha remain.
                if (moveDirection == MoveDirection.MOVE_UP) {
                    float aHideAlpha = Math.min(Math.max(decreaseDragPercent * 0.45f, 0.0f), 1.0f);
                    state.getAnchorView().setAlpha(aHideAlpha);
                } else if (moveDirection == MoveDirection.MOVE_DOWN) {
                    float aShowAlpha = Math.min(Math.max(dragPercent / 0.85f, 0.0f), 1.0f);
                    state.getAnchorView().setAlpha(aShowAlpha);
                }
            }
        }
    }

    private void updateHeight(@NonNull TouchDispatchState state) {
        // move is the previous Y minus the current Y, so it is positive when the finger goes up
        // and the container grows. For example, 900 to 880 gives +20, and a 400 px container
        // becomes 420. The start height is the larger of the measured and laid-out heights,
        // floored at 0.
        int move = lastRawY - (int) state.getDownEvent().getRawY();
        int height = Math.max(Math.max(state.getBottomContainer().getMeasuredHeight(), state.getBottomContainer().getHeight()) + move, 0);

        // When expanded, the container may not shrink below a floor. For a NEW order that is not
        // dismissible the floor is the info-text height; in every other expanded case it is the
        // selection-item height. Collapsed containers can go down to 0.
        if (state.isExpanded()) {
            if (state.getState() == JaldaToOrderStatus.NEW) {
                int minHeight;
                if (!state.isDismissible()) {
                    minHeight = state.getGestureListener().getInfoTextHeight();
                } else {
                    minHeight = state.getGestureListener().getItemHeightForSelection();
                }
                height = height < minHeight ? minHeight : height;
            } else {
                int minHeight = state.getGestureListener().getItemHeightForSelection();
                height = height < minHeight ? minHeight : height;
            }
        }

        // Reuses the container's own params object; setting it back and requesting layout makes
        // the new height apply on the next layout pass.
        ViewGroup.LayoutParams params = state.getBottomContainer().getLayoutParams();
        params.height = height;
        state.getBottomContainer().setLayoutParams(params);
        state.getBottomContainer().requestLayout();
    }

    private void handleDragMove(@NonNull TouchDispatchState state, @Nullable CancelReasonActions callback) {
        // A lastRawY of -1 means no down was recorded since the last up or cancel, so stray moves
        // are ignored. If this move would carry the top past either edge, only the callback fires
        // and no resize is done.
        if (lastRawY != -1) {
            if (isMovingUp(state)) {
                finishTopStep(callback);
            } else if (isMovingDown(state)) {
                finishBottomStep(callback);
            } else {
                updateDragLayout(state);
            }
        }
    }

    private void animateToFinish(@NonNull TouchDispatchState state, final @Nullable CancelReasonActions callback) {
        final int cornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);

        if (finishAction == FinishAction.MOVE_UP && !isMovingUp(state)) {
            // Expanding target is pendingOffset − headerOffset, plus the corner radius when
            // intercept is enabled. For example, 1200 − 100 + 16 gives 1116. The container is
            // animated only if it must grow; otherwise onExpanded fires at once.
            final int heightFinal = pendingOffset - headerOffset + (!state.isInterceptEnabled() ? 0 : cornerRadius);
            final int heightStart = state.getBottomContainer().getHeight();

            if (heightStart < heightFinal) {
                PropertyAnimator up = new PropertyAnimator(state.getBottomContainer(), ViewLayoutUtils.AnimatedProperty.HEIGHT, heightStart, heightFinal, 100);
                up.setEndListener(() -> {
                    finishToTop(callback);
                });

                up.start();

                // The footer fades to full opacity over the same 100 ms as the height animation.
                state.getFooterView().animate().alpha(1f)
                        .setDuration(100L)
                        .start();
            } else if (callback != null) {
                callback.onExpanded();
            }
        } else if (finishAction == FinishAction.MOVE_DOWN && !isMovingDown(state)) {
            // Collapsing target is the selection-item height for dismissible orders and the
            // info-text height otherwise. It is animated only if the container must shrink, while
            // the footer fades out.
            final int heightFinal = state.isDismissible() ? state.getGestureListener().getItemHeightForSelection() : state.getGestureListener().getInfoTextHeight();
            final int heightStart = state.getBottomContainer().getHeight();

            if (heightStart > heightFinal) {
                PropertyAnimator down = new PropertyAnimator(state.getBottomContainer(), ViewLayoutUtils.AnimatedProperty.HEIGHT, heightStart, heightFinal, 100);
                down.setEndListener(() -> {
                    finishToBottom(callback);
                });

                down.start();

                state.getFooterView().animate().alpha(0f)
                        .setDuration(100L)
                        .start();
            } else if (callback != null) {
                callback.onCollapsed();
            }
        } else {
            // Reached when the drag already hit an edge, or when finishAction is UNKNOWN, in which
            // case no callback fires.
            if (finishAction == FinishAction.MOVE_UP) {
                if (callback != null) {
                    callback.onExpanded();
                }
            } else if (finishAction == FinishAction.MOVE_DOWN) {
                if (callback != null) {
                    callback.onCollapsed();
                }
            }
        }
    }

    /**
     * Calculates the drag limit of the bottom container from the screen height, the expansion state,
     * whether the order is dismissible and the heights of the surrounding views.
     */
    private int computeDragLimit(@NonNull TouchDispatchState state) {
        // For example, a 2000 px screen with a 60 px status bar leaves 1940 px. Each branch then
        // subtracts the relevant content heights from that.
        int availableScreenHeight = ScreenUtils.getScreenHeight(context) - ScreenUtils.getStatusBarHeight(context);
        int minimalAllowedHeight;
        int containersHeight;

        if (state.isExpanded()) {
            if (!state.isDismissible()) {
                int infoTextHeight = state.getGestureListener().getInfoTextHeight();
                int sideContainerHeight = measureViewHeight(state.getSideContainer());

                minimalAllowedHeight = availableScreenHeight - infoTextHeight - Math.max(sideContainerHeight, state.getPointerId());

                containersHeight = (int) resources.getDimension(R.dimen.smallest_margin);
            } else {
                int itemHeightForSelection = state.getGestureListener().getItemHeightForSelection();

                minimalAllowedHeight = availableScreenHeight - itemHeightForSelection;

                int sideContainerHeight = measureViewHeight(state.getSideContainer());
                containersHeight = Math.max(sideContainerHeight, state.getPointerId());
            }
        } else {
            int infoTextHeight = state.getGestureListener().getInfoTextHeight();

            minimalAllowedHeight = availableScreenHeight - infoTextHeight;

            // Unlike the expanded branches, this one reads only the measured height, so a height
            // stored in the side container's tag is not counted.
            int sideContainerHeight = state.getSideContainer().getMeasuredHeight();
            containersHeight = Math.max(sideContainerHeight, state.getPointerId());
        }

        return minimalAllowedHeight - containersHeight;
    }

    private int measureViewHeight(@Nullable View view) {
        // Takes the larger of the measured height and an integer stored in the view's tag, so a
        // view currently at zero height can still report a remembered size. Null gives 0.
        return view != null ? Math.max(view.getMeasuredHeight(), getHeightFromTag(view)) : 0;
    }

    private boolean isDataComplete(@Nullable TouchDispatchState state) {
        // Gate for handleTouch: every view the drag touches must be present. The anchor view is
        // optional and is null-checked where it is used.
        return state != null
                && state.getDownEvent() != null
                && state.getTopContainer() != null
                && state.getBottomContainer() != null
                && state.getFooterView() != null
                && state.getGestureListener() != null
                && state.getSideContainer() != null;
    }

    /**
     * This helper and the three below each only forward to onExpanded or onCollapsed, and they
     * tolerate a null callback.
     */
    private static void finishToTop(@Nullable CancelReasonActions callback) {
        if (callback != null) {
            callback.onExpanded();
        }
    }

    private static void finishToBottom(@Nullable CancelReasonActions callback) {
        if (callback != null) {
            callback.onCollapsed();
        }
    }

    private void finishBottomStep(@Nullable CancelReasonActions callback) {
        if (callback != null) {
            callback.onCollapsed();
        }
    }

    private void onDragStarted(@Nullable CancelReasonActions callback) {
        // isDragging makes onDragStarted fire once per gesture; it is cleared on up or cancel.
        if (!isDragging) {
            isDragging = true;
            if (callback != null) {
                callback.onDragStarted();
            }
        }
    }

    private void finishTopStep(@Nullable CancelReasonActions callback) {
        if (callback != null) {
            callback.onExpanded();
        }
    }

    public void setAnchor(Anchor2 anchor) {
        this.anchor = anchor;
    }

    protected void updateFinishAction(@NonNull View container) {
        int top = container.getTop();
        // Thresholds are fractions of limit = pendingOffset − headerOffset. With a limit of 1000,
        // a downward drag whose top is under 350 snaps back up, otherwise it collapses. An upward
        // drag whose top is over 850 falls back down, otherwise it expands.
        int limit = pendingOffset - headerOffset;

        if (moveDirection == MoveDirection.MOVE_DOWN) {
            if (top < limit * 0.35) {
                finishAction = FinishAction.MOVE_UP;
            } else {
                finishAction = FinishAction.MOVE_DOWN;
            }
        } else if (moveDirection == MoveDirection.MOVE_UP) {
            if (top > limit * 0.85) {
                finishAction = FinishAction.MOVE_DOWN;
            } else {
                finishAction = FinishAction.MOVE_UP;
            }
        } else {
            // With no direction (a tap with no move), UNKNOWN makes animateToFinish do nothing.
            finishAction = FinishAction.UNKNOWN;
        }
    }

    /**
     * ACTION_DOWN fixes the drag limit and start Y, MOVE resizes, and UP or CANCEL settles and
     * resets. Other actions leave the gesture state unchanged.
     */
    public void handleTouch(@Nullable TouchDispatchState state, @Nullable CancelReasonActions callback) {
        if (!isDataComplete(state)) return;

        // The event held in state is whichever event is current; the code switches on MOVE and UP
        // as well as DOWN.
        switch (state.getDownEvent().getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // The drag limit is computed once per gesture, at the down, and is reused by
                // isMovingDown, updateFinishAction and animateToFinish.
                pendingOffset = computeDragLimit(state);
                lastRawY = (int) state.getDownEvent().getRawY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                onDragStarted(callback);
                updateDirection(state.getDownEvent());
                handleDragMove(state, callback);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                updateFinishAction(state.getBottomContainer());
                animateToFinish(state, callback);

                // The reset must follow animateToFinish, because that method reads moveDirection
                // and lastRawY through isMovingUp and isMovingDown.
                lastRawY = -1;
                isDragging = false;
                moveDirection = MoveDirection.NONE;
                break;
            }
        }
    }

    public int getHeightFromTag(@NonNull View view) {
        // Parses the tag's string form as an int. A missing tag gives 0; a non-numeric tag is
        // logged and also gives 0. For example, an Integer tag of 240 yields 240.
        Object tagObject = view.getTag();
        int height = 0;
        if (tagObject != null) {
            try {
                height = Integer.parseInt(tagObject.toString());
            } catch (NumberFormatException ex) {
                ErrorLogger.getInstance().logException(ex);
            }
        }
        return height;
    }

    public Anchor2 getAnchor() {
        return anchor;
    }

    public boolean isMovingDown(@NonNull TouchDispatchState state) {
        // Projects the top after this move. Dragging down makes move negative, so the top grows.
        // For example, top 1150 with move −60 gives 1210, which is ≥ pendingOffset 1200, so this
        // is true.
        int move = lastRawY - (int) state.getDownEvent().getRawY();
        return moveDirection == MoveDirection.MOVE_DOWN  && pendingOffset <= state.getBottomContainer().getTop() - move;
    }

    public boolean isMovingUp(@NonNull TouchDispatchState state) {
        // True when an upward move would bring the projected top to headerOffset or above it.
        int move = lastRawY - (int) state.getDownEvent().getRawY();
        return moveDirection == MoveDirection.MOVE_UP && headerOffset >= state.getBottomContainer().getTop() - move;
    }

    /** Runs when a drag animation ends. */
    public interface EndListener extends PropertyAnimator.EndListener {
        void onAnimationEnd();

        @Override
        default void onFinished() {
            onAnimationEnd();
        }
    }

    public enum Anchor2 {
        TOP,
        BOTTOM,
        NONE;
    }
}
