package language;

import java.util.Locale;

/** The language code the geocoders take: language_COUNTRY, such as ru_RU or en_US. */
public final class LanguageCodes {

    private LanguageCodes() {
    }

    public static String fromLocale(Locale locale) {
        Locale value = locale == null ? Locale.getDefault() : locale;
        String language = value.getLanguage();
        String country = value.getCountry();
        if (country == null || country.isEmpty()) {
            country = "en".equals(language) ? "US" : language.toUpperCase(Locale.ROOT);
        }
        return language + "_" + country;
    }
}
