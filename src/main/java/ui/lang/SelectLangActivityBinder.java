/*
 * Static setters that assign a SelectLangPresenter and a SelectLangView to the matching fields of
 * SelectLangActivity; neither value is checked for null.
 */
package ui.lang;

import com.zenrenix.taxophone.ui.select_lang.SelectLangActivity;
import com.zenrenix.taxophone.ui.select_lang.SelectLangPresenter;

public abstract class SelectLangActivityBinder {
    public static void setPresenter(
            SelectLangActivity activity,
            SelectLangPresenter presenter
    ) {
        activity.presenter = presenter;
    }

    public static void setView(
            SelectLangActivity activity,
            SelectLangView view
    ) {
        activity.view = view;
    }
}
