/*
 * Shows and hides an info panel made of two views, plus an optional price view, by animating the
 * first view's height and the alpha of all the views together. show makes everything visible at
 * alpha 0, then grows the first view from 0 to its measured height, capped at three quarters of
 * the screen, while fading everything in. hide shrinks the first view to 0 and fades everything
 * out, and each faded view ends GONE with its alpha reset to 1. The caller's listener is attached
 * to the height animation in both directions.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.zenrenix.taxophone.ui.bundle_simple_history.views.BundlesSimpleHistoryTransporterInfoView;
import com.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryTransporterInfoView;
import com.zenrenix.taxophone.utils.ScreenUtils;

public class InfoPanelAnimator {

    /**
     * Shared by every animation this class starts, and all of them also use an
     * AccelerateInterpolator.
     */
    private final int animationDuration = 200;

    private final View firstView;
    private final View secondView;

    public InfoPanelAnimator(View firstView, View secondView) {
        this.firstView = firstView;
        this.secondView = secondView;
    }

    /**
     * Caps the measured height at 0.75 of the screen. With a 2000 screen the cap is 1500, so a
     * measured 1800 returns 1500 and a measured 900 returns 900.
     */
    private int computeMaxHeight() {
        int displayHeight = ScreenUtils.getScreenHeight();
        int firstViewHeight = measureHeight(firstView);
        float maxTop = displayHeight * 0.75f;
        return firstViewHeight > maxTop ? (int) maxTop : firstViewHeight;
    }

    /**
     * Runs at the end of the fade-out, leaving the view GONE but at alpha 1.
     */
    private void hideFirstView() {
        firstView.setVisibility(View.GONE);
        firstView.setAlpha(1f);
    }

    private void hideSecondView() {
        secondView.setVisibility(View.GONE);
        secondView.setAlpha(1f);
    }

    private static void hideView(View view) {
        view.setVisibility(View.GONE);
        view.setAlpha(1f);
    }

    /**
     * Same comparison as computeMaxHeight, e.g. 1800 against 1500 on a 2000 screen gives true.
     */
    private boolean isFirstViewTooTall() {
        float maxRatio = 0.75f;
        return measureHeight(firstView) > ScreenUtils.getScreenHeight() * maxRatio;
    }

    /**
     * All animations start together. endListener goes on the height animation, while the alpha
     * animations only hide their own views. option may be null.
     */
    public void hide(View option, PropertyAnimator.EndListener endListener) {
        AccelerateInterpolator interpolator = new AccelerateInterpolator();

        PropertyAnimator heightAnimation = ViewLayoutUtils.createAnimation(firstView, ViewLayoutUtils.AnimatedProperty.HEIGHT, firstView.getHeight(), 0, animationDuration);
        heightAnimation.setEndListener(endListener);
        heightAnimation.setInterpolator(interpolator);

        PropertyAnimator firstAlphaAnimation = ViewLayoutUtils.createAnimation(firstView, ViewLayoutUtils.AnimatedProperty.ALPHA, 1, 0, animationDuration);
        firstAlphaAnimation.setInterpolator(interpolator);
        firstAlphaAnimation.setEndListener(this::hideFirstView);

        PropertyAnimator secondAlphaAnimation = ViewLayoutUtils.createAnimation(secondView, ViewLayoutUtils.AnimatedProperty.ALPHA, 1, 0, animationDuration);
        secondAlphaAnimation.setInterpolator(interpolator);
        secondAlphaAnimation.setEndListener(this::hideSecondView);

        PropertyAnimator orderPriceAnimation = null;
        if (option != null) {
            orderPriceAnimation = ViewLayoutUtils.createAnimation(option, ViewLayoutUtils.AnimatedProperty.ALPHA, 1, 0, animationDuration);
            orderPriceAnimation.setInterpolator(interpolator);
            orderPriceAnimation.setEndListener(() -> hideView(option));
        }

        heightAnimation.start();
        firstAlphaAnimation.start();
        secondAlphaAnimation.start();
        if (orderPriceAnimation != null) orderPriceAnimation.start();
    }

    public void show(View orderPrice, int timeLeftToWaitRide,
            final PropertyAnimator.EndListener listener) {
        // The view is made visible only after collapseHeight and alpha 0 are applied, and the
        // height animation below starts from 0.
        ViewLayoutUtils.collapseHeight(firstView);
        firstView.setAlpha(0f);
        firstView.setVisibility(View.VISIBLE);

        AccelerateInterpolator interpolator = new AccelerateInterpolator();

        // Measured before setSpaceVisible. When the panel is taller than 0.75 of the screen, the
        // space is hidden on either panel type.
        boolean htiHasFixedSpace = isFirstViewTooTall();

        if (firstView instanceof OrdersHistoryTransporterInfoView) {
            ((OrdersHistoryTransporterInfoView) firstView).setSpaceVisible(!htiHasFixedSpace);
        } else if (firstView instanceof BundlesSimpleHistoryTransporterInfoView) {
            ((BundlesSimpleHistoryTransporterInfoView) firstView).setSpaceVisible(!htiHasFixedSpace);
        }

        secondView.setAlpha(0f);
        if (orderPrice != null) {
            orderPrice.setAlpha(0f);
        }

        secondView.setVisibility(View.VISIBLE);
        if (orderPrice != null) {
            orderPrice.setVisibility(View.VISIBLE);
        }

        // computeMaxHeight measures again here, after setSpaceVisible, so the target height
        // reflects the space's new visibility.
        PropertyAnimator heightAnimation = ViewLayoutUtils.createAnimation(firstView, ViewLayoutUtils.AnimatedProperty.HEIGHT, 0, computeMaxHeight(), animationDuration);
        heightAnimation.setEndListener(listener);
        heightAnimation.setInterpolator(interpolator);

        PropertyAnimator timeAlphaAnimation = ViewLayoutUtils.createAnimation(secondView, ViewLayoutUtils.AnimatedProperty.ALPHA, 0, 1, animationDuration);
        timeAlphaAnimation.setInterpolator(interpolator);

        PropertyAnimator firstAlphaAnimation = ViewLayoutUtils.createAnimation(firstView, ViewLayoutUtils.AnimatedProperty.ALPHA, 0, 1, animationDuration);
        firstAlphaAnimation.setInterpolator(interpolator);

        PropertyAnimator priceAlphaAnimation = null;
        if (orderPrice != null) {
            priceAlphaAnimation = ViewLayoutUtils.createAnimation(orderPrice, ViewLayoutUtils.AnimatedProperty.ALPHA, 0, 1, animationDuration);
            priceAlphaAnimation.setInterpolator(interpolator);
        }

        // Only the height animation carries listener; the fades finish on their own.
        heightAnimation.start();
        timeAlphaAnimation.start();
        firstAlphaAnimation.start();
        if (priceAlphaAnimation != null) priceAlphaAnimation.start();
    }

    /**
     * Measures with an AT_MOST bound of the screen width and 3000 px height, so taller content is
     * reported as at most 3000. Returns 0 for null. Calling this replaces the view's current
     * measured size.
     */
    public int measureHeight(View view) {
        if (view != null) {
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(view.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST)
            );
            return view.getMeasuredHeight();
        }
        return 0;
    }
}
