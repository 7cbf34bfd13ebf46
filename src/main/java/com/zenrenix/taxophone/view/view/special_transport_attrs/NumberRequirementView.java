package com.zenrenix.taxophone.view.view.special_transport_attrs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;

/**
 * Row of a number requirement: its name, and the value between minus and plus buttons. The
 * list's holder finds the parts by id and binds them; this view draws the shared step icons.
 */
public class NumberRequirementView extends LinearLayout {

	// Step icons shared by all rows, tinted once.
	@Nullable
	private static android.graphics.drawable.Drawable minusIcon;
	@Nullable
	private static android.graphics.drawable.Drawable plusIcon;

	public NumberRequirementView(Context context) {
		this(context, null);
	}

	public NumberRequirementView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.number_requirement_view, this, true);
		if (minusIcon == null) {
			minusIcon = BitmapUtils.getTintedDrawable(context, R.drawable.ic_remove_addr, R.color.accent);
		}
		if (plusIcon == null) {
			plusIcon = BitmapUtils.getTintedDrawable(context, R.drawable.icon_add, R.color.accent);
		}
		((ImageView) findViewById(R.id.value_minus)).setImageDrawable(minusIcon);
		((ImageView) findViewById(R.id.value_plus)).setImageDrawable(plusIcon);
	}

	/** Drops the shared icons, e.g. after a theme change. */
	public static void clearCachedDrawables() {
		minusIcon = null;
		plusIcon = null;
	}

	/** The rows are built anew: the shared icons are tinted again for the new rows. */
	public static void reset() {
		clearCachedDrawables();
	}
}
