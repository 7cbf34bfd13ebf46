/*
 * Returns the Analytics instance supplied at construction, and every call yields that same object.
 */
package app.di2

import app.analytics.Analytics

class AppAnalyticsModule(private val analytics : Analytics) {

    fun provideAnalytics() : Analytics {
        return analytics
    }
}
