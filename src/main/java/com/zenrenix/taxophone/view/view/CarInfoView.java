/*
 * Binds one optional crew to the inflated car_info_view layout. setSelectedCrew stores the crew
 * and redraws; updateView fills the texts and loads the photo through Glide; onRelease cancels
 * that load. setDisplayType does not redraw by itself, so it must be set before the crew for the
 * driver line to follow it.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

/**
 * The car of a crew: its photo, make and model, and plate. In SELECT mode (choosing a crew) the
 * driver's name is shown too.
 */
public class CarInfoView extends OverScrollBaseView {

	public enum DisplayType {SELECT, ORDER}

	private final ImageView photoView;
	private final TextView carText;
	private final TextView numberText;
	private final TextView driverText;
	private DisplayType displayType = DisplayType.ORDER;
	@Nullable
	private CrewInfo crew;

	public CarInfoView(Context context) {
		this(context, null);
	}

	public CarInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.car_info_view, this, true);
		photoView = findViewById(R.id.car_info_photo);
		carText = findViewById(R.id.car_info_car);
		numberText = findViewById(R.id.car_info_number);
		driverText = findViewById(R.id.car_info_driver);
	}

	public void setDisplayType(DisplayType displayType) {
		this.displayType = displayType;
	}

	public void setSelectedCrew(@Nullable CrewInfo crew) {
		this.crew = crew;
		updateView();
	}

	@Override
	public void updateView() {
		// With no crew, every field is blanked instead of keeping the last one shown.
		if (crew == null) {
			carText.setText(null);
			numberText.setText(null);
			driverText.setVisibility(GONE);
			photoView.setImageDrawable(null);
			return;
		}
		// Mark and model are joined by a space only when the mark is present. For example, mark
		// "Kia" with no model gives "Kia ", which is trimmed to "Kia". A model alone stays as it
		// is.
		String car = (TextUtils.isEmpty(crew.getCarMark()) ? "" : crew.getCarMark() + " ")
				+ (TextUtils.isEmpty(crew.getCarModel()) ? "" : crew.getCarModel());
		carText.setText(car.trim());
		numberText.setText(crew.getCarNumber());
		driverText.setVisibility(displayType == DisplayType.SELECT ? VISIBLE : GONE);
		driverText.setText(crew.getDriverNameIfExists());
		// Without a photo address the image is cleared, so the previous crew's photo does not stay
		// on screen.
		if (!TextUtils.isEmpty(crew.getCarPhoto())) {
			Glide.with(this).load(crew.getCarPhoto()).into(photoView);
		} else {
			photoView.setImageDrawable(null);
		}
	}

	/** The dialog closed: the photo request and the crew are dropped. */
	@Override
	protected void onRelease() {
		Glide.with(this).clear(photoView);
		crew = null;
	}
}
