/*
 * Sends throwables, messages, events and HTTP lines to the Android log through one lazily created
 * shared instance. Throwable variants funnel into log(Throwable) at error level, except
 * logHandledException, which uses warning level. Message variants pick their tag from the source
 * class's simple name, or the fixed TAG when the class or name is null. Many methods only forward
 * to another, so changing one level or format also changes every method that forwards to it.
 */
package logging;

import android.util.Log;

import okhttp3.Request;
import retrofit2.Response;

/**
 * The application's single logger: errors, handled exceptions, events and debug lines go to the
 * Android log, each under the tag of the class (or the name) it was logged for.
 */
public class ErrorLogger {

    /**
     * Fallback tag for throwables, and for any call whose source class or name is null.
     */
    private static final String TAG = "Taxophone";

    /**
     * Created on the first getInstance call; the synchronized getter keeps two threads from each
     * creating one.
     */
    private static ErrorLogger instance;

    public static synchronized ErrorLogger getInstance() {
        if (instance == null) {
            instance = new ErrorLogger();
        }
        return instance;
    }

    /**
     * Forwards to getInstance, so it shares that method's locking.
     */
    public static ErrorLogger instance() {
        return getInstance();
    }

    // --- Throwables ---

    public void log(Throwable throwable) {
        // A null throwable is dropped without any log line.
        if (throwable != null) {
            Log.e(TAG, throwable.toString(), throwable);
        }
    }

    /** An error handed over by an untyped stream: logged as a throwable when it is one. */
    public void log(Object error) {
        if (error instanceof Throwable) {
            log((Throwable) error);
        } else if (error != null) {
            // A non-throwable error has no stack trace, so only its string form is logged; a null
            // error logs nothing.
            Log.e(TAG, String.valueOf(error));
        }
    }

    public void onError(Throwable throwable) {
        log(throwable);
    }

    public void logException(Throwable throwable) {
        log(throwable);
    }

    public void logError(Throwable throwable) {
        log(throwable);
    }

    public void logThrowable(Throwable throwable) {
        log(throwable);
    }

    /** An exception the caller has recovered from: logged as a warning, not an error. */
    public void logHandledException(Throwable throwable) {
        if (throwable != null) {
            Log.w(TAG, throwable.toString(), throwable);
        }
    }

    // --- Messages for a class ---

    public void log(Class<?> source, String message) {
        // String.valueOf turns a null message into the text "null", so Log always receives a
        // non-null string.
        Log.i(tag(source), String.valueOf(message));
    }

    public void log(Class<?> source, String event, String message) {
        // Concatenation also prints null parts as "null": event "tap" with a null message logs
        // "tap: null".
        Log.i(tag(source), event + ": " + message);
    }

    public void log(String name, String message) {
        Log.i(name == null ? TAG : name, String.valueOf(message));
    }

    public void logError(Class<?> source, String message) {
        Log.e(tag(source), String.valueOf(message));
    }

    public void logError(Class<?> source, String event, String message) {
        Log.e(tag(source), event + ": " + message);
    }

    public void logWarning(Class<?> source, String message) {
        Log.w(tag(source), String.valueOf(message));
    }

    public void logInfo(Class<?> source, String message) {
        Log.i(tag(source), String.valueOf(message));
    }

    public void logMessage(Class<?> source, String message) {
        Log.i(tag(source), String.valueOf(message));
    }

    public void logMessage(String name, String message) {
        log(name, message);
    }

    public void debug(Class<?> source, String message) {
        Log.d(tag(source), String.valueOf(message));
    }

    public void logDebug(Class<?> source, String message) {
        // Uses the fixed event word "debug", so message "x" logs as "debug: x". debug(...) instead
        // logs the bare "x".
        logDebug(source, "debug", message);
    }

    public void logDebug(Class<?> source, String event, String message) {
        Log.d(tag(source), event + ": " + message);
    }

    public void logEvent(Class<?> source, String event, String message) {
        log(source, event, message);
    }

    public void event(Class<?> source, String event, String message) {
        log(source, event, message);
    }

    // --- HTTP ---

    public void logRequest(Request request, String name) {
        if (request != null) {
            Log.d(name == null ? TAG : name, request.method() + " " + request.url());
        }
    }

    public void logResponse(Response<?> response, String name) {
        if (response != null) {
            String tag = name == null ? TAG : name;
            if (response.isSuccessful()) {
                // The URL comes from the request that produced this response, as the raw OkHttp
                // response records it.
                Log.d(tag, response.code() + " " + response.raw().request().url());
            } else {
                // A failure also adds the HTTP status message: code 404 logs "404", then the
                // status message, then the URL, at warning level.
                Log.w(tag, response.code() + " " + response.message() + " " + response.raw().request().url());
            }
        }
    }

    private static String tag(Class<?> source) {
        // The simple name drops the package: a class a.b.MapView logs under the tag MapView.
        return source == null ? TAG : source.getSimpleName();
    }
}
