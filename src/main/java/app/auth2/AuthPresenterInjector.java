/*
 * Static setters that fill an AuthPresenter's dependency fields one at a time, each a single
 * assignment of the argument as given, with no null check and no return value. No call order is
 * enforced, and a field whose setter is never called keeps whatever value it had. Several fields
 * carry a different name from the type stored in them: the AuthManager lands in authProvider, the
 * ClientInfoRepository in clientInfoProvider, the ErrorLogger in loggingProvider, the ImageCache
 * in mediaContentProvider, the PushMessageHandler in pushProvider and the TaxiCompanyRepository in
 * taxiCompanyProvider.
 */
package app.auth2;

import app.analytics.Analytics;
import app.auth.AuthManager;
import app.client.ClientInfoRepository;
import locale.LocaleProvider;
import location.LocationProvider;
import app.payments.PaymentManager;
import app.radius.TaxiCompanyRepository;
import rating.AppRatingManager;

import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.ui.auth.AuthPresenter;

import imagecache.ImageCache;
import logging.ErrorLogger;
import push.PushMessageHandler;
import time.TimeProvider;

public abstract class AuthPresenterInjector {
  public static void setAnalytics(AuthPresenter authPresenter, Analytics analytics) {
    // The Analytics object goes into analyticsProvider, and the PaymentManager below goes into
    // paymentProvider.
    authPresenter.analyticsProvider = analytics;
  }

  public static void setApplicationProvider(AuthPresenter authPresenter, ApplicationProvider applicationProvider) {
    authPresenter.applicationProvider = applicationProvider;
  }

  public static void setAuthManager(AuthPresenter authPresenter, AuthManager authManager) {
    authPresenter.authProvider = authManager;
  }

  public static void setClientInfoRepository(AuthPresenter authPresenter, ClientInfoRepository clientsRepository) {
    authPresenter.clientInfoProvider = clientsRepository;
  }

  public static void setLocaleProvider(AuthPresenter authPresenter, LocaleProvider localeProvider) {
    authPresenter.localeProvider = localeProvider;
  }

  public static void setErrorLogger(AuthPresenter authPresenter, ErrorLogger errorLogger) {
    authPresenter.loggingProvider = errorLogger;
  }

  public static void setImageCache(AuthPresenter authPresenter, ImageCache imageCache) {
    authPresenter.mediaContentProvider = imageCache;
  }

  public static void setPaymentManager(AuthPresenter authPresenter, PaymentManager paymentManager) {
    authPresenter.paymentProvider = paymentManager;
  }

  public static void setAppRatingManager(AuthPresenter authPresenter, AppRatingManager appRatingManager) {
    authPresenter.appRatingManager = appRatingManager;
  }

  public static void setPushMessageHandler(AuthPresenter authPresenter, PushMessageHandler pushMessageHandler) {
    authPresenter.pushProvider = pushMessageHandler;
  }

  public static void setTaxiCompanyRepository(AuthPresenter authPresenter, TaxiCompanyRepository taxiCompanyRepository) {
    authPresenter.taxiCompanyProvider = taxiCompanyRepository;
  }

  public static void setTimeProvider(AuthPresenter authPresenter, TimeProvider timeProvider) {
    authPresenter.timeProvider = timeProvider;
  }

  public static void setLocationProvider(AuthPresenter authPresenter, LocationProvider locationProvider) {
    // The LocationProvider is stored in the field vtmGroupProvider, so presenter code that needs
    // location reads it through that name.
    authPresenter.vtmGroupProvider = locationProvider;
  }
}
