/*
 * Returns the DebugSettings supplied at construction, the same instance on each call.
 */
package app.di2

import debug.DebugSettings

class DebugSettingsModule(private val debugSettings : DebugSettings) {

    fun provideDebugSettings() : DebugSettings {
        return debugSettings
    }
}
