/*
 * Wraps the ErrorLogger given at construction as a Throwable function, so each invocation logs the
 * throwable as a handled exception.
 */
package com.zenrenix.taxophone.view.view.map.maps

import logging.ErrorLogger

internal class ExceptionLoggerCallback(
    private val receiver: ErrorLogger,
) : Function1<Throwable, Unit> {
    fun logHandledException(throwable: Throwable) {
        receiver.logHandledException(throwable)
    }

    override fun invoke(throwable: Throwable) {
        logHandledException(throwable)
    }
}
