/*
 * Shows a switch for the combined order and the current crew type's explanation under it, both
 * read from CrewTypeRepository by refreshState. Only a press by the user or an explicit reset
 * reaches the listener; setting the switch from stored state stays silent.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import app.settings.CrewTypeRepository;

/**
 * Footer switch for a combined order (sharing the car with other clients), with the crew type's
 * explanation of it. The listener hears the client's choice.
 */
public class CombinedControlView extends OverScrollBaseView {

	public interface CombinedControlListener {
		void onCombinedOptionChanged(boolean combinedOrder);
	}

	private final CompoundButton combinedSwitch;
	private final TextView descriptionText;
	@Nullable
	private CombinedControlListener listener;

	public CombinedControlView(Context context) {
		this(context, null);
	}

	public CombinedControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.combined_control_view, this, true);
		combinedSwitch = findViewById(R.id.combined_control_switch);
		descriptionText = findViewById(R.id.combined_control_description);
		// The isPressed check keeps the setChecked in refreshState and reset from firing this
		// callback, so only the user's tap is reported here.
		combinedSwitch.setOnCheckedChangeListener((button, checked) -> {
			if (button.isPressed() && listener != null) {
				listener.onCombinedOptionChanged(checked);
			}
		});
	}

	public void setListener(@Nullable CombinedControlListener listener) {
		this.listener = listener;
	}

	/** Shows the stored choice and the current crew type's explanation. */
	public void refreshState() {
		CrewTypeRepository repository = CrewTypeRepository.getInstance();
		// The switch state comes from the stored setting, not from the last tap.
		combinedSwitch.setChecked(repository.isCombinedOrdersEnabled());
		CrewType crewType = repository.getCurrentCrewType();
		String description = crewType != null ? crewType.getCombinedOrdersClientDescription() : null;
		descriptionText.setText(description);
		// With no crew type or no explanation the text is hidden instead of left empty.
		descriptionText.setVisibility(TextUtils.isEmpty(description) ? GONE : VISIBLE);
	}

	/** The choice goes back to a usual order. */
	public void reset() {
		// This setChecked is not a press, so the listener is told directly below.
		combinedSwitch.setChecked(false);
		if (listener != null) {
			listener.onCombinedOptionChanged(false);
		}
	}

	@Override
	public void updateView() {
		refreshState();
	}
}
