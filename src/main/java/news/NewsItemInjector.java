/*
 * Writes each dependency straight into a field of a NewsItemPresenter, one static setter per
 * field. Because NewsItemPresenter lives in another package, those fields must be public. The
 * setters are independent of each other: any order works, none checks for null, and calling one
 * again simply overwrites the earlier value.
 */
package news;

import app.analytics.Analytics;
import app.order.OrderFacade;
import app.prefs.AppPreferences;
import com.zenrenix.taxophone.ui.news.NewsItemPresenter;
import guides.GuidesState;
import location.LocationProvider;
import logging.ErrorLogger;
import push.PushMessageHandler;
import timeout.TimeoutPolicy;

/**
 * Field setters for NewsItemPresenter, one per dependency; AppComponent calls them when it injects a NewsItemPresenter.
 */
public final class NewsItemInjector {
    /**
     * Private so the class is never instantiated; it only groups static setters.
     */
    private NewsItemInjector() {
    }

    /**
     * Assigns the argument as given; a null leaves the presenter with a null errorLogger.
     */
    public static void injectErrorLogger(NewsItemPresenter instance, ErrorLogger errorLogger) { instance.errorLogger = errorLogger; }

    public static void injectTimeoutPolicy(NewsItemPresenter instance, TimeoutPolicy timeoutPolicy) { instance.timeoutPolicy = timeoutPolicy; }

    public static void injectLocationProvider(NewsItemPresenter instance, LocationProvider locationProvider) { instance.locationProvider = locationProvider; }

    public static void injectAnalytics(NewsItemPresenter instance, Analytics analytics) { instance.analytics = analytics; }

    public static void injectGuidesState(NewsItemPresenter instance, GuidesState guidesState) { instance.guidesState = guidesState; }

    public static void injectPushMessageHandler(NewsItemPresenter instance, PushMessageHandler pushMessageHandler) { instance.pushMessageHandler = pushMessageHandler; }

    public static void injectAppPreferences(NewsItemPresenter instance, AppPreferences appPreferences) { instance.appPreferences = appPreferences; }

    public static void injectOrderFacade(NewsItemPresenter instance, OrderFacade orderFacade) { instance.orderFacade = orderFacade; }
}
