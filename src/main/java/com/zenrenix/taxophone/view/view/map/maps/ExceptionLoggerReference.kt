/*
 * Adapts a supplied ErrorLogger to a Throwable function; every invocation passes its throwable to
 * handled-exception logging.
 */
package com.zenrenix.taxophone.view.view.map.maps

import logging.ErrorLogger

internal class ExceptionLoggerReference(
    private val receiver: ErrorLogger,
) : Function1<Throwable, Unit> {
    fun logException(throwable: Throwable) {
        receiver.logHandledException(throwable)
    }

    override fun invoke(throwable: Throwable) {
        logException(throwable)
    }
}
