/*
 * Static setters, each assigning one dependency straight into a FeedbacksPresenter field, with no
 * null check and no required order. Each call overwrites its field, so if a setter is called twice
 * the last value stays. The private constructor keeps the class from being instantiated.
 */
package feedback;

import app.analytics.Analytics;
import app.auth.AuthManager;
import app.client.ClientInfoRepository;
import app.radius.TaxiCompanyRepository;
import com.zenrenix.taxophone.ui.feedbacks.FeedbacksPresenter;
import location.LocationProvider;
import logging.ErrorLogger;

/**
 * Field setters for FeedbacksPresenter, one per dependency; AppComponent calls them when it injects a FeedbacksPresenter.
 */
public final class FeedbacksFieldInjector {
    private FeedbacksFieldInjector() {
    }

    public static void injectLocationProvider(FeedbacksPresenter instance, LocationProvider locationProvider) { instance.locationProvider = locationProvider; }

    public static void injectTaxiCompanyRepository(FeedbacksPresenter instance, TaxiCompanyRepository taxiCompanyRepository) { instance.taxiCompanyRepository = taxiCompanyRepository; }

    public static void injectAnalytics(FeedbacksPresenter instance, Analytics analytics) { instance.analytics = analytics; }

    /**
     * The repository passed as clientsRepository is stored in the presenter's clientInfoRepository
     * field.
     */
    public static void injectClientInfoRepository(FeedbacksPresenter instance, ClientInfoRepository clientsRepository) { instance.clientInfoRepository = clientsRepository; }

    public static void injectErrorLogger(FeedbacksPresenter instance, ErrorLogger errorLogger) { instance.errorLogger = errorLogger; }

    public static void injectAuthManager(FeedbacksPresenter instance, AuthManager authManager) { instance.authManager = authManager; }
}
