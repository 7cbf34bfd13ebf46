package com.zenrenix.taxophone.ui.select_lang;

import androidx.appcompat.app.c_2;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import app.backpress.BaseView;
import app.backpress.Callback;

/**
 * View contract for language selection. A full app restart is exposed separately from
 * onLanguageSelected.
 */
public interface SelectLangView extends BaseView {

    interface Callbacks {
        void onLanguageSelected();
        void onBack();
    }

    void setCallbacks(Callbacks callbacks);

    void openScreen(c_2 activity, Class aClass);

    void restartApp();

    void setupTopBar(TopBarView topBar, Callback callback);
}
