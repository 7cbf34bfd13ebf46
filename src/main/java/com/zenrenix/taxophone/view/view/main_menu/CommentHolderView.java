/*
 * Shows a two-tab strip: the comment tab reads the uncreated order's comment from OrderFacade, the
 * prize tab shows a fixed text. Selecting a tab stores its index and redraws the text, and a tap
 * on the text reaches the listener only on the comment tab. hasPrize reads the current cost
 * estimate for the owner to decide whether to show the strip.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import app.order.OrderFacade;

/**
 * Strip above the crew types for a prize trip: one tab with the order comment (tapping it opens
 * the comment), one with what the prize trip means. It is shown only when the cost estimate
 * marks the trip as a prize.
 */
public class CommentHolderView extends OverScrollBaseView {

	public interface Listener {
		void onCommentPressed();
	}

	/**
	 * Index 0 is the first tab added in the constructor, the comment tab.
	 */
	private static final int TAB_COMMENT = 0;

	private final TabLayout tabs;
	private final TextView contentText;
	private Listener listener;
	private int selectedTab = TAB_COMMENT;

	public CommentHolderView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.comment_holder_view, this, true);
		tabs = findViewById(R.id.comment_holder_tabs);
		contentText = findViewById(R.id.comment_holder_content);
		tabs.addTab(tabs.newTab().setText(R.string.comment_holder_comment_tab));
		tabs.addTab(tabs.newTab().setText(R.string.comment_holder_prize_tab));
		tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Any tab other than index 0 counts as the prize tab in updateView.
				selectedTab = tab.getPosition();
				updateView();
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
		contentText.setOnClickListener(v -> {
			// On the prize tab the text is inert; the listener may be null until setListener.
			if (selectedTab == TAB_COMMENT && listener != null) {
				listener.onCommentPressed();
			}
		});
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/** True when the current cost estimate is for a prize trip. */
	public boolean hasPrize() {
		OrderPreliminaryInfo info = OrderFacade.getInstance().getPreliminaryInfo();
		return info != null && info.isPrize();
	}

	public void setSelectedTab(int index) {
		// Selecting a different tab fires onTabSelected, which stores the index and redraws;
		// reselecting the current tab redraws nothing.
		TabLayout.Tab tab = tabs.getTabAt(index);
		if (tab != null) {
			tab.select();
		}
		// Stored even when no tab exists at that index, so updateView then shows the prize text.
		selectedTab = index;
	}

	@Override
	public void updateView() {
		if (selectedTab == TAB_COMMENT) {
			UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
			String comment = order != null ? order.getComment() : null;
			// An empty or missing comment shows the hint, so the tab invites the user to write
			// one.
			if (TextUtils.isEmpty(comment)) {
				contentText.setText(R.string.menu_comment_hint);
			} else {
				contentText.setText(comment);
			}
		} else {
			contentText.setText(R.string.comment_holder_prize_info);
		}
	}

	public void onUpdate() {
		updateView();
	}
}
