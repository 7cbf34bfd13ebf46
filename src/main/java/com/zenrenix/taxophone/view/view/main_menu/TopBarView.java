/*
 * Draws a top bar from a set of stored fields: title, subtitle, whether they show, title gravity,
 * which buttons show and two background styles. Setters for the title and buttons redraw their own
 * part at once, while setShouldShowTitle and the background setters only store and wait for a
 * redraw. updateView redraws everything in three steps, and many alias methods lead to the same
 * three steps or to one of them. Only the back arrow has a click handler, which forwards to the
 * stored click listener.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import app.favorite.model.ButtonStyle;

/**
 * Screen top bar: a back arrow, a title with an optional subtitle and a settings button. The
 * setters only store values; updateView (or one of its aliases) puts them on screen.
 */
public class TopBarView extends OverScrollBaseView {

	/** Back arrow press. */
	public interface Callback {
		void onBackClick();
	}

	/** Settings button press. */
	public interface Listener {
		void onSettingsClick();
	}

	public enum Style {DEFAULT, WHITE}

	private ImageView backButton;
	private ImageView settingsButton;
	private TextView titleText;
	private TextView subtitleText;

	/**
	 * Defaults: title shown, back arrow visible, settings hidden, start gravity and clear
	 * backgrounds for the bar and the arrow.
	 */
	private String title;
	private String subtitle;
	private boolean shouldShowTitle = true;
	private boolean backButtonVisible = true;
	private boolean settingsButtonVisible;
	private int titleGravity = Gravity.START;
	private ButtonStyle backgroundType = ButtonStyle.CLEAR;
	private ButtonStyle backBackgroundType = ButtonStyle.CLEAR;
	/**
	 * Only back arrow presses reach this listener; null means presses do nothing.
	 */
	@Nullable
	private View.OnClickListener clickListener;

	public TopBarView(@NonNull Context context) {
		super(context);
		initView();
	}

