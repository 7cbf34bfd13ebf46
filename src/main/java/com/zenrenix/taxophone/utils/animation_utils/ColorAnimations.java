/*
 * Short colour and alpha transitions on views, 200 ms each, each started at once with no listener.
 * A background or text colour run is skipped when the view already shows the target colour.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

abstract class ColorAnimations {

    private static final Interpolator INTERPOLATOR = new LinearInterpolator();

    /**
     * Only ColorDrawable and GradientDrawable backgrounds are animated; any other background, or
     * none, leaves the view unchanged. Both branches start from the caller's fromColor, not from
     * the colour currently shown.
     */
    static void animateBackgroundColor(View view, final int fromColor, final int toColor) {
        if (view.getBackground() instanceof ColorDrawable) {
            ColorDrawable drawable = (ColorDrawable) view.getBackground();
            if (drawable != null && drawable.getColor() != toColor) {
                // Animates the view's backgroundColor property, that is setBackgroundColor, with
                // ArgbEvaluator blending each channel of the two colours.
                ValueAnimator colorAnimation = ObjectAnimator.ofObject(
                        view,
                        "backgroundColor",
                        new ArgbEvaluator(),
                        fromColor,
                        toColor
                );
                colorAnimation.setInterpolator(INTERPOLATOR);
                colorAnimation.setDuration(200);
                colorAnimation.start();
            }
        } else if (view.getBackground() instanceof GradientDrawable) {
            // mutate gives this view its own drawable state, so recolouring it does not change
            // other views whose backgrounds came from the same resource.
            GradientDrawable drawable = (GradientDrawable) view.getBackground().mutate();
            if (drawable != null) {
                // getColor is null for a drawable with no solid colour, such as a gradient fill,
                // and then nothing is animated. This branch keeps ValueAnimator's default
                // interpolator rather than the linear one.
                ColorStateList color = drawable.getColor();
                if (color != null && color.getDefaultColor() != toColor) {
                    ValueAnimator colorAnimation = ValueAnimator.ofObject(
                            new ArgbEvaluator(),
                            fromColor,
                            toColor
                    );
                    colorAnimation.setDuration(200);
                    colorAnimation.addUpdateListener(
                            animation -> ColorAnimations.applyGradientColor(drawable, animation)
                    );
                    colorAnimation.start();
                }
            }
        }
    }

    static void animateTextColor(TextView textView, final int fromColor, final int toColor) {
        if (textView.getCurrentTextColor() != toColor) {

            ValueAnimator colorAnimation = ObjectAnimator.ofObject(
                    textView,
                    "textColor",
                    new ArgbEvaluator(),
                    fromColor,
                    toColor
            );

            colorAnimation.setDuration(200);
            colorAnimation.setInterpolator(INTERPOLATOR);
            colorAnimation.start();
        }
    }

    static void animateAlpha(View view, float toAlpha) {
        view.animate()
                .alpha(toAlpha)
                .setInterpolator(INTERPOLATOR)
                .setDuration(200)
                .start();
    }

    /**
     * ArgbEvaluator yields a boxed Integer, which is unboxed here and set as the drawable's solid
     * colour on each frame.
     */
    private static void applyGradientColor(GradientDrawable gd, ValueAnimator animation) {
        int animatedValue = (int) animation.getAnimatedValue();
        gd.setColor(animatedValue);
    }

}
