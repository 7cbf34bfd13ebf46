/*
 * Keeps the row's text resource, subtitle, display mode and two colour resources in fields, and
 * redraws from them. updateView sets the title and subtitle and then calls applyStyle, which
 * resolves the title colour and tints the arrow. The constructor calls updateView once, so the
 * default colours show before any setter runs. Taps belong to the inner view returned by
 * getClickable.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

/**
 * Row that leads to another screen: a text, an optional subtitle and an arrow. The whole row is
 * the clickable area. As a requirement row it uses the lighter hint look.
 */
public class LinkToOtherViewView extends OverScrollBaseView {

	public enum DisplayMode {SETTINGS, REQUIREMENT}

	private final TextView titleText;
	private final TextView subtitleText;
	private final ImageView arrowView;
	private final View clickable;
	private DisplayMode displayMode = DisplayMode.SETTINGS;
	/**
	 * Zero means no text was set; updateView then leaves the title text as it is.
	 */
	private int textRes;
	@Nullable
	private String subtitle;
	/**
	 * Colour resource ids, not colours; they are resolved only in applyStyle.
	 */
	private int arrowColorRes = R.color.top_bar_arrow_color;
	private int textColorRes = R.color.primary_text_color;

	public LinkToOtherViewView(Context context) {
		this(context, null);
	}

	public LinkToOtherViewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.link_to_other_view, this, true);
		titleText = findViewById(R.id.link_view);
		subtitleText = findViewById(R.id.sub_title);
		arrowView = findViewById(R.id.link_to_other_arrow);
		clickable = findViewById(R.id.link_to_other_clickable);
		updateView();
	}

	public View getClickable() {
		return clickable;
	}

	public void setDisplayMode(DisplayMode displayMode) {
		this.displayMode = displayMode;
		applyStyle();
	}

	public void setTextResource(int textRes) {
		this.textRes = textRes;
		updateView();
	}

	public void setSubtitle(@Nullable String subtitle) {
		this.subtitle = subtitle;
		updateView();
	}

	/**
	 * This setter and setTextColor only store the id and redraw nothing. Set the colours before
	 * setDisplayMode, setTextResource or setSubtitle, or the old colours stay until one of those
	 * runs.
	 */
	public void setArrowColor(int colorRes) {
		this.arrowColorRes = colorRes;
	}

	public void setTextColor(int colorRes) {
		this.textColorRes = colorRes;
	}

	/** Puts the colours and the look of the display mode on the row. */
	public void applyStyle() {
		// REQUIREMENT mode puts the secondary text colour in place of textColorRes. The arrow tint
		// comes from arrowColorRes in both modes.
		int color = displayMode == DisplayMode.REQUIREMENT ? R.color.secondary_text_color : textColorRes;
		titleText.setTextColor(ContextCompat.getColor(getContext(), color));
		arrowView.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_arrow, arrowColorRes));
	}

	@Override
	public void updateView() {
		if (textRes != 0) {
			titleText.setText(textRes);
		}
		// setSubtitle(null) clears the text, and the next line hides the view.
		subtitleText.setText(subtitle);
		subtitleText.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
		applyStyle();
	}
}
