/*
 * Drives a draggable sheet. onTouch follows a down-move-up gesture and moves the sheet's top
 * margin with the finger, kept between collapsedTopMargin and expandedTopMargin. It fades the
 * sheet, footer, handle and overlay by position, and on release either reports a tap or settles
 * the sheet at one of the two margins and calls the DragCallback. Gesture state (startY, lastRawY,
 * direction, velocity, nearStart, dragStarted) lives in fields shared across calls, so one
 * controller must receive a gesture's events in order, starting with ACTION_DOWN. animateOpen and
 * animateClose are separate timed transitions that use the positions stored in DragViews instead
 * of the controller's own margins.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.utils.ScreenUtils;

public class DragSheetController {

    private final Context context;

    /**
     * Fling threshold in pixels per second, the unit set by computeCurrentVelocity(1000). A
     * release at or beyond it in the moving direction decides the finish regardless of position.
     */
    protected final float flingVelocity = 4000f;
    /**
     * Fractions of the collapsed-to-expanded distance that computeFinishAction uses when the
     * release is slower than a fling.
     */
    protected final float upperRatio = 0.15f;
    protected final float lowerRatio = 0.85f;

    /**
     * Top-margin limits for dragging: moveSheet keeps the sheet's margin between them and settle
     * animates to one of them. Both are computed once, in the constructor.
     */
    private final int expandedTopMargin;
    private final int collapsedTopMargin;
    /**
     * Pixel distance from startY within which a release still counts as a tap. expandDuration is
     * used by animateOpen and animateClose, quickDuration by settle.
     */
    private final int touchSlop = 10;
    private final int expandDuration = 200;
    private final int quickDuration = 100;

    /**
     * -1 marks no gesture in progress. ACTION_DOWN sets it to the handle's top, and updateDrag
     * does nothing while it is -1.
     */
    private float startY = -1;
    /**
     * Cleared only by resetDragState, so a gesture that strays past touchSlop and comes back is
     * still not a tap.
     */
    private boolean nearStart;
    /**
     * Set by notifyDragStart only when a callback is given. While it is false, computeFinishAction
     * picks UNKNOWN and settle does nothing.
     */
    private boolean dragStarted;

    private BaseDragAnimator.FinishAction finishAction = BaseDragAnimator.FinishAction.UNKNOWN;
    private BaseDragAnimator.MoveDirection moveDirection = BaseDragAnimator.MoveDirection.NONE;

    /**
     * Raw Y of the previous ACTION_MOVE, or -1 before the first one. It lets updateDirection and
     * moveSheet compute per-event deltas.
     */
    private float lastRawY = -1;
    /**
     * Latest Y velocity, positive downward. It is still read after the tracker is released on
     * ACTION_UP.
     */
    private float velocityY;

    private VelocityTracker velocityTracker;

    public DragSheetController(Context context) {
        this.context = context;
        this.collapsedTopMargin = computeCollapsedTop();
        this.expandedTopMargin = computeExpandedTop();
    }

    private void invokeCollapse(DragCallback callback) {
        if (callback != null) {callback.onCollapse();}
    }

    /**
     * Adds the move to the tracker and reads the Y velocity of the pointer at the action index.
     * Skipped when no ACTION_DOWN obtained a tracker.
     */
    private void trackVelocity(DragViews views) {
        if (velocityTracker != null) {
            int pointerId = views.event.getPointerId(views.event.getActionIndex());
            velocityTracker.addMovement(views.event);
            velocityTracker.computeCurrentVelocity(1000);
            velocityY = velocityTracker.getYVelocity(pointerId);
        }
    }

    private void resetDragState() {
        startY = -1;
        lastRawY = -1;
        nearStart = false;
        dragStarted = false;
        moveDirection = BaseDragAnimator.MoveDirection.NONE;
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Compares with the previous move's raw Y. The first move leaves the direction unchanged (NONE
     * after a reset), and an equal Y keeps the last direction.
     */
    private void updateDirection(DragViews views) {
        float currentY = views.event.getRawY();
        if (lastRawY != -1) {
            if (currentY > lastRawY) {
                moveDirection = BaseDragAnimator.MoveDirection.MOVE_DOWN;
            } else if (currentY < lastRawY) {
                moveDirection = BaseDragAnimator.MoveDirection.MOVE_UP;
            }
        }
    }

    /**
     * Fling checks come first: e.g. moving down at 4500 px/s gives MOVE_DOWN wherever the handle
     * is. Otherwise the handle's offset from the collapsed margin is compared with the ratios.
     * With collapsed 100 and expanded 2000 the distance is 1900, so a downward release with the
     * handle top at 300 gives offset 200, below 285 (0.15 of 1900), and MOVE_UP. An upward release
     * at offset 1700, above 1615 (0.85 of 1900), gives MOVE_DOWN.
     */
    private void computeFinishAction(DragViews views) {
        if (!dragStarted) {
            finishAction = BaseDragAnimator.FinishAction.UNKNOWN;
            return;
        }
        if (moveDirection == BaseDragAnimator.MoveDirection.MOVE_DOWN && velocityY >= flingVelocity) {
            finishAction = BaseDragAnimator.FinishAction.MOVE_DOWN;
            return;
        }
        if (moveDirection == BaseDragAnimator.MoveDirection.MOVE_UP && velocityY <= -flingVelocity) {
            finishAction = BaseDragAnimator.FinishAction.MOVE_UP;
            return;
        }
        int currentPosition = views.handleView.getTop() - collapsedTopMargin;
        int totalDistance = expandedTopMargin - collapsedTopMargin;

        if (moveDirection == BaseDragAnimator.MoveDirection.MOVE_DOWN) {
            if (currentPosition < totalDistance * upperRatio) {
                finishAction = BaseDragAnimator.FinishAction.MOVE_UP;
            } else {
                finishAction = BaseDragAnimator.FinishAction.MOVE_DOWN;
            }
        } else if (moveDirection == BaseDragAnimator.MoveDirection.MOVE_UP) {
            if (currentPosition > totalDistance * lowerRatio) {
                finishAction = BaseDragAnimator.FinishAction.MOVE_DOWN;
            } else {
                finishAction = BaseDragAnimator.FinishAction.MOVE_UP;
            }
        } else {
            finishAction = BaseDragAnimator.FinishAction.UNKNOWN;
        }
    }

    private void updateFade(DragViews views) {
        // Alpha falls as the sheet's top moves from the collapsed margin toward the expanded one.
        // For example, collapsed 100, expanded 2000 and top 1050 give 1 - 950/2000 = 0.525, which
        // is then clamped to 0..1. The handle gets 0.85 of that value.
        float fade = 1f - (float) (views.sheetView.getTop() - collapsedTopMargin) / (expandedTopMargin);
        fade = Math.max(fade, 0f);
        fade = Math.min(fade, 1f);
        views.sheetView.setAlpha(fade);
        views.footerView.setAlpha(fade);
        views.handleView.setAlpha(.85f * fade);
        views.overlayView.setAlpha(fade);
    }

    private void moveAndFade(DragViews views) {
        moveSheet(views);
        updateFade(views);
    }

    /**
     * Checks run in order. Past the collapsed limit while moving up calls onCollapse, past the
     * expanded limit while moving down calls onHide, and otherwise the sheet follows the finger
     * once a direction is known. Either callback fires on each move event while its condition
     * holds, and the sheet is not moved then.
     */
    private void updateDrag(DragViews views, DragCallback callback) {
        if (startY != -1) {
            if (isAboveLimit(views)) {
                invokeCollapse(callback);
            } else if (isBelowLimit(views)) {
                notifyHide(callback);
            } else if (moveDirection != BaseDragAnimator.MoveDirection.NONE) {
                moveAndFade(views);
            }
            // Once any move leaves the handle more than touchSlop (10 px) from its start, isNearStart
            // stops reporting a tap for this gesture.
            float distanceFromStart = Math.abs(views.handleView.getTop() - startY);
            if (distanceFromStart > touchSlop) {
                nearStart = true;
            }
        }
    }

    private void moveSheet(DragViews views) {
        // Needs a previous move; deltaY is the raw-Y change since then.
        if (lastRawY > -1) {
            float deltaY = views.event.getRawY() - lastRawY;
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) views.sheetView.getLayoutParams();
            // Keep the top margin between the collapsed and expanded positions
            float newTopMargin = params.topMargin + deltaY;
            // For example, margin 1990, delta 30 and expanded 2000 give a new margin of 2020, so
            // the delta is trimmed by 20 to 10 and the margin ends at 2000.
            if (newTopMargin > expandedTopMargin) {
                deltaY -= newTopMargin - expandedTopMargin;
            } else if (newTopMargin < collapsedTopMargin) {
                deltaY += collapsedTopMargin - newTopMargin;
            }
            // The compound assignment casts the float sum back to int, so any fraction is dropped,
            // e.g. 100 + 2.7 gives 102.
            params.topMargin += deltaY;
            views.sheetView.setLayoutParams(params);
            views.sheetView.requestLayout();
        }
    }

    /**
     * If the handle is already past the target limit in the same direction, the callback fires at
     * once. Otherwise a quickDuration margin animation runs from the current margin, and the
     * callback fires at its end. UNKNOWN leaves the sheet where it is.
     */
    private void settle(DragViews views, DragCallback callback) {
        if (finishAction == BaseDragAnimator.FinishAction.MOVE_UP && !isAboveLimit(views)) {
            PropertyAnimator anim = ViewLayoutUtils.createAnimation(
                    views.sheetView, ViewLayoutUtils.AnimatedProperty.MARGIN_TOP,
                    currentTopMargin(views), collapsedTopMargin, quickDuration);
            anim.setEndListener(() -> onSlideUpFinished(callback));
            anim.start();
        } else if (finishAction == BaseDragAnimator.FinishAction.MOVE_DOWN && !isBelowLimit(views)) {
            PropertyAnimator anim = ViewLayoutUtils.createAnimation(
                    views.sheetView, ViewLayoutUtils.AnimatedProperty.MARGIN_TOP,
                    currentTopMargin(views), expandedTopMargin, quickDuration);
            anim.setEndListener(() -> onSlideDownFinished(callback));
            anim.start();
        } else if (finishAction == BaseDragAnimator.FinishAction.MOVE_UP) {
            invokeCollapse(callback);
        } else if (finishAction == BaseDragAnimator.FinishAction.MOVE_DOWN) {
            notifyHide(callback);
        }
    }

    private int computeExpandedTop() {
        return ScreenUtils.getStatusBarHeight(context)
                + ScreenUtils.getScreenHeight();
    }

    private int currentTopMargin(DragViews views) {
        return ((ViewGroup.MarginLayoutParams) views.sheetView.getLayoutParams()).topMargin;
    }

    /**
     * getDimension returns pixels as a float, and the cast drops any fraction.
     */
    private int computeCollapsedTop() {
        TaxophoneApplication instance = TaxophoneApplication.instance();
        return (int) instance.getResources().getDimension(R.dimen.invoice_request_top_margin);
    }

    /**
     * Reuses an existing tracker after clearing it, so samples from a previous gesture do not
     * affect this one.
     */
    private void obtainVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
    }

    /**
     * Both limit checks also require the matching direction, so a handle resting at a limit with
     * no direction does not count.
     */
    private boolean isBelowLimit(DragViews views) {
        return views.handleView.getTop() >= expandedTopMargin &&
                moveDirection == BaseDragAnimator.MoveDirection.MOVE_DOWN;
    }

    /**
     * Returns false if any move left the handle more than touchSlop from startY. Otherwise returns true
     * when the handle ends within 10 px of startY.
     */
    private boolean isNearStart(DragViews views) {
        if (nearStart) {
            return false;
        } else {
            float distanceFromStart = Math.abs(views.handleView.getTop() - startY);
            return distanceFromStart <= touchSlop;
        }
    }

    private boolean hasViews(DragViews views) {
        return views != null && views.handleView != null
                && views.overlayView != null
                && views.footerView != null;
    }

    /**
     * Like hasViews plus a non-null event, which onTouch reads on every action.
     */
    private boolean hasEventAndViews(DragViews views) {
        return views != null && views.event != null && views.handleView != null
                && views.overlayView != null && views.footerView != null;
    }

    private boolean isAboveLimit(DragViews views) {
        return views.handleView.getTop() <= collapsedTopMargin &&
                moveDirection == BaseDragAnimator.MoveDirection.MOVE_UP;
    }

    private void onSlideUpFinished(DragCallback callback) {
        invokeCollapse(callback);
    }

    private void onSlideDownFinished(DragCallback callback) {
        notifyHide(callback);
    }

    private void notifyHide(DragCallback callback) {
        if (callback != null) {
            callback.onHide();
        }
    }

    /**
     * Fires at most once per gesture, because dragStarted stays true until resetDragState.
     */
    private void notifyDragStart(DragCallback callback) {
        if (!dragStarted && callback != null) {
            dragStarted = true;
            callback.onDragStart();
        }
    }

    /**
     * Starts five animations together with duration expandDuration: overlay, handle, sheet and
     * footer alpha 0 to 1, and the sheet's top margin from views.expandedTop to
     * views.collapsedTop. Only the overlay fade carries views.listener.
     */
    public void animateOpen(DragViews views) {
        if (hasViews(views)) {
            PropertyAnimator anim1 = ViewLayoutUtils.createAnimation(views.overlayView,
                    ViewLayoutUtils.AnimatedProperty.ALPHA, 0, 1, expandDuration);
            PropertyAnimator anim2 = ViewLayoutUtils.createAnimation(views.sheetView,
                    ViewLayoutUtils.AnimatedProperty.MARGIN_TOP, views.expandedTop, views.collapsedTop, expandDuration);
            PropertyAnimator anim3 = ViewLayoutUtils.createAnimation(views.handleView,
                    ViewLayoutUtils.AnimatedProperty.ALPHA, 0, 1, expandDuration);
            PropertyAnimator anim4 = ViewLayoutUtils.createAnimation(views.sheetView,
                    ViewLayoutUtils.AnimatedProperty.ALPHA, 0, 1, expandDuration);
            PropertyAnimator anim5 = ViewLayoutUtils.createAnimation(views.footerView,
                    ViewLayoutUtils.AnimatedProperty.ALPHA, 0, 1, expandDuration);
            anim1.setEndListener(views.listener);
            anim1.start();
            anim2.start();
            anim4.start();
            anim5.start();
            anim3.start();
        }
    }

    /**
     * Runs alpha 1 to 0 on all four views plus the same top-margin animation as animateOpen.
     * views.listener is on the overlay fade.
     */
    public void animateClose(DragViews views) {
        if (hasViews(views)) {
            PropertyAnimator anim1 = ViewLayoutUtils.createAnimation(views.footerView,
                    ViewLayoutUtils.AnimatedProperty.ALPHA, 1, 0, expandDuration);
            PropertyAnimator anim2 = ViewLayoutUtils.createAnimation(views.sheetView,
                    ViewLayoutUtils.AnimatedProperty.MARGIN_TOP, views.expandedTop, views.collapsedTop, expandDuration);
            PropertyAnimator anim3 = ViewLayoutUtils.createAnimation(views.handleView,
                    ViewLayoutUtils.AnimatedProperty.ALPHA, 1, 0, expandDuration);
            PropertyAnimator anim4 = ViewLayoutUtils.createAnimation(views.sheetView,
                    ViewLayoutUtils.AnimatedProperty.ALPHA, 1, 0, expandDuration);
            PropertyAnimator anim5 = ViewLayoutUtils.createAnimation(views.overlayView,
                    ViewLayoutUtils.AnimatedProperty.ALPHA, 1, 0, expandDuration);
            anim5.setEndListener(views.listener);
            anim5.start();
            anim4.start();
            anim2.start();
            anim3.start();
            anim1.start();
        }
    }

    public void onTouch(DragViews views, DragCallback callback) {
        if (hasEventAndViews(views)) {
            // ACTION_DOWN records the handle's top as startY, not the finger's Y, because
            // isNearStart and updateDrag compare handle positions.
            if (views.event.getAction() == MotionEvent.ACTION_DOWN) {
                obtainVelocityTracker();
                velocityTracker.addMovement(views.event);
                startY = views.handleView.getTop();
            } else if (views.event.getAction() == MotionEvent.ACTION_MOVE) {
                // Velocity is sampled before the direction and drag updates. lastRawY is stored
                // last so that updateDirection and moveSheet see the previous event's Y.
                trackVelocity(views);
                notifyDragStart(callback);
                updateDirection(views);
                updateDrag(views, callback);
                lastRawY = views.event.getRawY();
            } else if (views.event.getAction() == MotionEvent.ACTION_UP ||
                    views.event.getAction() == MotionEvent.ACTION_CANCEL) {
                // The tracker is released first, so computeFinishAction uses the velocity saved by
                // the last ACTION_MOVE. A tap needs a callback, otherwise the release settles.
                // resetDragState runs last so the next gesture starts from the -1 sentinels.
                releaseVelocityTracker();
                computeFinishAction(views);
                if (isNearStart(views) && callback != null) {
                    callback.onTap();
                } else {
                    settle(views, callback);
                }
                resetDragState();
            }
        }
    }

    /** The screens' names for animateOpen, animateClose and onTouch. */
    public void show(DragViews views) {
        animateOpen(views);
    }

    public void hide(DragViews views) {
        animateClose(views);
    }

    public void handleTouch(DragViews views, DragCallback callback) {
        onTouch(views, callback);
    }

    /**
     * onTap means a release within touchSlop, and onDragStart the first move of a gesture.
     * onCollapse means the sheet is at or moving to the collapsed margin, and onHide that it is at
     * or moving to the expanded margin.
     */
    public interface DragCallback {
        void onTap();

        void onHide();

        void onDragStart();

        void onCollapse();
    }

    /**
     * Per-call bundle of the views and the current MotionEvent. expandedTop, collapsedTop and
     * listener are read only by animateOpen and animateClose; the touch path uses the controller's
     * own margins.
     */
    public static class DragViews {
        public View overlayView;
        public View sheetView;
        public View handleView;
        public View footerView;
        public int expandedTop;
        public int collapsedTop;
        MotionEvent event;
        public PropertyAnimator.EndListener listener;

        public DragViews(View overlay, View sheet, View footer,
                         View handle, int expandedTop, int collapsedTop,
                         MotionEvent event, PropertyAnimator.EndListener listener) {
            this.overlayView = overlay;
            this.sheetView = sheet;
            this.handleView = handle;
            this.footerView = footer;
            this.expandedTop = expandedTop;
            this.collapsedTop = collapsedTop;
            this.event = event;
            this.listener = listener;
        }
    }

    /** The views and positions of one sheet movement, as the screens build them. */
    public static class Params extends DragViews {
        public Params(View overlay, View sheet, View footer,
                      View handle, int expandedTop, int collapsedTop,
                      MotionEvent event, PropertyAnimator.EndListener listener) {
            super(overlay, sheet, footer, handle, expandedTop, collapsedTop, event, listener);
        }
    }
}
