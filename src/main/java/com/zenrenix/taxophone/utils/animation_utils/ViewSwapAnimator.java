package com.zenrenix.taxophone.utils.animation_utils;

import static com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils.createAnimation;

import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils.AnimatedProperty;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator.EndListener;
import com.zenrenix.taxophone.view.view.main_menu.AddressPresentationView;

/**
 * Swaps the first child of two containers: both containers fade out, the children trade places,
 * then both fade back in.
 */
public class ViewSwapAnimator {

    /** The duration of the fade animation in milliseconds. */
    private final int animationDuration;

    /** Initializes a new instance of the {@link ViewSwapAnimator} class. */
    public ViewSwapAnimator() {
        animationDuration = 150;
    }

    /**
     * Performs a fade animation to swap views between two containers.
     *
     * @param headerContainer The first ViewGroup (e.g., header or left container).
     * @param bottomContainer The second ViewGroup (e.g., bottom or right container).
     * @param onAnimationEnd  Optional listener to be called when the animation finishes.
     */
    public void swapChildren(
            ViewGroup headerContainer, ViewGroup bottomContainer, EndListener onAnimationEnd) {

        if (headerContainer == null || bottomContainer == null) {
            return;
        }

        // Only child 0 of each container is swapped. If either container is empty nothing happens,
        // and onAnimationEnd is never called.
        View headerChild = headerContainer.getChildCount() != 0 ? headerContainer.getChildAt(0) : null;
        View bottomChild = bottomContainer.getChildCount() != 0 ? bottomContainer.getChildAt(0) : null;

        if (headerChild == null || bottomChild == null) {
            return;
        }

        PropertyAnimator fadeOutHeader =
                createAnimation(
                        headerContainer,
                        AnimatedProperty.ALPHA,
                        1, // fromValue.
                        0, // toValue.
                        animationDuration);

        PropertyAnimator fadeOutBottom =
                createAnimation(
                        bottomContainer,
                        AnimatedProperty.ALPHA,
                        1, // fromValue.
                        0, // toValue.
                        animationDuration);

        // The swap runs when the bottom fade ends. The header fade has the same duration and
        // starts just before it, so both containers are transparent while the children move.
        fadeOutBottom.setEndListener(
                () -> swapViews(headerChild, bottomChild, headerContainer, bottomContainer, onAnimationEnd));

        fadeOutHeader.start2();
        fadeOutBottom.start2();
    }

    /** Moves each child into the other container, clears address views, then fades both containers back in. */
    private void swapViews(
            View headerChild,
            View bottomChild,
            ViewGroup headerContainer,
            ViewGroup bottomContainer,
            EndListener onAnimationEnd) {

        ((ViewGroup) headerChild.getParent()).removeView(headerChild);
        ((ViewGroup) bottomChild.getParent()).removeView(bottomChild);
        // A moved AddressPresentationView has its address set to null and is refreshed before it
        // is re-added.
        if (headerChild instanceof AddressPresentationView) {
            ((AddressPresentationView) headerChild).setAddress(null);
            ((AddressPresentationView) headerChild).refreshView();
        }
        if (bottomChild instanceof AddressPresentationView) {
            ((AddressPresentationView) bottomChild).setAddress(null);
            ((AddressPresentationView) bottomChild).refreshView();
        }
        // Both children are detached first, because Android's addView throws IllegalStateException
        // for a view that still has a parent.
        headerContainer.addView(bottomChild);
        bottomContainer.addView(headerChild);

        PropertyAnimator fadeInView1 =
                createAnimation(
                        headerContainer,
                        AnimatedProperty.ALPHA,
                        0, // fromValue.
                        1, // toValue.
                        animationDuration);

        PropertyAnimator fadeInView2 =
                createAnimation(
                        bottomContainer,
                        AnimatedProperty.ALPHA,
                        0, // fromValue.
                        1, // toValue.
                        animationDuration);

        // Only the second fade-in carries the listener; both use the same duration.
        if (onAnimationEnd != null) {
            fadeInView2.setEndListener(onAnimationEnd);
        }

        fadeInView1.start2();
        fadeInView2.start2();
    }
}
