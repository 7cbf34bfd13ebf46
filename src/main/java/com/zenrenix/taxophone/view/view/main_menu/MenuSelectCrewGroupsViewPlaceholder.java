/*
 * Shows placeholder blocks while crew groups are missing, with a colour pulse on each block. The
 * layout is inflated in the constructor. startAnimations searches the placeholders container at
 * any depth for leaf views whose tag text is "placeholder", starts a pulse on each one's
 * background gradient and keeps the returned animators. stopAnimations cancels and forgets them,
 * and startAnimations calls it first, so repeated starts never stack animators.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.view.base.BaseCustomView;

import java.util.ArrayList;
import java.util.List;

public class MenuSelectCrewGroupsViewPlaceholder extends BaseCustomView {

    /**
     * Despite its name, this holds the running pulse animators, not views; stopAnimations is the
     * only place that empties it.
     */
    private final List<ValueAnimator> placeholderViews = new ArrayList<>();

    public MenuSelectCrewGroupsViewPlaceholder(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onInit() {
    }

    private void init() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_menu_select_crew_type_placeholder_view, this, true);
    }

    public void startAnimations() {
        // Animators from an earlier start are cancelled before the list is cleared.
        stopAnimations();
        final List<View> views =
                collectPlaceholders((ViewGroup) findViewById(R.id.placeholders_container));
        if (!views.isEmpty()) {
            for (View v : views) {
                final GradientDrawable backgroundGradient = ViewLayoutUtils.getBackgroundGradient(v);
                placeholderViews.add(ViewLayoutUtils.startColorPulse(getContext(), backgroundGradient, R.color.placeholder_color));
            }
        }
    }

    /**
     * Works depth first and follows child order. Nested ViewGroups are only searched, never added
     * themselves, even if they carry the tag.
     */
    private List<View> collectPlaceholders(ViewGroup parent) {
        final List<View> views = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View view = parent.getChildAt(i);
            if (view instanceof ViewGroup) {
                views.addAll(collectPlaceholders((ViewGroup)view));
            } else {
                if (view == null) {
                    continue;
                }
                final Object tag = view.getTag();
                if (tag == null) {
                    continue;
                }
                // The tag's toString is compared, so a non-String tag whose text is "placeholder"
                // also matches.
                final String viewTag = tag.toString();
                if (viewTag.equals("placeholder")) {
                    views.add(view);
                }
            }
        }

        return views;
    }

    public void stopAnimations() {
        for (ValueAnimator animator : placeholderViews) {
            if (animator != null) {
                animator.cancel();
            }
        }
        placeholderViews.clear();
    }
}
