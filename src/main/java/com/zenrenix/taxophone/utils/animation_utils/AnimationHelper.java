/*
 * Static animations for the order screens: sliding a panel's top margin off or onto the screen
 * while a backdrop fades, fading buttons in, sweeping a view's width, and shifting a call view's
 * left margin together with a guideline's percentage. Most moves are PropertyAnimator objects
 * built by ViewLayoutUtils.createAnimation and run with start2. The guideline move is a plain
 * ValueAnimator that writes guidePercent on each frame through onBiasAnimated and setBias. A
 * caller's end listener is attached to just one of the animations a method starts. Apart from the
 * 3000 ms width sweep, every run lasts 150 ms, so that listener fires when the whole group is
 * done.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.utils.ScreenUtils;

public abstract class AnimationHelper {

    /**
     * Shared by every guideline animation; an accelerate interpolator holds no per-run state, so
     * one instance serves all of them.
     */
    private static final Interpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator();

    /**
     * Moves the guideline from from to to over 150 ms, with each frame passing through
     * onBiasAnimated to setBias. endListener is wrapped by createEndListener, so it runs when the
     * run ends or is cancelled.
     */
    private static void animateFloat(float from, float to, View view,
                                     final PropertyAnimator.EndListener endListener) {
        // animates the layout bias of the view

        ValueAnimator fromAnimator = ValueAnimator.ofFloat(from, to);
        fromAnimator.setDuration(150);
        fromAnimator.setInterpolator(ACCELERATE_INTERPOLATOR);
        fromAnimator.addUpdateListener(
                animation -> AnimationHelper.onBiasAnimated(view, animation)
        );
        fromAnimator.addListener(createEndListener(endListener));
        fromAnimator.start();
    }

    /**
     * Values outside 0..1 are dropped, and so is NaN, because every comparison with it is false;
     * e.g. 1.2 leaves the guideline where it is. Only ConstraintLayout params are written.
     * setLayoutParams plus requestLayout make the new percentage apply on the next layout pass.
     */
    private static void setBias(float bias, View view) {
        if (!(bias >= 0 && bias <= 1)) {
            return;
        }

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams constraintLayoutParams = (ConstraintLayout.LayoutParams) layoutParams;
            constraintLayoutParams.guidePercent = bias;
            view.setLayoutParams(constraintLayoutParams);
            view.requestLayout();
        }
    }

    /** The height the view takes at its width, measured without a parent. */
    public static int getViewHeight(View view) {
        return ViewLayoutUtils.measureHeight(view);
    }

    /**
     * Returns the guideline's current percentage, or 0 when the view's params are not
     * ConstraintLayout params, so an animation read from it then starts at 0.
     */
    public static float getBias(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof ConstraintLayout.LayoutParams) {
            return ((ConstraintLayout.LayoutParams) layoutParams).guidePercent;
        }

        return 0;
    }

    /**
     * Requires MarginLayoutParams; the cast throws ClassCastException for any other params type.
     */
    private static int getLeftMargin(View view) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        return layoutParams.leftMargin;
    }

    /**
     * Adapts a PropertyAnimator.EndListener to Animator callbacks: the listener runs on end and
     * also on cancel, and a null listener makes both callbacks no-ops.
     */
    private static Animator.AnimatorListener createEndListener(final PropertyAnimator.EndListener endListener) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (endListener != null) {
                    endListener.onFinished();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (endListener != null) {
                    endListener.onFinished();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };
    }

    private static int getTopMargin(View view) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        return layoutParams.topMargin;
    }

    private static void onBiasAnimated(View view, ValueAnimator animation) {
        float animatedValue = (float) animation.getAnimatedValue();
        setBias(animatedValue, view);
    }

    /**
     * Used as expandWidth's end listener: the width goes back to 0 and the same animator plays
     * again from its fromValue, so the sweep repeats after each end.
     */
    private static void startDeferred(View view, PropertyAnimator propertyAnimator) {
        ViewLayoutUtils.setViewWidth(view, 0);
        propertyAnimator.start2();
    }

    /**
     * Moves invoiceMore's top margin from its current value to the screen height, below the
     * screen, while transBox fades from 1 to 0. endListener waits on the fade only.
     */
    public static void slideInTop(View invoiceMore, View transBox, PropertyAnimator.EndListener endListener) {
        PropertyAnimator invoiceMoreAnimator = ViewLayoutUtils.createAnimation(
                invoiceMore,
                ViewLayoutUtils.AnimatedProperty.MARGIN_TOP,
                getTopMargin(invoiceMore),
                ScreenUtils.getScreenHeight(),
                150
        );

        PropertyAnimator transBoxAnimation = ViewLayoutUtils.createAnimation(
                transBox,
                ViewLayoutUtils.AnimatedProperty.ALPHA,
                1,
                0,
                150
        );

        if (endListener != null) {
            transBoxAnimation.setEndListener(endListener);
        }

        invoiceMoreAnimator.start2();
        transBoxAnimation.start2();
    }

    /**
     * The order button (and the auction button when it is shown) fade in from 0 over 150 ms;
     * endListener is attached to the order button's fade. The guideline is laid out again first,
     * so the buttons fade in where it puts them.
     */
    public static void showButtons(View orderButton, View auctionButton, View guideline,
                                   PropertyAnimator.EndListener endListener) {
        if (guideline != null) {
            guideline.requestLayout();
        }
        if (auctionButton != null && auctionButton.getVisibility() == View.VISIBLE) {
            ViewLayoutUtils.createAnimation(auctionButton, ViewLayoutUtils.AnimatedProperty.ALPHA, 0, 1, 150).start2();
        }
        PropertyAnimator orderButtonAnimator = ViewLayoutUtils.createAnimation(
                orderButton, ViewLayoutUtils.AnimatedProperty.ALPHA, 0, 1, 150);
        if (endListener != null) {
            orderButtonAnimator.setEndListener(endListener);
        }
        orderButtonAnimator.start2();
    }

    /**
     * Counterpart of slideInTop: invoiceMore rises from the screen height to the
     * invoice_request_top_margin dimension while transBox fades from 0 to 1. startListener runs
     * synchronously before any view is touched, and endListener waits on the fade.
     */
    public static void slideOutTop(View invoiceMore, View transBox,
                                   PropertyAnimator.StartListener startListener,
                                   PropertyAnimator.EndListener endListener) {
        Resources resources = TaxophoneApplication.instance().getResources();

        if (startListener != null) {
            startListener.start();
        }

        invoiceMore.setVisibility(View.GONE);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) invoiceMore.getLayoutParams();
        // The margin is placed at the screen height before the animation starts, so the panel
        // begins fully below the screen before the first frame runs.
        layoutParams.topMargin = ScreenUtils.getScreenHeight();
        invoiceMore.setLayoutParams(layoutParams);

        invoiceMore.setVisibility(View.VISIBLE);

        PropertyAnimator invoiceMoreAnimation = ViewLayoutUtils.createAnimation(
                invoiceMore,
                ViewLayoutUtils.AnimatedProperty.MARGIN_TOP,
                ScreenUtils.getScreenHeight(),
                (int) resources.getDimension(R.dimen.invoice_request_top_margin),
                150
        );

        PropertyAnimator transBoxAnimation = ViewLayoutUtils.createAnimation(
                transBox,
                ViewLayoutUtils.AnimatedProperty.ALPHA,
                0,
                1,
                150
        );

        if (endListener != null) {
            transBoxAnimation.setEndListener(endListener);
        }

        invoiceMoreAnimation.start2();
        transBoxAnimation.start2();
    }

    /**
     * Shows the view and grows its width from 0 to the screen width over 3000 ms. The animator is
     * returned unstarted, so the caller decides when it plays. Its end listener is already
     * startDeferred, so each finished sweep starts again from 0; a later setEndListener call would
     * replace that.
     */
    public static PropertyAnimator expandWidth(View view) {
        view.setVisibility(View.VISIBLE);

        ViewLayoutUtils.setViewWidth(view, 0);

        PropertyAnimator propertyAnimator = ViewLayoutUtils.createAnimation(
                view,
                ViewLayoutUtils.AnimatedProperty.WIDTH,
                0,
                ScreenUtils.getScreenWidth(),
                3000
        );

        propertyAnimator.setEndListener(() -> AnimationHelper.startDeferred(view, propertyAnimator));

        return propertyAnimator;
    }

    public static void fadeInLeft(View call, View cancelCallButton, View fromToSeparator,
                                  PropertyAnimator.EndListener endListener) {
        // Alpha is set to 0 before the view becomes visible, so it never shows at full opacity for
        // a frame before the fade begins.
        cancelCallButton.setAlpha(0);
        cancelCallButton.setVisibility(View.VISIBLE);

        Resources resources = TaxophoneApplication.instance().getResources();

        PropertyAnimator alphaAnimator = ViewLayoutUtils.createAnimation(
                cancelCallButton,
                ViewLayoutUtils.AnimatedProperty.ALPHA,
                0,
                1,
                150
        );

        PropertyAnimator marginAnimator = ViewLayoutUtils.createAnimation(
                call,
                ViewLayoutUtils.AnimatedProperty.MARGIN_LEFT,
                getLeftMargin(call),
                (int) resources.getDimension(R.dimen.nano_margin),
                150
        );

        alphaAnimator.start2();
        marginAnimator.start2();

        // Only this guideline move reports to endListener. E.g. a guide at 0 reaches the middle,
        // 0.5, in 150 ms, alongside the button fade and the margin shift.
        animateFloat(
                getBias(fromToSeparator),
                0.5f,
                fromToSeparator,
                endListener
        );
    }

    /**
     * Mirrors fadeInLeft: the cancel button fades to 0 but keeps its visibility, the call view's
     * left margin returns to normal_margin, and the guideline goes back to 0, where endListener
     * fires.
     */
    public static void fadeOutLeft(View call, View cancelCallButton, View fromToSeparator,
                                   PropertyAnimator.EndListener endListener) {
        Resources resources = TaxophoneApplication.instance().getResources();

        PropertyAnimator alphaAnimator = ViewLayoutUtils.createAnimation(
                cancelCallButton,
                ViewLayoutUtils.AnimatedProperty.ALPHA,
                1,
                0,
                150
        );
        PropertyAnimator marginAnimator = ViewLayoutUtils.createAnimation(
                call,
                ViewLayoutUtils.AnimatedProperty.MARGIN_LEFT,
                getLeftMargin(call),
                (int) resources.getDimension(R.dimen.normal_margin),
                150
        );

        alphaAnimator.start2();
        marginAnimator.start2();

        animateFloat(getBias(fromToSeparator), 0f, fromToSeparator, endListener);
    }
}
