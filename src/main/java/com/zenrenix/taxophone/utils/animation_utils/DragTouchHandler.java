/*
 * Turns vertical drags into moves of a panel's top margin and reports the outcome to a
 * DragListener. The margin runs between the invoice_request_top_margin dimension at the top and
 * the screen height at the bottom. onTouchEvent is the entry point: a down event records the start
 * Y and a velocity tracker, and each move shifts the margin by the finger's Y change and fades the
 * hint view. Up or cancel picks a finish direction from fling speed or position and animates the
 * rest of the way. Reaching either bound mid-drag reports at once and clears the state, so the
 * rest of that gesture is ignored.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.utils.ScreenUtils;

public class DragTouchHandler {

    /**
     * -1 means no gesture is being tracked; handleMove and the up branch skip their drag work
     * while it holds.
     */
    private int lastRawY = -1;
    private BaseDragAnimator.MoveDirection direction = BaseDragAnimator.MoveDirection.NONE;
    private BaseDragAnimator.FinishAction finishAction = BaseDragAnimator.FinishAction.UNKNOWN;
    private final DragListener listener;
    /**
     * Without a fling, a release counts as downward once the view's top passes 1.45 times the top
     * bound.
     */
    private final float FINISH_RATIO = 1.45f;
    /**
     * In pixels per second, the unit computeCurrentVelocity(1000) gives; positive values point
     * downward.
     */
    private final float FLING_VELOCITY = 4000f;
    private final int ANIMATION_DURATION = 200;
    private VelocityTracker velocityTracker;
    private float yVelocity;
    /**
     * Makes onDragStart fire at most once per gesture; resetState clears it.
     */
    private boolean dragStarted;

    public DragTouchHandler(DragListener listener) {
        this.listener = listener;
    }

    /**
     * The status panel folds away: its height goes to nothing, then the end listener runs (at once
     * when there is no panel).
     */
    public void collapseStatusPanel(touch2.AnimationOrder order, PropertyAnimator.EndListener endListener) {
        View panel = order != null ? order.orderStatusView : null;
        if (panel == null) {
            if (endListener != null) {
                endListener.onFinished();
            }
            return;
        }
        PropertyAnimator fold = ViewLayoutUtils.createAnimation(panel, ViewLayoutUtils.AnimatedProperty.HEIGHT,
                panel.getHeight(), 0, ANIMATION_DURATION);
        if (endListener != null) {
            fold.setEndListener(endListener);
        }
        fold.start2();
    }

    /**
     * The combined order's status panel slides up from the screen's bottom to its place; the end
     * listener runs once it stands (at once when there is no panel).
     */
    public void animateComboStatusPanelSlideIn(touch2.AnimationOrder order, PropertyAnimator.EndListener endListener) {
        View panel = order != null ? order.orderStatusView : null;
        if (panel == null || !(panel.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            if (endListener != null) {
                endListener.onFinished();
            }
            return;
        }
        // The resting margin is read before the animation starts, because the first frame
        // overwrites topMargin with the screen height.
        int target = ((ViewGroup.MarginLayoutParams) panel.getLayoutParams()).topMargin;
        panel.setVisibility(View.VISIBLE);
        PropertyAnimator slide = ViewLayoutUtils.createAnimation(panel, ViewLayoutUtils.AnimatedProperty.MARGIN_TOP,
                ScreenUtils.getScreenHeight(), target, ANIMATION_DURATION);
        if (endListener != null) {
            slide.setEndListener(endListener);
        }
        slide.start2();
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * A fling decides only when its sign matches the last drag direction and its speed reaches
     * 4000 px/s; otherwise position decides. E.g. with a 100 px top bound the threshold is 145 px:
     * a top at 300 goes down and a top at 120 goes up. yVelocity holds the value stored on the
     * last move, because the tracker is already recycled by now.
     */
    private void decideFinishAction(final View invoiceMoreView) {
        if (direction == BaseDragAnimator.MoveDirection.MOVE_DOWN && yVelocity >= FLING_VELOCITY) {
            finishAction = BaseDragAnimator.FinishAction.MOVE_DOWN;
        } else if (direction == BaseDragAnimator.MoveDirection.MOVE_UP && yVelocity <= -FLING_VELOCITY) {
            finishAction = BaseDragAnimator.FinishAction.MOVE_UP;
        } else if (invoiceMoreView.getTop() > TaxophoneApplication.instance().getResources().getDimension(R.dimen.invoice_request_top_margin) * FINISH_RATIO) {
            finishAction = BaseDragAnimator.FinishAction.MOVE_DOWN;
        } else {
            finishAction = BaseDragAnimator.FinishAction.MOVE_UP;
        }
    }

    private void dragView(final View invoiceMore, final View invoiceMoreArrowHintLayout, final MotionEvent event) {
        moveByTouch(invoiceMore, event);
        updateOverlayAlpha(invoiceMore, invoiceMoreArrowHintLayout);
        lastRawY = (int) event.getRawY();
    }

    /**
     * E.g. a 2000 px screen and a 200 px top bound give a range of 1800. A top of 1080 gives (1 -
     * 0.6) * 1.25 = 0.5, a top of 200 gives about 1.11, clamped to 1, and a top of 1800 or more
     * gives 0.
     */
    private void updateOverlayAlpha(final View invoiceMore, final View invoiceMoreArrowHintLayout) {
        // fades the second view as the dragged view moves down
        int minHeight = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.invoice_request_top_margin);
        int maxHeight = ScreenUtils.getScreenHeight() - minHeight;
        float normalizedAlpha = (1.0f - (float) invoiceMore.getTop() / maxHeight) * 1.25f;
        float alpha = Math.min(1.0f, Math.max(0.0f, normalizedAlpha));
        invoiceMoreArrowHintLayout.setAlpha(alpha);
    }

    /**
     * If the view is already at a bound and the finger keeps pushing that way, the listener is
     * told right away and state is reset, so later move and up events of this gesture do nothing.
     * Otherwise the view follows the finger.
     */
    private void handleMove(final View invoiceMore, final View invoiceMoreArrowHintLayout,
                            final MotionEvent event) {

        if (lastRawY == -1) {
            return;
        }

        if (direction == BaseDragAnimator.MoveDirection.MOVE_UP && isAtTop(invoiceMore)) {
            notifyMoveUp();
            recycleVelocityTracker();
            resetState();
        } else if (direction == BaseDragAnimator.MoveDirection.MOVE_DOWN && isAtBottom(invoiceMore)) {
            notifyMoveDown();
            recycleVelocityTracker();
            resetState();
        } else {
            dragView(invoiceMore, invoiceMoreArrowHintLayout, event);
        }
    }

    /**
     * A finish that is still away from its bound animates the margin the rest of the way in 200
     * ms, tells the listener when it stops, and fades the hint view to match. A view already at
     * its bound reports at once.
     */
    private void finishGesture(final View invoiceMore, final View invoiceMoreArrowHintLayout) {
        if (finishAction == BaseDragAnimator.FinishAction.MOVE_UP && !isAtTop(invoiceMore)) {
            int targetMargin = (int) TaxophoneApplication
                    .instance()
                    .getResources()
                    .getDimension(R.dimen.invoice_request_top_margin);

            PropertyAnimator topMarginAnimator = ViewLayoutUtils.createAnimation(
                    invoiceMore,
                    ViewLayoutUtils.AnimatedProperty.MARGIN_TOP,
                    getViewTopMargin(invoiceMore),
                    targetMargin,
                    ANIMATION_DURATION
            );

            topMarginAnimator.setEndListener(this::onMoveUpFinished);
            topMarginAnimator.start2();

            invoiceMoreArrowHintLayout
                    .animate()
                    .alpha(1.0f)
                    .setDuration(ANIMATION_DURATION)
                    .start();

        } else if (finishAction == BaseDragAnimator.FinishAction.MOVE_DOWN && !isAtBottom(invoiceMore)) {
            int targetMargin = ScreenUtils.getScreenHeight();

            PropertyAnimator topMarginAnimator = ViewLayoutUtils.createAnimation(
                    invoiceMore,
                    ViewLayoutUtils.AnimatedProperty.MARGIN_TOP,
                    getViewTopMargin(invoiceMore),
                    targetMargin,
                    ANIMATION_DURATION
            );

            topMarginAnimator.setEndListener(this::onMoveDownFinished);
            topMarginAnimator.start2();

            invoiceMoreArrowHintLayout
                    .animate()
                    .alpha(0.0f)
                    .setDuration(ANIMATION_DURATION)
                    .start();

        } else if (finishAction == BaseDragAnimator.FinishAction.MOVE_UP) {
            if (listener != null) {
                listener.onMoveUp();
            }
        } else if (finishAction == BaseDragAnimator.FinishAction.MOVE_DOWN) {
            if (listener != null) {
                listener.onMoveDown();
            }
        }
    }

    /**
     * Adds the Y change since the last event to the top margin; e.g. last 500 and now 530 moves
     * the view 30 px down. The margin is not clamped here.
     */
    private void moveByTouch(final View invoiceMore, final MotionEvent event) {
        int rawY = (int) event.getRawY();
        int diff = rawY - lastRawY;

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) invoiceMore.getLayoutParams();
        layoutParams.topMargin = layoutParams.topMargin + diff;
        invoiceMore.setLayoutParams(layoutParams);
        invoiceMore.requestLayout();
    }

    private void resetState() {
        lastRawY = -1;
        dragStarted = false;
        direction = BaseDragAnimator.MoveDirection.NONE;
        yVelocity = 0;
    }

    private int getViewTopMargin(View view) {
        return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
    }

    private void obtainVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
    }

    /**
     * The bottom bound counts as reached once the top margin is at or past the screen height.
     */
    private boolean isAtBottom(final View invoiceMore) {
        int bottomBound = ScreenUtils.getScreenHeight();
        int invoiceMoreTopMargin = getViewTopMargin(invoiceMore);

        return invoiceMoreTopMargin >= bottomBound;
    }

    /**
     * The top bound counts as reached once the top margin is at or above the
     * invoice_request_top_margin dimension.
     */
    private boolean isAtTop(final View invoiceMore) {
        int topBound = (int) TaxophoneApplication.instance().getResources()
                .getDimension(R.dimen.invoice_request_top_margin);

        int invoiceMoreTopMargin = getViewTopMargin(invoiceMore);

        return invoiceMoreTopMargin <= topBound;
    }

    private void onMoveUpFinished() {
        if (listener != null) {
            listener.onMoveUp();
        }
    }

    private void onMoveDownFinished() {
        if (listener != null) {
            listener.onMoveDown();
        }
    }

    private void notifyMoveDown() {
        if (listener != null) {
            listener.onMoveDown();
        }
    }

    private void notifyDragStart(final DragListener listener) {
        if (!dragStarted) {
            dragStarted = true;

            if (listener != null) {
                listener.onDragStart();
            }
        }
    }

    private void notifyMoveUp() {
        if (listener != null) {
            listener.onMoveUp();
        }
    }

    /**
     * An equal Y keeps the previous direction, so a pause mid-drag does not clear it.
     */
    protected void updateDirection(final MotionEvent event) {
        final int rawY = (int) event.getRawY();

        if (rawY > lastRawY) {
            direction = BaseDragAnimator.MoveDirection.MOVE_DOWN;
        } else if (rawY < lastRawY) {
            direction = BaseDragAnimator.MoveDirection.MOVE_UP;
        }
    }

    public void onTouchEvent(final View invoiceMore,
                             final View invoiceMoreHintLayout,
                             final MotionEvent event) {

        if (invoiceMore == null || invoiceMoreHintLayout == null || event == null) {
            return;
        }

        // getAction is compared unmasked, so secondary-pointer down and up events match none of
        // these branches.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // start obtain velocity
            obtainVelocityTracker();
            velocityTracker.addMovement(event);

            lastRawY = (int) event.getRawY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

            // check velocity
            if (velocityTracker != null) {
                final int pointerId = event.getPointerId(event.getActionIndex());
                velocityTracker.addMovement(event);

                velocityTracker.computeCurrentVelocity(1000);
                yVelocity = velocityTracker.getYVelocity(pointerId);
            }

            // A move with no recorded down, or one after a bound was hit, does not count as a drag
            // start.
            if (lastRawY != -1) {
                notifyDragStart(listener);
            }
            updateDirection(event);
            handleMove(invoiceMore, invoiceMoreHintLayout, event);
        } else if (event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_CANCEL) {

            // free velocityTracker helper
            recycleVelocityTracker();

            // Skipped when the gesture already ended at a bound, because handleMove has reported
            // that case.
            if (lastRawY != -1) {
                // check potential finish type
                decideFinishAction(invoiceMore);
                // finish gesture with adequate animation
                finishGesture(invoiceMore, invoiceMoreHintLayout);
            }

            resetState();
        }
    }

    public interface DragListener {
        void onDragStart();

        void onMoveUp();

        void onMoveDown();
    }
}
