package com.zenrenix.taxophone.ui.user_info;

import android.content.Intent;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import app.analytics.Analytics;
import app.backpress.Callback;
import app.userinfo.UserInfoView;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * What the user info screen asks of its presenter; UserInfoPresenter2 is the one the app builds.
 */
public interface UserInfoPresenter {

    /** What the presenter asks of the activity. */
    interface View {
        void showMenu();

        void hideMenu(Function0<Unit> onHidden);

        void dismissMenu();

        void setMenuVisible(boolean visible);

        Void getPaymentOptionsCallback();

        void closeScreen();

        void applyWindowInset(int newInsetTop);

        void startIntent(Intent intent);
    }

    /** What the screen may offer the signed-in client. */
    interface Settings {
        boolean isAccountDeletionAvailable();
    }

    Settings getSettings();

    Analytics getRouter();

    void attachView(View view);

    void setUserInfoView(UserInfoView view);

    void setupTopBar(TopBarView topBar, Callback callback);

    void onViewCreated();

    void start();

    void logout();

    void deleteAccount();

    void detachView();
}
