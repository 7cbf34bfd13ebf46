package app.di2

import store.AnalyticsStore

/**
 * Every call returns the same AnalyticsStore passed in at construction.
 */
class AnalyticsInterceptor(private val analyticsStore : AnalyticsStore) {

    fun provideAnalyticsStore() : AnalyticsStore {
        return analyticsStore
    }
}
