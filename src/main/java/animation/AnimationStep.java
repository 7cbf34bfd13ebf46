package animation;

import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of an animation queue: its animators play together, and the listener runs once the
 * last of them has finished. Null animators (nothing to animate) are skipped.
 */
public class AnimationStep {

    private final List<PropertyAnimator> animations = new ArrayList<>();
    private final PropertyAnimator.EndListener listener;

    public AnimationStep(List<PropertyAnimator> animations, PropertyAnimator.EndListener listener) {
        if (animations != null) {
            for (PropertyAnimator animator : animations) {
                if (animator != null) {
                    this.animations.add(animator);
                }
            }
        }
        this.listener = listener;
    }

    /** Plays the step; done runs after the step's own listener. */
    void play(Runnable done) {
        if (animations.isEmpty()) {
            finish(done);
            return;
        }
        int[] remaining = {animations.size()};
        for (PropertyAnimator animator : animations) {
            animator.setEndListener(() -> {
                remaining[0]--;
                if (remaining[0] == 0) {
                    finish(done);
                }
            });
        }
        for (PropertyAnimator animator : animations) {
            animator.start2();
        }
    }

    private void finish(Runnable done) {
        if (listener != null) {
            listener.onFinished();
        }
        done.run();
    }
}
