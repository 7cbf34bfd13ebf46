/*
 * Hands out the one AnalyticsProvider given at construction, unchanged on every call.
 */
package app.di2

import analytics.AnalyticsProvider

class AnalyticsModule(private val analyticsProvider : AnalyticsProvider) {

    fun provideAnalyticsProvider() : AnalyticsProvider {
        return analyticsProvider
    }
}
