/*
 * Reads the excluded-languages setting as a single string from the shared config store.
 */
package app.locale;

import config.ConfigStore;

public abstract class ExcludedLanguages {

    public static String getExcludedLanguages() {
        return ConfigStore.instance().getString("exclude_languages");
    }
}
