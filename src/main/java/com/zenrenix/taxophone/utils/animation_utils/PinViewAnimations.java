/*
 * Animates the pin marker with 150 ms PropertyAnimator steps chained through end listeners.
 * animateSwap fades the current drawables out, then animates the pin and its transparent circle
 * between two widths. animateFadeIn fades the end drawables in before the same width change. Both
 * report to PinView.AnimationFinishListener when the circle's width animation ends. The other
 * public methods set a pin's bottom margin directly or toggle any view's visibility with a short
 * alpha fade.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.view.view.PinView;

public abstract class PinViewAnimations {

  /**
   * Used by every PropertyAnimator step here; setVisibleAnimated uses its own 100 ms.
   */
  private static final int ANIMATION_DURATION = 150;

  /**
   * Fades out up to four drawables at once. The width stage waits only on startDrawable's fade, so
   * the other fades may still run while widths change. The pin and circle both go from
   * transparentStartWidth to transparentEndWidth, and the listener is called when the circle's
   * width animation ends.
   */
  static void animateSwap(View pinView,
                          View startDrawable,
                          View endDrawable,
                          View transparentStartDrawable,
                          View transparentEndDrawable,
                          View transparentCircleView,
                          int transparentStartWidth,
                          int transparentEndWidth,
                          PinView.AnimationFinishListener animationFinishListener) {

    PropertyAnimator startDrawableAlphaAnimator = ViewLayoutUtils.createAnimation(startDrawable, ViewLayoutUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION);
    PropertyAnimator endDrawableAlphaAnimator = ViewLayoutUtils.createAnimation(endDrawable, ViewLayoutUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION);
    PropertyAnimator transparentStartDrawableAlphaAnimator = ViewLayoutUtils.createAnimation(transparentStartDrawable, ViewLayoutUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION);
    PropertyAnimator transparentEndDrawableAlphaAnimator = ViewLayoutUtils.createAnimation(transparentEndDrawable, ViewLayoutUtils.AnimatedProperty.ALPHA, 1, 0, ANIMATION_DURATION);

    PropertyAnimator pinViewWidthAnimator = ViewLayoutUtils.createAnimation(pinView, ViewLayoutUtils.AnimatedProperty.WIDTH, transparentStartWidth, transparentEndWidth, ANIMATION_DURATION);
    PropertyAnimator transparentCircleWidthAnimator = ViewLayoutUtils.createAnimation(transparentCircleView, ViewLayoutUtils.AnimatedProperty.WIDTH, transparentStartWidth, transparentEndWidth, ANIMATION_DURATION);

    // Listeners are attached before any start2 call, so they are in place when those animators
    // finish.
    transparentCircleWidthAnimator.setEndListener(() -> notifyEnd(animationFinishListener));
    startDrawableAlphaAnimator.setEndListener(() -> completeAnimators(pinViewWidthAnimator, transparentCircleWidthAnimator));

    // A transparent drawable is faded only if it is visible and not already at alpha 0, so it
    // never jumps to 1 at the start of the fade; the start and end drawables are always faded from
    // 1.
    if (transparentStartDrawable.getVisibility() == View.VISIBLE
            && transparentStartDrawable.getAlpha() != 0) {
      transparentStartDrawableAlphaAnimator.start2();
    }
    if (transparentEndDrawable.getVisibility() == View.VISIBLE
            && transparentEndDrawable.getAlpha() != 0) {
      transparentEndDrawableAlphaAnimator.start2();
    }
    endDrawableAlphaAnimator.start2();
    startDrawableAlphaAnimator.start2();
  }

  /**
   * Fades endDrawable and transparentEndDrawable from 0 to 1; when the transparent one finishes,
   * animateWidth runs the width change and then notifies the listener. No width moves during the
   * fade.
   */
  static void animateFadeIn(View pinView,
                            View endDrawable,
                            View transparentEndDrawable,
                            View transparentCircleView,
                            int transparentStartWidth,
                            int transparentEndWidth,
                            PinView.AnimationFinishListener animationFinishListener) {

    PropertyAnimator endDrawableAlphaAnimator = ViewLayoutUtils.createAnimation(endDrawable, ViewLayoutUtils.AnimatedProperty.ALPHA, 0, 1, ANIMATION_DURATION);
    PropertyAnimator transparentEndDrawableAlphaAnimator = ViewLayoutUtils.createAnimation(transparentEndDrawable, ViewLayoutUtils.AnimatedProperty.ALPHA, 0, 1, ANIMATION_DURATION);

    endDrawableAlphaAnimator.start2();
    // The width stage follows transparentEndDrawable's fade, not endDrawable's; both use
    // ANIMATION_DURATION.
    transparentEndDrawableAlphaAnimator.setEndListener(() -> animateWidth(pinView, transparentStartWidth, transparentEndWidth, transparentCircleView, animationFinishListener));
    transparentEndDrawableAlphaAnimator.start2();
  }

  /**
   * A null listener is accepted and ignored.
   */
  private static void notifyEnd(PinView.AnimationFinishListener animationFinishListener) {
    if (animationFinishListener != null) {
      animationFinishListener.onFinished();
    }
  }

  /**
   * Called from startDrawable's fade-end listener with the two width animators animateSwap already
   * built.
   */
  private static void completeAnimators(PropertyAnimator pinViewWidthAnimator,
                                        PropertyAnimator transparentCircleWidthAnimator) {
    pinViewWidthAnimator.start2();
    transparentCircleWidthAnimator.start2();
  }

  private static void notifyDone(PinView.AnimationFinishListener animationFinishListener) {
    if (animationFinishListener != null) {
      animationFinishListener.onFinished();
    }
  }

  private static void animateWidth(View pinView,
                                   int transparentStartWidth,
                                   int transparentEndWidth,
                                   View transparentCircleView,
                                   PinView.AnimationFinishListener animationFinishListener) {
    PropertyAnimator pinViewWidthAnimator = ViewLayoutUtils.createAnimation(pinView, ViewLayoutUtils.AnimatedProperty.WIDTH, transparentStartWidth, transparentEndWidth, ANIMATION_DURATION);
    PropertyAnimator transparentCircleWidthAnimator = ViewLayoutUtils.createAnimation(transparentCircleView, ViewLayoutUtils.AnimatedProperty.WIDTH, transparentStartWidth, transparentEndWidth, ANIMATION_DURATION);

    transparentCircleWidthAnimator.setEndListener(() -> notifyDone(animationFinishListener));

    pinViewWidthAnimator.start2();
    transparentCircleWidthAnimator.start2();
  }

  /**
   * Clears translation and sets the bottom margin to pre_screen_switch_bottom_margin. The cast
   * needs the pin's layout params to be ConstraintLayout params, otherwise it throws
   * ClassCastException.
   */
  public static void resetMargin(View pinView) {
    pinView.setTranslationY(0);
    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) pinView.getLayoutParams();
    layoutParams.bottomMargin = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.pre_screen_switch_bottom_margin);
    pinView.setLayoutParams(layoutParams);
    pinView.requestLayout();
  }
  /**
   * Same as resetMargin but with a caller-given margin in pixels; the same ConstraintLayout
   * requirement applies.
   */
  public static void setBottomMargin(View pinView, int bottomMargin) {
    pinView.setTranslationY(0);
    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) pinView.getLayoutParams();
    layoutParams.bottomMargin = bottomMargin;
    pinView.setLayoutParams(layoutParams);
    pinView.requestLayout();
  }

  /**
   * Fades a view in or out over 100 ms with its ViewPropertyAnimator. A null view, or one already
   * in the target state, gets endListener called right away; otherwise onAnimationEnd calls it
   * after setting the final visibility.
   */
  public static void setVisibleAnimated(View view, boolean visible, PropertyAnimator.EndListener endListener) {
    if (view == null) {
      if (endListener != null) endListener.onFinished();
      return;
    }

    // Cancelling first stops a fade still running on this view before its visibility is checked.
    view.animate().cancel();

    if (visible && view.getVisibility() == View.VISIBLE) {
      if (endListener != null) endListener.onFinished();
      return;
    } else if (!visible && (view.getVisibility() == View.GONE || view.getVisibility() == View.INVISIBLE)) {
      // A hide request for an INVISIBLE view still turns it into GONE.
      view.setVisibility(View.GONE);
      if (endListener != null) endListener.onFinished();
      return;
    }

    // Showing starts from alpha 0, while hiding fades from the current alpha.
    if (visible) view.setAlpha(0f);
    view.setVisibility(View.VISIBLE);

    view.animate()
        .alpha(visible ? 1f : 0f)
        .setDuration(100)
        .setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            // Alpha returns to 1 after a fade-out, so a view hidden here is opaque if other code
            // shows it later; a show started here sets alpha to 0 again.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
            view.setAlpha(1f);
            if (endListener != null) endListener.onFinished();
          }
        });
  }
}
