/*
 * Input filter like the basic one that also allows symbols such as * % # @ [ ] & _ ~, the dollar,
 * ruble and euro signs, and the right single quotation mark; every other non-letter, non-digit,
 * non-whitespace character is removed.
 */
package com.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

public class ExtendedCharsInputFilter implements InputFilter {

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
				|| (cc == '<')
				|| (cc == '*')
				|| (cc == '%')
				|| (cc == '#')
				|| (cc == '@')
				|| (cc == '[')
				|| (cc == ']')
				|| (cc == '&')
				|| (cc == '\u0024')  // $
				|| (cc == '\u20BD')  // ₽
				|| (cc == '\u20AC')  // €
				|| (cc == '\u2019')
				|| (cc == '~')
				|| (cc == '_');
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

		// Null keeps the original input along with its spans; otherwise only allowed characters
		// remain. For example, pasting "a&b^" gives "a&b", because '&' is allowed and '^' is not.
		return result.length() == end - start ? null : result.toString();
	}
}
