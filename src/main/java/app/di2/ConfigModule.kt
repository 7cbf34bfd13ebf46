package app.di2

import connectivity.ConnectivityMonitor

/**
 * Holds one ConnectivityMonitor fixed at construction; every call returns that same instance.
 */
class ConfigModule(private val configProvider : ConnectivityMonitor) {

    fun provideConfigProvider() : ConnectivityMonitor {
        return configProvider
    }
}
