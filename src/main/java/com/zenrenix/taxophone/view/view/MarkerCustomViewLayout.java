/*
 * Builds a map marker view from a configurable layout and fills its container with a supplied list
 * of image views. Calls must follow this order: setRootViewLayoutResource, then inflateCustomView,
 * then setImageViewDrawable and refreshView. Before inflation the container is null, so
 * refreshView does nothing.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.base.BaseCustomView;

import java.util.ArrayList;
import java.util.List;

public class MarkerCustomViewLayout extends BaseCustomView {

	/**
	 * Layout resource to inflate; it must be set before inflateCustomView is called.
	 */
	private int rootLayoutResource;
	private List<ImageView> imageViewList;
	private ViewGroup container;

	/**
	 * Default constructor.
	 */
	public MarkerCustomViewLayout(Context context) {
		super(context);
		this.imageViewList = new ArrayList<>();
	}

	public void inflateCustomView() {
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		layoutInflater.inflate(rootLayoutResource, this, true);
		// The inflated layout must contain marker_with_custom_view_container, otherwise container
		// stays null and refreshView does nothing.
		container = findViewById(R.id.marker_with_custom_view_container);
	}

	@Override
	public void refreshView() {
		// A null or empty list leaves the container's current children in place instead of
		// clearing them.
		if (container != null && imageViewList != null && !imageViewList.isEmpty()) {
			container.removeAllViews();
			for (ImageView imageView : imageViewList) {

				ViewParent parent = imageView.getParent();

				// A view can have only one parent, and addView throws if the image view is still
				// attached elsewhere, so it is detached first.
				if(parent != null) {
					((ViewGroup) parent).removeView(imageView);
				}
				container.addView(imageView);
			}
		}
	}

	public void setImageViewDrawable(List<ImageView> imageViewList) {
		this.imageViewList = imageViewList;
	}

	public void setRootViewLayoutResource(int layoutResource) {
		this.rootLayoutResource = layoutResource;
	}

}
