/*
 * Shows the top bar of a chat with the driver: back arrow, driver photo, name, car make and model,
 * plate number and an action button with a phone-call icon. Callers store a CrewInfo and a photo
 * through setters, then call refreshDriverView or updateView, which copies that state into the
 * views; nothing is shown before that call. setListener both stores the ChatTopBarListener and
 * wires the back and action clicks to it. setActionState enables or dims the action button. Each
 * view is null-checked before use, so a layout without one of the ids leaves that part untouched.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

public class ChatTopBarView extends OverScrollBaseView {

	/**
	 * Callbacks for the two buttons; each fires only while a listener is set.
	 */
	public interface ChatTopBarListener {
		void onBackClick();
		void onActionClick();
	}

	private Drawable driverDrawable;
	private CrewInfo crewInfo;
	private ChatTopBarListener listener;

	private ImageView backButtonImage;
	private ImageView driverPhotoView;
	private TextView titleText;
	private TextView subtitleText;
	private TextView subtitle2Text;
	private ImageView actionButton;

	public ChatTopBarView (@NonNull Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * Click handlers are attached only here, so the buttons do nothing until setListener is
	 * called.
	 */
	private void setClickListeners () {
		View backView = backButtonImage;
		if (backView != null) {
			backView.setOnClickListener(this::onBackClick);
		}

		View actionView = actionButton;
		if (actionView != null) {
			actionView.setOnClickListener(this::onActionClick);
		}
	}

	private void initView () {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_chat_top_bar, this, true);
		findViews();
	}

	private void updateBackButton() {
		if (backButtonImage != null) {
			backButtonImage.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_arrow_back, R.color.top_bar_arrow_color));
		}
	}

	private void findViews () {
		backButtonImage = findViewById(R.id.top_bar_back_button_image_view);
		titleText = findViewById(R.id.top_bar_title_text_view);
		subtitleText = findViewById(R.id.top_bar_subtitle_text_view);
		subtitle2Text = findViewById(R.id.top_bar_subtitle2_text_view);
		driverPhotoView = findViewById(R.id.driver_photo);
		actionButton = findViewById(R.id.action_button);
	}

	/**
	 * The tapped view is ignored, and a click with no listener set is dropped.
	 */
	private void onBackClick (View view) {
		if (listener != null) {
			listener.onBackClick();
		}
	}

	private void onActionClick (View view) {
		if (listener != null) {
			listener.onActionClick();
		}
	}

	/**
	 * The action icon is re-tinted white on every refresh; a null driver drawable clears the
	 * photo.
	 */
	private void updateImages () {
		if (driverPhotoView != null) {
			driverPhotoView.setImageDrawable(driverDrawable);
		}
		if (actionButton != null) {
			actionButton.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_phone_call, R.color.white));
		}
	}

	private void updateCrewInfo () {
		// With no crew set, the three texts keep whatever they showed before.
		CrewInfo crew = crewInfo;
		if (crew != null) {
			if (titleText != null) {
				titleText.setText(crew.getDriverNameIfExists());
			}
			if (subtitleText != null) {
				// Joining mark and model and then deleting the text "null" blanks a missing part:
				// mark "Kia" with a null model gives "Kia ".
				String carInfo = String.format("%s %s", crew.getCarMark(), crew.getCarModel())
										.replaceAll("null", "");
				subtitleText.setText(carInfo);
			}
			if (subtitle2Text != null) {
				String carNumber = crew.getCarNumber();
				subtitle2Text.setText(carNumber);
			}
		}
	}

	@Override
	public void updateView() {
		updateImages();
		updateCrewInfo();
		updateBackButton();
	}

	/** Shows the crew info and photo set since the last refresh. */
	public void refreshDriverView() {
		updateView();
	}

	/**
	 * Disabled means not clickable, not focusable and drawn at 65% opacity; enabled restores full
	 * opacity.
	 */
	public void setActionState(boolean enabled) {
		if (actionButton != null) {
			actionButton.setEnabled(enabled);
			actionButton.setFocusable(enabled);
			actionButton.setClickable(enabled);
			actionButton.setAlpha(enabled ? 1 : 0.65f);
		}
	}

	/**
	 * Only stored; the bar shows it after the next refreshDriverView or updateView.
	 */
	public void setCrewInfo (CrewInfo crewInfo) {
		this.crewInfo = crewInfo;
	}

	public void setDriverDrawable (Drawable driverDrawable) {
		this.driverDrawable = driverDrawable;
	}

	public void setListener (ChatTopBarListener listener) {
		this.listener = listener;
		setClickListeners();
	}
}
