/*
 * Static helpers that set view sizes and margins, measure views, prepare alpha and visibility,
 * pulse a gradient's colors, and forward panel, pin, text and color animations to their own
 * helpers after null checks. Each setter writes into the view's existing layout params, sets them
 * back and requests layout; a view without layout params is left unchanged. The panel helpers pass
 * fixed 200 and 100 durations and decide a compact layout from the current order and special-mode
 * state on each call. Measurement uses an AT_MOST bound of 2000 px in both directions.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.MenuTabsAndButtonView;

import app.order.OrderFacade;

import app.melmeza.JaldaToOrderManager;

public abstract class ViewLayoutUtils {
    public static void setViewHeight(View target, int newHeight) {
        // Negative values are rejected, so MATCH_PARENT and WRAP_CONTENT cannot be set through
        // here; setWrapContentHeight covers the latter.
        if (target == null || newHeight < 0) {
            return;
        }
        ViewGroup.LayoutParams params = target.getLayoutParams();
        if (params != null) {
            params.height = newHeight;
            target.setLayoutParams(params);
            target.requestLayout();
        }
    }

    public static void setViewWidth(View target, int newWidth) {
        // Same rule as setViewHeight: negative widths, including the layout constants, are
        // ignored.
        if (target == null || newWidth < 0) {
            return;
        }
        ViewGroup.LayoutParams params = target.getLayoutParams();
        if (params != null) {
            params.width = newWidth;
            target.setLayoutParams(params);
            target.requestLayout();
        }
    }

    public static void animateIntValue(View target, int from, int to) {
        // Animates the background color; equal values skip it.
        if (target != null && from != to) {
            ColorAnimations.animateBackgroundColor(target, from, to);
        }
    }

    public static void animateTextColor(TextView textView, int from, int to) {
        if (textView != null && from != to) {
            ColorAnimations.animateTextColor(textView, from, to);
        }
    }

    public static void animateAlpha(View target, float targetAlpha) {
        // An exact float comparison, so an alpha already at the target starts no animation.
        if (target != null && target.getAlpha() != targetAlpha) {
            ColorAnimations.animateAlpha(target, targetAlpha);
        }
    }

    public static void setMargin(View target, int margin, Side side) {
        if (target == null || side == null) {
            return;
        }
        // The cast throws ClassCastException when the parent supplies plain LayoutParams without
        // margins.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
        if (params != null) {
            switch (side) {
                // START and END write leftMargin and rightMargin, not the relative margins.
                case START -> params.leftMargin = margin;
                case TOP -> params.topMargin = margin;
                case END -> params.rightMargin = margin;
                case BOTTOM -> params.bottomMargin = margin;
            }
            target.setLayoutParams(params);
            target.requestLayout();
        }
    }

    public static void collapseHeight(View target) {
        if (target != null) {
            ViewGroup.LayoutParams params = target.getLayoutParams();
            if (params != null) {
                params.height = 0;
                target.setLayoutParams(params);
                target.requestLayout();
            }
        }
    }

    public static PropertyAnimator createAnimation(View target, AnimatedProperty property, int fromValue, int toValue, int duration) {
        return new PropertyAnimator(target, property, fromValue, toValue, duration);
    }

    public static PropertyAnimator animate(View target, AnimatedProperty property, int fromValue, int toValue, int duration) {
        return createAnimation(target, property, fromValue, toValue, duration);
    }

    public static void animateSwitchLayout(
            View switchIconActive, View switchIconInactive, View switchText,
            View[] groupA, View groupB, View groupC, View groupD,
            View switchLayout, int orientation, int extra, int offset,
            PropertyAnimator.EndListener listener) {

        // Only these four are checked; the other groups and views go through as they are, possibly
        // null.
        if (switchIconActive == null || switchIconInactive == null || switchText == null || groupA == null) {
            return;
        }
        boolean compactLayout = shouldUseCompactLayout();

        // Passes fixed durations of 200 and 100 along with the compact flag and offset.
        BottomPanelAnimations.hidePanel(
                switchIconActive, switchIconInactive, switchText, groupA, groupB, groupC,
                orientation, extra, groupD, switchLayout, listener,
                200, 100, compactLayout, offset);
    }

    public static void animateLayoutSwap(
            View switchIconActive, View switchIconInactive, View switchText,
            View[] groupA, View groupB, View groupC, View groupD,
            View switchLayout, View groupE, int orientation, int extra,
            PropertyAnimator.EndListener listener) {

        if (switchIconActive == null || switchIconInactive == null || switchText == null || groupA == null) {
            return;
        }
        boolean compactLayout = shouldUseCompactLayout();

        // Special mode is passed again on its own beside the compact flag, which it already forces
        // true.
        BottomPanelAnimations.showWithFade(
                switchIconActive, switchIconInactive, switchText, groupA, groupB, groupC,
                groupD, switchLayout, groupE, orientation, listener, 200, 100,
                compactLayout, JaldaToOrderManager.getInstance().isJaldaToMode(), extra);
    }

    private static boolean shouldUseCompactLayout() {
        OrderFacade instance = OrderFacade.getInstance();
        boolean isSpecial = JaldaToOrderManager.getInstance().isJaldaToMode();

        // Compact when special mode is on, when compact is required, or, outside special mode,
        // when it is enabled and either forced or preferred and not suppressed. For example,
        // enabled, preferred and suppressed gives false, but the same with forced gives true,
        // since the forced branch ignores suppression.
        return (!isSpecial && instance.isCompactModeEnabled() && !instance.isCompactModeSuppressed() && instance.isCompactPanelPreferred())
                || (!isSpecial && instance.isCompactPanelForced() && instance.isCompactModeEnabled())
                || isSpecial
                || OrderFacade.getInstance().isCompactPanelRequired();
    }

    public static void animatePin(
            View pinScalePulse, View infoPanel, View textSwap, View textSwitch,
            View pinIcon, View freeTariffFeature, int orientation, int extra,
            PinView.AnimationFinishListener listener) {
        // All six views are required; if any is null nothing animates and the listener is never
        // called.
        if (pinScalePulse == null || infoPanel == null || textSwap == null || textSwitch == null || pinIcon == null || freeTariffFeature == null) {
            return;
        }
        PinViewAnimations.animateSwap(pinScalePulse, infoPanel, textSwap, textSwitch, pinIcon, freeTariffFeature, orientation, extra, listener);
    }

    public static void animatePinAlt(
            View pinScalePulse, View infoPanel, View textSwitch, View pinIcon,
            int orientation, int targetHeight,
            PinView.AnimationFinishListener listener) {
        if (pinScalePulse == null || infoPanel == null || textSwitch == null || pinIcon == null) {
            return;
        }
        PinViewAnimations.animateFadeIn(pinScalePulse, infoPanel, textSwitch, pinIcon, orientation, targetHeight, listener);
    }

    public static void animateMainMenuItem(MenuTabsAndButtonView panel, View mainGroup, View additionalGroup, boolean showPanel, int targetHeight) {
        // additionalGroup is not checked and may reach the panel animation as null.
        if (panel == null || mainGroup == null) {
            return;
        }
        BottomPanelAnimations.hideAdditionalGroup(panel, mainGroup, additionalGroup, showPanel, 200, 100, targetHeight);
    }

    public static void animateMainMenuFade(MenuTabsAndButtonView panel, View mainGroup, View additionalGroup, int targetHeight) {
        if (panel == null || mainGroup == null) {
            return;
        }
        // The same fixed 200 and 100 durations are passed here as well.
        BottomPanelAnimations.showAdditionalGroup(panel, mainGroup, additionalGroup, 200, 100, targetHeight);
    }

    public static void animateTextFade(TextView first, TextView second, PropertyAnimator.EndListener endListener, int duration) {
        if (first == null || second == null) {
            return;
        }
        TextFadeAnimations.fadeInTexts(first, second, endListener, duration);
    }

    public static void animateTextSwap(TextView first, TextView second, PropertyAnimator.EndListener endListener, int duration) {
        if (first == null || second == null) {
            return;
        }
        TextFadeAnimations.fadeOutTexts(first, second, endListener, duration);
    }

    public static void setWrapContentHeight(View target) {
        if (target != null) {
            ViewGroup.LayoutParams params = target.getLayoutParams();
            if (params != null) {
                // -2 is ViewGroup.LayoutParams.WRAP_CONTENT.
                params.height = -2;
                target.setLayoutParams(params);
                target.requestLayout();
            }
        }
    }

    public static void setHeight(View target, int height) {
        setViewHeight(target, height);
    }

    /** The view goes back to its own (wrap content) height. */
    public static void resetHeight(View target) {
        setWrapContentHeight(target);
    }

    public static int getViewHeight(View target) {
        // Calls measure on the view, so its measured size changes until the next layout pass.
        return measureHeight(target);
    }

    /** Stops what is animating the view; the values it reached stay. */
    public static void cancelAnimation(View target) {
        if (target != null) {
            // Covers both the view.animate() animator and an Animation set on the view.
            target.animate().cancel();
            target.clearAnimation();
        }
    }

    /** Made ready to fade in: visible, fully transparent. */
    public static void prepareAppearance(View target) {
        if (target != null) {
            // Cancelling first stops a running animation from overwriting the alpha set next.
            cancelAnimation(target);
            target.setAlpha(0f);
            target.setVisibility(View.VISIBLE);
        }
    }

    public static void fadeIn(View target) {
        // Does nothing when alpha is already exactly 1.
        animateAlpha(target, 1f);
    }

    /** Back to how it was laid out: its own height, opaque and visible. */
    public static void restore(View target) {
        if (target != null) {
            cancelAnimation(target);
            setWrapContentHeight(target);
            // Height, alpha and visibility are all reset after cancelling, so a collapsed or faded
            // view shows fully again.
            target.setAlpha(1f);
            target.setVisibility(View.VISIBLE);
        }
    }

    public static void setCornerRadius(View target, int radius) {
        CornerUtils.setCornerRadius(target, radius);
    }

    public static void setHeightToMeasured(View target) {
        setHeightToMeasuredPlus(target, 0);
    }

    public static void setHeightToMeasuredPlus(View target, int extra) {
        if (target != null) {
            ViewGroup.LayoutParams params = target.getLayoutParams();
            if (params != null) {
                // For example, a measured 120 px plus extra 16 gives a fixed height of 136 px.
                params.height = measureHeight(target) + extra;
                target.setLayoutParams(params);
                target.requestLayout();
            }
        }
    }

    public static int measureHeight(View target) {
        if (target == null) {
            return 0;
        }
        try {
            // Content taller or wider than 2000 px is capped there; any exception from measuring
            // yields 0.
            target.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
            return target.getMeasuredHeight();
        } catch (Exception e) {
            return 0;
        }
    }

    public static int measureWidth(View target) {
        if (target == null) {
            return 0;
        }
        try {
            target.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
            return target.getMeasuredWidth();
        } catch (Exception e) {
            return 0;
        }
    }

    public static GradientDrawable getBackgroundGradient(View target) {
        if (target != null) {
            Drawable bg = target.getBackground();
            // Any other background type, such as a plain color, yields null.
            if (bg instanceof GradientDrawable) {
                return (GradientDrawable) bg;
            }
        }
        return null;
    }

    public static GradientDrawable getImageGradient(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof GradientDrawable) {
                return (GradientDrawable) drawable;
            }
        }
        return null;
    }

    public static ValueAnimator startColorPulse(Context context, GradientDrawable gradient, int colorRes) {
        if (context == null || gradient == null) {
            return null;
        }
        ArgbEvaluator evaluator = new ArgbEvaluator();
        // Runs one-second linear cycles forever, restarting each time; the caller owns the
        // returned animator and must cancel it to stop the pulse, and gets null when context or
        // gradient is missing.
        ValueAnimator pulseAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
        pulseAnimator.setDuration(1000L);
        pulseAnimator.setRepeatCount(-1);
        pulseAnimator.setRepeatMode(ValueAnimator.RESTART);
        pulseAnimator.setInterpolator(new LinearInterpolator());
        // The color resource is resolved once, before the animator starts.
        int color = ContextCompat.getColor(context, colorRes);
        pulseAnimator.addUpdateListener(anim -> updateGradientColors(evaluator, color, gradient, anim));
        pulseAnimator.start();
        return pulseAnimator;
    }

    // Cross-fades the two gradient stops between transparent and the target color.
    private static void updateGradientColors(
            ArgbEvaluator evaluator, int targetColor, GradientDrawable gradient, ValueAnimator animation) {
        // At fraction 0.25 with an opaque target, the first stop blends a quarter of the way from
        // transparent toward the target, alpha about 64, and the second three quarters, alpha
        // about 191, so the two stops trade places over each cycle.
        int startColor = (Integer) evaluator.evaluate(animation.getAnimatedFraction(), 0, targetColor);
        int endColor = (Integer) evaluator.evaluate(animation.getAnimatedFraction(), targetColor, 0);
        gradient.setColors(new int[]{startColor, endColor});
    }

    public static int getSwitchSpacing() {
        // Shares the icon spacing ViewFadeAnimations computed at class load.
        return ViewFadeAnimations.getIconSpacing();
    }

    public static int computeSpacing(int baseValue, int maxValue, int layoutType) {
        return BottomPanelAnimations.computeLayoutHeight(baseValue, maxValue, layoutType);
    }

    public enum AnimatedProperty {
        MARGIN_TOP, MARGIN_LEFT, MARGIN_RIGHT, MARGIN_BOTTOM, WIDTH, HEIGHT, ALPHA
    }

    public enum Side {
        START, TOP, END, BOTTOM
    }
}
