/*
 * Fades a header and a details TextView together over the same duration with accelerating
 * interpolators, either in from alpha 0 or out from alpha 1. Both animations start back to back.
 * The optional listener is set only on the details animation, so it fires when that one ends.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import static com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils.AnimatedProperty.ALPHA;
import static com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils.createAnimation;

import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator.EndListener;

abstract class TextFadeAnimations {
    /**
     * Each call makes its own AccelerateInterpolator, so the two animators share no interpolator
     * state.
     */
    static void fadeInTexts(TextView header, TextView details,
                                    EndListener listener, int duration) {
        final PropertyAnimator headerAnimator = createAnimation(
                header, ALPHA, 0, 1, duration);
        headerAnimator.setInterpolator(new AccelerateInterpolator());

        final PropertyAnimator detailsAnimator = createAnimation(
                details, ALPHA, 0, 1, duration);
        detailsAnimator.setInterpolator(new AccelerateInterpolator());

        if (listener != null) {
            detailsAnimator.setEndListener(listener);
        }

        headerAnimator.start2();
        detailsAnimator.start2();
    }

    /**
     * Mirrors fadeInTexts, running alpha from 1 to 0.
     */
    static void fadeOutTexts(TextView header, TextView details,
                                     EndListener listener, int duration) {
        final PropertyAnimator headerAnimator = createAnimation(
                header, ALPHA,1, 0, duration);
        headerAnimator.setInterpolator(new AccelerateInterpolator());

        final PropertyAnimator detailsAnimator = createAnimation(
                details, ALPHA,1, 0, duration);
        detailsAnimator.setInterpolator(new AccelerateInterpolator());

        if (listener != null) {
            detailsAnimator.setEndListener(listener);
        }
        headerAnimator.start2();
        detailsAnimator.start2();
    }
}
