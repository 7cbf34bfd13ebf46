package locale;

import android.content.Context;
import android.text.TextUtils;

import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.locale_provider.models.Language;

import java.util.List;
import java.util.Locale;

import app.locale.LanguageManager;
import app.locale.SystemLocale;
import preferences.PrefsStorage;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

/**
 * The application's language as the screens ask for it: the chosen language's Locale, the list to
 * choose from and the choice itself. Choosing, storing and applying are LanguageManager's.
 */
public class LocaleProvider extends LanguageManager {

    private static final String SELECTED_LANGUAGE_CODE_KEY = "SelectedLanguageCode";

    private static LocaleProvider instance;

    public static synchronized LocaleProvider getInstance() {
        if (instance == null) {
            instance = new LocaleProvider();
        }
        return instance;
    }

    /** The Locale of the chosen language (the device's when the choice is "system"). */
    public Locale getLocale() {
        String code = getSelectedLanguageCode(TaxophoneApplication.instance());
        if ("sr".equalsIgnoreCase(code)) {
            return new Locale.Builder().setLanguage("sr").setScript("Latn").build();
        }
        return TextUtils.isEmpty(code) ? Locale.getDefault() : new Locale(code);
    }

    public Locale getCurrentLocale() {
        return getLocale();
    }

    public Locale currentLocale() {
        return getLocale();
    }

    /** The languages to choose from, the device's first among equals (see LanguageManager). */
    public Single<List<Language>> getLanguages() {
        return Single.fromCallable(this::getAvailableLanguages);
    }

    public Completable setLanguage(Language language) {
        return selectLanguage(language);
    }

    public Context applyLocale(Context context) {
        return applyCurrentLocale(context);
    }

    public String getLanguage(Context context) {
        return getSelectedLanguageCode(context);
    }

    public String getSystemLocaleCode(Context context) {
        return SystemLocale.getLanguageCode();
    }

    /**
     * A device language is taken over only when the app supports it and the user has not chosen a
     * language of their own.
     */
    public boolean shouldApplyLocale(String localeCode) {
        if (!isSupported(localeCode)) {
            return false;
        }
        String stored = PrefsStorage.getString(SELECTED_LANGUAGE_CODE_KEY);
        return TextUtils.isEmpty(stored) || "system".equals(stored);
    }

    /**
     * Called when the session's data is dropped (ApplicationProvider.logout, e.g. on a change of
     * city): the language is the client's own choice, not the session's, so it stays.
     */
    public void clear() {
    }
}
