/*
 * Declares inject for PrivacyPolicyActivity and static setters that assign four dependencies to
 * PrivacyPolicyPresenterImpl fields, one field per call. The fields use Provider-style names; for
 * example, AuthManager goes into authProvider and ErrorLogger into loggingProvider.
 */
package app.di;

import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;
import app.analytics.Analytics;
import app.auth.AuthManager;
import app.radius.TaxiCompanyRepository;
import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyPresenterImpl;
import logging.ErrorLogger;

/**
 * Implemented by PrivacyPolicyActivityComponent for the activity; its static setters fill a PrivacyPolicyPresenterImpl
 * when AppComponent injects one.
 */
public interface PrivacyPolicyInjector {
    void inject(PrivacyPolicyActivity privacyPolicyActivity);

    static void injectAnalytics(PrivacyPolicyPresenterImpl instance, Analytics analytics) { instance.analyticsProvider = analytics; }

    /**
     * Stores the repository in taxiCompanyProvider; the setter makes no check, so passing null
     * leaves the field null.
     */
    static void injectTaxiCompanyRepository(PrivacyPolicyPresenterImpl instance, TaxiCompanyRepository taxiCompanyRepository) { instance.taxiCompanyProvider = taxiCompanyRepository; }

    static void injectAuthManager(PrivacyPolicyPresenterImpl instance, AuthManager authManager) { instance.authProvider = authManager; }

    static void injectErrorLogger(PrivacyPolicyPresenterImpl instance, ErrorLogger errorLogger) { instance.loggingProvider = errorLogger; }
}
