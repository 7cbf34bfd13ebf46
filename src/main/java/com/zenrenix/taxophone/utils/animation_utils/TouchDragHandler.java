/*
 * Changes a content view's height as the finger moves, fades the content and footer views in
 * proportion, and on release snaps to the minimum or maximum height. onTouchEvent handles each
 * event in turn. ACTION_DOWN stores startY. ACTION_MOVE updates the direction, reports the first
 * move of a gesture, and adds the finger delta to the height. ACTION_UP or ACTION_CANCEL chooses
 * the nearer bound by the midpoint, animates to it over 150 ms, and clears the gesture state. The
 * listener and alphaFactor come from setters and stay across gestures.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.utils.animation_utils.ContainerDragAnimator.CancelReasonActions;
import com.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator.FinishAction;
import com.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator.MoveDirection;

/**
 * Универсальный обработчик Drag (свайпа) для View.
 *
 * Поддерживает ручное изменение высоты + универсальную анимацию завершения.
 */
public class TouchDragHandler {

    // === Вспомогательные поля состояния ===
    protected boolean isDragging;
    protected boolean isAnimating;
    protected boolean isFinishing;
    /**
     * -1 before the first ACTION_DOWN and again after each release.
     */
    protected int startY = -1;
    protected MoveDirection moveDirection = MoveDirection.NONE;
    protected FinishAction finishAction = FinishAction.UNKNOWN;
    protected CancelReasonActions listener;
    /**
     * The footer's final alpha when a release settles at the minimum height; it defaults to 0.
     */
    private float alphaFactor = 0;

    /**
     * Структура для описания позиции/состояния drag-события.
     */
    public static class DragContext {
        public final MotionEvent event;     // Событие касания
        public final int startPosition;     // Начальная позиция
        public final int currentTop;        // Текущий верхний край контроллера
        public final int minHeight;         // Минимальная высота
        public final int maxHeight;         // Максимальная высота
        public final View contentView;      // View контейнера
        public final View anchorView;
        public final View footerView;
        public final SnapPosition snapPosition; // Позиция крепления

        public DragContext(MotionEvent event, int startPosition, int collapsedHeight,
                           int expandedHeight, View contentView, View anchorView,
                           View footerView, SnapPosition snapPosition) {
            this.event = event;
            this.startPosition = startPosition;
            // Only non-TOP positions read anchorView here, so for those a null anchorView throws
            // in the constructor.
            this.currentTop = snapPosition == SnapPosition.TOP_POSITION
                    ? startPosition + expandedHeight
                    : anchorView.getTop();
            this.minHeight = collapsedHeight;
            this.maxHeight = expandedHeight;
            this.contentView = contentView;
            this.anchorView = anchorView;
            this.footerView = footerView;
            this.snapPosition = snapPosition;
        }
    }

    /**
     * Вариант крепления контроллера.
     */
    public enum SnapPosition {
        TOP_POSITION,    // Крепится вверху
        BOTTOM_POSITION, // Крепится внизу
        NONE             // Не выбрано
    }

    // === Публичный API ===

    public TouchDragHandler() {}

    public void onTouchEvent(DragContext context) {
        if (!isValidContext(context)) return;

        if (context.event.getAction() == MotionEvent.ACTION_DOWN) {
            startY = (int) context.event.getRawY();
        } else if (context.event.getAction() == MotionEvent.ACTION_MOVE) {
            // The direction compares against the previous startY, which is replaced only after the
            // move is applied.
            updateDirection(context.event);
            onDragBegin();

            // Raw Y grows downward, so moving down makes the view taller: 500 then 530 adds 30.
            int deltaY = (int) context.event.getRawY() - startY;
            applyMove(context, deltaY);
            startY = (int) context.event.getRawY();

        } else if (context.event.getAction() == MotionEvent.ACTION_UP ||
                context.event.getAction() == MotionEvent.ACTION_CANCEL) {

            updateFinishAction(context);
            settleAnimation(context);

            isDragging = false;
            startY = -1;
        }
    }

    // === Внутренние методы ===

    private boolean isValidContext(DragContext context) {
        // Requiring a positive maxHeight also keeps the height ratio in updateAlpha from dividing
        // by zero.
        return context != null &&
                context.event != null &&
                context.maxHeight > 0 &&
                context.contentView != null &&
                context.anchorView != null &&
                context.footerView != null;
    }

    protected void onDragBegin() {
        if (!isDragging) {
            isDragging = true;

            if (listener != null) {
                listener.onDragStarted();
            }

            isAnimating = false;
            isFinishing = false;
        }
    }

    /**
     * Определяет направление свайпа.
     */
    protected void updateDirection(MotionEvent event) {
        // An event at the same Y as before keeps the previous direction.
        int currentY = (int) event.getRawY();
        if (currentY > startY) {
            moveDirection = MoveDirection.MOVE_DOWN;
        } else if (currentY < startY) {
            moveDirection = MoveDirection.MOVE_UP;
        }
    }

