package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Video view for the splash animation: it fills the space it is given instead of keeping the
 * video's own size.
 */
public class TaxophoneVideoView extends VideoView {

	public TaxophoneVideoView(Context context) {
		super(context);
	}

	public TaxophoneVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	}
}
