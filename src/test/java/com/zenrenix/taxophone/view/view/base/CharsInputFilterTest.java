/*
 * Puts each filter on a fresh EditText, sets the typed text, and compares what the field keeps.
 */
package com.zenrenix.taxophone.view.view.base;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The comment and chat fields filter typed text as the order comment and chat views set them up. */
@RunWith(TaxophoneTestRunner.class)
public class CharsInputFilterTest {

	private static String type(InputFilter filter, String text) {
		// setText passes the text through the field's filters, so the result shows what the filter
		// lets through.
		EditText field = new EditText(RuntimeEnvironment.getApplication());
		field.setFilters(new InputFilter[]{filter});
		field.setText(text);
		return field.getText().toString();
	}

	@Test
	public void commentDropsCharactersOutsideTheBasicSet() {
		// Only '*' and '#' are dropped from "a*b, 12 (c)#", which leaves "ab, 12 (c)".
		assertEquals("ab, 12 (c)", type(new BasicCharsInputFilter(), "a*b, 12 (c)#"));
	}

	@Test
	public void chatKeepsTheExtendedSet() {
		// The extended set keeps '*', '#' and '@'; only the trailing '^' is dropped.
		assertEquals("a*b #1 @x", type(new ExtendedCharsInputFilter(), "a*b #1 @x^"));
	}
}
