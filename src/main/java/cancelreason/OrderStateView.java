/*
 * Shows one order's status and pickup address title. The order and bundle are only stored by their
 * setters, and nothing is drawn until updateView reads whichever of them is set. The two buttons
 * only forward taps to the listener; while no listener is set, a tap does nothing.
 */
package cancelreason;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

/**
 * State of one special transport order of a bundle: its status and pickup address, with buttons
 * for the crew's details and for checking that the crew has arrived.
 */
public class OrderStateView extends OverScrollBaseView {

	public interface OrderStateListener {
		void onCrewInfoRequested();
		void onCrewArrivalCheck();
	}

	private final TextView statusText;
	private final TextView addressText;
	@Nullable
	private JaldaToOrder order;
	@Nullable
	private OrderBundle bundle;
	private OrderStateListener listener;

	public OrderStateView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.order_state_view, this, true);
		statusText = findViewById(R.id.order_state_status);
		addressText = findViewById(R.id.order_state_address);
		findViewById(R.id.order_state_crew_info).setOnClickListener(v -> {
			if (listener != null) {
				listener.onCrewInfoRequested();
			}
		});
		findViewById(R.id.order_state_arrival_check).setOnClickListener(v -> {
			if (listener != null) {
				listener.onCrewArrivalCheck();
			}
		});
	}

	public void setListener(OrderStateListener listener) {
		this.listener = listener;
	}

	public void setJaldaToOrder(@Nullable JaldaToOrder order) {
		this.order = order;
	}

	/** The bundle the order belongs to; without an order the bundle's state is shown. */
	public void setCurrentBundle(@Nullable OrderBundle bundle) {
		this.bundle = bundle;
	}

	@Override
	public void updateView() {
		if (order == null) {
			// With no order, a bundle alone shows the status string JaldaToOrder gives for a null
			// state, and with neither the status is cleared; the address is cleared in both cases,
			// so nothing stays from an earlier order.
			statusText.setText(bundle != null ? JaldaToOrder.getStatusString(null) : null);
			addressText.setText(null);
			return;
		}
		statusText.setText(JaldaToOrder.getStatusString(order.getState()));
		// The departure address may be missing, and then the address line is cleared rather than
		// keeping an earlier title.
		AddressAfterCreating departure = order.getDepartureAddress();
		addressText.setText(departure != null ? departure.getTitle() : null);
	}
}
