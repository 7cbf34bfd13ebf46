/*
 * A lazily created singleton, made inside the synchronized getInstance. report passes each error
 * straight to ErrorLogger's logException.
 */
package errors;

import logging.ErrorLogger;

/** Reports errors the screens could not handle. */
public class ErrorReporter {

    private static ErrorReporter instance;

    public static synchronized ErrorReporter getInstance() {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    public void report(Throwable error) {
        ErrorLogger.getInstance().logException(error);
    }
}
