package com.zenrenix.taxophone.utils.animation_utils;

/**
 * The animations of the order container; Callback is told when one has finished.
 */
public abstract class ContainerAnimations {

    public interface Callback {
        void onAnimationFinished();
    }
}
