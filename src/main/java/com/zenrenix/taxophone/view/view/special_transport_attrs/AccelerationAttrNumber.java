package com.zenrenix.taxophone.view.view.special_transport_attrs;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;

/**
 * Number input of an attribute (an acceleration amount, a tip): its name and the value between
 * minus and plus buttons. The owner binds the buttons; the value is read from getEditText.
 */
public class AccelerationAttrNumber extends LinearLayout {

	private final TextView nameView;
	private final EditText editText;
	@Nullable
	private String attrName;

	public AccelerationAttrNumber(Context context) {
		this(context, null);
	}

	public AccelerationAttrNumber(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.number_requirement_view, this, true);
		nameView = findViewById(R.id.attr_name);
		editText = findViewById(R.id.number_value);
		((ImageView) findViewById(R.id.value_minus)).setImageDrawable(
				BitmapUtils.getTintedDrawable(context, R.drawable.ic_remove_addr, R.color.accent));
		((ImageView) findViewById(R.id.value_plus)).setImageDrawable(
				BitmapUtils.getTintedDrawable(context, R.drawable.icon_add, R.color.accent));
	}

	public EditText getEditText() {
		return editText;
	}

	public void setAttrName(@Nullable String attrName) {
		this.attrName = attrName;
	}

	/** Puts the name in place and makes the field take decimal numbers. */
	public void bindData() {
		nameView.setText(attrName);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	}

	public void update() {
		bindData();
	}
}
