/*
 * Abstract base for custom views built on VtmGroupManager, adding helpers for choosing over-scroll
 * mode and for running one-off background tasks.
 */
package com.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseCustomView extends VtmGroupManager {

	public BaseCustomView(Context context) {
		super(context);
	}

	public BaseCustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void configureOverScroll(View view) {
		if(view != null) {
			// API levels above R (30) get OVER_SCROLL_ALWAYS, while R and below get
			// OVER_SCROLL_NEVER; a null view is ignored.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
				view.setOverScrollMode(OVER_SCROLL_ALWAYS);
			} else {
				view.setOverScrollMode(OVER_SCROLL_NEVER);
			}
		}
	}

	/**
	 * Each call creates a new single-thread executor and shuts it down, so the task still runs and
	 * the thread is then released; a null task is ignored.
	 */
	protected void runInBackground(Runnable task) {
		if(task != null) {
			ExecutorService executor = Executors.newSingleThreadExecutor();
			executor.execute(task);
			executor.shutdown();
		}
	}
}
