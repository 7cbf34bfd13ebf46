/*
 * Builds one tappable row from an inflated layout and keeps references to its six child views.
 * Each setter writes straight to one child, so a call shows on screen at once. The value on the
 * right and its progress spinner share a slot: setValue shows the value only when it has text, and
 * setValueLoading swaps the spinner in and then decides again from the text the value view holds.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

/**
 * Row of the payment menu (bonuses, promo code): an icon, a title, a subtitle, a value on the
 * right (or a progress while it loads) and a link arrow. Tapping the row runs its action.
 */
public class MenuItemView extends OverScrollBaseView {

	private final ImageView iconView;
	private final TextView titleText;
	private final TextView subtitleText;
	private final TextView valueText;
	private final ProgressBar valueProgress;
	private final ImageView linkIconView;

	public MenuItemView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.menu_item_view, this, true);
		iconView = findViewById(R.id.menu_item_icon);
		titleText = findViewById(R.id.menu_item_title);
		subtitleText = findViewById(R.id.menu_item_subtitle);
		valueText = findViewById(R.id.menu_item_value);
		valueProgress = findViewById(R.id.menu_item_value_progress);
		linkIconView = findViewById(R.id.menu_item_link_icon);
	}

	/**
	 * A null action removes the row's click handler; otherwise the Runnable is wrapped so the
	 * clicked view is not passed on.
	 */
	public void setClickListener(@Nullable Runnable action) {
		setOnClickListener(action != null ? v -> action.run() : null);
	}

	public void setIcon(@Nullable Drawable icon) {
		iconView.setImageDrawable(icon);
	}

	/**
	 * Takes a dimension resource id rather than pixels, converts it to whole pixels and pads all
	 * four sides of the icon by that amount.
	 */
	public void setIconPadding(int paddingDimenRes) {
		int padding = getResources().getDimensionPixelSize(paddingDimenRes);
		iconView.setPadding(padding, padding, padding, padding);
	}

	public void setLinkIcon(@Nullable Drawable icon) {
		linkIconView.setImageDrawable(icon);
	}

	public void setTitle(int titleRes) {
		titleText.setText(titleRes);
	}

	public void setTitle(String title) {
		titleText.setText(title);
	}

	/**
	 * Setting a subtitle also makes it visible, and nothing in this class hides it again.
	 */
	public void setSubtitle(int subtitleRes) {
		subtitleText.setText(subtitleRes);
		subtitleText.setVisibility(VISIBLE);
	}

	public void setSubtitleTypeFaceBold(boolean bold) {
		// With a null family Android uses the default typeface in the given style.
		subtitleText.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
	}

	public void setValue(@Nullable String value) {
		valueText.setText(value);
		// Null or empty text hides the value so it takes no space in the row.
		valueText.setVisibility(TextUtils.isEmpty(value) ? GONE : VISIBLE);
	}

	/**
	 * Example: after setValue("120"), loading true shows the spinner and hides "120", and loading
	 * false brings "120" back; had the value been empty, it stays hidden.
	 */
	public void setValueLoading(boolean loading) {
		valueProgress.setVisibility(loading ? VISIBLE : GONE);
		if (loading) {
			valueText.setVisibility(GONE);
		} else {
			valueText.setVisibility(TextUtils.isEmpty(valueText.getText()) ? GONE : VISIBLE);
		}
	}
}
