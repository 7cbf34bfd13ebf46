package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import java.util.Collections;
import java.util.List;

import model.CrewState;
import store.AnalyticsStore;

/**
 * Second panel of the order screen that asks whether to cancel the order, for one of the operator's
 * reasons, or to look for another car: it remembers the crew state it was opened in, so the screen
 * knows what the cancel undoes (a search, an availability check, an assigned crew).
 */
public class SecondaryPanelView extends OverScrollBaseView {

	public interface SecondaryPanelListener {
		void onCancelOrderClicked();

		/** The client cancels the order for this reason (null: the operator offers none). */
		void onCancelReasonSelected(@Nullable OrderCancelReason reason);
	}

	public interface StateListener {
		void onPanelClosed();
	}

	private final TextView titleText;
	private AccelerationView.DisplayState displayState = AccelerationView.DisplayState.HIDDEN;
	@Nullable
	private CrewState cancelState;
	private SecondaryPanelListener listener;
	private StateListener closeListener;

	public SecondaryPanelView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.secondary_panel_view, this, true);
		titleText = findViewById(R.id.secondary_panel_title);
		findViewById(R.id.secondary_panel_cancel_order).setOnClickListener(v -> {
			if (listener != null) {
				listener.onCancelOrderClicked();
			}
		});
		findViewById(R.id.secondary_panel_close).setOnClickListener(v -> hide());
	}

	public void setListener(SecondaryPanelListener listener) {
		this.listener = listener;
	}

	public void setViewCloseListener(StateListener closeListener) {
		this.closeListener = closeListener;
	}

	public AccelerationView.DisplayState getDisplayState() {
		return displayState;
	}

	public void setDisplayState(AccelerationView.DisplayState displayState) {
		this.displayState = displayState;
	}

	@Nullable
	public CrewState getCancelState() {
		return cancelState;
	}

	/** The state the order is in when the panel opens; the title follows it. */
	public void setCancelState(@Nullable CrewState cancelState) {
		this.cancelState = cancelState;
		boolean searching = cancelState == CrewState.AUTO_SEARCH || cancelState == CrewState.AUTO_SEARCH_FOR_EXISTING_ORDER
				|| cancelState == CrewState.CHECKING_CREW_AVAILABILITY
				|| cancelState == CrewState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER;
		titleText.setText(searching ? R.string.secondary_panel_stop_search : R.string.secondary_panel_cancel_order);
		showReasons();
	}

	/** One button for each of the operator's cancel reasons, or a plain confirmation when there are none. */
	private void showReasons() {
		LinearLayout reasonsView = findViewById(R.id.secondary_panel_reasons);
		reasonsView.removeAllViews();
		List<OrderCancelReason> reasons = AnalyticsStore.getInstance().getCancelReasons();
		for (OrderCancelReason reason : reasons.isEmpty() ? Collections.<OrderCancelReason>singletonList(null) : reasons) {
			Button button = new Button(getContext());
			button.setText(reason != null ? reason.getName() : getContext().getString(R.string.secondary_panel_confirm));
			button.setOnClickListener(v -> {
				if (listener != null) {
					listener.onCancelReasonSelected(reason);
				}
			});
			reasonsView.addView(button);
		}
	}

	/** Space kept under the panel, e.g. for the keyboard while it is open. */
	public void setMargin(int margin) {
		if (getLayoutParams() instanceof MarginLayoutParams) {
			((MarginLayoutParams) getLayoutParams()).bottomMargin = margin;
			requestLayout();
		}
	}

	/** Closes the panel and forgets the state it was opened in; the screen hears of it when the panel was shown. */
	public void hide() {
		boolean shown = displayState == AccelerationView.DisplayState.VISIBLE;
		displayState = AccelerationView.DisplayState.HIDDEN;
		cancelState = null;
		setVisibility(GONE);
		if (closeListener != null && shown) {
			closeListener.onPanelClosed();
		}
	}
}
