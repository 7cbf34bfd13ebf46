package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

/**
 * Bottom block of the order screen under the crew list: the main button (take the selected crew,
 * or open the list) and a handle that expands the block.
 */
public class BottomFragmentView extends OverScrollBaseView {

	public interface BottomFragmentListener {
		void onFooterClicked();
		void onBottomExpandRequested();
	}

	private final Button actionButton;
	private BottomFragmentListener listener;
	private boolean crewSelected;
	private boolean selectionMode;
	private boolean actionsEnabled = true;
	private boolean interactive = true;

	public BottomFragmentView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.bottom_fragment_view, this, true);
		actionButton = findViewById(R.id.bottom_fragment_action);
		actionButton.setOnClickListener(v -> {
			if (listener != null) {
				listener.onFooterClicked();
			}
		});
		findViewById(R.id.bottom_fragment_expand).setOnClickListener(v -> {
			if (listener != null) {
				listener.onBottomExpandRequested();
			}
		});
	}

	public void setListener(BottomFragmentListener listener) {
		this.listener = listener;
	}

	public void setCrewSelected(boolean crewSelected) {
		this.crewSelected = crewSelected;
		updateView();
	}

	/** While a crew is being chosen the button takes the chosen one. */
	public void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
		updateView();
	}

	/** Whether the main button may be pressed at all (e.g. a crew is chosen). */
	public void setActionsEnabled(boolean actionsEnabled) {
		this.actionsEnabled = actionsEnabled;
		updateView();
	}

	/** While the block is not interactive (e.g. during an animation) it ignores taps. */
	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
		updateView();
	}

	/** Folds the block away. */
	public void collapse() {
		setVisible(false);
	}

	/** Back to the look it starts with: shown, nothing chosen, buttons enabled. */
	public void resetAppearance() {
		actionsEnabled = true;
		interactive = true;
		showDefaultState();
	}

	public void setVisible(boolean visible) {
		setVisibility(visible ? VISIBLE : GONE);
	}

	/** Back to the list state: nothing chosen, shown. */
	public void showDefaultState() {
		crewSelected = false;
		selectionMode = false;
		setVisible(true);
		updateView();
	}

	@Override
	public void updateView() {
		actionButton.setText(selectionMode ? R.string.bottom_fragment_take_crew : R.string.bottom_fragment_show_crews);
		actionButton.setEnabled(actionsEnabled && interactive && (!selectionMode || crewSelected));
		findViewById(R.id.bottom_fragment_expand).setEnabled(interactive);
	}
}
