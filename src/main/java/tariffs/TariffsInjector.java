/*
 * Static setters that each write one dependency into one field of a TariffsPresenterImpl. The
 * class holds no state of its own, and each call only overwrites its target field, so calls can
 * come in any order.
 */
package tariffs;

import app.analytics.Analytics;
import app.radius.TaxiCompanyRepository;
import com.zenrenix.taxophone.ui.tariffs.TariffsPresenterImpl;
import location.LocationProvider;
import logging.ErrorLogger;

/**
 * Field setters for TariffsPresenterImpl, one per dependency; AppComponent calls them when it injects a TariffsPresenterImpl.
 */
public final class TariffsInjector {
    private TariffsInjector() {
    }

    /**
     * The location provider is stored in the presenter's field named vtmGroupProvider.
     */
    public static void injectLocationProvider(TariffsPresenterImpl instance, LocationProvider locationProvider) { instance.vtmGroupProvider = locationProvider; }

    public static void injectTaxiCompanyRepository(TariffsPresenterImpl instance, TaxiCompanyRepository taxiCompanyRepository) { instance.taxiCompanyProvider = taxiCompanyRepository; }

    public static void injectAnalytics(TariffsPresenterImpl instance, Analytics analytics) { instance.analyticsProvider = analytics; }

    /**
     * The error logger is stored in the field named loggingProvider.
     */
    public static void injectErrorLogger(TariffsPresenterImpl instance, ErrorLogger errorLogger) { instance.loggingProvider = errorLogger; }
}
