/*
 * Builds the list of selectable languages, stores the user's choice under the
 * "SelectedLanguageCode" key, and applies that choice to Android contexts. A stored value is
 * either a locale code or "system", which means "follow the device language".
 * getSelectedLanguageCode turns "system" or an empty value into a concrete code, falling back to
 * the app's defaultLocale resource when the device language is not in supportedLanguages.
 * applyCurrentLocale returns a context wrapped in that locale and also changes the process default
 * Locale. selectLanguage saves the choice and reapplies the locale straight away, and returns a
 * Completable that sends the language to the server only when subscribed.
 */
package app.locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import preferences.PrefsStorage;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.locale_provider.models.Language;
import com.zenrenix.taxophone.provider.locale_provider.models.LanguageComparator;

import logging.ErrorLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import io.reactivex.rxjava3.core.Completable;

public class LanguageManager {

    private String getDefaultLocale() {
        return TaxophoneApplication.instance().getApplicationContext().getString(R.string.defaultLocale);
    }

    /**
     * Returns null for a null or empty code. Otherwise the type is DEFAULT when the code equals
     * the defaultLocale string resource, and USUAL for every other code.
     */
    private Language createLanguage(String editableLocaleCode) {
        if (TextUtils.isEmpty(editableLocaleCode)) {
            return null;
        }
        final Language.LanguageType languageType = resolveLanguageType(editableLocaleCode);
        return new Language(editableLocaleCode, languageType);
    }

    private Language.LanguageType resolveLanguageType(String editableLocaleCode) {
        if (editableLocaleCode.equals(getDefaultLocale())) {
            return Language.LanguageType.DEFAULT;
        }
        return Language.LanguageType.USUAL;
    }

    /**
     * Only membership matters here: getAvailableLanguages sorts its result afterwards. Membership
     * also decides the fallback in getSelectedLanguageCode and the result of isSupported.
     */
    public static final List<String> supportedLanguages = Collections.unmodifiableList(Arrays.asList(
            "ar", "az", "de",
            "en", "fr", "hy",
            "kk", "ky", "lt",
            "ru", "sr", "tg",
            "tr", "tt", "uk",
            "uz", "ka", "et",
            "lv", "cs", "pl",

            "nb", "es", "bs",
            "ab", "ro", "zh",
            "me", "be"));


    /**
     * Holds one entry per supported code plus one SYSTEM entry carrying the device code, so a code
     * can appear twice. On a device set to "de", the list has a "de" entry and a SYSTEM entry
     * whose code is also "de".
     */
    public List<Language> getAvailableLanguages() {
        ArrayList<Language> resultList = new ArrayList<>();
        for (String supportedLanguage : supportedLanguages) {
            resultList.add(createLanguage(supportedLanguage));
        }
        resultList.add(getSystemLanguage());
        Collections.sort(resultList, new LanguageComparator());
        return resultList;
    }

    private Language getSystemLanguage() {
        String systemLanguageCode = getSystemLanguageCode();
        return new Language(systemLanguageCode, Language.LanguageType.SYSTEM);
    }

    private String getSystemLanguageCode() {
        return SystemLocale.getLanguageCode();
    }

    /**
     * Example: a stored "system" on a device set to "fr" gives "fr". On a device whose language is
     * not in supportedLanguages, it gives the defaultLocale resource instead. A stored concrete
     * code such as "de" is returned unchecked.
     */
    public String getSelectedLanguageCode(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String selectedLanguageCode = preferences.getString(SELECTED_LANGUAGE_CODE_KEY, EMPTY_LANGUAGE_CODE);

        // An empty or "system" choice falls back to the device language, or the default locale if it is unsupported
        if (selectedLanguageCode != null && ("system".equals(selectedLanguageCode) || selectedLanguageCode.equals(EMPTY_LANGUAGE_CODE))) {
            String systemLanguageCode = SystemLocale.getLanguageCode();
            if (!supportedLanguages.contains(systemLanguageCode)) {
                selectedLanguageCode = context.getString(R.string.defaultLocale);
            } else {
                selectedLanguageCode = systemLanguageCode;
            }
        }
        return selectedLanguageCode;
    }

