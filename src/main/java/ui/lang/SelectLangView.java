/*
 * View contract for the language screen: it lists languages with a raw kotlin Function1 listener
 * and sets the top bar with a back callback.
 */
package ui.lang;

import app.backpress.Callback;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.util.List;

import kotlin.jvm.functions.Function1;

public interface SelectLangView {
    void showLanguages(
            List languages,
            Function1 listener
    );

    void setTopBar(
            TopBarView topBarView,
            Callback onBackListener
    );
}
