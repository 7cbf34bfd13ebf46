/*
 * Returns the AppPreferences given at construction, and every call yields that instance.
 */
package app.di2

import app.prefs.AppPreferences

class PreferencesModule(private val appPreferences : AppPreferences) {

    fun provideAppPreferences() : AppPreferences {
        return appPreferences
    }
}
