package com.zenrenix.taxophone.utils.animation_utils;

/**
 * A sequence of animation queues run one after another; AnimationCallback is told when the last
 * one has finished (it is run as a PropertyAnimator end listener).
 */
public abstract class AnimationSequence {

    public interface AnimationCallback extends PropertyAnimator.EndListener {
    }
}
