/*
 * Shows a single-line loading placeholder whose label background pulses in colour. The pulse
 * starts as soon as the view is constructed and is cancelled when the view leaves its window. The
 * animator is kept in a field so that it can be cancelled later.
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

public class SingleLineViewPlaceholder extends OverScrollBaseView {

    private TextView label;

    private ValueAnimator animator;

    public SingleLineViewPlaceholder(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_state_single_line_view_placeholder, this, true);
        findViews();
        startAnimation();
    }

    private void findViews() {
        label = findViewById(R.id.ph_line);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the pulse before the superclass detach runs, so no animator is left running for
        // a view that is off its window.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    private void startAnimation() {
        // Cancels any previous pulse first, so only one animator drives the label's gradient at a
        // time.
        stopAnimation();
        animator = ViewLayoutUtils.startColorPulse(getContext(),
                ViewLayoutUtils.getBackgroundGradient(label), R.color.placeholder_color);
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
        }
        animator = null;
    }

    @Override
    protected void onRelease() {}

}
