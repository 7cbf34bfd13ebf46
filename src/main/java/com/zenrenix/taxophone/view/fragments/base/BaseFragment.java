package com.zenrenix.taxophone.view.fragments.base;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Base of the crew fragments: puts a content view into a container once and tells whether it
 * already stands there.
 */
public class BaseFragment extends Fragment {

    /** True when the view is a direct child of the container. */
    protected boolean isViewAttached(ViewGroup container, View view) {
        return container != null && view != null && view.getParent() == container;
    }

    /**
     * Makes the view the container's only child, first taking it out of any other parent.
     */
    protected void attachView(ViewGroup container, View view) {
        if (container == null || view == null) {
            return;
        }
        if (view.getParent() instanceof ViewGroup && view.getParent() != container) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.removeAllViews();
        container.addView(view);
    }
}
