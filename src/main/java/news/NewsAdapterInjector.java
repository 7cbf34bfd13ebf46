package news;

import com.zenrenix.taxophone.ui.news.NewsAdapter;
import locale.LocaleProvider;
import logging.ErrorLogger;

/**
 * Field setters for NewsAdapter, one per dependency; AppComponent calls them when it injects a NewsAdapter.
 */
public final class NewsAdapterInjector {
    private NewsAdapterInjector() {
    }

    public static void injectLocaleProvider(NewsAdapter instance, LocaleProvider localeProvider) { instance.localeProvider = localeProvider; }

    public static void injectErrorLogger(NewsAdapter instance, ErrorLogger errorLogger) { instance.loggingProvider = errorLogger; }
}
