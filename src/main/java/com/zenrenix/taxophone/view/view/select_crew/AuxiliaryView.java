package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import java.util.Locale;

/**
 * Map panel of the order screen for a location: the point to send to the chat (CHAT) or where
 * the driver is (DRIVER_LOCATION). It shows the coordinates, a button to go to the current
 * location and a finish button that is enabled once a point is picked.
 */
public class AuxiliaryView extends OverScrollBaseView {

	public enum WorkMode {CHAT, DRIVER_LOCATION}

	public interface AuxiliaryListener {
		/** The finish button: the picked location is wanted. */
		void onLocationRequested();
		/** The current location button. */
		void updateLocationMode();
		void onHideRequested();
	}

	private final TextView titleText;
	private final TextView locationText;
	private final View currentLocationButton;
	private final View finishButton;
	private AuxiliaryListener listener;
	private WorkMode workMode = WorkMode.CHAT;
	private AccelerationView.DisplayState displayState = AccelerationView.DisplayState.HIDDEN;
	@Nullable
	private Location location;

	public AuxiliaryView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.auxiliary_view, this, true);
		titleText = findViewById(R.id.auxiliary_title);
		locationText = findViewById(R.id.auxiliary_location);
		currentLocationButton = findViewById(R.id.auxiliary_current_location);
		finishButton = findViewById(R.id.auxiliary_finish);
		currentLocationButton.setOnClickListener(v -> {
			setLocationSelected(true);
			if (listener != null) {
				listener.updateLocationMode();
			}
		});
		finishButton.setOnClickListener(v -> {
			if (listener != null) {
				listener.onLocationRequested();
			}
		});
		findViewById(R.id.auxiliary_close).setOnClickListener(v -> {
			if (listener != null) {
				listener.onHideRequested();
			}
		});
		finishButton.setEnabled(false);
	}

	public void setListener(AuxiliaryListener listener) {
		this.listener = listener;
	}

	public WorkMode getWorkMode() {
		return workMode;
	}

	/** Only the chat sends a point, so the finish button is there in CHAT mode only. */
	public void setWorkMode(WorkMode workMode) {
		this.workMode = workMode;
	}

	public void setTopBarTitle(int titleRes) {
		titleText.setText(titleRes);
	}

	public AccelerationView.DisplayState getDisplayState() {
		return displayState;
	}

	public void setDisplayState(AccelerationView.DisplayState displayState) {
		this.displayState = displayState;
	}

	public View getCurrentLocationButton() {
		return currentLocationButton;
	}

	public void setFinishButtonEnabled(boolean enabled) {
		finishButton.setEnabled(enabled);
	}

	/** Marks the current location button while the map follows the device. */
	public void setLocationSelected(boolean selected) {
		currentLocationButton.setSelected(selected);
	}

	/** The point picked on the map. */
	public void setLocation(@Nullable Location location) {
		this.location = location;
		updateView();
	}

	/** A new position of the followed object (driver or device). */
	public void updateLocation(@Nullable Location location) {
		setLocation(location);
	}

	@Override
	public void updateView() {
		finishButton.setVisibility(workMode == WorkMode.CHAT ? VISIBLE : GONE);
		locationText.setText(location != null
				? String.format(Locale.US, "%.6f, %.6f", location.getLatitude(), location.getLongitude())
				: null);
	}
}
