/*
 * Routes the three buttons' clicks to a listener or a separate call handler and keeps the mode
 * button's label in step with displayType. The mode button's action is chosen from displayType at
 * click time: ORDER asks for the attributes, ATTRS for the state mode. setDisplayType only stores
 * the field, so updateView must follow for the label to match, and updateView also re-reads from
 * JaldaToOrderManager whether cancel is enabled.
 */
package com.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import app.melmeza.JaldaToOrderManager;

/**
 * Bottom buttons of the special transport status screen: call the driver, switch between the
 * orders and their attributes, and cancel (or close) the bundle.
 */
public class JaldaToBottomView extends OverScrollBaseView {

	public enum DisplayType {ORDER, ATTRS}

	public interface BottomViewListener {
		void onCancelRequested();
		void showAttrsState();
		void showStateMode();
	}

	private final Button callDriverButton;
	private final Button cancelButton;
	private final Button modeButton;
	private DisplayType displayType = DisplayType.ORDER;
	private BottomViewListener listener;
	@Nullable
	private View.OnClickListener callDriverClickHandler;

	public JaldaToBottomView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.jalda_to_bottom_view, this, true);
		callDriverButton = findViewById(R.id.jalda_to_bottom_call_driver);
		cancelButton = findViewById(R.id.jalda_to_bottom_cancel);
		modeButton = findViewById(R.id.jalda_to_bottom_mode);
		// The handler is read at click time, so it can be set or cleared at any point; with none
		// set, the click does nothing.
		callDriverButton.setOnClickListener(v -> {
			if (callDriverClickHandler != null) {
				callDriverClickHandler.onClick(v);
			}
		});
		cancelButton.setOnClickListener(v -> {
			if (listener != null) {
				listener.onCancelRequested();
			}
		});
		modeButton.setOnClickListener(v -> {
			// Clicks before setListener are dropped.
			if (listener == null) {
				return;
			}
			if (displayType == DisplayType.ORDER) {
				listener.showAttrsState();
			} else {
				listener.showStateMode();
			}
		});
	}

	public void setListener(BottomViewListener listener) {
		this.listener = listener;
	}

	public void setDisplayType(DisplayType displayType) {
		this.displayType = displayType;
	}

	public void setCallDriverClickHandler(@Nullable View.OnClickListener handler) {
		this.callDriverClickHandler = handler;
	}

	public void setDriverCallEnableState(boolean enabled) {
		callDriverButton.setEnabled(enabled);
	}

	public void setCancelButtonText(int textRes) {
		cancelButton.setText(textRes);
	}

	/** A bundle can be cancelled while its manager has one in progress. */
	public boolean isCancelEnabled() {
		// Checks the manager again, since it may have stopped being active after the last
		// updateView enabled the button.
		return cancelButton.isEnabled() && JaldaToOrderManager.getInstance().isActive();
	}

	@Override
	public void updateView() {
		// The label names the other view: in ORDER it offers the attributes, in ATTRS the orders.
		modeButton.setText(displayType == DisplayType.ORDER ? R.string.jalda_to_bottom_show_attrs : R.string.jalda_to_bottom_show_orders);
		cancelButton.setEnabled(JaldaToOrderManager.getInstance().isActive());
	}
}
