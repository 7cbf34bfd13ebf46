/*
 * Shows the driver and car of the crew assigned to the special transport order held by
 * JaldaToOrderManager. Each updateView re-reads that order, and when there is no order or no crew
 * yet both texts are cleared.
 */
package cancelreason;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import app.melmeza.JaldaToOrderManager;

/** The crew of the current special transport order: driver, car and plate, once one is assigned. */
public class CrewStateView extends OverScrollBaseView {

	private final TextView driverText;
	private final TextView carText;

	public CrewStateView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.crew_state_view, this, true);
		driverText = findViewById(R.id.crew_state_driver);
		carText = findViewById(R.id.crew_state_car);
	}

	public void refreshState() {
		JaldaToOrder order = JaldaToOrderManager.getInstance().getJaldaToOrder();
		CrewInfo crew = order != null ? order.getCrewInfo() : null;
		if (crew == null) {
			resetState();
			return;
		}
		driverText.setText(crew.getDriverNameIfExists());
		// Each part gets a trailing space only when it is non-empty, so a missing part leaves no
		// double gap, and trim drops the last space: mark "Kia", no model and number "A123" give
		// "Kia A123".
		String car = (TextUtils.isEmpty(crew.getCarMark()) ? "" : crew.getCarMark() + " ")
				+ (TextUtils.isEmpty(crew.getCarModel()) ? "" : crew.getCarModel() + " ")
				+ (TextUtils.isEmpty(crew.getCarNumber()) ? "" : crew.getCarNumber());
		carText.setText(car.trim());
	}

	public void resetState() {
		driverText.setText(null);
		carText.setText(null);
	}

	@Override
	public void updateView() {
		// The shared order is re-read here, so the view shows whatever the manager holds at that
		// moment.
		refreshState();
	}
}