    protected void updateFinishAction(DragContext context) {
        // This is the midpoint of the range, compared with the absolute height. With min 200 and
        // max 800 it is 500, so a height of 450 finishes up and 550 finishes down.
        int midHeight = context.minHeight + (context.maxHeight - context.minHeight) / 2;
        int currentHeight = context.contentView.getHeight();

        // A height exactly at the midpoint settles down, toward the maximum.
        if (currentHeight < midHeight) {
            finishAction = FinishAction.MOVE_UP;
        } else {
            finishAction = FinishAction.MOVE_DOWN;
        }
    }

    private void applyMove(DragContext context, int deltaY) {
        int currentHeight = context.contentView.getHeight();

        // The bound is checked before the delta is added, so one event can carry the height past a
        // bound; the next move in the same direction clamps it.
        if (moveDirection == MoveDirection.MOVE_DOWN) {
            if (currentHeight < context.maxHeight) {
                resizeView(context, deltaY);
                // -1 tells updateAlpha to derive alpha from the height ratio.
                updateAlpha(context, -1);
            } else {
                setViewHeight(context.contentView, context.maxHeight);
                updateAlpha(context, 1);
            }
        } else if (moveDirection == MoveDirection.MOVE_UP) {
            if (currentHeight > context.minHeight) {
                resizeView(context, deltaY);
                updateAlpha(context, -1);
            } else {
                setViewHeight(context.contentView, context.minHeight);
                updateAlpha(context, 0);
            }
        }
    }

    private void settleAnimation(DragContext context) {
        // Settling down grows the view to maxHeight, fades both views in, and then reports
        // onCollapsed.
        if (finishAction == FinishAction.MOVE_DOWN && context.contentView.getHeight() < context.maxHeight) {
            PropertyAnimator animMove = ViewLayoutUtils.createAnimation(
                    context.contentView, ViewLayoutUtils.AnimatedProperty.HEIGHT,
                    context.contentView.getHeight(), context.maxHeight, 150);
            animMove.setEndListener(this::onCollapsed);
            animMove.start2();

            context.contentView.animate().alpha(1f).setDuration(150).start();
            context.footerView.animate().alpha(1f).setDuration(150).start();

        } else if (finishAction == FinishAction.MOVE_UP && context.contentView.getHeight() > context.minHeight) {
            PropertyAnimator animMove = ViewLayoutUtils.createAnimation(
                    context.contentView, ViewLayoutUtils.AnimatedProperty.HEIGHT,
                    context.contentView.getHeight(), context.minHeight, 150);
            animMove.setEndListener(this::onExpanded);
            animMove.start2();

            context.contentView.animate().alpha(0f).setDuration(150).start();
            context.footerView.animate().alpha(alphaFactor).setDuration(150).start();

        } else if (finishAction == FinishAction.MOVE_UP) {
            if (listener != null) listener.onExpanded();
        } else if (finishAction == FinishAction.MOVE_DOWN) {
            if (listener != null) listener.onCollapsed();
        }
    }

    private void onCollapsed() {
        if (listener != null) listener.onCollapsed();
    }

    private void onExpanded() {
        if (listener != null) listener.onExpanded();
    }

    // === Детали реализации ===

    private void setViewHeight(View view, int height) {
        // Negative heights are clamped to 0.
        ViewLayoutUtils.setViewHeight(view, Math.max(0, height));
    }

    private void resizeView(DragContext context, int deltaY) {
        ViewGroup.LayoutParams params = context.contentView.getLayoutParams();
        // Adds the delta to the layout-param height, not the drawn height, and never goes below 0.
        params.height = Math.max(params.height + deltaY, 0);
        context.contentView.setLayoutParams(params);
        context.contentView.requestLayout();
    }

    private void updateAlpha(DragContext context, float alpha) {
        // A non-negative value is used as the alpha as it is; a negative one means use height
        // divided by maxHeight, so 300 of 600 gives 0.5.
        if (alpha >= 0) {
            context.contentView.setAlpha(alpha);
            context.footerView.setAlpha(alpha);
        } else {
            if (context.contentView.getHeight() > 0) {
                float progress = (float) context.contentView.getHeight() / context.maxHeight;
                context.contentView.setAlpha(Math.max(progress, 0));
                context.footerView.setAlpha(Math.max(progress, 0));
            } else {
                context.contentView.setAlpha(0);
                context.footerView.setAlpha(0);
            }
        }
    }

    public void setAlphaFactor(float alphaFactor) {
        this.alphaFactor = alphaFactor;
    }

    public void setListener(CancelReasonActions listener) {
        // May be null; every callback here checks it first.
        this.listener = listener;
    }
}
