package com.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

/**
 * Stops what is animating a view: its property animation and any view animation.
 */
public abstract class AnimationUtils {

    public static void cancelAnimations(View view) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        view.clearAnimation();
    }
}
