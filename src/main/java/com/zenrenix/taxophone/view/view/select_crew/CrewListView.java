/*
 * Keeps its own copy of the orders and, in refreshList, builds one TextView row per non-null
 * order. updateView then applies the selection highlight, single-line visibility and line limit to
 * the existing rows without rebuilding them. Each row's tag holds its order id, which is how
 * updateView finds the selected row. applyOrders compares incoming orders with the held ones and
 * rebuilds the rows only on a change. Taps and long taps on a row select it locally and then
 * report to the listener.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import java.util.ArrayList;
import java.util.List;

/**
 * Orders of a special transport bundle with their crews. Tapping an order selects it; tapping a
 * crew's name asks for the driver's details. Single-line mode shows only the status line.
 */
public class CrewListView extends OverScrollBaseView {

	public interface CrewListListener {
		void onOrderSelected(long orderId);
		void onDriverInfoRequested();
	}

	private final TextView statusText;
	private final LinearLayout ordersLayout;
	/**
	 * A copy of the caller's list, so later changes to the caller's list do not reach the rows.
	 */
	private final List<JaldaToOrder> orders = new ArrayList<>();
	@Nullable
	private CrewListListener listener;
	/**
	 * -1 stands for no selection: it matches no row unless some order has that id.
	 */
	private long selectedOrderId = -1;
	private boolean singleLine;
	private boolean compact;

	public CrewListView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.crew_list_view, this, true);
		statusText = findViewById(R.id.crew_list_status);
		ordersLayout = findViewById(R.id.crew_list_orders);
	}

	/** The screen that handles order and driver taps. */
	public void setListener(@Nullable CrewListListener listener) {
		this.listener = listener;
	}

	/**
	 * The same as setListener.
	 */
	public void setImagesClickHandler(@Nullable CrewListListener listener) {
		setListener(listener);
	}

	public void setOrders(@Nullable List<JaldaToOrder> orders) {
		// Only replaces the data. The shown rows stay as they are until refreshList runs.
		this.orders.clear();
		if (orders != null) {
			this.orders.addAll(orders);
		}
	}

	/** Takes the orders if they differ from the shown ones (by id and state); true when they did. */
	public boolean applyOrders(@Nullable List<JaldaToOrder> newOrders) {
		// A null list is handled as an empty one, so it counts as a change only when orders are
		// held.
		List<JaldaToOrder> list = newOrders != null ? newOrders : new ArrayList<>();
		// A size difference decides at once and the loop does not run. Otherwise entries are
		// compared pairwise by position until one differs. For example, held [1 new, 2 new]
		// against incoming [1 new, 2 assigned] differs at index 1. The same ids in another order
		// also count as a change.
		boolean changed = list.size() != orders.size();
		for (int i = 0; !changed && i < list.size(); i++) {
			JaldaToOrder a = list.get(i);
			JaldaToOrder b = orders.get(i);
			// A null entry on either side counts as a change.
			changed = a == null || b == null || a.getId() != b.getId() || !TextUtils.equals(a.getState(), b.getState());
		}
		if (changed) {
			setOrders(list);
			refreshList();
		}
		return changed;
	}

	public void selectOrder(long orderId) {
		selectedOrderId = orderId;
		updateView();
	}

	public void setSingleLine(boolean singleLine) {
		this.singleLine = singleLine;
		updateView();
	}

	public void setCompact(boolean compact) {
		this.compact = compact;
		updateView();
	}

	public void setStatusText(@Nullable String text) {
		statusText.setText(text);
	}

	/** Builds the rows anew from the orders. */
	public void refreshList() {
		// Rows are always rebuilt in full, never patched.
		ordersLayout.removeAllViews();
		for (JaldaToOrder order : orders) {
			// Null orders get no row, so row positions can differ from list positions. Selection
			// therefore goes by tag, not by index.
			if (order == null) {
				continue;
			}
			TextView row = new TextView(getContext());
			CrewInfo crew = order.getCrewInfo();
			String crewName = crew != null ? crew.getDriverNameIfExists() : null;
			// The row reads "status — driver name", or only the status when the crew has no driver
			// name.
			row.setText(JaldaToOrder.getStatusString(order.getState())
					+ (TextUtils.isEmpty(crewName) ? "" : " \u2014 " + crewName));
			row.setPadding(16, 16, 16, 16);
			// The long id is autoboxed into a Long tag, which is what updateView's instanceof
			// check expects.
			row.setTag(order.getId());
			row.setOnClickListener(v -> {
				// The row is highlighted here before the listener hears of it.
				selectOrder(order.getId());
				if (listener != null) {
					listener.onOrderSelected(order.getId());
				}
			});
			row.setOnLongClickListener(v -> {
				// The long tap is consumed only when there is a listener and the order has a crew.
				// Otherwise it returns false and selects nothing. The listener gets
				// onOrderSelected before onDriverInfoRequested.
				if (listener != null && order.getCrewInfo() != null) {
					selectOrder(order.getId());
					listener.onOrderSelected(order.getId());
					listener.onDriverInfoRequested();
					return true;
				}
				return false;
			});
			ordersLayout.addView(row);
		}
		// Applies the highlight and line limit to the newly built rows.
		updateView();
	}

	@Override
	public void updateView() {
		// Single-line mode hides all rows. The status text above them stays visible.
		ordersLayout.setVisibility(singleLine ? GONE : VISIBLE);
		for (int i = 0; i < ordersLayout.getChildCount(); i++) {
			TextView row = (TextView) ordersLayout.getChildAt(i);
			// The tag is unboxed and compared by value with the selected id.
			boolean selected = row.getTag() instanceof Long && (Long) row.getTag() == selectedOrderId;
			row.setSelected(selected);
			row.setBackgroundResource(selected ? R.color.secondary_accent_color : android.R.color.transparent);
			// Compact rows show one line; other rows show up to three.
			row.setMaxLines(compact ? 1 : 3);
		}
	}

	@Override
	public void refresh() {
		// A refresh rebuilds every row from the held orders.
		refreshList();
	}
}
