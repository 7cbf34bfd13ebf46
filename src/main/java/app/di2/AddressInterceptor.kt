package app.di2

import app.geo.FeatureFlags

/**
 * Every call returns the same FeatureFlags passed in at construction.
 */
class AddressInterceptor(private val featureFlags : FeatureFlags) {

    fun provideFeatureFlags() : FeatureFlags {
        return featureFlags
    }
}
