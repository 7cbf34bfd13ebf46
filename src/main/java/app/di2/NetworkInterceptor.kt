package app.di2

import location.LocationProvider

/**
 * Every call returns the same LocationProvider passed in at construction.
 */
class NetworkInterceptor(private val locationProvider : LocationProvider) {

    fun provideLocationProvider() : LocationProvider {
        return locationProvider
    }
}
