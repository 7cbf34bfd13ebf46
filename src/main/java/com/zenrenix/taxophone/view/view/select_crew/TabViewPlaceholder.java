/*
 * Shows a placeholder for a row of three tabs, each a label whose background can pulse in colour.
 * Callers start and stop the pulses with startAnimations and stopAnimations, and detaching from
 * the window also stops them. The animators are kept in one list so all three can be cancelled
 * together.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import java.util.ArrayList;
import java.util.List;

public class TabViewPlaceholder extends OverScrollBaseView {

    private TextView tabView1;
    private TextView tabView2;
    private TextView tabView3;

    /**
     * Holds the animators of the current run; starting always clears it first, so it never holds
     * more than three.
     */
    private final List<ValueAnimator> animators = new ArrayList<>();

    public TabViewPlaceholder(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_tab_view_placeholder, this, true);
        findViews();
    }

    private void findViews() {
        tabView1 = findViewById(R.id.tab00);
        tabView2 = findViewById(R.id.tab01);
        tabView3 = findViewById(R.id.tab02);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimations();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onRelease() {}

    /**
     * Stops the previous run before adding anything, then starts one pulse per tab label in the
     * order tab00, tab01, tab02.
     */
    public void startAnimations() {
        stopAnimations();

        animators.add(ViewLayoutUtils.startColorPulse(getContext(),
                ViewLayoutUtils.getBackgroundGradient(tabView1), R.color.placeholder_color));
        animators.add(ViewLayoutUtils.startColorPulse(getContext(),
                ViewLayoutUtils.getBackgroundGradient(tabView2), R.color.placeholder_color));
        animators.add(ViewLayoutUtils.startColorPulse(getContext(),
                ViewLayoutUtils.getBackgroundGradient(tabView3), R.color.placeholder_color));
    }

    /**
     * Cancels each non-null animator, then empties the list even when it was already empty, so the
     * next start begins from an empty list.
     */
    public void stopAnimations() {
        if (!CollectionUtils.isEmpty(animators)) {
            for (ValueAnimator animator : animators) {
                if (animator != null) {
                    animator.cancel();
                }
            }
        }
        animators.clear();
    }
}
