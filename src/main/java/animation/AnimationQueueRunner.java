package animation;

import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;

import java.util.Queue;

/**
 * Plays two queues of AnimationSteps side by side, each step after the one before it in its
 * queue, and runs the listener when both queues are through.
 */
public class AnimationQueueRunner {

    /** Bumped by reset(): steps of queues started before it are not played. */
    private int generation;

    public void run(Queue first, Queue second, PropertyAnimator.EndListener listener) {
        int[] remaining = {2};
        Runnable queueDone = () -> {
            remaining[0]--;
            if (remaining[0] == 0 && listener != null) {
                listener.onFinished();
            }
        };
        playNext(first, queueDone);
        playNext(second, queueDone);
    }

    public void play(Queue first, Queue second, PropertyAnimator.EndListener listener) {
        run(first, second, listener);
    }

    public void start(Queue first, Queue second, PropertyAnimator.EndListener listener) {
        run(first, second, listener);
    }

    /** Drops what is left of the queues now playing; their listeners no longer run. */
    public void reset() {
        generation++;
    }

    private void playNext(Queue queue, Runnable queueDone) {
        int started = generation;
        Object next = queue == null ? null : queue.poll();
        if (next == null) {
            queueDone.run();
            return;
        }
        if (next instanceof AnimationStep) {
            ((AnimationStep) next).play(() -> {
                if (started == generation) {
                    playNext(queue, queueDone);
                }
            });
        } else {
            playNext(queue, queueDone);
        }
    }
}
