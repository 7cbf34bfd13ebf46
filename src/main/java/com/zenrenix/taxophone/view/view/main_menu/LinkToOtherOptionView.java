/*
 * Inflates a fixed layout and keeps its four inner views, which callers then fill with an icon, a
 * title and an optional subtitle. Taps belong to the inner view returned by getClickable, not to
 * the row. setClickableState switches that inner view on or off and dims the whole row.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

/**
 * Option row of the finish screen (comment, tips): an icon, a title, an optional subtitle and an
 * arrow. A row that is not clickable is dimmed and ignores taps.
 */
public class LinkToOtherOptionView extends OverScrollBaseView {

	private final ImageView iconView;
	private final TextView titleText;
	private final TextView subtitleText;
	private final View clickable;

	/**
	 * Passes null attributes so both constructors share one inflation path.
	 */
	public LinkToOtherOptionView(Context context) {
		this(context, null);
	}

	public LinkToOtherOptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.link_to_other_option_view, this, true);
		iconView = findViewById(R.id.link_to_other_option_icon);
		titleText = findViewById(R.id.link_to_other_option_title);
		subtitleText = findViewById(R.id.link_to_other_option_subtitle);
		// The four ids must be in the layout: findViewById would give null, and the setters below
		// would then throw.
		clickable = findViewById(R.id.link_to_other_option_clickable);
	}

	public View getClickable() {
		return clickable;
	}

	public void setTitle(int titleRes) {
		titleText.setText(titleRes);
	}

	/**
	 * A null title empties the text; the view itself stays shown.
	 */
	public void setTitle(@Nullable String title) {
		titleText.setText(title);
	}

	public void setSubtitle(@Nullable String subtitle) {
		subtitleText.setText(subtitle);
		// A null or empty subtitle hides the view with GONE, so it takes no space below the title.
		subtitleText.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
	}

	public void setIcon(@Nullable Drawable icon) {
		iconView.setImageDrawable(icon);
	}

	public void setClickableState(boolean clickableState) {
		clickable.setEnabled(clickableState);
		clickable.setClickable(clickableState);
		// The alpha covers the icon and both texts together: false gives 0.5, true restores full
		// opacity.
		setAlpha(clickableState ? 1f : 0.5f);
	}
}
