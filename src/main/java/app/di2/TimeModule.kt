/*
 * Returns the TimeProvider given at construction, the same instance on every call.
 */
package app.di2

import time.TimeProvider

class TimeModule(private val timeProvider : TimeProvider) {

    fun provideTimeProvider() : TimeProvider {
        return timeProvider
    }
}
