/*
 * Places views into container ViewGroups found by id, either appending one view or replacing a
 * container's contents with a single view. Every path first detaches the view from its current
 * parent, because Android refuses to add a view that still has a parent. The show, attach, add and
 * showIn methods all replace contents in the same way.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import logging.ErrorLogger;

public abstract class ViewContainerActivity extends FragmentsActivity {

    protected void setViewById(int groupId, View view) {
        ViewGroup group = (ViewGroup) findViewById(groupId);
        addViewToGroup(group, view);
    }

    protected void addViewToGroup(ViewGroup group, View view) {
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }

            // Removing and then adding moves the view to the end of the group; requestLayout and
            // invalidate ask for a new layout and a redraw.
            group.removeView(view);
            group.addView(view);

            group.requestLayout();
            group.invalidate();
        }
    }

    protected void showViewInContainer(int viewId, View newView) { replaceViewById(viewId, newView); }

    protected void attachViewToContainer(int viewId, View newView) { replaceViewById(viewId, newView); }

    protected void addViewToContainer(int viewId, View newView) { replaceViewById(viewId, newView); }

    protected void showInContainer(int viewId, View newView) { replaceViewById(viewId, newView); }

    protected void clearGroup(ViewGroup group) {
        if (group.getChildCount() > 0) {
            group.removeAllViews();
        }
    }

    protected void replaceViewById(int viewId, View newView) {
        try {
            // A missing id yields null, and nothing happens. An id of a view that is not a
            // ViewGroup fails the cast, and the error is logged, not thrown.
            ViewGroup viewGroup = (ViewGroup) ViewContainerActivity.this.findViewById(viewId);
            replaceViewInGroup(viewGroup, newView);
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
        }
    }

    protected void replaceViewInGroup(ViewGroup viewGroup, View newView) {
        if (newView != null && viewGroup != null) {
            try {

                ViewParent parent = newView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(newView);
                }

                // All children are removed first, so the group ends up holding only newView; a
                // null view or group leaves it unchanged.
                viewGroup.removeAllViews();
                viewGroup.addView(newView);
            } catch (Exception e) {
                ErrorLogger.getInstance().logError(e);
            }
        }
    }

}
