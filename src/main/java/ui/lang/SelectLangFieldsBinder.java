/*
 * Static setters that inject collaborators into LanguageSelectPresenter fields. Go by the
 * assignments rather than the names: setLanguageRepository stores an Analytics in appRouter, and
 * setLogger stores the ErrorLogger in loggingProvider.
 */
package ui.lang;

import locale.LocaleProvider;

import app.analytics.Analytics;

import com.zenrenix.taxophone.ui.select_lang.LanguageSelectPresenter;

import logging.ErrorLogger;

public abstract class SelectLangFieldsBinder {
    public static void setLanguageRepository(
            LanguageSelectPresenter presenter,
            Analytics analytics
    ) {
        presenter.appRouter = analytics;
    }

    public static void setLanguageSelector(
            LanguageSelectPresenter presenter,
            LocaleProvider localeProvider
    ) {
        presenter.localeProvider = localeProvider;
    }

    public static void setLogger(
            LanguageSelectPresenter presenter,
            ErrorLogger errorLogger
    ) {
        presenter.loggingProvider = errorLogger;
    }
}
