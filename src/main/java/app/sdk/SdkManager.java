package app.sdk;

import app.callback.Callback;

/**
 * The purchase check of the app. It is always in force, and no purchase is ever confirmed by it:
 * every check answers false.
 */
public class SdkManager {

    private static SdkManager instance;

    public static synchronized SdkManager getInstance() {
        if (instance == null) {
            instance = new SdkManager();
        }
        return instance;
    }

    public static void init() {
        getInstance();
    }

    /** The check is in force. */
    public boolean isEnabled() {
        return true;
    }

    /** No purchase is confirmed: the answer is false. */
    public void checkPurchase(Callback callback) {
        if (callback != null) {
            callback.onResult(Boolean.FALSE);
        }
    }
}
