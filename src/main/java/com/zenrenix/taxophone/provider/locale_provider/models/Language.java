package com.zenrenix.taxophone.provider.locale_provider.models;

/** A language the app can be shown in: by locale code, and whether it is the system's one. */
public class Language {

    public enum LanguageType {
        /** The device's language. */
        SYSTEM,
        /** The app's default language. */
        DEFAULT,
        /** Any other supported language. */
        USUAL
    }

    private final String localeCode;
    private final LanguageType type;

    public Language(String localeCode, LanguageType type) {
        this.localeCode = localeCode;
        this.type = type;
    }

    public String getLocaleCode() {
        return localeCode;
    }

    public LanguageType getType() {
        return type;
    }
}
