/*
 * Collapses a message TextView out of a LinearLayout and reuses it. A fade and a height collapse
 * start together, and when the collapse ends the view is made opaque, emptied, given its height
 * back and put back into the layout at index 2. TransitionCallback marks the sequence, with
 * onTransitionStart called before the fade and onTransitionEnd after reinsertion.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

public class TextViewSwapAnimator {

    private final TransitionCallback callback;
    private final Interpolator interpolator;
    private final int fadeDuration;
    private final int heightDuration;

    private final boolean running = false;

    private final int delayMs = 10;

    public interface TransitionCallback {
        void onTransitionEnd();

        void onTransitionStart();
    }

    public TextViewSwapAnimator(Interpolator interpolator,
                                int fadeDuration,
                                int heightDuration,
                                TransitionCallback callback) {
        this.interpolator = interpolator;
        this.callback = callback;
        this.fadeDuration = fadeDuration;
        this.heightDuration = heightDuration;
    }

    /**
     * Reinsertion at index 2 needs at least two other children left after removal, otherwise
     * addView throws IndexOutOfBoundsException.
     */
    private void replaceItem(TextView view, LinearLayout linearLayout, int height) {
        view.setAlpha(1f);
        linearLayout.removeView(view);
        view.setText(null);
        ViewLayoutUtils.setViewHeight(view, height);
        linearLayout.addView(view, 2);

        if (callback != null) {
            callback.onTransitionEnd();
        }
    }

    public void animateOut(TextView textView, LinearLayout linearLayout) {
        final PropertyAnimator fadeOutAnim = ViewLayoutUtils.createAnimation(
                textView,
                ViewLayoutUtils.AnimatedProperty.ALPHA,
                1, 0,
                fadeDuration);

        fadeOutAnim.setInterpolator(interpolator);

        if (callback != null) {
            callback.onTransitionStart();
        }
        fadeOutAnim.start2();

        // The collapse starts from the messages_item_size dimension rather than the view's current
        // height, and replaceItem restores the same value.
        final int heightPx = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.messages_item_size);

        PropertyAnimator collapseAnim = ViewLayoutUtils.createAnimation(textView,
                ViewLayoutUtils.AnimatedProperty.HEIGHT,
                heightPx,
                0,
                heightDuration);

        collapseAnim.setInterpolator(interpolator);

        // Reuse waits only on the height animator; the fade is not waited on.
        collapseAnim.setEndListener(() -> TextViewSwapAnimator.this.replaceItem(textView, linearLayout, heightPx));

        collapseAnim.start2();
    }
}
