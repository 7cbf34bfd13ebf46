/*
 * Collapses and expands views in two chained 150 ms phases using PropertyAnimator. Collapsing
 * fades alpha from 1 to 0 and then shrinks height from the measured height to 1; expanding sets
 * height 1, visible and alpha 0, grows the height to the target and then fades in. The caller's
 * end listener is attached to the second phase, so it runs only when both are done. A shared icon
 * spacing is also computed once from resources.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.content.res.Resources;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

public abstract class ViewFadeAnimations {
    /**
     * Computed when the class is first loaded, from the application instance, as the medium icon
     * size plus two small margins, each truncated to int on its own.
     */
    private static final int iconSpacing;

    static {
        Resources resources = TaxophoneApplication.instance().getResources();
        iconSpacing = (int) resources.getDimension(R.dimen.medium_icon_size)
                + (int) resources.getDimension(R.dimen.small_margin)
                + (int) resources.getDimension(R.dimen.small_margin);
    }

    static int getIconSpacing() {
        return iconSpacing;
    }

    // Fades the view out, then shrinks its height.
    public static void collapseView(final View target, final PropertyAnimator.EndListener endListener) {
        // Returns without calling endListener when there is nothing to collapse.
        if (target == null || target.getVisibility() == View.GONE) {
            return;
        }
        PropertyAnimator fadeAnim = new PropertyAnimator(
                target,
                ViewLayoutUtils.AnimatedProperty.ALPHA,
                1,
                0,
                150);
        // The start listener makes the view visible and opaque, so a view that was INVISIBLE still
        // fades visibly from 1.
        fadeAnim.setStartListener(() -> showView(target));
        // The shrink starts only after the fade ends and takes over endListener.
        fadeAnim.setEndListener(() -> shrinkHeight(target, endListener));
        fadeAnim.start2();
    }

    private static void showView(View target) {
        target.setVisibility(View.VISIBLE);
        target.setAlpha(1f);
    }

    private static void shrinkHeight(View target, PropertyAnimator.EndListener endListener) {
        // The height ends at 1 and visibility stays VISIBLE with alpha 0, which expandView treats
        // as collapsed.
        PropertyAnimator sizeAnim = new PropertyAnimator(
                target,
                ViewLayoutUtils.AnimatedProperty.HEIGHT,
                target.getMeasuredHeight(),
                1,
                150);
        sizeAnim.setInterpolator(new AccelerateInterpolator());
        if (endListener != null) {
            sizeAnim.setEndListener(endListener);
        }
        sizeAnim.start2();
    }

    private static void prepareExpand(View target) {
        // Runs as the height animation starts, so the view begins one pixel tall and transparent
        // even if it was GONE.
        ViewLayoutUtils.setViewHeight(target, 1);
        target.setVisibility(View.VISIBLE);
        target.setAlpha(0f);
    }

    private static void fadeInAndNotify(View target, PropertyAnimator.EndListener endListener) {
        PropertyAnimator fadeAnim = new PropertyAnimator(
                target,
                ViewLayoutUtils.AnimatedProperty.ALPHA,
                0,
                1,
                150);
        if (endListener != null) {
            fadeAnim.setEndListener(endListener);
        }
        fadeAnim.start2();
    }

    // Grows the view's height to targetHeight, then fades it in.
    public static void expandView(final View target, int targetHeight, final PropertyAnimator.EndListener endListener) {
        // Only INVISIBLE, GONE or fully transparent (collapsed) views with a positive target height
        // are expanded.
        if (target == null || targetHeight <= 0
                || (target.getVisibility() == View.VISIBLE && target.getAlpha() > 0f)) {
            // endListener is not called on this early return.
            return;
        }
        PropertyAnimator sizeAnim = new PropertyAnimator(
                target,
                ViewLayoutUtils.AnimatedProperty.HEIGHT,
                1,
                targetHeight,
                150);
        sizeAnim.setStartListener(() -> prepareExpand(target));
        sizeAnim.setInterpolator(new AccelerateInterpolator());
        // The fade in starts after the height reaches targetHeight, and endListener runs after the
        // fade.
        sizeAnim.setEndListener(() -> fadeInAndNotify(target, endListener));
        sizeAnim.start2();
    }
}
