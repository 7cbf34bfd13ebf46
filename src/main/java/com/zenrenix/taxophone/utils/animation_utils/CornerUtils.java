package com.zenrenix.taxophone.utils.animation_utils;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Rounds the top corners of a panel: its outline becomes a rectangle with the given radius at the
 * top (the bottom corners are drawn past the view's bottom edge), and the content is clipped to it.
 */
public abstract class CornerUtils {

    public static void setCornerRadius(View view, int radius) {
        if (view == null) {
            return;
        }
        final int r = Math.max(0, radius);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View target, Outline outline) {
                outline.setRoundRect(0, 0, target.getWidth(), target.getHeight() + r, r);
            }
        });
        view.setClipToOutline(r > 0);
        view.invalidateOutline();
    }
}