	public TopBarView(@NonNull Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * Both constructors run this, so the views exist and the defaults are drawn before any setter
	 * is called.
	 */
	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_top_bar, this, true);
		backButton = findViewById(R.id.top_bar_back_button_image_view);
		settingsButton = findViewById(R.id.top_bar_settings_button);
		titleText = findViewById(R.id.top_bar_title_text_view);
		subtitleText = findViewById(R.id.top_bar_subtitle_text_view);
		// The handler reads the listener when clicked, so a later setClickListener takes effect.
		backButton.setOnClickListener(this::onBackClick);
		updateView();
	}

	private void onBackClick(View view) {
		if (clickListener != null) {
			clickListener.onClick(view);
		}
	}

	//region values

	public void setTitle(@Nullable String title) {
		this.title = title;
		updateTitle();
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Unlike setTitle, this replaces the subtitle as well; setTitle leaves the old subtitle in
	 * place.
	 */
	public void setTitles(@Nullable String title, @Nullable String subtitle) {
		this.title = title;
		this.subtitle = subtitle;
		updateTitle();
	}

	public void setShouldShowTitle(boolean shouldShowTitle) {
		// Stored only; it takes effect at the next updateTitle or updateView.
		this.shouldShowTitle = shouldShowTitle;
	}

	public void setTitleGravity(int gravity) {
		this.titleGravity = gravity;
		updateTitle();
	}

	public ButtonStyle getBackgroundType() {
		return backgroundType;
	}

	public void setBackgroundType(@Nullable ButtonStyle backgroundType) {
		// Null becomes CLEAR, so styleColor never switches on null, which would throw a
		// NullPointerException.
		this.backgroundType = backgroundType != null ? backgroundType : ButtonStyle.CLEAR;
	}

	public ButtonStyle getBackBackgroundType() {
		return backBackgroundType;
	}

	public void setBackBackgroundType(@Nullable ButtonStyle backBackgroundType) {
		this.backBackgroundType = backBackgroundType != null ? backBackgroundType : ButtonStyle.CLEAR;
	}

	/**
	 * Takes effect at once, since the back handler reads this field on every click.
	 */
	public void setClickListener(@Nullable View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public ImageView getBackButton() {
		return backButton;
	}

	/** Which of the two buttons (back, settings) are shown. */
	public void setButtonsVisibility(boolean backVisible, boolean settingsVisible) {
		// Both flags are stored and applied at once; later full redraws keep them.
		this.backButtonVisible = backVisible;
		this.settingsButtonVisible = settingsVisible;
		updateButtons();
	}

	/**
	 * This and the other same-shaped setters below pass both flags, back first and settings
	 * second, unchanged to setButtonsVisibility.
	 */
	public void setButtonsVisible(boolean backVisible, boolean settingsVisible) {
		setButtonsVisibility(backVisible, settingsVisible);
	}

	public void setBackButtonShown(boolean backVisible, boolean settingsVisible) {
		setButtonsVisibility(backVisible, settingsVisible);
	}

	public void setBackButtonVisible(boolean backVisible, boolean settingsVisible) {
		setButtonsVisibility(backVisible, settingsVisible);
	}

	public void setBackButtonState(boolean backVisible, boolean settingsVisible) {
		setButtonsVisibility(backVisible, settingsVisible);
	}

	public void showButtons(boolean backVisible, boolean settingsVisible) {
		setButtonsVisibility(backVisible, settingsVisible);
	}

	public void updateButtons(boolean backVisible, boolean settingsVisible) {
		setButtonsVisibility(backVisible, settingsVisible);
	}

	public void setupButtons(boolean backVisible, boolean settingsVisible) {
		setButtonsVisibility(backVisible, settingsVisible);
	}

	public void setActionButtons(boolean backVisible, boolean settingsVisible) {
		setButtonsVisibility(backVisible, settingsVisible);
	}

	public void setVisibilityForDayNightButton(boolean backVisible, boolean settingsVisible) {
		setButtonsVisibility(backVisible, settingsVisible);
	}

	public void hideSettingsButton() {
		// Keeps the back arrow as it is and hides only the settings button.
		setButtonsVisibility(backButtonVisible, false);
	}

	/** Back arrow only, on a clear background. */
	public void resetButtons() {
		// Only the buttons change here; the backgrounds are reset by applyDefaultStyle.
		setButtonsVisibility(true, false);
	}

	public void applyDefaultStyle() {
		// Writes the fields directly, skipping the null checks of the setters, then redraws
		// everything.
		backgroundType = ButtonStyle.CLEAR;
		backBackgroundType = ButtonStyle.CLEAR;
		updateView();
	}

	public void setDefaultState() {
		// shouldShowTitle is only stored, so the full redraw at the end of applyDefaultStyle is
		// what shows the title again.
		shouldShowTitle = true;
		resetButtons();
		applyDefaultStyle();
	}

	public void resetState() {
		setDefaultState();
	}

	//endregion

	//region drawing

	@Override
	public void updateView() {
		// Buttons, title, then colours and tinted icons, all from the current fields.
		updateButtons();
		updateTitle();
		applyStyle();
	}

	public void updateTitle() {
		if (titleText == null) {
			return;
		}
		titleText.setGravity(titleGravity);
		titleText.setText(title);
		// The title shows only when allowed and not empty; an empty or null title is GONE and
		// takes no space.
		titleText.setVisibility(shouldShowTitle && !TextUtils.isEmpty(title) ? VISIBLE : GONE);
		if (subtitleText != null) {
			// The subtitle uses the title's gravity and show flag but is shown or hidden on its
			// own text.
			subtitleText.setGravity(titleGravity);
			subtitleText.setText(subtitle);
			subtitleText.setVisibility(shouldShowTitle && !TextUtils.isEmpty(subtitle) ? VISIBLE : GONE);
		}
	}

	public void updateButtons() {
		if (backButton != null) {
			backButton.setVisibility(backButtonVisible ? VISIBLE : GONE);
		}
		if (settingsButton != null) {
			settingsButton.setVisibility(settingsButtonVisible ? VISIBLE : GONE);
		}
	}

	public void applyStyle() {
		// The bar and the back arrow each get their own background colour from their own style.
		setBackgroundColor(styleColor(backgroundType));
		if (backButton != null) {
			backButton.setBackgroundColor(styleColor(backBackgroundType));
			// The arrow is light on the dark and accent backgrounds, dark otherwise.
			int arrowColor = isDark(backBackgroundType) ? R.color.white : R.color.top_bar_arrow_color;
			// The arrow icon is tinted again on each redraw, so a style change also recolours it.
			backButton.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_arrow_back, arrowColor));
		}
		if (settingsButton != null) {
			// The settings icon always uses the default arrow colour, whatever the bar's
			// background.
			settingsButton.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_settings, R.color.top_bar_arrow_color));
		}
		if (titleText != null) {
			// The title turns white on the same dark styles that lighten the arrow, judged from
			// the bar's style rather than the arrow's.
			titleText.setTextColor(ContextCompat.getColor(getContext(),
					isDark(backgroundType) ? R.color.white : R.color.toolbar_title_text_color));
		}
	}

	private static boolean isDark(ButtonStyle style) {
		// WHITE, GRAY and CLEAR are not dark, so the arrow and title keep their dark colours on
		// them.
		return style == ButtonStyle.ACCENT || style == ButtonStyle.DARK_TRANSPARENT || style == ButtonStyle.SECONDARY_ACCENT;
	}

	private int styleColor(ButtonStyle style) {
		// Maps each style to a colour resource; CLEAR and any other value give a transparent
		// background.
		switch (style) {
			case WHITE:
				return ContextCompat.getColor(getContext(), R.color.white);
			case ACCENT:
				return ContextCompat.getColor(getContext(), R.color.accent);
			case SECONDARY_ACCENT:
				return ContextCompat.getColor(getContext(), R.color.secondary_accent_color);
			case DARK_TRANSPARENT:
				return ContextCompat.getColor(getContext(), R.color.black65);
			case GRAY:
				return ContextCompat.getColor(getContext(), R.color.placeholder_color);
			case CLEAR:
			default:
				return Color.TRANSPARENT;
		}
	}

	// Callers use these names for the same redraw.

	public void update() {
		updateView();
	}

	public void redraw() {
		updateView();
	}

	public void refreshStyle() {
		updateView();
	}

	public void refreshAppearance() {
		updateView();
	}

	public void updateTopBar() {
		updateView();
	}

	public void prepareLayout() {
		updateView();
	}

	public void setupLayout() {
		updateView();
	}

	public void setBonusesLayoutVisibility() {
		// Redraws only the button visibility, not the title or colours.
		updateButtons();
	}

	public void applyTitle() {
		// Redraws only the title and subtitle.
		updateTitle();
	}

	//endregion
}