    /**
     * Unlike getSelectedLanguageCode, an empty or "system" value yields a SYSTEM language with the
     * raw device code, without falling back to the default locale.
     */
    public Language getSelectedLanguage() {
        String code = PrefsStorage.getString(SELECTED_LANGUAGE_CODE_KEY);
        if (TextUtils.isEmpty(code) || "system".equals(code)) {
            return getSystemLanguage();
        }

        return createLanguage(code);
    }

    public boolean isSupported(String code) {
        if (!TextUtils.isEmpty(code)) {
            return supportedLanguages.contains(code);
        }
        return false;
    }

    /**
     * When either side is SYSTEM, only the types are compared. Example: old SYSTEM "de" and new
     * USUAL "de" are not the same. newLanguage must not be null.
     */
    public boolean isSameLanguage(Language newLanguage) {
        boolean sameLanguage = false;

        Language oldLanguage = getSelectedLanguage();
        if (oldLanguage != null) {
            if (oldLanguage.getType().equals(Language.LanguageType.SYSTEM) || newLanguage.getType().equals(Language.LanguageType.SYSTEM)) {
                sameLanguage = oldLanguage.getType().equals(Language.LanguageType.SYSTEM) && newLanguage.getType().equals(Language.LanguageType.SYSTEM);
            } else {
                sameLanguage = oldLanguage.getLocaleCode().equals(newLanguage.getLocaleCode());
            }
        }

        return sameLanguage;
    }


    /**
     * Callers must use the returned context, because the given one is left unchanged.
     */
    public Context applyCurrentLocale(Context context) {
        return wrapContext(context, getSelectedLanguageCode(context));
    }


    private Context wrapContext(Context context, String languageCode) {
        return applyLocale(context, languageCode);
    }

    /**
     * Locale.setDefault changes the locale for the whole process. The Configuration is a new
     * object built from the current one, so the context's own resources are left untouched.
     * languageCode must not be null.
     */
    private static Context applyLocale(Context context, String languageCode) {

        Locale updatedLocale;

        // Serbian is shown in Latin script
        if (languageCode.equalsIgnoreCase("sr")) {
            updatedLocale = new Locale.Builder().setLanguage("sr")
                    .setScript("Latn")
                    .build();
        } else {
            updatedLocale = new Locale(languageCode);
        }
        Locale.setDefault(updatedLocale);

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(updatedLocale);

        return context.createConfigurationContext(configuration);
    }

    private static final String SELECTED_LANGUAGE_CODE_KEY = "SelectedLanguageCode";
    private static final String EMPTY_LANGUAGE_CODE = "";

    public Completable selectLanguage(Language language) {
        final String localeCode = language.getLocaleCode();
        // A SYSTEM choice is saved as "system" rather than as its current code, so it keeps
        // following the device language if that changes later.
        PrefsStorage.putString(SELECTED_LANGUAGE_CODE_KEY, language.getType().equals(Language.LanguageType.SYSTEM) ? "system" : localeCode);

        // The wrapped context returned here is not kept. The lasting effect is the process default
        // locale set in applyLocale.
        applyCurrentLocale(TaxophoneApplication.instance());

        // The preference write and the locale change above happen at call time. The request is
        // made only when the caller subscribes. A logged error still reaches the subscriber.
        return LanguageSettingsSender.submitLanguage(language)
                .doOnError(throwable -> logError((Throwable) throwable))
                .doOnComplete(this::logLocaleSent);
    }

    private static void logError(Throwable e) {
        ErrorLogger.getInstance().logError(e);
    }

    private void logLocaleSent() {
        ErrorLogger.getInstance().logInfo(getClass(), "Send locale options success");
    }
}
