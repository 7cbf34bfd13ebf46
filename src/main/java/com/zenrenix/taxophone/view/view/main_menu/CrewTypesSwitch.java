package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

/**
 * Switch between the groups of crew types on the main screen: usual cars, route buses and special
 * transport. A group without types is not offered. Collapsed, only the selected group shows;
 * tapping it opens the others.
 */
public class CrewTypesSwitch extends OverScrollBaseView {

	public enum Mode {AUTO, BUS, SPECIAL}

	public interface CrewTypeSelectListener {
		void onCrewTypeChanged(Mode mode);
	}

	private Mode selection = Mode.AUTO;
	private boolean showUsual = true;
	private boolean showBus;
	private boolean showSpec;
	private boolean collapsed;
	private CrewTypeSelectListener listener;

	private TextView usualButton;
	private TextView busButton;
	private TextView specButton;

	public CrewTypesSwitch(Context context) {
		super(context);
		init();
	}

	public CrewTypesSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.crew_types_switch, this, true);
		usualButton = findViewById(R.id.crew_types_switch_usual);
		busButton = findViewById(R.id.crew_types_switch_bus);
		specButton = findViewById(R.id.crew_types_switch_spec);
		usualButton.setOnClickListener(v -> onModeClick(Mode.AUTO));
		busButton.setOnClickListener(v -> onModeClick(Mode.BUS));
		specButton.setOnClickListener(v -> onModeClick(Mode.SPECIAL));
		refreshViews();
	}

	private void onModeClick(Mode mode) {
		if (collapsed) {
			collapsed = false;
			refreshSwitch();
			return;
		}
		if (mode != selection) {
			switchTo(mode);
		}
	}

	public void setListener(CrewTypeSelectListener listener) {
		this.listener = listener;
	}

	/** Selects the group without telling the listener. */
	public void setSelection(Mode selection) {
		this.selection = selection != null ? selection : Mode.AUTO;
	}

	/** Selects the group and tells the listener. */
	public void switchTo(Mode mode) {
		setSelection(mode);
		refreshSwitch();
		if (listener != null) {
			listener.onCrewTypeChanged(selection);
		}
	}

	public void setShowUsual(boolean showUsual) {
		this.showUsual = showUsual;
	}

	public void setShowBus(boolean showBus) {
		this.showBus = showBus;
	}

	public void setShowSpec(boolean showSpec) {
		this.showSpec = showSpec;
	}

	public void collapse() {
		collapsed = true;
		refreshSwitch();
	}

	/** Back to usual cars, with every offered group shown. */
	public void resetViews() {
		selection = Mode.AUTO;
		collapsed = false;
		refreshSwitch();
	}

	/** A route restored from the saved state is a bus route: the bus group is selected. */
	public void applyPendingRoute() {
		if (showBus) {
			setSelection(Mode.BUS);
			refreshSwitch();
		}
	}

	@Override
	public void refreshViews() {
		refreshSwitch();
	}

	public void refreshSwitch() {
		bind(usualButton, Mode.AUTO, showUsual);
		bind(busButton, Mode.BUS, showBus);
		bind(specButton, Mode.SPECIAL, showSpec);
	}

	private void bind(TextView button, Mode mode, boolean offered) {
		boolean selected = mode == selection;
		button.setSelected(selected);
		button.setVisibility(offered && (!collapsed || selected) ? VISIBLE : GONE);
	}
}
