/*
 * Returns the LocaleProvider given at construction, and every call yields that instance.
 */
package app.di2

import locale.LocaleProvider

class LocaleModule(private val localeProvider : LocaleProvider) {

    fun provideLocaleProvider() : LocaleProvider {
        return localeProvider
    }
}
