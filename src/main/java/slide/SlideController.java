package slide;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import animation.AnimationStep;

/**
 * Builds the step queues that switch the bundle status screen between its modes. The panel
 * (container) fades out, changes its content (first listener), takes its new height (the whole
 * screen for ATTRS, its content's height otherwise) and fades back in (second listener). The
 * full height is taken from the container after its first layout (setContainer).
 */
public class SlideController {

    private static final int DURATION = 150;

    private final Context context;
    private ViewGroup container;
    private int fullHeight;

    public SlideController(ViewGroup container, Context context) {
        this.container = container;
        this.context = context;
    }

    public void setContainer(ViewGroup container) {
        this.container = container;
        this.fullHeight = container.getHeight();
    }

    /** The panel back in its place: its bottom margin returns to 0. */
    public Queue buildBaseQueue() {
        Queue<AnimationStep> queue = new LinkedList<>();
        ViewGroup.LayoutParams params = container.getLayoutParams();
        int margin = params instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) params).bottomMargin : 0;
        if (margin != 0) {
            List<PropertyAnimator> animations = new ArrayList<>();
            animations.add(ViewLayoutUtils.createAnimation(container, ViewLayoutUtils.AnimatedProperty.MARGIN_BOTTOM, margin, 0, DURATION));
            queue.offer(new AnimationStep(animations, null));
        }
        return queue;
    }

    public Queue buildModeQueue(BundlesStatusActivity.DisplayMode mode,
                                PropertyAnimator.EndListener onHidden,
                                PropertyAnimator.EndListener onShown) {
        LinkedList<AnimationStep> queue = new LinkedList<>();

        List<PropertyAnimator> animations = new ArrayList<>();
        animations.add(ViewLayoutUtils.createAnimation(container, ViewLayoutUtils.AnimatedProperty.ALPHA, 1, 0, DURATION));
        // The height step is built once onHidden has changed the content, so the new content is
        // measured; it goes in ahead of the fade-in.
        queue.offer(new AnimationStep(animations, () -> {
            if (onHidden != null) {
                onHidden.onFinished();
            }
            int targetHeight = mode == BundlesStatusActivity.DisplayMode.ATTRS && fullHeight > 0
                    ? fullHeight : ViewLayoutUtils.measureHeight(container);
            List<PropertyAnimator> heightAnimations = new ArrayList<>();
            heightAnimations.add(ViewLayoutUtils.createAnimation(container, ViewLayoutUtils.AnimatedProperty.HEIGHT,
                    container.getHeight(), targetHeight, DURATION));
            queue.addFirst(new AnimationStep(heightAnimations, null));
        }));

        animations = new ArrayList<>();
        animations.add(ViewLayoutUtils.createAnimation(container, ViewLayoutUtils.AnimatedProperty.ALPHA, 0, 1, DURATION));
        queue.offer(new AnimationStep(animations, onShown));
        return queue;
    }

    /** The screen's dimmed background fades in (show) or out; no background gives an empty step. */
    public Queue buildBackgroundQueue(boolean show, PropertyAnimator.EndListener listener) {
        Queue<AnimationStep> queue = new LinkedList<>();
        View background = context instanceof Activity
                ? ((Activity) context).findViewById(R.id.transparent_black_background) : null;
        List<PropertyAnimator> animations = new ArrayList<>();
        if (background != null) {
            if (show) {
                background.setVisibility(View.VISIBLE);
            }
            animations.add(ViewLayoutUtils.createAnimation(background, ViewLayoutUtils.AnimatedProperty.ALPHA,
                    show ? 0 : 1, show ? 1 : 0, DURATION));
        }
        queue.offer(new AnimationStep(animations, listener));
        return queue;
    }
}
