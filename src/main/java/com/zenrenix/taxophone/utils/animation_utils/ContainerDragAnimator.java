/*
 * Resizes a bottom container and fades its overlay: instantly, with fixed 200 ms animations, or by
 * following a finger and then settling with a 100 ms animation. Each method reads the views and
 * flags it needs from an AnimationOrder and reports the end through an EndListener or a
 * CancelReasonActions callback. Touch events must arrive in gesture order. ACTION_DOWN stores
 * pendingOffset, the container top that counts as collapsed, and lastRawY. Each ACTION_MOVE
 * resizes by the finger delta, or reports an end once the top would pass headerOffset or
 * pendingOffset. ACTION_UP or ACTION_CANCEL picks a finish action from direction and position,
 * settles, and clears the gesture fields that BaseDragAnimator supplies.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import logging.ErrorLogger;
import touch2.AnimationOrder;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.utils.ScreenUtils;

/**
 * Анимация перетаскивания контейнера.
 *
 * Поддерживает:
 * - расширение и сворачивание
 * - анимации до открытой/закрытой позиции
 */
public class ContainerDragAnimator extends BaseDragAnimator {

    protected final boolean expanded = false;
    /**
     * Taken from the application object rather than the constructor's context; read for the corner
     * radius and medium margin dimensions, in pixels.
     */
    private final Resources resources;

    /**
     * Starts as NONE and changes only through setAnchor, which moveTo also calls.
     */
    private Anchor2 anchor = Anchor2.NONE;

    public ContainerDragAnimator(Context context) {
        super(context);
        this.resources = TaxophoneApplication.getApplication().getResources();
    }

    // === Анимированные переходы ===

    /** Полное раскрытие контейнера */
    public void expandFully(AnimationOrder order, PropertyAnimator.EndListener listener) {
        // Returns without calling the listener when a required view is missing, so a caller
        // waiting for onFinished gets no callback.
        if (!isValidSheet(order)) return;

        // The container fills the root below the header and above the bottom view: root 2000,
        // headerOffset 120 and bottom view 300 give 1580.
        int totalHeight = order.rootView.getMeasuredHeight() - headerOffset - order.bottomView.getMeasuredHeight();
        ViewLayoutUtils.setViewHeight(order.container, totalHeight);

        order.overlayView.setVisibility(View.VISIBLE);
        order.overlayView.setAlpha(1f);

        // No animation runs, so the listener fires right away on the caller's thread.
        if (listener != null) listener.onFinished();
    }

    /** Сворачивание контейнера до минимальной высоты */
    public void collapseInstant(AnimationOrder order, PropertyAnimator.EndListener listener) {
        if (isValidSheet(order)) {
            // Example: bottomPosition 1800 and topPosition 1200 give a height of 600.
            int minHeight = order.bottomPosition - order.topPosition;
            ViewLayoutUtils.setViewHeight(order.container, minHeight);

            order.overlayView.setVisibility(View.GONE);
            if (listener != null) listener.onFinished();
        }
    }

    /** Анимированное раскрытие контейнера */
    public void expandAnimated(AnimationOrder order, PropertyAnimator.EndListener listener) {
        // getDimension returns pixels as a float, and the cast drops the fraction.
        int cornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);

        // The three 200 ms animators run together. The corner view fades in while its height goes
        // from the radius to 0, and the container grows by the same radius, so their combined
        // height stays the same: container 900 with radius 24 ends at 924.
        PropertyAnimator alphaAnim = ViewLayoutUtils.createAnimation(
                order.cornerView, ViewLayoutUtils.AnimatedProperty.ALPHA, 0, 1, 200);

        PropertyAnimator contentHeightAnim = ViewLayoutUtils.createAnimation(
                order.cornerView, ViewLayoutUtils.AnimatedProperty.HEIGHT, cornerRadius, 0, 200);

        PropertyAnimator containerAnim = ViewLayoutUtils.createAnimation(
                order.container, ViewLayoutUtils.AnimatedProperty.HEIGHT, order.container.getHeight(), order.container.getHeight() + cornerRadius, 200);

