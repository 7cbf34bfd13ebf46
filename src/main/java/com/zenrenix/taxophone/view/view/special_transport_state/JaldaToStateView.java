/*
 * Shows a title for the current display type and the status text of the order held by
 * JaldaToOrderManager. setDisplayType and updateView both redraw through refreshState, while
 * resetState clears both texts and returns to ORDER without redrawing.
 */
package com.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import app.melmeza.JaldaToOrderManager;

/**
 * Header of the special transport status screen: what is shown (orders or attributes) and the
 * state of the current order.
 */
public class JaldaToStateView extends OverScrollBaseView {

	private final TextView titleText;
	private final TextView progressText;
	private JaldaToBottomView.DisplayType displayType = JaldaToBottomView.DisplayType.ORDER;

	public JaldaToStateView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.jalda_to_state_view, this, true);
		titleText = findViewById(R.id.jalda_to_state_title);
		progressText = findViewById(R.id.jalda_to_state_progress);
	}

	public void setDisplayType(JaldaToBottomView.DisplayType displayType) {
		this.displayType = displayType;
		refreshState();
	}

	/** Reads the current order's state again. */
	public void refreshState() {
		// Uses the bottom view's strings: ORDER gives the "show orders" text, the opposite of the
		// bottom button's label in the same mode.
		titleText.setText(displayType == JaldaToBottomView.DisplayType.ORDER
				? R.string.jalda_to_bottom_show_orders : R.string.jalda_to_bottom_show_attrs);
		JaldaToOrder order = JaldaToOrderManager.getInstance().getJaldaToOrder();
		// With no current order the progress text is cleared.
		progressText.setText(order != null ? JaldaToOrder.getStatusString(order.getState()) : null);
	}

	public void resetState() {
		displayType = JaldaToBottomView.DisplayType.ORDER;
		progressText.setText(null);
		titleText.setText(null);
	}

	@Override
	public void updateView() {
		refreshState();
	}
}
