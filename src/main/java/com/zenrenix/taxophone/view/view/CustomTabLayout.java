/*
 * Holds the titles and the selected index as state; setTabTitles only stores them. onViewReady
 * rebuilds one equal-width TextView per title and styles them. A tap goes through select, which
 * restyles the tabs before telling the listener. updateView paints each tab by comparing its
 * position with selectedIndex.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

/**
 * Row of rounded filter tabs (e.g. finished / canceled orders). One tab is selected at a time;
 * the listener hears the index of the tab tapped.
 */
public class CustomTabLayout extends OverScrollBaseView {

	public interface ClickListener {
		void onTabClicked(int index);
	}

	private final LinearLayout tabsLayout;
	private String[] titles = new String[0];
	private int selectedIndex;
	@Nullable
	private ClickListener listener;

	public CustomTabLayout(Context context) {
		this(context, null);
	}

	public CustomTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		tabsLayout = new LinearLayout(context);
		tabsLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setListener(@Nullable ClickListener listener) {
		this.listener = listener;
	}

	public void setTabTitles(String[] titles) {
		this.titles = titles != null ? titles : new String[0];
		// A selection past the new end goes back to the first tab. For example, index 2 with two
		// titles becomes 0. An empty list also leaves 0, which matches no tab.
		if (selectedIndex >= this.titles.length) {
			selectedIndex = 0;
		}
	}

	/** Builds the tabs from the titles. */
	@Override
	public void onViewReady() {
		tabsLayout.removeAllViews();
		for (int i = 0; i < titles.length; i++) {
			final int index = i;
			TextView tab = new TextView(getContext());
			tab.setText(titles[i]);
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(24, 12, 24, 12);
			tab.setOnClickListener(v -> select(index));
			// Width 0 with weight 1 shares the row equally among the tabs.
			tabsLayout.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		}
		updateView();
	}

	private void select(int index) {
		// The listener hears the index even when the tab was already selected.
		selectedIndex = index;
		updateView();
		if (listener != null) {
			listener.onTabClicked(index);
		}
	}

	@Override
	public void updateView() {
		// The loop runs over the tabs actually built, so before onViewReady it changes nothing.
		for (int i = 0; i < tabsLayout.getChildCount(); i++) {
			TextView tab = (TextView) tabsLayout.getChildAt(i);
			boolean selected = i == selectedIndex;
			tab.setSelected(selected);
			tab.setBackgroundResource(selected ? R.drawable.chip_selected_background : R.drawable.chip_unselected_background);
			tab.setTextColor(ContextCompat.getColor(getContext(), selected ? R.color.accent_button_text_color : R.color.primary_text_color));
		}
	}
}
