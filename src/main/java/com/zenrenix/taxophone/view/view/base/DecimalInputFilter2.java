package com.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter for whole numbers: digits, plus the extra characters the caller allows (the
 * digit group separator, a minus sign where negative values are allowed).
 */
public class DecimalInputFilter2 implements InputFilter {

	private String allowedChars = "";

	public void setAllowedChars(String allowedChars) {
		this.allowedChars = allowedChars != null ? allowedChars : "";
	}

	/** The same as setAllowedChars: the characters accepted besides digits. */
	public void setPattern(String allowedChars) {
		setAllowedChars(allowedChars);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder result = new StringBuilder();
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			if (Character.isDigit(c) || allowedChars.indexOf(c) >= 0) {
				result.append(c);
			}
		}
		return result.length() == end - start ? null : result.toString();
	}
}
