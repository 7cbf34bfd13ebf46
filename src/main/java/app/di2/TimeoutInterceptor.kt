package app.di2

import timeout.TimeoutPolicy

/**
 * Every call returns the same TimeoutPolicy passed in at construction.
 */
class TimeoutInterceptor(private val timeoutPolicy : TimeoutPolicy) {

    fun provideTimeoutPolicy() : TimeoutPolicy {
        return timeoutPolicy
    }
}
