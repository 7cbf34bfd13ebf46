package app.callback;

/**
 * The answer of an asynchronous check.
 */
public interface Callback {

    void onResult(Boolean result);
}
