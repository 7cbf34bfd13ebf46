/*
 * Settings row inflated from a layout that holds a title, a description and a TaxophoneSwitchView,
 * and passes the switch's changes on to at most one SwitchListener. The listener is stored here
 * and put back after setChecked, so state set from code reaches no listener.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;

/** Settings row: a title, an optional description and a switch. */
public class TaxophoneCheckbox extends FrameLayout {

	public interface SwitchListener {
		void onSwitched(boolean isChecked);
	}

	private final TextView titleText;
	private final TextView descText;
	private final TaxophoneSwitchView switchView;
	/**
	 * Kept so setChecked can put the listener back after muting the switch.
	 */
	@Nullable
	private SwitchListener switchListener;

	public TaxophoneCheckbox(Context context) {
		this(context, null);
	}

	public TaxophoneCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.taxophone_checkbox, this, true);
		titleText = findViewById(R.id.taxophone_checkbox_title);
		descText = findViewById(R.id.taxophone_checkbox_desc);
		switchView = findViewById(R.id.taxophone_checkbox_switch);
	}

	public void setTitleText(int titleRes) {
		titleText.setText(titleRes);
	}

	public void setTitleStyleBold(boolean bold) {
		titleText.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
	}

	public void setDescText(int descRes) {
		setDescText(getContext().getString(descRes));
	}

	public void setDescText(@Nullable String desc) {
		descText.setText(desc);
		// A null or empty description hides the line, so it takes no space.
		descText.setVisibility(TextUtils.isEmpty(desc) ? GONE : VISIBLE);
	}

	public void setChecked(boolean checked) {
		// Setting the state is not a user's change: the listener is kept out of it.
		switchView.setOnCheckedChangeListener(null);
		switchView.setChecked(checked);
		// Wraps the stored listener again; when none is set, the switch stays without one.
		setSwitchListener(switchListener);
	}

	public boolean isChecked() {
		return switchView.isChecked();
	}

	public void setSwitchListener(@Nullable SwitchListener listener) {
		switchListener = listener;
		switchView.setOnCheckedChangeListener(listener != null ? listener::onSwitched : null);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// FrameLayout.setEnabled does not reach its children, so the switch and title are set by
		// hand; the description is left as it is.
		switchView.setEnabled(enabled);
		titleText.setEnabled(enabled);
	}
}
