/*
 * Declares the language-selection screen contract: callbacks report a chosen language or back
 * navigation, and the methods open another screen, set up the top bar and restart the app.
 */
package com.zenrenix.taxophone.ui.select_lang;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import app.backpress.BaseView;
import app.backpress.Callback;

public interface SelectLangView extends BaseView {

    interface Callbacks {
        void onLanguageSelected();
        void onBack();
    }

    void setCallbacks(Callbacks callbacks);

    void openScreen(AppCompatActivity activity, Class aClass);

    void restartApp();

    void setupTopBar(TopBarView topBar, Callback callback);
}
