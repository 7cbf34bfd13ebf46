package com.zenrenix.taxophone.utils.animation_utils;

/**
 * The end-of-animation callbacks the panels pass around; each is run as a PropertyAnimator end
 * listener when its animation finishes.
 */
public abstract class AnimationCallbacks {

    public interface Callback extends PropertyAnimator.EndListener {
    }

    public interface AnimationCallback extends PropertyAnimator.EndListener {
    }

    public interface EndListener extends PropertyAnimator.EndListener {
    }
}
