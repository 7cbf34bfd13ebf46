package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

/**
 * The view a map marker is drawn from: the marker's own layout with its image layers stacked on
 * top. It is never attached to a window, so updateLayout measures and lays it out at its own size
 * before the map renders it to a bitmap.
 */
public class MarkerIconView extends FrameLayout {

    public MarkerIconView(Context context) {
        this(context, null);
    }

    public MarkerIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Replaces the content with the given layout; 0 leaves the view empty. */
    public void setRootViewLayoutResource(int layoutResource) {
        removeAllViews();
        if (layoutResource != 0) {
            LayoutInflater.from(getContext()).inflate(layoutResource, this, true);
        }
    }

    /** Stacks the image layers in order; a layer still held by another parent is moved here. */
    public void setImageViewDrawable(List<ImageView> imageViews) {
        if (imageViews == null) {
            return;
        }
        for (ImageView imageView : imageViews) {
            if (imageView == null) {
                continue;
            }
            if (imageView.getParent() instanceof ViewGroup) {
                ((ViewGroup) imageView.getParent()).removeView(imageView);
            }
            addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /** Measures the content unbounded and lays it out at the measured size. */
    public void updateLayout() {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        measure(spec, spec);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /** Readies the view for rendering off-screen: no animations left running, fully opaque. */
    public void prepareView() {
        clearAnimation();
        setAlpha(1f);
        setVisibility(View.VISIBLE);
        invalidate();
    }
}
