package crashguard;

import logging.ErrorLogger;
import preferences.PrefsStorage;

/**
 * Keeps a part of the app that keeps failing from running: each failure it reports is counted in
 * the preferences under the part's class, and from the third one on the part counts as crashing.
 */
public final class CrashesCallback {

    private static final int CRASH_LIMIT = 3;
    private static final String KEY_PREFIX = "crashes_";

    private CrashesCallback() {
    }

    public static boolean isCrashing(Class<?> part) {
        return PrefsStorage.getInt(KEY_PREFIX + part.getName(), 0) >= CRASH_LIMIT;
    }

    public static void handleThrowable(Throwable throwable, Class<?> part) {
        ErrorLogger.getInstance().logHandledException(throwable);
        String key = KEY_PREFIX + part.getName();
        PrefsStorage.putInt(key, PrefsStorage.getInt(key, 0) + 1);
    }
}
