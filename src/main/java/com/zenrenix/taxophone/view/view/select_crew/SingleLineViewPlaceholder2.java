/*
 * Shows a single-line loading placeholder whose label background can pulse in colour. Nothing
 * starts the pulse automatically: callers use startAnimation and stopAnimation, and leaving the
 * window also stops it.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

public class SingleLineViewPlaceholder2 extends OverScrollBaseView {

    private TextView label;

    private ValueAnimator animator;

    public SingleLineViewPlaceholder2(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_state_single_line_view_placeholder2, this, true);
        findViews();
    }

    private void findViews() {
        label = findViewById(R.id.ph_line);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    public void startAnimation() {
        // Stops any running pulse first, so repeated calls never leave two animators working on
        // the same gradient.
        stopAnimation();
        animator = ViewLayoutUtils.startColorPulse(getContext(),
                ViewLayoutUtils.getBackgroundGradient(label), R.color.placeholder_color);
    }

    /**
     * Handles the case where no animator exists; the field is reset to null either way, so a later
     * start begins fresh.
     */
    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
        }
        animator = null;
    }

    @Override
    protected void onRelease() {}

}
