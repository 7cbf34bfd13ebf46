package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** Text view that ends text longer than its lines with an ellipsis. */
public class EllipsizedTextView extends AppCompatTextView {

	public EllipsizedTextView(Context context) {
		this(context, null);
	}

	public EllipsizedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		// A single line needs the single-line mode for the ellipsis to show.
		setEllipsize(TextUtils.TruncateAt.END);
	}
}
