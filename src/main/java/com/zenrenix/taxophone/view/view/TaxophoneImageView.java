package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that remembers the data of the picture it shows (e.g. a driver photo), so the same
 * picture can be opened full size.
 */
public class TaxophoneImageView extends AppCompatImageView {

	@Nullable
	private String image;

	public TaxophoneImageView(Context context) {
		super(context);
	}

	public TaxophoneImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(@Nullable String image) {
		this.image = image;
	}

	@Nullable
	public String getImage() {
		return image;
	}
}
