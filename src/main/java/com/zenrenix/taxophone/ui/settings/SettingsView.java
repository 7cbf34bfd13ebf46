package com.zenrenix.taxophone.ui.settings;

import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;

import app.backpress.BaseView;
import logging.ErrorLogger;
import app.analytics.Analytics;
import location.LocationProvider;

/**
 * Settings view contract. getSettingsData returns a LocationProvider and getSettingsPreferences
 * returns an ErrorLogger, as declared.
 */
public interface SettingsView extends BaseView {

    interface Callbacks {
        void onBack();
        /**
         * The selection is reported as an int position.
         */
        void onItemSelected(int position);
    }

    void setCallbacks(Callbacks callbacks);

    Analytics getPresenter();

    LocationProvider getSettingsData();

    ApplicationProvider getApplicationProvider();

    ErrorLogger getSettingsPreferences();

    boolean isDarkModeEnabled();

    void showProgress();

    void hideProgress();

    void showLogoutDialog();

    /** Takes the settings view the screen placed in its container and fills it. */
    void attachView(SettingsScreenView view);

    /** Stops the loads started for the shown screen. */
    void onPause();

    /** Reloads the settings into the attached view. */
    void onResume();

}
