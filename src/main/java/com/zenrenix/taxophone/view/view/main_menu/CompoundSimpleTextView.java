package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.zenrenix.taxophone.R;

/**
 * Read-only address row: an icon for the point type, the address title and subtitle, and a
 * drag handle when the row is in the route list. Tapping it opens the address for editing.
 */
public class CompoundSimpleTextView extends AddressPresentationView {

	/** Where the row is shown: in the route list, in the address block or on the start screen. */
	public enum DisplayMode {TRACK_LIST, COMBO_ADDR, PRE_SCREEN}

	/** Whether the route belongs to the order being made or to a created one. */
	public enum WorkMode {UNCREATED_ORDER, CREATED_ORDER}

	private final View draggableView;
	private DisplayMode displayMode = DisplayMode.COMBO_ADDR;
	private WorkMode orderWorkMode = WorkMode.UNCREATED_ORDER;

	public CompoundSimpleTextView(Context context) {
		this(context, null);
	}

	public CompoundSimpleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.compound_simple_text_view, this, true);
		titleView = findViewById(R.id.compound_simple_title);
		subtitleView = findViewById(R.id.compound_simple_subtitle);
		iconView = findViewById(R.id.compound_simple_icon);
		draggableView = findViewById(R.id.compound_simple_drag);
		clickableView = findViewById(R.id.compound_simple_clickable);
	}

	public void setDisplayMode(DisplayMode displayMode) {
		this.displayMode = displayMode;
		updateDisplay();
	}

	public void setWorkMode(WorkMode workMode) {
		this.orderWorkMode = workMode;
		updateDisplay();
	}

	/** The handle by which the row is dragged in the route list. */
	public View getDraggableView() {
		return draggableView;
	}

	public void makeNotInteractable() {
		setInteractable(false);
	}

	/** Called by the start screen once it is set up: the row shows its address. */
	@Override
	public void onInit() {
		updateView();
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		clickableView.setOnClickListener(listener);
	}

	@Override
	protected void onInteractableChanged() {
		updateDisplay();
	}

	@Override
	public String getAddressTitle() {
		if (initialAddress != null && !TextUtils.isEmpty(initialAddress.getTitle())) {
			return initialAddress.getTitle();
		}
		if (address != null) {
			return address.getTitle();
		}
		return null;
	}

	@Override
	public void updateView() {
		String title = getAddressTitle();
		String subtitle = initialAddress != null ? initialAddress.getSubtitle()
				: address != null ? address.getSubtitle() : null;
		if (TextUtils.isEmpty(title)) {
			titleView.setText(addressType == AddressType.STOP ? getStopTypeString() : defaultTitle());
		} else {
			titleView.setText(title);
		}
		subtitleView.setText(subtitle);
		subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
		updateDisplay();
	}

	private String defaultTitle() {
		return getResources().getString(addressType == AddressType.DEPARTURE
				? R.string.departure_address_label : R.string.arrival_address_label);
	}

	@Override
	public void updateDisplay() {
		switch (addressType) {
			case DEPARTURE:
				iconView.setImageResource(R.drawable.ic_departure);
				break;
			case STOP:
				iconView.setImageResource(R.drawable.ic_stop);
				break;
			case ARRIVAL:
				iconView.setImageResource(R.drawable.ic_arrival);
				break;
			default:
				iconView.setImageDrawable(null);
				break;
		}
		// Only the route list reorders rows; a created order's route is reordered only while
		// the row is interactable.
		boolean draggable = displayMode == DisplayMode.TRACK_LIST
				&& (orderWorkMode == WorkMode.UNCREATED_ORDER || interactable);
		draggableView.setVisibility(draggable ? VISIBLE : GONE);
	}

	@Override
	public void refreshView() {
		updateView();
	}

	@Override
	public void onAddressChanged() {
		updateView();
	}
}
