/*
 * Draws one destination of the order being made, read from OrderFacade's uncreated order at the
 * row's arrivalIndex, and hands taps on its title, entrance, delete, add and round-trip controls
 * to listeners the owner sets. updateView pulls everything it shows from the shared order on each
 * call, so the row holds no copy of the address and must be refreshed after the order changes.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import app.favorite.model.RoutePointType;
import app.order.OrderFacade;

/**
 * One point of the order's route in the address block: its title, the entrance, and buttons to
 * delete it, add a point after it, or make the trip a round trip (last point only).
 */
public class AddressView extends OverScrollBaseView {

	private final TextView titleText;
	private final TextView entranceText;
	private final View deleteButton;
	private final View addButton;
	private final View thereAndBackButton;
	private final ProgressBar loadingIndicator;
	/**
	 * Decides whether the entrance line may appear; only ARRIVAL rows show it.
	 */
	private RoutePointType displayingType = RoutePointType.ARRIVAL;
	/**
	 * Zero-based index into the order's destinations, not counting the pickup.
	 */
	private int arrivalIndex;

	public AddressView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.address_view, this, true);
		titleText = findViewById(R.id.address_view_title);
		entranceText = findViewById(R.id.address_view_entrance);
		deleteButton = findViewById(R.id.address_view_delete);
		addButton = findViewById(R.id.address_view_add);
		thereAndBackButton = findViewById(R.id.address_view_there_and_back);
		loadingIndicator = findViewById(R.id.address_view_loading);
		// Fills the widgets at once, so a new row shows the first destination or the placeholder
		// title.
		updateView();
	}

	/**
	 * Does not redraw; the new type takes effect at the next updateView.
	 */
	public void setDisplayingType(RoutePointType displayingType) {
		this.displayingType = displayingType;
	}

	/** Which destination (0 is the first after the pickup) the row shows. */
	public void setArrivalIndex(int arrivalIndex) {
		this.arrivalIndex = arrivalIndex;
		updateView();
	}

	public void setOnAddressClickListener(@Nullable OnClickListener listener) {
		titleText.setOnClickListener(listener);
	}

	public void setOnEntranceClickListener(@Nullable OnClickListener listener) {
		entranceText.setOnClickListener(listener);
	}

	public void setDeleteAddressClickListener(@Nullable OnClickListener listener) {
		deleteButton.setOnClickListener(listener);
	}

	public void setOnAddAddressClickListener(@Nullable OnClickListener listener) {
		addButton.setOnClickListener(listener);
	}

	public void setOnThereAndBackClickHandler(@Nullable OnClickListener listener) {
		thereAndBackButton.setOnClickListener(listener);
	}

	public void setLoadingIndicator(boolean loading) {
		loadingIndicator.setVisibility(loading ? VISIBLE : GONE);
	}

	/** Only the last destination, with a pickup set, can close the route back to the pickup. */
	public boolean isRoundTripAllowed() {
		// With three destinations the count is 3, so only the row with arrivalIndex 2 passes the
		// check; with no order or no pickup the button stays hidden.
		UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
		return order != null && order.getDepartureAddress() != null
				&& arrivalIndex == order.getDestinationAddressesCount() - 1;
	}

	@Override
	public void updateView() {
		UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
		// With no order yet the row falls back to the placeholder title and hides the entrance.
		AddressBeforeCreating address = order != null ? order.getDestinationAddressAtIndex(arrivalIndex) : null;
		String title = address != null ? address.getTitle() : null;
		// An empty or missing title shows the arrival label, so the row is never blank.
		titleText.setText(TextUtils.isEmpty(title) ? getResources().getString(R.string.arrival_address_label) : title);
		String entrance = address != null ? address.getEntranceNumber() : null;
		// The entrance shows only for an ARRIVAL row whose address has a non-empty entrance
		// number.
		entranceText.setVisibility(displayingType == RoutePointType.ARRIVAL && !TextUtils.isEmpty(entrance) ? VISIBLE : GONE);
		entranceText.setText(entrance);
		thereAndBackButton.setVisibility(isRoundTripAllowed() ? VISIBLE : GONE);
	}
}
