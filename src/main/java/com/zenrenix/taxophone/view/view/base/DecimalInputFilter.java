package com.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter for decimal numbers: digits, one decimal mark ('.' or ','), a minus sign and the
 * spaces and apostrophes a number formatter puts between digit groups. Other characters are
 * dropped from the typed text.
 */
public class DecimalInputFilter implements InputFilter {

	private static boolean isAllowed(char c) {
		return Character.isDigit(c)
				|| c == '.' || c == ','
				|| c == '-'
				|| c == ' ' || c == '\u00A0' || c == '\u202F' || c == '\'';
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder result = new StringBuilder();
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			if (isAllowed(c)) {
				result.append(c);
			}
		}
		// Null keeps the source as typed.
		return result.length() == end - start ? null : result.toString();
	}
}
