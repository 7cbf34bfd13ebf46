package app.di2

import config.ConfigProvider

/**
 * Holds one ConfigProvider fixed at construction; every call returns that same instance.
 */
class ConfigModule(private val configProvider : ConfigProvider) {

    fun provideConfigProvider() : ConfigProvider {
        return configProvider
    }
}
