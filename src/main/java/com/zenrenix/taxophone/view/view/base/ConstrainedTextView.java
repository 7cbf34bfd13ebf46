package com.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text of a round action button: at most two lines, the longest word kept whole on a line.
 * setLimitedText breaks a two-word label between its words instead of inside one.
 */
public class ConstrainedTextView extends AppCompatTextView {

	private static final int MAX_LINES = 2;

	public ConstrainedTextView(Context context) {
		this(context, null);
	}

	public ConstrainedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMaxLines(MAX_LINES);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	/** Shows the label on at most two lines; a label of two or more words is split at its middle space. */
	public void setLimitedText(String text) {
		if (text == null) {
			setText(null);
			return;
		}
		String trimmed = text.trim();
		int middle = trimmed.length() / 2;
		int before = trimmed.lastIndexOf(' ', middle);
		int after = trimmed.indexOf(' ', middle);
		int split = before < 0 ? after : (after < 0 || middle - before <= after - middle ? before : after);
		setText(split > 0 ? trimmed.substring(0, split) + "\n" + trimmed.substring(split + 1) : trimmed);
	}
}
