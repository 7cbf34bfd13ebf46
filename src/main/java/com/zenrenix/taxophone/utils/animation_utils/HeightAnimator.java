/*
 * Sets a view's height to a target, either animating height and alpha together with duration 150
 * or applying both at once, and calls the end listener when done.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.view.View;
import android.view.ViewGroup;

public class HeightAnimator {

    public void animateHeight(View view, int height, boolean withAlpha, PropertyAnimator.EndListener callback) {
        // When the view is already at the target height, nothing changes and the callback fires
        // immediately.
        if (view.getHeight() != height) {
            if (withAlpha) {
                int duration = 150;
                PropertyAnimator heightAnimation = ViewLayoutUtils.createAnimation(view,
                        ViewLayoutUtils.AnimatedProperty.HEIGHT, view.getHeight(), height, duration);
                if (callback != null) {
                    heightAnimation.setEndListener(callback);
                }
                // The start alpha is cast to int, so only a fully opaque view starts at 1, while
                // alpha 0.6 starts at 0. The target alpha is 1 for a positive height and 0
                // otherwise.
                PropertyAnimator alphaAnimation = ViewLayoutUtils.createAnimation(view,
                        ViewLayoutUtils.AnimatedProperty.ALPHA, (int) view.getAlpha(),
                        height > 0 ? 1 : 0, duration);

                heightAnimation.start();
                alphaAnimation.start();
            } else {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // Without layout params neither height nor alpha changes, but the callback still
                // fires.
                if (params != null) {
                    params.height = height;
                    view.setLayoutParams(params);
                    view.setAlpha(height > 0 ? 1f : 0f);
                }
                if (callback != null) {
                    callback.onFinished();
                }
            }
        } else {
            if (callback != null) {
                callback.onFinished();
            }
        }
    }
}