        // Only the container animator carries the listener; all three share the same duration, so
        // its end marks the whole transition.
        if (listener != null) containerAnim.setEndListener(listener);

        alphaAnim.start2();
        contentHeightAnim.start2();
        containerAnim.start2();
    }

    /** Анимированное отображение контейнера */
    public void showAnimated(AnimationOrder order, PropertyAnimator.EndListener listener) {
        int cornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);

        // Alpha is set to 0 before the view becomes visible, so it does not show at full opacity
        // before the fade starts.
        order.cornerView.setAlpha(0f);
        order.cornerView.setVisibility(View.VISIBLE);

        PropertyAnimator alphaAnim = ViewLayoutUtils.createAnimation(
                order.cornerView, ViewLayoutUtils.AnimatedProperty.ALPHA, 0, 1, 200);

        PropertyAnimator contentHeightAnim = ViewLayoutUtils.createAnimation(
                order.cornerView, ViewLayoutUtils.AnimatedProperty.HEIGHT, 0, cornerRadius, 200);

        // With keepHeight the container animates from its height to the same height. Otherwise it
        // shrinks by the radius while the corner view grows from 0 to the radius: 900 becomes 876
        // with a radius of 24.
        int containerHeight = order.keepHeight
                ? order.container.getHeight()
                : order.container.getHeight() - cornerRadius;

        PropertyAnimator containerAnim = ViewLayoutUtils.createAnimation(
                order.container, ViewLayoutUtils.AnimatedProperty.HEIGHT, order.container.getHeight(), containerHeight, 200);

        if (listener != null) containerAnim.setEndListener(listener);

        alphaAnim.start2();
        contentHeightAnim.start2();
        containerAnim.start2();
    }

    /** Анимация исчезновения контейнера «вниз» */
    public void hideSlidingOut(AnimationOrder order, PropertyAnimator.EndListener listener) {
        // A bottom margin of minus the screen height moves the container fully below the screen;
        // AccelerateInterpolator makes it leave slowly at first, then faster.
        PropertyAnimator marginAnim = ViewLayoutUtils.createAnimation(
                order.container, ViewLayoutUtils.AnimatedProperty.MARGIN_BOTTOM, 0, -ScreenUtils.getScreenHeight(), 200);
        marginAnim.setInterpolator(new AccelerateInterpolator());

        PropertyAnimator contentAnim = ViewLayoutUtils.createAnimation(
                order.bottomView, ViewLayoutUtils.AnimatedProperty.MARGIN_BOTTOM, 0, -ScreenUtils.getScreenHeight(), 200);
        contentAnim.setInterpolator(new AccelerateInterpolator());

        // The overlay is forced to opaque and visible, so the fade always starts from 1 even if it
        // was hidden or partly faded.
        if (order.overlayView.getAlpha() != 1f) order.overlayView.setAlpha(1f);
        if (order.overlayView.getVisibility() != View.VISIBLE) order.overlayView.setVisibility(View.VISIBLE);

        PropertyAnimator alphaAnim = ViewLayoutUtils.createAnimation(
                order.overlayView, ViewLayoutUtils.AnimatedProperty.ALPHA, 1, 0, 200);
        // The end callback hides the overlay and then restores alpha 1 for its next use; the
        // listener itself may be null and is checked inside hideViewAndFinish.
        alphaAnim.setEndListener(() -> hideViewAndFinish(order, listener));
        alphaAnim.setInterpolator(new AccelerateInterpolator());

        marginAnim.start2();
        contentAnim.start2();
        alphaAnim.start2();
    }

    /** Анимация появления контейнера снизу */
    public void showSlidingIn(AnimationOrder order, PropertyAnimator.EndListener listener) {
        // Mirrors hideSlidingOut: the container and bottom view start one screen height below
        // their place and slide back to a margin of 0.
        PropertyAnimator marginAnim = ViewLayoutUtils.createAnimation(
                order.container, ViewLayoutUtils.AnimatedProperty.MARGIN_BOTTOM, -ScreenUtils.getScreenHeight(), 0, 200);
        marginAnim.setInterpolator(new AccelerateInterpolator());

        PropertyAnimator contentAnim = ViewLayoutUtils.createAnimation(
                order.bottomView, ViewLayoutUtils.AnimatedProperty.MARGIN_BOTTOM, -ScreenUtils.getScreenHeight(), 0, 200);
        contentAnim.setInterpolator(new AccelerateInterpolator());

        // The overlay starts transparent but visible, so it can fade in alongside the slide.
        if (order.overlayView.getAlpha() != 0f) order.overlayView.setAlpha(0f);
        if (order.overlayView.getVisibility() != View.VISIBLE) order.overlayView.setVisibility(View.VISIBLE);

        PropertyAnimator alphaAnim = ViewLayoutUtils.createAnimation(
                order.overlayView, ViewLayoutUtils.AnimatedProperty.ALPHA, 0, 1, 200);
        alphaAnim.setInterpolator(new AccelerateInterpolator());

        if (listener != null) alphaAnim.setEndListener(listener);

        marginAnim.start2();
        contentAnim.start2();
        alphaAnim.start2();
    }

    // === Обработка свайпа ===

    /** Обработчик касаний: запуск, движение, завершение */
    public void onTouch(AnimationOrder order, CancelReasonActions listener) {
        // Unlike isValidSheet, this check also requires a MotionEvent.
        if (!isValidSheetWithTouch(order)) return;

        switch (order.event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The collapsed top is computed once per gesture and stays fixed while the finger
                // moves.
                pendingOffset = computeTargetHeight(order);
                lastRawY = (int) order.event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                // isDragging stays true until release, so onDragStarted fires only on the first
                // move of each gesture.
                notifyDragStarted(listener);
                updateDirection(order.event);
                handleMove(order, listener);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The finish action is chosen before the direction is reset below, because
                // updateFinishAction reads moveDirection.
                updateFinishAction(order.container);
                finishDrag(order, listener);
                // -1 marks that no gesture is active; handleMove ignores moves until the next
                // ACTION_DOWN.
                lastRawY = -1;
                isDragging = false;
                moveDirection = MoveDirection.NONE;
                break;
        }
    }

    private void handleMove(AnimationOrder order, CancelReasonActions listener) {
        // Moves that arrive without a preceding ACTION_DOWN leave the container unchanged.
        if (lastRawY == -1) return;

        // Once the projected top passes a bound, the container is not resized, and the matching
        // callback fires again on every further move.
        if (isDraggingUp(order)) {
            notifyExpanded(listener);
        } else if (isDraggingDown(order)) {
            notifyCollapsing(listener);
        } else {
            updateDragProgress(order);
        }
    }

    private void updateDragProgress(AnimationOrder order) {
        resizeContainer(order);
        applyAlpha(order);
        // lastRawY is updated after each step, so each move applies only the distance since the
        // previous event.
        lastRawY = (int) order.event.getRawY();
    }

    protected void updateFinishAction(View sheet) {
        int top = sheet.getTop();
        // Example with pendingOffset 1300 and headerOffset 100: delta is 1200. Moving down, a top
        // below 420 settles up and anything else settles down. Moving up, a top above 1020 settles
        // down and anything else settles up.
        int delta = pendingOffset - headerOffset;

        if (moveDirection == MoveDirection.MOVE_DOWN) {
            finishAction = top < delta * 0.35 ? FinishAction.MOVE_UP : FinishAction.MOVE_DOWN;
        } else if (moveDirection == MoveDirection.MOVE_UP) {
            finishAction = top > delta * 0.85 ? FinishAction.MOVE_DOWN : FinishAction.MOVE_UP;
        } else {
            // UNKNOWN matches no branch in finishDrag, so a release with no movement direction
            // starts no animation and sends no callback.
            finishAction = FinishAction.UNKNOWN;
        }
    }

    private void finishDrag(AnimationOrder order, CancelReasonActions listener) {
        int cornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);

        // If the projected top has already passed the header, the animation is skipped and the
        // third branch reports onExpanded instead.
        if (finishAction == FinishAction.MOVE_UP && !isDraggingUp(order)) {
            // Example: pendingOffset 1300, headerOffset 100 and a radius of 24 with
            // addCornerRadius give 1224.
            int finalHeight = pendingOffset - headerOffset + (order.addCornerRadius ? cornerRadius : 0);
            int currentHeight = order.container.getHeight();

            // A container already at or above the target height is not animated and reports
            // onExpanded at once.
            if (currentHeight < finalHeight) {
                PropertyAnimator animator = new PropertyAnimator(order.container, ViewLayoutUtils.AnimatedProperty.HEIGHT,
                        currentHeight, finalHeight, 100);
                animator.setEndListener(() -> notifyFinished(listener));
                animator.start2();
                // The overlay fades with a ViewPropertyAnimator over the same 100 ms as the height
                // change.
                order.overlayView.animate().alpha(1f).setDuration(100L).start();
            } else {
                if (listener != null) listener.onExpanded();
            }

        } else if (finishAction == FinishAction.MOVE_DOWN && !isDraggingDown(order)) {
            // The collapsed height comes from the content view, by state height or by info text
            // height.
            int targetHeight = order.useStateHeight ? order.contentView.getItemHeightForState() : order.contentView.getInfoTextHeight();
            int currentHeight = order.container.getHeight();

            if (currentHeight > targetHeight) {
                PropertyAnimator animator = new PropertyAnimator(order.container, ViewLayoutUtils.AnimatedProperty.HEIGHT,
                        currentHeight, targetHeight, 100);
                animator.setEndListener(() -> notifyCollapsedStatic(listener));
                animator.start2();
                order.overlayView.animate().alpha(0f).setDuration(100L).start();
            } else {
                if (listener != null) listener.onCollapsed();
            }

        } else if (finishAction == FinishAction.MOVE_UP && listener != null) {
            listener.onExpanded();
        } else if (finishAction == FinishAction.MOVE_DOWN && listener != null) {
            listener.onCollapsed();
        }
    }

    private void resizeContainer(AnimationOrder order) {
        // Raw Y decreases as the finger moves up, so deltaY is positive and the container grows:
        // 800 then 780 gives +20.
        int deltaY = lastRawY - (int) order.event.getRawY();
        // Starts from the larger of the measured and laid-out heights, adds the delta, and never
        // goes below 0.
        int newHeight = Math.max(Math.max(order.container.getMeasuredHeight(), order.container.getHeight()) + deltaY, 0);

        ViewGroup.LayoutParams params = order.container.getLayoutParams();
        params.height = newHeight;
        order.container.setLayoutParams(params);
        order.container.requestLayout();
    }

    private void applyAlpha(AnimationOrder order) {
        // Progress is the header offset divided by the container top: header 100 with top 400
        // gives 0.25. A top at or above the header clamps to 1.
        float progressTop = (float) headerOffset / order.container.getTop();
        float progress = Math.min(Math.max(progressTop, 0), 1);
        float reversedProgress = 1 - progress;

        // clampByDirection receives the reversed progress while a direction is set, and the raw
        // ratio otherwise.
        float footerProgress = clampByDirection(moveDirection == MoveDirection.MOVE_UP || moveDirection == MoveDirection.MOVE_DOWN
                ? reversedProgress
                : progressTop);

        order.overlayView.setAlpha(progress);
        if (order.overlayView.getVisibility() != View.VISIBLE) order.overlayView.setVisibility(View.VISIBLE);

        if (order.footerView != null) {
            if (order.footerView.getVisibility() != View.VISIBLE) order.footerView.setVisibility(View.VISIBLE);
            order.footerView.setAlpha(footerProgress);

            // For MOVE_UP or MOVE_DOWN this overrides the alpha set just above, so that value
            // stays only when there is no direction. With progress 0.25, moving up gives 0.75 ×
            // 0.45 ≈ 0.34, and moving down gives 0.25 / 0.85 ≈ 0.29.
            if (order.footerView != null) {
                if (moveDirection == MoveDirection.MOVE_UP) {
                    float expandProgress = reversedProgress * 0.45f;
                    expandProgress = Math.min(Math.max(expandProgress, 0), 1);
                    order.footerView.setAlpha(expandProgress);
                } else if (moveDirection == MoveDirection.MOVE_DOWN) {
                    float collapseProgress = progress / 0.85f;
                    collapseProgress = Math.min(Math.max(collapseProgress, 0), 1);
                    order.footerView.setAlpha(collapseProgress);
                }
            }
        }
    }

    // === Helpers ===

    private static void hideViewAndFinish(AnimationOrder order, PropertyAnimator.EndListener listener) {
        order.overlayView.setVisibility(View.GONE);
        // Alpha goes back to 1 after hiding, so a later show that only changes visibility finds
        // the overlay opaque.
        order.overlayView.setAlpha(1f);
        if (listener != null) listener.onFinished();
    }

    private static void notifyCollapsedStatic(CancelReasonActions listener) {
        if (listener != null) listener.onCollapsed();
    }

    /**
     * Reports onExpanded; it runs at the end of the upward settle animation.
     */
    private static void notifyFinished(CancelReasonActions listener) {
        if (listener != null) listener.onExpanded();
    }

    private int measureContentHeight(View content) {
        // Uses the larger of the measured height and a height stored in the view's tag; a null
        // view counts as 0.
        return content != null ? Math.max(content.getMeasuredHeight(), getTagHeight(content)) : 0;
    }

    /**
     * Returns the collapsed top: root height minus the content's chosen height minus the bottom
     * area, which is at least minBottomHeight. In item mode "new", root 2000, info text 400,
     * bottom max(300, 250) and a margin of 16 give 1284. Outside item mode the bottom view's
     * measured height is used without its tag.
     */
    private int computeTargetHeight(AnimationOrder order) {
        if (order.isItemMode) {
            // A null mode takes the else branch.
            if (order.mode != null && order.mode.equals("new")) {
                return order.rootView.getMeasuredHeight() - order.contentView.getInfoTextHeight() - Math.max(measureContentHeight(order.bottomView), order.minBottomHeight) - (int) (order.addMargin ? resources.getDimension(R.dimen.medium_margin) : 0.0F);
            } else {
                return order.rootView.getMeasuredHeight()
                        - (order.useStateHeight ? order.contentView.getItemHeightForState() : order.contentView.getItemHeightForSelection())
                        - Math.max(measureContentHeight(order.bottomView), order.minBottomHeight);
            }
        } else {
            return order.rootView.getMeasuredHeight() - order.contentView.getInfoTextHeight() - Math.max(order.bottomView.getMeasuredHeight(), order.minBottomHeight);
        }
    }

    /**
     * A tag of "240" gives 240. A tag that is not an integer is logged and counts as 0.
     */
    public int getTagHeight(View view) {
        if (view == null || view.getTag() == null) return 0;
        try {
            return Integer.parseInt(view.getTag().toString());
        } catch (NumberFormatException e) {
            ErrorLogger.getInstance().logException(e);
            return 0;
        }
    }

    /**
     * Projects the top after this event: top 130, dy 40 and headerOffset 100 give 90, which is at
     * or above the header, so the result is true.
     */
    public boolean isDraggingUp(AnimationOrder order) {
        int dy = lastRawY - (int) order.event.getRawY();
        return moveDirection == MoveDirection.MOVE_UP && headerOffset >= order.container.getTop() - dy;
    }

    /**
     * dy is negative when moving down. With top 1250, dy −80 and pendingOffset 1300, the projected
     * 1330 passes the collapsed top, so the result is true.
     */
    public boolean isDraggingDown(AnimationOrder order) {
        int dy = lastRawY - (int) order.event.getRawY();
        return moveDirection == MoveDirection.MOVE_DOWN && pendingOffset <= order.container.getTop() - dy;
    }

    private boolean isValidSheetWithTouch(AnimationOrder order) {
        return order != null && order.event != null && order.rootView != null && order.container != null && order.overlayView != null && order.contentView != null && order.bottomView != null;
    }

    private boolean isValidSheet(AnimationOrder order) {
        return order != null && order.rootView != null && order.container != null && order.overlayView != null && order.contentView != null && order.bottomView != null;
    }

    private void notifyExpanded(CancelReasonActions listener) {
        if (listener != null) listener.onExpanded();
    }

    private void notifyCollapsing(CancelReasonActions listener) {
        if (listener != null) listener.onCollapsed();
    }

    private void notifyDragStarted(CancelReasonActions listener) {
        if (!isDragging) {
            isDragging = true;
            if (listener != null) listener.onDragStarted();
        }
    }

    public void collapseToItemHeight(AnimationOrder order, PropertyAnimator.EndListener listener) {
        if (isValidSheet(order)) {
            // Either flag selects the item height; otherwise the info text height is used.
            int targetHeight = order.showItem || order.useStateHeight ? order.contentView.getItemHeight() : order.contentView.getInfoTextHeight();
            ViewLayoutUtils.setViewHeight(order.container, targetHeight);
            order.overlayView.setVisibility(View.GONE);
            if (listener != null) listener.onFinished();
        }
    }

    public Anchor2 getAnchor() {
        return anchor;
    }

    /** The view that moveTo resizes: the container itself, not its first child (see setTargetView). */
    public void setTarget(View target) {
        this.targetView = target;
    }

    /**
     * Snaps the target to the anchor in 200 ms: TOP fills its parent below the header, BOTTOM
     * shrinks it back to its content's height.
     */
    public void moveTo(Anchor2 target) {
        // The anchor is stored before any check, so getAnchor returns the requested anchor even
        // when nothing animates.
        setAnchor(target);
        if (targetView == null || !(targetView.getParent() instanceof View)) return;
        int currentHeight = targetView.getHeight();
        // TOP fills the parent below the header; any other anchor measures the view's own content
        // height.
        int targetHeight = target == Anchor2.TOP
                ? ((View) targetView.getParent()).getHeight() - headerOffset
                : ViewLayoutUtils.measureHeight(targetView);
        // NONE, a non-positive height or an unchanged height leaves the view as it is.
        if (target == Anchor2.NONE || targetHeight <= 0 || targetHeight == currentHeight) return;
        ViewLayoutUtils.createAnimation(targetView, ViewLayoutUtils.AnimatedProperty.HEIGHT,
                currentHeight, targetHeight, 200).start2();
    }

    /** Fits the container to the selected crew's item, or to the info text when none is selected. */
    public void updateContainer(AnimationOrder order, PropertyAnimator.EndListener listener) {
        if (order == null) return;
        // Overwrites the order's showItem flag, so the same order object carries the new value
        // afterward.
        order.showItem = order.hasSelection;
        collapseToItemHeight(order, listener);
    }

    public void setAnchor(Anchor2 anchor) {
        // Only records the anchor; moveTo is what animates.
        this.anchor = anchor;
    }

    public void collapseToInfoText(AnimationOrder order, PropertyAnimator.EndListener listener) {
        if (isValidSheet(order)) {
            // Unlike collapseToItemHeight, this ignores showItem and useStateHeight.
            int infoTextHeight = order.contentView.getInfoTextHeight();
            ViewLayoutUtils.setViewHeight(order.container, infoTextHeight);
            order.overlayView.setVisibility(View.GONE);
            if (listener != null) {
                listener.onFinished();
            }
        }
    }

    /**
     * What the container's drag reports: the first move of a gesture, and the end it settled at.
     * (Not the cancel-reason actions of the same simple name in package cancelreason.)
     */
    public interface CancelReasonActions {
        void onDragStarted();

        /**
         * Called on each move once the top would pass the header, and when a release settles at
         * the top.
         */
        void onExpanded();

        /**
         * Called on each move once the top would pass the collapsed offset, and when a release
         * settles at the bottom.
         */
        void onCollapsed();
    }

    /**
     * moveTo animates to the header for TOP and to the measured height for BOTTOM, and only
     * records NONE.
     */
    public enum Anchor2 {
        TOP,
        BOTTOM,
        NONE
    }
}
