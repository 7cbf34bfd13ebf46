/*
 * Single-method contract that receives a SettingsActivity to inject members into.
 */
package app.di;

import com.zenrenix.taxophone.ui.settings.SettingsActivity;

public interface SettingsActivityInjector {
    void injectMembers(SettingsActivity settingsActivity);
}
