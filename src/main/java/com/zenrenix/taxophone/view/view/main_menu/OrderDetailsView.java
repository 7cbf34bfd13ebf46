/*
 * Builds the order estimate panel by inflating a fixed layout into itself and keeping its four
 * text views. It refills them from the OrderFacade singleton whenever updateView or updateInfo
 * runs. The back button and handleBackPressed both route to one optional listener.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.utils.DateUtils;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import java.util.Locale;

import app.order.OrderFacade;
import time.TimeProvider;

/**
 * Details of the order being made, from the cost estimate for the chosen crew type: the cost
 * (and the crossed-out one before a discount), when a car can come, and the cashback.
 */
public class OrderDetailsView extends OverScrollBaseView {

	public interface OrderDetailsListener {
		void onBack();
	}

	private final TextView costText;
	private final TextView crossedCostText;
	private final TextView arrivalText;
	private final TextView cashbackText;
	private OrderDetailsListener listener;

	public OrderDetailsView(Context context) {
		super(context);
		// Inflating with attachToRoot true adds the layout's views under this view, so the
		// findViewById calls below can find them.
		LayoutInflater.from(context).inflate(R.layout.order_details_view, this, true);
		costText = findViewById(R.id.order_details_cost);
		crossedCostText = findViewById(R.id.order_details_crossed_cost);
		arrivalText = findViewById(R.id.order_details_arrival);
		cashbackText = findViewById(R.id.order_details_cashback);
		findViewById(R.id.order_details_back).setOnClickListener(v -> onBackClick());
	}

	public void setListener(OrderDetailsListener listener) {
		this.listener = listener;
	}

	/** Takes the current estimate again. */
	public void updateInfo() {
		updateView();
	}

	@Override
	public void updateView() {
		OrderPreliminaryInfo info = OrderFacade.getInstance().getPreliminaryInfo();
		OrderPreliminaryInfo.Cost cost = info != null ? info.getCostForSelectedCrewGroup() : null;
		// With no estimate, or no cost for the selected crew group, all texts are cleared and the
		// crossed cost and cashback are hidden, so stale numbers do not stay on screen.
		if (cost == null) {
			costText.setText(null);
			crossedCostText.setVisibility(GONE);
			arrivalText.setText(null);
			cashbackText.setVisibility(GONE);
			return;
		}
		// Two decimals in the device locale: a cost of 12.5 shows as 12.50, or as 12,50 where the
		// locale uses a decimal comma.
		costText.setText(String.format(Locale.getDefault(), "%.2f", cost.getCost()));
		crossedCostText.setVisibility(cost.isCrossedSumExists() ? VISIBLE : GONE);
		crossedCostText.setText(String.format(Locale.getDefault(), "%.2f", cost.getCrossedSum()));
		TimeProvider time = TimeProvider.getInstance();
		arrivalText.setText(time.formatDate(time.toLocal(DateUtils.parseDate(cost.getEstimatedSourceTime())), false));
		String cashback = cost.getDiscountInfo() != null ? cost.getDiscountInfo().getCashbackText() : null;
		// A null discount, or an empty or null cashback text, hides the cashback row.
		cashbackText.setVisibility(TextUtils.isEmpty(cashback) ? GONE : VISIBLE);
		cashbackText.setText(cashback);
	}

	public void onBackClick() {
		if (listener != null) {
			listener.onBack();
		}
	}

	/**
	 * Returns false while the panel is not displayed, so the caller handles back itself; otherwise
	 * it consumes the press, even when no listener is set.
	 */
	public boolean handleBackPressed() {
		if (!isDisplayed()) {
			return false;
		}
		onBackClick();
		return true;
	}
}
