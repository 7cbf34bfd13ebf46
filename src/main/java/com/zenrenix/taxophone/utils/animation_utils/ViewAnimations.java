/*
 * Shows and hides views with PropertyAnimator-based transitions. Paired views use two animations.
 * One view (often a dim layer) changes alpha over 400 ms, while the other slides its top margin
 * between the screen height and a resting margin over 250 ms. Callers' listeners are attached to
 * the slide, so they track the 250 ms animation and not the longer fade. Header views use a chain
 * of two 150 ms steps: height then alpha when expanding, alpha then height when fading out, with
 * each step started from the previous one's end listener.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import static com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils.AnimatedProperty.ALPHA;
import static com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils.AnimatedProperty.HEIGHT;
import static com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils.AnimatedProperty.MARGIN_TOP;
import static com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils.collapseHeight;
import static com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils.createAnimation;
import static com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils.measureHeight;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator.EndListener;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator.StartListener;

public abstract class ViewAnimations {
    /**
     * The listeners go only on view2's slide, so endListener can run before view1's 400 ms fade
     * has finished.
     */
    public static void showViewPair(View view1, View view2, StartListener startListener, EndListener endListener) {

        if (view1 == null || view2 == null) return;

        final int ANIMATION_TIME = 400;
        final int CANCEL_REASON_ANIMATION_TIME = 250;

        AccelerateInterpolator interpolator = new AccelerateInterpolator();

        // Alpha is set to 0 before VISIBLE, so view1 does not appear at full opacity for a frame.
        view1.setAlpha(0);
        view1.setVisibility(View.VISIBLE);

        PropertyAnimator viewAlpha = createAnimation(view1,
                ALPHA, 0, 1, ANIMATION_TIME);
        viewAlpha.setInterpolator(interpolator);

        // Resting top margin that view2 slides up to from the screen height.
        int extraExtraLargeMargin = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.extra_extra_large_margin);
        view2.setVisibility(View.VISIBLE);

        PropertyAnimator cancelReasonDlgMarginTop = createAnimation(view2,
                MARGIN_TOP, ScreenUtils.getScreenHeight(), extraExtraLargeMargin, CANCEL_REASON_ANIMATION_TIME);
        cancelReasonDlgMarginTop.setInterpolator(new AccelerateInterpolator());

        if (startListener != null) {
            cancelReasonDlgMarginTop.setStartListener(startListener);
        }
        if (endListener != null) {
            cancelReasonDlgMarginTop.setEndListener(endListener);
        }

        viewAlpha.start2();
        cancelReasonDlgMarginTop.start2();
    }

    /**
     * view2 slides from its current top margin (0 when it has no layout params) down to the screen
     * height, while view1 fades from 1 to 0.
     */
    public static void hideViewPair(View view1, View view2, StartListener startListener, EndListener hideListener) {

        if (view1 == null || view2 == null) return;

        final int ANIMATION_TIME = 400;
        final int CANCEL_DLG_ANIMATION_TIME = 250;

        AccelerateInterpolator interpolator = new AccelerateInterpolator();
        view1.setAlpha(1f);
        view1.setVisibility(View.VISIBLE);

        PropertyAnimator viewAlpha = createAnimation(view1, ALPHA, 1, 0, ANIMATION_TIME);
        viewAlpha.setInterpolator(interpolator);

        view2.setVisibility(View.VISIBLE);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view2.getLayoutParams();
        int viewMarginTop = layoutParams != null ? layoutParams.topMargin : 0;

        PropertyAnimator viewAnimator = createAnimation(view2, MARGIN_TOP, viewMarginTop,
                ScreenUtils.getScreenHeight(), CANCEL_DLG_ANIMATION_TIME);

        if (startListener != null) {
            viewAnimator.setStartListener(startListener);
        }
        viewAnimator.setInterpolator(interpolator);
        // finishHidePair hides the views only when hideListener is non-null.
        viewAnimator.setEndListener(() -> finishHidePair(hideListener, view1, view2));

        viewAlpha.start2();
        viewAnimator.start2();
    }

    /** The view slides down off the screen while the dim behind it fades out; then both are gone. */
    public static void hideWithDim(View view, View dimView, EndListener endListener) {
        // The dim view fades and the given view slides. The no-op fallback makes sure
        // finishHidePair still sets both views to GONE when no listener is passed.
        hideViewPair(dimView, view, null, endListener != null ? endListener : () -> { });
    }

    /**
     * Called from the slide's end listener. Leaves view1 at alpha 0 so the next showViewPair
     * starts from transparent.
     */
    private static void finishHidePair(EndListener hideListener, View view1, View view2) {
        if (hideListener != null) {
            view1.setVisibility(View.GONE);
            view1.setAlpha(0);
            view2.setVisibility(View.GONE);
            hideListener.onFinished();
        }
    }

    /**
     * Collapsing first makes the height animation start from 0, so the view does not appear at its
     * old height. The fade-in runs only after the height reaches header_view_height.
     */
    public static void expandHeaderView(View pending, EndListener endListener) {
        if (pending != null) {
            collapseHeight(pending);
            pending.setVisibility(View.VISIBLE);
            PropertyAnimator headerHeight = createAnimation(
                    pending,
                    HEIGHT,
                    0,
                    (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.header_view_height),
                    150);
            headerHeight.setEndListener(() -> fadeInView(pending, endListener));
            headerHeight.start2();
        }
    }

    /** Fades the view in or out, as the pin and panels of the main screen do. */
    public static void animateVisibility(View view, boolean visible, EndListener endListener) {
        PinViewAnimations.setVisibleAnimated(view, visible, endListener);
    }

    /**
     * Fades out over 150 ms, then shrinks the height from its measured value to 0 over another 150
     * ms.
     */
    public static void fadeOutView(View headerView, EndListener endListener) {
        if (headerView != null) {
            PropertyAnimator headerAlpha = createAnimation(headerView, ALPHA, 1, 0, 150);
            headerAlpha.setEndListener(() -> animateHeightToZero(headerView, endListener));
            headerAlpha.start2();
        }
    }

    private static void animateHeightToZero(View headerView, EndListener endListener) {
        PropertyAnimator headerHeight = createAnimation(
                headerView,
                HEIGHT,
                measureHeight(headerView),
                0,
                150);
        // The view is set to GONE only when an endListener is given; otherwise it stays VISIBLE at
        // height 0.
        if (endListener != null) {
            headerHeight.setEndListener(() -> {
                headerView.setVisibility(View.GONE);
                endListener.onFinished();
            });
        }
        headerHeight.start2();
    }

    /**
     * The second step of expandHeaderView: alpha 0 to 1 over 150 ms.
     */
    private static void fadeInView(View headerView, EndListener endListener) {
        PropertyAnimator headerAlpha = createAnimation(headerView, ALPHA, 0, 1, 150);
        headerAlpha.start2();
        if (endListener != null) {
            headerAlpha.setEndListener(endListener);
        }
    }
}
