/*
 * Linear layout manager that catches an IndexOutOfBoundsException thrown while laying out children
 * and reports it to ErrorLogger instead of letting it crash the app.
 */
package com.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import logging.ErrorLogger;

public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context) {
        super(context);
    }

    public CustomLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // When the exception is caught, the rest of that layout pass is skipped and the exception
        // is logged, not rethrown.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            ErrorLogger.getInstance().logException(e);
        }
    }
}
