/*
 * Input filter that removes every typed or pasted character outside an allowed set: letters,
 * digits, whitespace and a fixed list of punctuation that includes the numero sign.
 */
package com.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

public class BasicCharsInputFilter implements InputFilter {

	private static boolean isValidChar(char cc) {
		return Character.isLetterOrDigit(cc)
				|| Character.isWhitespace(cc)
				|| (cc == '-')
				|| (cc == '.')
				|| (cc == ';')
				|| (cc == ':')
				|| (cc == ',')
				|| (cc == '?')
				|| (cc == '!')
				|| (cc == '\u2116')
				|| (cc == '(')
				|| (cc == ')')
				|| (cc == '+')
				|| (cc == '/')
				|| (cc == '\\')
				|| (cc == '\'')
				|| (cc == '"')
				|| (cc == '=')
				|| (cc == '>')
				|| (cc == '<');
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder result = new StringBuilder();
		for (int i = start; i < end; i++) {
			char cc = source.charAt(i);
			if (isValidChar(cc)) {
				result.append(cc);
			}
		}

		// Returning null tells Android to keep the source as it is, spans included. Otherwise the
		// filtered plain string replaces it; for example, "ab*c" becomes "abc", because '*' is not
		// allowed and 3 differs from 4.
		return result.length() == end - start ? null : result.toString();
	}
}
