package animation;

import android.content.Context;

import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * What the panel animation controllers share: the context they measure with, empty queues, and
 * picking the end listener of a step by its position.
 */
public abstract class BaseAnimatorController {

    protected final Context context;

    protected BaseAnimatorController(Context context) {
        this.context = context;
    }

    /** The listener for the step at the index; null when fewer were given. */
    protected PropertyAnimator.EndListener getListener(List<PropertyAnimator.EndListener> listeners, int index) {
        return listeners != null && index >= 0 && index < listeners.size() ? listeners.get(index) : null;
    }

    public Queue emptyQueue() {
        return new LinkedList<AnimationStep>();
    }

    public Queue createEmptyQueue() {
        return emptyQueue();
    }

    public Queue buildEmptyQueue() {
        return emptyQueue();
    }
}
