package com.zenrenix.taxophone.view.view.base;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Formats a number while it is typed: digit groups split by the grouping separator, at most
 * fractionDigits after the decimal separator, and values above maxValue cut to maxValue. The
 * minimum is not forced while typing (a longer number may still come), except that a minus sign
 * is dropped when minValue is not below zero.
 */
public class NumberTextWatcher implements TextWatcher {

	private final EditText editText;
	private final String groupingSeparator;
	private final String decimalSeparator;
	private final int fractionDigits;
	private final double maxValue;
	private final double minValue;
	private boolean formatting;

	public NumberTextWatcher(EditText editText, String groupingSeparator, String decimalSeparator,
							 int fractionDigits, double maxValue, double minValue) {
		this.editText = editText;
		this.groupingSeparator = groupingSeparator != null ? groupingSeparator : "";
		this.decimalSeparator = TextUtils.isEmpty(decimalSeparator) ? "." : decimalSeparator;
		this.fractionDigits = Math.max(fractionDigits, 0);
		this.maxValue = maxValue;
		this.minValue = minValue;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (formatting) {
			return;
		}
		String text = s.toString();
		String formatted = format(text);
		if (formatted.equals(text)) {
			return;
		}
		// The cursor keeps its distance from the end of the text.
		int fromEnd = text.length() - Math.max(editText.getSelectionEnd(), 0);
		formatting = true;
		s.replace(0, s.length(), formatted);
		formatting = false;
		int position = Math.max(0, Math.min(formatted.length(), formatted.length() - fromEnd));
		editText.setSelection(position);
	}

	String format(String text) {
		boolean negative = text.startsWith("-") && minValue < 0;
		StringBuilder integerPart = new StringBuilder();
		StringBuilder fractionPart = new StringBuilder();
		boolean inFraction = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isDigit(c)) {
				if (inFraction) {
					if (fractionPart.length() < fractionDigits) {
						fractionPart.append(c);
					}
				} else {
					integerPart.append(c);
				}
			} else if (!inFraction && fractionDigits > 0 && isDecimalMark(c)) {
				inFraction = true;
			}
		}
		// Leading zeros go, one stays before the decimal mark.
		while (integerPart.length() > 1 && integerPart.charAt(0) == '0') {
			integerPart.deleteCharAt(0);
		}
		if (integerPart.length() == 0 && inFraction) {
			integerPart.append('0');
		}
		if (integerPart.length() > 0) {
			double value = Double.parseDouble(integerPart + (fractionPart.length() > 0 ? "." + fractionPart : ""));
			if ((negative ? -value : value) > maxValue && maxValue >= 0) {
				return format(plain(maxValue));
			}
		}
		StringBuilder result = new StringBuilder();
		if (negative) {
			result.append('-');
		}
		int length = integerPart.length();
		for (int i = 0; i < length; i++) {
			if (i > 0 && (length - i) % 3 == 0) {
				result.append(groupingSeparator);
			}
			result.append(integerPart.charAt(i));
		}
		if (inFraction) {
			result.append(decimalSeparator).append(fractionPart);
		}
		return result.toString();
	}

	private boolean isDecimalMark(char c) {
		return decimalSeparator.indexOf(c) >= 0 || (c == '.' && groupingSeparator.indexOf('.') < 0)
				|| (c == ',' && groupingSeparator.indexOf(',') < 0);
	}

	private String plain(double value) {
		String text = fractionDigits > 0 ? String.format(java.util.Locale.US, "%." + fractionDigits + "f", value)
				: String.valueOf((long) value);
		return text.replace(".", decimalSeparator);
	}
}
