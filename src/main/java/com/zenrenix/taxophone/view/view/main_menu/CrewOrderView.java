/*
 * Shows the pickup and destination titles of OrderFacade's uncreated order and passes taps on
 * them, and on the order button, to the listener. displayingType records which address is being
 * picked and marks its text as selected; back moves the pick from destination to pickup. The crews
 * container is shown or hidden by the order type.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import app.order.OrderFacade;
import menutypes.AddressDisplayType;

/**
 * Order panel of the main screen: the pickup and destination of the order being made, the place
 * for the crew types, and the order button. The address being picked on the map is marked.
 */
public class CrewOrderView extends OverScrollBaseView implements OrderTypeView {

	public interface CrewOrderListener {
		void showDepartureAddressSelection();
		void showArrivalAddressSelection();
		void onCreateOrderRequested();
	}

	private final TextView departureText;
	private final TextView arrivalText;
	private final View crewsContainer;
	private CrewOrderListener listener;
	/**
	 * Picking starts at the pickup address.
	 */
	private AddressDisplayType displayingType = AddressDisplayType.SELECTING_DEPARTURE_ADDRESS;

	public CrewOrderView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.crew_order_view, this, true);
		departureText = findViewById(R.id.crew_order_departure);
		arrivalText = findViewById(R.id.crew_order_arrival);
		crewsContainer = findViewById(R.id.crew_order_crews_container);
		departureText.setOnClickListener(v -> {
			if (listener != null) {
				listener.showDepartureAddressSelection();
			}
		});
		arrivalText.setOnClickListener(v -> {
			if (listener != null) {
				listener.showArrivalAddressSelection();
			}
		});
		// The button is found once here and not kept in a field; only its tap is used.
		findViewById(R.id.crew_order_button).setOnClickListener(v -> {
			if (listener != null) {
				listener.onCreateOrderRequested();
			}
		});
	}

	public void setListener(CrewOrderListener listener) {
		this.listener = listener;
	}

	public void setDisplayingType(AddressDisplayType displayingType) {
		this.displayingType = displayingType;
		// Redraws at once so the selected mark follows the new type.
		updateView();
	}

	/** Special transport orders come without the crews of the taxi order. */
	@Override
	public void setWorkMode(OrderType orderType) {
		// Any order type other than SIMPLE_ORDERS hides the crews container.
		setCrewsVisible(orderType == OrderType.SIMPLE_ORDERS);
	}

	public void setCrewsVisible(boolean visible) {
		crewsContainer.setVisibility(visible ? VISIBLE : GONE);
	}

	@Override
	public void updateView() {
		UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
		AddressBeforeCreating departure = order != null ? order.getDepartureAddress() : null;
		AddressBeforeCreating arrival = order != null ? order.getDestinationAddress() : null;
		// With no order or no address the text is cleared rather than left from before.
		departureText.setText(departure != null ? departure.getTitle() : null);
		arrivalText.setText(arrival != null ? arrival.getTitle() : null);
		// At most one of the two texts is marked; any other display type marks neither.
		departureText.setSelected(displayingType == AddressDisplayType.SELECTING_DEPARTURE_ADDRESS);
		arrivalText.setSelected(displayingType == AddressDisplayType.SELECTING_ARRIVAL_ADDRESS);
	}

	/** Back while the destination is being picked returns to the pickup. */
	public boolean handleBack() {
		// Only a shown view that is picking the destination takes back; after it the pickup is
		// picked again and the listener opens its selection.
		if (isDisplayed() && displayingType == AddressDisplayType.SELECTING_ARRIVAL_ADDRESS) {
			setDisplayingType(AddressDisplayType.SELECTING_DEPARTURE_ADDRESS);
			if (listener != null) {
				listener.showDepartureAddressSelection();
			}
			return true;
		}
		return false;
	}
}
