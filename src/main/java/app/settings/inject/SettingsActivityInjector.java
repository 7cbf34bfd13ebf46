/*
 * Static setters that assign a SettingsActivity's fields directly. The presenter field receives a
 * SettingsView and the view field a SettingsScreenView, each stored without checks.
 */
package app.settings.inject;

import com.zenrenix.taxophone.ui.settings.SettingsActivity;
import com.zenrenix.taxophone.ui.settings.SettingsScreenView;
import com.zenrenix.taxophone.ui.settings.SettingsView;

public abstract class SettingsActivityInjector {

    public static void injectPresenter(SettingsActivity settingsActivity, SettingsView settingsView){

        settingsActivity.presenter = settingsView;
    }

    public static void injectView(SettingsActivity settingsActivity, SettingsScreenView settingsScreenView){

        settingsActivity.view = settingsScreenView;
    }

}
