package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

/**
 * Page of the order menu pager. The pager starts all pages when the menu opens and finishes them
 * when it closes; a started page is active and handles back.
 */
public abstract class MenuPageItem extends OverScrollBaseView {

	private boolean started;

	public MenuPageItem(Context context) {
		super(context);
	}

	public MenuPageItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The menu opened: the page works and shows the current data. */
	public void start() {
		started = true;
		setActive(true);
		refresh();
	}

	/** The menu closed. */
	public void finish() {
		started = false;
		setActive(false);
	}

	/** Back is the page's only while it is started and shown. */
	protected boolean isBackAllowed() {
		return started && isActive() && isShown();
	}

	/** Stops a list that leaves the window and drops its recycled rows. */
	protected void releaseRecycler(@Nullable RecyclerView recyclerView) {
		if (recyclerView != null) {
			recyclerView.stopScroll();
			recyclerView.getRecycledViewPool().clear();
		}
	}
}
