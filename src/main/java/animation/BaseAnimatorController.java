package animation;

import android.content.Context;
import android.content.res.Resources;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.ScreenUtils;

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
    protected final Resources resources;
    /** The screen height, or the attached root's height once laid out: the most a panel may grow to. */
    protected int maxHeight;
    /** Kept free at the top: the status bar and the small header. */
    protected final int topOffset;

    protected BaseAnimatorController(Context context) {
        this.context = context;
        this.resources = context.getResources();
        this.maxHeight = ScreenUtils.getScreenHeight();
        this.topOffset = ScreenUtils.getStatusBarHeight(context)
                + (int) resources.getDimension(R.dimen.header_view_height_small);
    }

    /** Panels grow at most to the root's laid-out height (the window less its decorations). */
    public void attach(android.view.ViewGroup root) {
        if (root != null && root.getHeight() > 0) {
            maxHeight = root.getHeight();
        }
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
