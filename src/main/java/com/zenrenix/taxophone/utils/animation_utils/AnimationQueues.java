package com.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

import animation.AnimationStep;

import com.zenrenix.taxophone.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Builds queues of AnimationSteps, each a list of animations with an optional end
 * listener. Null views give an empty queue, except in fadeAnimationQueue.
 */
public abstract class AnimationQueues {

    /**
     * Returns exactly one step whatever the input. Alpha goes 0 to 1 when showing a view whose
     * alpha is below 1, or 1 to 0 when hiding one whose alpha is above 0, with duration 300. The
     * start value is fixed rather than read from the view, so a view at alpha 0.4 that is being
     * shown animates over the whole 0 to 1 range.
     */
    public static Queue fadeAnimationQueue(View fadeView, boolean needToShow, PropertyAnimator.EndListener callback) {
        Queue<AnimationStep> queue = new LinkedList<>();
        PropertyAnimator alphaAnim = null;
        int duration = 300;
        List<PropertyAnimator> fadeAnim = new ArrayList<>();
        if (fadeView != null) {
            if (needToShow) {
                if (fadeView.getAlpha() < 1) {
                    alphaAnim = ViewLayoutUtils.createAnimation(fadeView,
                            ViewLayoutUtils.AnimatedProperty.ALPHA, 0, 1, duration);
                }
            } else {
                if (fadeView.getAlpha() > 0) {
                    alphaAnim = ViewLayoutUtils.createAnimation(fadeView,
                            ViewLayoutUtils.AnimatedProperty.ALPHA, 1, 0, duration);
                }
            }
        }
        // When the view is null or already at the target alpha, alphaAnim is still null here, so
        // the step's list holds a single null element and the callback stays attached to that
        // step.
        fadeAnim.add(alphaAnim);
        queue.offer(new AnimationStep(fadeAnim, callback));
        return queue;
    }

    /**
     * Builds two steps in order: fadeView fades 1 to 0, then collapseView's height goes from its
     * current height to displayHeight, each with duration 150. The start height is read from
     * getHeight() when the queue is built, not when the step runs. The n-th listener goes to the
     * n-th step, and a null view or a negative displayHeight gives an empty queue.
     */
    public static Queue heightAndFadeQueue(View fadeView, View collapseView,
                                           int displayHeight, PropertyAnimator.EndListener... callback) {
        Queue<AnimationStep> queue = new LinkedList<>();
        if (fadeView != null && collapseView != null && displayHeight >= 0) {
            List<PropertyAnimator.EndListener> callbackList = Collections.unmodifiableList(Arrays.asList(callback));
            int duration = 150;
            List<PropertyAnimator> fadeAnim = new ArrayList<>();
            fadeAnim.add(ViewLayoutUtils.createAnimation(fadeView,
                    ViewLayoutUtils.AnimatedProperty.ALPHA, 1, 0, duration));
            // callbackAt gives null when fewer listeners were passed, e.g. a single listener lands
            // on the fade step and the height step gets none.
            queue.offer(new AnimationStep(fadeAnim, callbackAt(callbackList, 0)));
            List<PropertyAnimator> collapseAnim = new ArrayList<>();
            collapseAnim.add(ViewLayoutUtils.createAnimation(collapseView,
                    ViewLayoutUtils.AnimatedProperty.HEIGHT,
                    collapseView.getHeight(), displayHeight, duration));
            queue.offer(new AnimationStep(collapseAnim, callbackAt(callbackList, 1)));
        }
        return queue;
    }

    /**
     * A new LinkedList on each call, so a caller may offer its own steps without touching another
     * caller's queue.
     */
    public static Queue emptyQueue() {
        return new LinkedList<>();
    }

    /**
     * Index-safe lookup that returns null instead of throwing when index is at or past the list
     * size, e.g. index 1 of a one-element list.
     */
    private static PropertyAnimator.EndListener callbackAt(List<PropertyAnimator.EndListener> callbacks, int index) {
        return callbacks != null && index < callbacks.size() ? callbacks.get(index) : null;
    }

    /**
     * One step moving the view's top margin from 0 to ScreenUtils.getScreenHeight() with duration
     * 150. The start is 0 whatever the current margin is.
     */
    public static Queue slideDownQueue(View slideView, PropertyAnimator.EndListener callback) {
        Queue<AnimationStep> queue = new LinkedList<>();

        if (slideView != null) {
            int slideDuration = 150;
            List<PropertyAnimator> slideAnim = new ArrayList<>();
            slideAnim.add(ViewLayoutUtils.createAnimation(slideView,
                    ViewLayoutUtils.AnimatedProperty.MARGIN_TOP,
                    0, ScreenUtils.getScreenHeight(), slideDuration));
            queue.offer(new AnimationStep(slideAnim, callback));
        }

        return queue;
    }

    /**
     * Mirror of slideDownQueue: the top margin goes from the screen height back to 0, with the
     * same duration.
     */
    public static Queue slideUpQueue(View slideView, PropertyAnimator.EndListener callback) {
        Queue<AnimationStep> queue = new LinkedList<>();

        if (slideView != null) {
            int slideDuration = 150;
            List<PropertyAnimator> slideAnim = new ArrayList<>();
            slideAnim.add(ViewLayoutUtils.createAnimation(slideView,
                    ViewLayoutUtils.AnimatedProperty.MARGIN_TOP,
                    ScreenUtils.getScreenHeight(), 0, slideDuration));
            queue.offer(new AnimationStep(slideAnim, callback));
        }

        return queue;
    }

    /** fadeAnimationQueue under the name the order panels use. */
    public static Queue getBackgroundAnimation(View fadeView, boolean needToShow, PropertyAnimator.EndListener callback) {
        return fadeAnimationQueue(fadeView, needToShow, callback);
    }

    /** heightAndFadeQueue with one listener, on the height step (the fade step gets none). */
    public static Queue getContainerAnimation(View fadeView, View collapseView, int displayHeight,
                                              PropertyAnimator.EndListener callback) {
        // The explicit null fills the first varargs slot, so callbackAt(..., 0) returns null for
        // the fade step and callback lands at index 1.
        return heightAndFadeQueue(fadeView, collapseView, displayHeight, null, callback);
    }

    /** The view slides up into place from below the screen. */
    public static Queue getAppearAnimation(View slideView, PropertyAnimator.EndListener callback) {
        return slideUpQueue(slideView, callback);
    }

    /**
     * Same result as getAppearAnimation, since both forward to slideUpQueue.
     */
    public static Queue createShowQueue(View slideView, PropertyAnimator.EndListener callback) {
        return slideUpQueue(slideView, callback);
    }

    /** The view fades out (fade) or slides down out of the screen. */
    public static Queue createHideQueue(View view, boolean fade, PropertyAnimator.EndListener callback) {
        // The two branches differ on a null view: the fade path still returns one step carrying
        // callback, while the slide path returns an empty queue.
        return fade ? fadeAnimationQueue(view, false, callback) : slideDownQueue(view, callback);
    }
}
