/*
 * Shows or hides the soft keyboard for a given view through the input method service, and does
 * nothing when that service is unavailable.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardControlActivity extends StatusActivity {

    protected void hideKeyboard(View v) {
        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (mgr != null)
            mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    protected void showKeyboard(View v) {
        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (mgr != null)
            mgr.showSoftInput(v, 0);
    }
}
