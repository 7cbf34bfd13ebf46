/*
 * A singleton function that logs any Throwable as a handled exception on the shared ErrorLogger
 * instance.
 */
package com.zenrenix.taxophone.view.view.map.maps

import logging.ErrorLogger

internal object ExceptionLogger : Function1<Throwable, Unit> {
    override fun invoke(throwable: Throwable) {
        ErrorLogger.getInstance().logHandledException(throwable)
    }
}
