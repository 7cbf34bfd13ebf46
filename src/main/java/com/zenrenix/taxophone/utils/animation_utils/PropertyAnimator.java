/*
 * Animates one integer layout property of a view, such as a margin, width or height, or its alpha,
 * between two fixed values, writing each frame into the view. start2 plays fromValue to toValue
 * and reverse plays back. While a run is in progress, either call only records the requested
 * direction. onAnimationEnd then plays the opposite run if the request differs from what just
 * finished. Start and end listeners are told of each run, including a queued second leg.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public class PropertyAnimator implements Animator.AnimatorListener {

    private static final Interpolator DEFAULT_INTERPOLATOR = new LinearInterpolator();
    private final ViewLayoutUtils.AnimatedProperty property;
    private final View view;
    private final int fromValue;
    private final int toValue;
    private final int duration;
    private boolean forward = true;
    private ValueAnimator animator;
    /**
     * The last direction asked for; every start2 or reverse call sets it, even while a run is
     * going.
     */
    private PlayState requestedState;
    /**
     * The direction of the run that is playing or last played; it is compared with requestedState
     * when a run ends.
     */
    private PlayState currentState;
    private Interpolator interpolator;
    private EndListener endListener;
    private StartListener startListener;
    /**
     * Set by onAnimationStart and cleared by onAnimationEnd; while it is true, start2 and reverse
     * build no new animator.
     */
    private boolean running;

    PropertyAnimator(View view, ViewLayoutUtils.AnimatedProperty property, int fromValue, int toValue, int duration) {
        this.view = view;
        this.property = property;
        this.fromValue = fromValue;
        this.toValue = toValue;
        this.duration = duration;
    }

    /**
     * Frame values are rounded to whole pixels, e.g. 149.6 becomes 150. Every property, alpha
     * included, is written only when the params are MarginLayoutParams. A null view or null params
     * makes the frame a no-op.
     */
    private void applyValue(float animatedValue) {
        if (view == null) {
            return;
        }

        ViewGroup.LayoutParams rawLayoutParams = view.getLayoutParams();
        if (rawLayoutParams == null) {
            return;
        }

        if (rawLayoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) rawLayoutParams;

            if (property.equals(ViewLayoutUtils.AnimatedProperty.MARGIN_TOP)) {
                layoutParams.topMargin = Math.round(animatedValue);
            } else if (property.equals(ViewLayoutUtils.AnimatedProperty.MARGIN_BOTTOM)) {
                layoutParams.bottomMargin = Math.round(animatedValue);
            } else if (property.equals(ViewLayoutUtils.AnimatedProperty.MARGIN_LEFT)) {
                layoutParams.leftMargin = Math.round(animatedValue);
            } else if (property.equals(ViewLayoutUtils.AnimatedProperty.MARGIN_RIGHT)) {
                layoutParams.rightMargin = Math.round(animatedValue);
            } else if (property.equals(ViewLayoutUtils.AnimatedProperty.HEIGHT)) {
                layoutParams.height = Math.round(animatedValue);
            } else if (property.equals(ViewLayoutUtils.AnimatedProperty.WIDTH)) {
                layoutParams.width = Math.round(animatedValue);
            } else if (property.equals(ViewLayoutUtils.AnimatedProperty.ALPHA)) {
                view.setAlpha(animatedValue);
            }

            view.requestLayout();
        }
    }

    private void onForwardUpdate(ValueAnimator animator) {
        applyValue((float) animator.getAnimatedValue());
    }

    private void onReverseUpdate(ValueAnimator animator) {
        applyValue((float) animator.getAnimatedValue());
    }

    /**
     * A custom interpolator applies only to this forward run; reverse always uses the linear one.
     */
    public void start2() {
        if (!running) {
            forward = true;
            currentState = PlayState.ANIMATED;

            animator = ValueAnimator.ofFloat(fromValue, toValue);
            animator.setDuration(duration);
            animator.setInterpolator(interpolator == null ? DEFAULT_INTERPOLATOR : interpolator);
            animator.addUpdateListener(this::onForwardUpdate);
            animator.addListener(this);
            animator.start();
        }

        requestedState = PlayState.ANIMATED;
    }

    public void start() {
        start2();
    }

    public void reverse() {
        if (!running) {
            forward = false;
            currentState = PlayState.REVERSED;

            // reverse runs at 75 percent of the forward duration
            animator = ValueAnimator.ofFloat(toValue, fromValue);
            animator.setDuration((int) (duration * 0.75));
            animator.setInterpolator(DEFAULT_INTERPOLATOR);
            animator.addUpdateListener(this::onReverseUpdate);
            animator.addListener(this);
            animator.start();
        }

        requestedState = PlayState.REVERSED;
    }

    public String getViewIdName(View view) {
        if (view.getId() == View.NO_ID) {
            return "no-id";
        }

        // getResourceName throws Resources.NotFoundException for an id with no resource entry,
        // which is then given as its number. Only this one package prefix is stripped, so names
        // from other packages keep theirs.
        String viewId;
        try {
            viewId = view.getResources().getResourceName(view.getId());
        } catch (Resources.NotFoundException e) {
            return String.valueOf(view.getId());
        }
        return viewId.replace("ru.zenrenix.tmtaxicaller:id/", "");
    }

    public void setEndListener(EndListener endListener) {
        this.endListener = endListener;
    }

    public void setEndAction(EndListener endAction) {
        setEndListener(endAction);
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setStartListener(StartListener startListener) {
        this.startListener = startListener;
    }

    /**
     * ValueAnimator.cancel also delivers onAnimationEnd, so a cancelled run still clears running,
     * calls the end listener and may start a queued opposite run.
     */
    public void cancel() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        running = false;
        if (endListener != null) {
            endListener.onFinished();
        }

        if (currentState.equals(PlayState.ANIMATED) && requestedState != null && requestedState.equals(PlayState.REVERSED)) {
            reverse();
        } else if (currentState.equals(PlayState.REVERSED) && requestedState != null && requestedState.equals(PlayState.ANIMATED)) {
            start2();
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationStart(Animator animation) {
        running = true;
        if (startListener != null) {
            startListener.start();
        }
    }

    /**
     * Each check compares with a different constant, so at most one property name is appended.
     */
    @Override
    public String toString() {
        String builder = "Property " +
                (property.equals(ViewLayoutUtils.AnimatedProperty.MARGIN_TOP) ? "MARGIN_TOP" : "") +
                (property.equals(ViewLayoutUtils.AnimatedProperty.MARGIN_BOTTOM) ? "MARGIN_BOTTOM" : "") +
                (property.equals(ViewLayoutUtils.AnimatedProperty.MARGIN_LEFT) ? "MARGIN_LEFT" : "") +
                (property.equals(ViewLayoutUtils.AnimatedProperty.MARGIN_RIGHT) ? "MARGIN_RIGHT" : "") +
                (property.equals(ViewLayoutUtils.AnimatedProperty.HEIGHT) ? "HEIGHT" : "") +
                (property.equals(ViewLayoutUtils.AnimatedProperty.WIDTH) ? "WIDTH" : "") +
                (property.equals(ViewLayoutUtils.AnimatedProperty.ALPHA) ? "ALPHA" : "") +
                (view != null ? " view " + view.getClass().getSimpleName() + " id " + getViewIdName(view) : "") +
                " fromValue " + fromValue +
                " toValue " + toValue;
        return builder;
    }

    public interface EndListener {
        void onFinished();
    }

    /** Told when a whole animated move, not a single property, has finished. */
    public interface AnimationCallback extends EndListener {
    }

    /**
     * ANIMATED marks a fromValue-to-toValue run, REVERSED the run back.
     */
    public enum PlayState {ANIMATED, REVERSED}

    public interface StartListener {
        void start();
    }
}
