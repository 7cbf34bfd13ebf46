/*
 * Returns the ErrorLogger given at construction, the same instance on every call.
 */
package app.di2

import logging.ErrorLogger

class ErrorLoggerModule(private val errorLogger : ErrorLogger) {

    fun provideErrorLogger() : ErrorLogger {
        return errorLogger
    }
}
