/*
 * Routes the app's analytics calls through one lazily created singleton, which forwards them to
 * AnalyticsEvents, TrackingEvents, SdkManager, ServiceHub and, for flushing, AppMetrica. Most
 * methods are one-line forwards or wrappers that turn a fixed screen or action name into an event
 * or a screen report. The Context-taking screen methods all funnel into setCurrentScreen. Every
 * call that reaches ServiceHub first checks that the hub instance exists and otherwise does
 * nothing, so such calls are dropped without error. The monthly reset methods compare a stored
 * counter's timestamp with the start of the current month from getNextDayMillis, and replace stale
 * counters while zeroing the matching user property.
 */
package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.List;

import app.payments.PaymentManager;

import app.firebase.ServiceHub;

import app.counters.GeocodeCounter;
import app.counters.UsageCounter;

import app.events.AnalyticsEvents;

import app.tracking.TrackingEvents;

import app.sdk.SdkManager;

import app.callback.Callback;

/**
 * Единый фасад аналитики для всего приложения.
 * Делегирует вызовы AnalyticsEvents, TrackingEvents, SdkManager и ServiceHub.
 */
public class Analytics {

    /**
     * volatile so that a thread seeing a non-null value in the unlocked first check of getInstance
     * also sees a fully constructed object.
     */
    private static volatile Analytics instance;

    /**
     * Возвращает единственный экземпляр Analytics.
     */
    public static Analytics getInstance() {
        // The unlocked check keeps the common path cheap once the instance exists; only the first
        // callers ever take the lock.
        if (instance == null) {
            synchronized (Analytics.class) {
                // Rechecked under the lock so that two threads which both saw null in the first
                // check don't each create an instance.
                if (instance == null) {
                    instance = new Analytics();
                }
            }
        }
        return instance;
    }

    /**
     * Вычисляет timestamp начала текущего месяца (день 0 — последний день
     * предыдущего месяца, плюс один день). Используется в методах сброса счётчиков.
     */
    private long getNextDayMillis() {
        Calendar calendar = Calendar.getInstance();
        // Calendar is lenient by default, so day 0 rolls back to the last day of the previous
        // month in the default time zone rather than failing.
        calendar.set(Calendar.DAY_OF_MONTH, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Adding one day lands on day 1 of the current month at midnight. A call made mid-month
        // and a call made on day 1 both give that same midnight, so anything stamped before it
        // counts as belonging to an earlier month.
        calendar.add(Calendar.DATE, 1);
        return calendar.getTimeInMillis();
    }

    // =========================================================================
    // AnalyticsEvents — события аналитики
    // =========================================================================

    // --- Жизненный цикл приложения ---

    public void logStartup() {
        // Startup goes to both sinks, AnalyticsEvents first, unlike the other lifecycle events
        // which reach AnalyticsEvents only.
        AnalyticsEvents.logStartup();
        TrackingEvents.logStartup();
    }
    public void logAppResume() { AnalyticsEvents.logAppResume(); }
    public void logAppPause() { AnalyticsEvents.logAppPause(); }
    public void logAppOpen() { AnalyticsEvents.logAppOpen(); }
    public void logSessionStart() { AnalyticsEvents.logSessionStart(); }
    public void logSessionEnd() { AnalyticsEvents.logSessionEnd(); }
    public void logLogout() { AnalyticsEvents.logLogout(); }
    public void logInit() { AnalyticsEvents.logInit(); }
    public void logAuthStart() { AnalyticsEvents.logAuthStart(); }
    public void logAuthCodeRequested() { AnalyticsEvents.logAuthCodeRequested(); }
    public void logAuthCodeEntered() { AnalyticsEvents.logAuthCodeEntered(); }
    public void logAuthSuccess() { AnalyticsEvents.logAuthSuccess(); }
    public void logAuthFail() { AnalyticsEvents.logAuthFail(); }
    public void logRegistration() { AnalyticsEvents.logRegistration(); }

    // --- События экранов ---

    public void logSplashScreen() { AnalyticsEvents.logSplashScreen(); }
    public void logOnboarding() { AnalyticsEvents.logOnboarding(); }
    public void logProfileOpen() { AnalyticsEvents.logProfileOpen(); }
    public void logSettingsOpen() { AnalyticsEvents.logSettingsOpen(); }
    public void logHelpOpen() { AnalyticsEvents.logHelpOpen(); }
    public void logChatOpen() { AnalyticsEvents.logChatOpen(); }
    public void logMapOpen() { AnalyticsEvents.logMapOpen(); }
    /**
     * The fixed-name wrappers below are screen reports, not events. Some names are shared:
     * onSharingOpened and logSharingShown both send "sharing", so reports can't tell those two
     * calls apart.
     */
    public void logScreen(String name) { AnalyticsEvents.logScreen(name); }
    public void onMenuScreenOpened() { logScreen("menu"); }
    public void onAchievementsOpened() { logScreen("achievements"); }
    public void onPaymentOptionsOpened() { logScreen("payment_options"); }
    public void onFavoritesOpened() { logScreen("favorites"); }
    public void onSharingOpened() { logScreen("sharing"); }
    public void onCompanyOpened() { logScreen("company"); }
    public void onTariffsOpened() { logScreen("tariffs"); }
    public void onNewsOpened() { logScreen("news"); }
    /**
     * Aliases of resume and pause, so they produce exactly the events of logAppResume and
     * logAppPause.
     */
    public void logForeground() { logAppResume(); }
    public void logBackground() { logAppPause(); }
    public void onPreScreenWhereClick() { logEventName("pre_screen_where_click"); }
    public void onTrackListClosed() { logEventName("track_list_closed"); }
    public void logTrackListOpened() { logEventName("track_list_opened"); }
    public void logStopAdded() { logEventName("stop_added"); }
    public void logStopAddedFromTrack() { logEventName("stop_added_from_track"); }
    /**
     * Passing false logs nothing; there is no event for an unchanged crew type.
     */
    public void setCrewTypeChanged(boolean changed) { if (changed) logEventName("crew_type_changed"); }
    public void logPartnerSelected(Integer partnerId) {
        Bundle params = new Bundle();
        // A null partnerId leaves the key out, but the event is still sent with an empty bundle.
        if (partnerId != null) params.putInt("partner_id", partnerId);
        // Goes through ServiceHub via logEventWithParams, whereas logEventName goes through
        // AnalyticsEvents, so events with parameters and plain named events reach different sinks.
        logEventWithParams("partner_selected", params);
    }
    /**
     * Reported as a screen named stop_selected, not as an event.
     */
    public void logStopSelected() { logScreen("stop_selected"); }
    public void logActivityStart(Activity activity) { AnalyticsEvents.logActivityStart(activity); }

    // --- События заказа ---

    public void logOrderStart() { AnalyticsEvents.logOrderStart(); }
    public void logOrderComplete() { AnalyticsEvents.logOrderComplete(); }
    public void logOrderCancel() { AnalyticsEvents.logOrderCancel(); }
    public void logOrderNotFound() { AnalyticsEvents.logOrderNotFound(); }
    public void logOfferShown() { AnalyticsEvents.logOfferShown(); }
    public void logOfferAccepted() { AnalyticsEvents.logOfferAccepted(); }
    public void logOfferDeclined() { AnalyticsEvents.logOfferDeclined(); }
    public void logOfferExpired() { AnalyticsEvents.logOfferExpired(); }

    // --- События водителя и поездки ---

    public void logCallTaxi() { AnalyticsEvents.logCallTaxi(); }
    public void logDriverFound() { AnalyticsEvents.logDriverFound(); }
    public void logDriverArrived() { AnalyticsEvents.logDriverArrived(); }
    public void logTripStart() { AnalyticsEvents.logTripStart(); }
    public void logTripEnd() { AnalyticsEvents.logTripEnd(); }
    public void logDriverCall() { AnalyticsEvents.logDriverCall(); }

    // --- События оплаты ---

    public void logPaymentSuccess() { AnalyticsEvents.logPaymentSuccess(); }
    public void logPaymentFail() { AnalyticsEvents.logPaymentFail(); }

    // --- Уведомления ---

    public void logNotificationOpen() { AnalyticsEvents.logNotificationOpen(); }
    public void logPushReceived() { AnalyticsEvents.logPushReceived(); }
    public void logPushTapped() { AnalyticsEvents.logPushTapped(); }

    // --- Фидбек и рейтинг ---

    public void logRatingShown() { AnalyticsEvents.logRatingShown(); }
    public void logRatingSent() { AnalyticsEvents.logRatingSent(); }
    public void logFeedbackOpen() { AnalyticsEvents.logFeedbackOpen(); }
    public void logFeedbackSent() { AnalyticsEvents.logFeedbackSent(); }

    // --- Промо и рефералы ---

    public void logPromoApply() { AnalyticsEvents.logPromoApply(); }
    public void logPromoCode() { AnalyticsEvents.logPromoCode(); }
    public void logReferralShare() { AnalyticsEvents.logReferralShare(); }
    public void logReferralScreen() { AnalyticsEvents.logReferralScreen(); }

    // --- Избранное ---

    public void logFavoriteAdd() { AnalyticsEvents.logFavoriteAdd(); }
    public void logFavoriteRemove() { AnalyticsEvents.logFavoriteRemove(); }

    // --- Разрешения ---

    public void logPermissionGranted() { AnalyticsEvents.logPermissionGranted(); }

    // --- Отладка ---

    public void setDebugMode(boolean enabled) { AnalyticsEvents.setDebugMode(enabled); }
    public void setAnalyticsEnabled(boolean enabled) { AnalyticsEvents.setAnalyticsEnabled(enabled); }
    public void logDebugEvent() { AnalyticsEvents.logDebugEvent(); }
    public void logNetworkError() { AnalyticsEvents.logNetworkError(); }
    public void logWarning() { AnalyticsEvents.logWarning(); }
    public void logTimeout() { AnalyticsEvents.logTimeout(); }
    public void logCrash() { AnalyticsEvents.logCrash(); }
    public void logError() { AnalyticsEvents.logError(); }
    public void logException(Throwable throwable) { AnalyticsEvents.logException(throwable); }

    // =========================================================================
    // SdkManager
    // =========================================================================

    /**
     * Если SdkManager неактивен — сразу вызывает callback с true.
     * Иначе делегирует вызов в SdkManager.checkPurchase().
     */
    public void checkPurchase(Callback callback) {
        // When the SDK is off, the purchase counts as confirmed: the callback gets TRUE
        // synchronously on the calling thread before checkPurchase returns. The callback is
        // dereferenced here, so it must not be null.
        if (!SdkManager.getInstance().isEnabled()) {
            callback.onResult(Boolean.TRUE);
            return;
        }
        SdkManager.getInstance().checkPurchase(callback);
    }

    // =========================================================================
    // ServiceHub и TrackingEvents
    // =========================================================================

    public void getTrackerState() {
        // The same guard is used for every ServiceHub call in this class. With no hub instance the
        // request is dropped, and since these methods return nothing, the caller gets no signal.
        if (ServiceHub.getInstance() != null) ServiceHub.getInstance().getTrackerState();
    }

    public void logEventSimple() {
        AnalyticsEvents.logEventSimple();
        TrackingEvents.logEventSimple();
    }

    public void resetTrackerData() {
        // Tracker data is reset in both sinks, AnalyticsEvents first.
        AnalyticsEvents.resetTrackerData();
        TrackingEvents.resetTrackerData();
    }

    // --- Банковские карты ---

    public void getCardsState() {
        if (ServiceHub.getInstance() != null) ServiceHub.getInstance().getCardsState();
    }

    public void logCardsCount() {
        if (ServiceHub.getInstance() != null) {
            // The hub check gates the card lookup even though the cards come from PaymentManager,
            // because the result is published through the hub. A null list publishes nothing, and
            // the property keeps its previous value.
            List cards = PaymentManager.getInstance().getCards();
            if (cards != null) setHasBankCard(cards.size());
        }
    }

    public void setHasBankCard(int count) {
        if (ServiceHub.getInstance() != null) {
            // Only presence is published, as the string "true" or "false": 3 cards gives "true",
            // and 0 gives "false", as does any negative count.
            String hasCard = count > 0 ? "true" : "false";
            ServiceHub.getInstance().setStringProperty("has_bank_card", hasCard);
        }
    }

    // --- AnalyticsWallet ---

    public void getWalletState() {
        if (ServiceHub.getInstance() != null) ServiceHub.getInstance().getWalletState();
    }

    public void logChatMessage() {
        AnalyticsEvents.logChatMessage();
    }

    // --- AnalyticsBalance ---

    public void getBalanceState() {
        if (ServiceHub.getInstance() != null) ServiceHub.getInstance().getBalanceState();
    }

    // --- AnalyticsFinishOrder ---

    private int blackListCount;
    /**
     * Both tallies start at zero whenever this instance is created and live only in this object,
     * so the published properties count increments made since then.
     */
    private int favoritesCount;

    /** "do_not_ask", "not_now" or "rate_now": the answer given to the app rating request. */
    public void logRateAction(String action) {
        // The answer string is passed on unchecked as the value of the rate_app_action pair event.
        logPairEvent("rate_app_action", action);
    }

    /**
     * These finish-order wrappers map onto existing calls: fixed names go through logEventName,
     * screens through logScreen, and completion and pause through logPaymentSuccess and
     * logAppPause.
     */
    public void logOrderClosed() { logEventName("order_closed"); }
    public void logOrderFinished() { logEventName("order_finished"); }
    public void logOrderCompletionShown() { logScreen("order_completion"); }
    public void logPaymentConfirmed() { logEventName("payment_confirmed"); }
    public void logPaymentCompleted() { logPaymentSuccess(); }
    public void logPaymentOptionsShown() { logScreen("finish_order_payment_options"); }
    public void logSharingShown() { logScreen("sharing"); }
    public void logPause() { logAppPause(); }

    /**
     * This method and every other Context-taking screen method below (logScreenOpened,
     * trackScreen, navigateTo, subscribe, onScreenShown, onScreenOpened, onScreenResumed,
     * navigate) do the same thing. Each forwards to setCurrentScreen and inherits its guards, so a
     * null Bundle drops the report.
     */
    public void logScreen(Context context, String screenName, Class<?> screenClass, Bundle params) {
        setCurrentScreen(context, screenName, screenClass, params);
    }

    public void logScreenOpened(Context context, String screenName, Class<?> screenClass, Bundle params) {
        setCurrentScreen(context, screenName, screenClass, params);
    }

    /** The driver was put on the client's black list after a ride; published as a user property. */
    public void incrementBlackListCount() {
        // The tally rises even when the hub is missing, so the next published value includes the
        // earlier increments: two increments with no hub, then one with it, publishes 3.
        blackListCount++;
        if (ServiceHub.getInstance() != null) ServiceHub.getInstance().setIntProperty("black_list_count", blackListCount);
    }

    /** The driver was added to the client's favourites after a ride. */
    public void incrementFavoritesCount() {
        favoritesCount++;
        if (ServiceHub.getInstance() != null) ServiceHub.getInstance().setIntProperty("favorites_count", favoritesCount);
    }

    public void setLastRating(int rating) {
        if (ServiceHub.getInstance() != null) ServiceHub.getInstance().setIntProperty("last_rating", rating);
    }

    public void logRating(int selectedRating) {
        AnalyticsEvents.logRating(selectedRating);
    }

    // --- AnalyticsPromo ---

    public void getPromoState() {
        if (ServiceHub.getInstance() != null) ServiceHub.getInstance().getPromoState();
    }

    public void logPriceChange(int newPrice) {
        AnalyticsEvents.logPriceChange(newPrice);
    }

    // --- AnalyticsReferral ---

    public void getReferralState() {
        if (ServiceHub.getInstance() != null) ServiceHub.getInstance().getReferralState();
    }

    public void logAddressSet() {
        AnalyticsEvents.logAddressSet();
    }

    public void logEtaChange(int newTime) {
        AnalyticsEvents.logEtaChange(newTime);
    }

    public void logCarClass(int carClassId) {
        AnalyticsEvents.logCarClass(carClassId);
    }

    /** The client picked a crew on the map. */
    public void trackCrewSelectedOnMap() {
        // An empty Bundle is needed rather than null, because logEventWithParams drops any call
        // whose params are null.
        logEventWithParams("on_crew_select_from_map", new Bundle());
    }

    public void logEventWithParams(String event, Bundle params) {
        // A null event name, null params or a missing hub each drop the event silently.
        if (event != null && params != null && ServiceHub.getInstance() != null) {
            ServiceHub.getInstance().logEvent(event, params);
        }
    }

    public void logEvent(String event, Bundle params) {
        logEventWithParams(event, params);
    }

    /** Sends the buffered AppMetrica events now rather than with a later batch. */
    public void flush() {
        // AppMetrica's buffer is sent only while AnalyticsManager reports itself enabled;
        // otherwise the call does nothing.
        if (AnalyticsManager.getInstance().isEnabled()) {
            io.appmetrica.analytics.AppMetrica.sendEventsBuffer();
        }
    }

    public void flushEvents() {
        flush();
    }

    public void onLogin() {
        logAuthSuccess();
    }

    public void logOrderCanceled() {
        logOrderCancel();
    }

    // The screens report themselves under these names.
    public void trackScreen(Context context, String screenName, Class<?> screenClass, Bundle params) {
        setCurrentScreen(context, screenName, screenClass, params);
    }

    public void navigateTo(Context context, String screenName, Class<?> screenClass, Bundle params) {
        setCurrentScreen(context, screenName, screenClass, params);
    }

    public void subscribe(Context context, String screenName, Class<?> screenClass, Bundle params) {
        setCurrentScreen(context, screenName, screenClass, params);
    }

    public void onScreenShown(Context context, String screenName, Class<?> screenClass, Bundle params) {
        setCurrentScreen(context, screenName, screenClass, params);
    }

    public void onScreenOpened(Context context, String screenName, Class<?> screenClass, Bundle params) {
        setCurrentScreen(context, screenName, screenClass, params);
    }

    public void onScreenResumed(Context context, String screenName, Class<?> screenClass, Bundle params) {
        setCurrentScreen(context, screenName, screenClass, params);
    }

    public void navigate(Context context, String screenName, Class<?> screenClass, Bundle params) {
        setCurrentScreen(context, screenName, screenClass, params);
    }

    public void logEventName(String eventName) {
        AnalyticsEvents.logEventName(eventName);
    }

    public void logUserProperty(String property) {
        AnalyticsEvents.logUserProperty(property);
    }

    public void logPairEvent(String eventName, String value) {
        AnalyticsEvents.logPairEvent(eventName, value);
    }

    public void setCurrentScreen(Context context, String screenName,
                                  Class<?> screenClass, Bundle params) {
        // params must be non-null for the screen to be reported, even though only the screen name
        // and the class's simple name reach Firebase Analytics.
        if (screenName != null && screenClass != null && params != null && ServiceHub.getInstance() != null) {
            FirebaseAnalytics fa = ServiceHub.getInstance().getFirebaseAnalytics();
            // Only an AppCompatActivity context is reported; an application context, a service or
            // a plain Activity produces nothing.
            if (fa != null && context instanceof androidx.appcompat.app.AppCompatActivity) {
                fa.setCurrentScreen((androidx.appcompat.app.AppCompatActivity) context, screenName, screenClass.getSimpleName());
            }
        }
    }

    /**
     * The four reset*Counters methods forward unconditionally to the hub; unlike the monthly
     * resets below, they apply no timestamp test.
     */
    public void resetOrderCounters() {
        if (ServiceHub.getInstance() != null) ServiceHub.getInstance().resetOrderCounters();
    }

    public void resetUserCounters() {
        if (ServiceHub.getInstance() != null) ServiceHub.getInstance().resetUserCounters();
    }

    public void resetChatCounters() {
        if (ServiceHub.getInstance() != null) ServiceHub.getInstance().resetChatCounters();
    }

    public void resetMapCounters() {
        if (ServiceHub.getInstance() != null) ServiceHub.getInstance().resetMapCounters();
    }

    // --- AnalyticsGPay ---

    /**
     * Возвращает счётчик G-Pay использований.
     */
    public UsageCounter getGPayCounter() {
        // Returns null when there is no hub, which the matching reset method treats as nothing to
        // reset.
        if (ServiceHub.getInstance() != null) return ServiceHub.getInstance().getGPayCounter();
        return null;
    }

    public void resetGPayCounter() {
        if (ServiceHub.getInstance() != null) {
            UsageCounter counter = getGPayCounter();
            if (counter != null) {
                // Every monthly reset below uses this same test: a counter is replaced only if its
                // timestamp is before midnight of day 1 of the current month.
                long nextDayMillis = getNextDayMillis();
                // The comparison is strict. A counter stamped during the previous month is older
                // than this month's start and gets replaced. A counter stamped at or after that
                // start keeps its counts.
                if (nextDayMillis > counter.getTimestamp()) {
                    // The fresh counter and the zeroed user property are written together, so the
                    // published value matches the new counter.
                    ServiceHub.getInstance().setGPayCounter(UsageCounter.create());
                    ServiceHub.getInstance().setIntProperty("g_pay_counter", 0);
                }
            }
        }
    }

    // --- AnalyticsOrders ---

    public UsageCounter getOrdersCounter() {
        if (ServiceHub.getInstance() != null) return ServiceHub.getInstance().getOrdersCounter();
        return null;
    }

    public void resetOrdersCounter() {
        if (ServiceHub.getInstance() != null) {
            UsageCounter counter = getOrdersCounter();
            if (counter != null) {
                long nextDayMillis = getNextDayMillis();
                if (nextDayMillis > counter.getTimestamp()) {
                    ServiceHub.getInstance().setOrdersCounter(UsageCounter.create());
                    ServiceHub.getInstance().setIntProperty("orders_counter", 0);
                }
            }
        }
    }

    public void resetOrdersTotalAmount() {
        if (ServiceHub.getInstance() != null) {
            // The total-amount reset follows the GeocodeCounter's timestamp rather than a
            // UsageCounter's. It zeroes the double property orders_total_amount instead of an int
            // property.
            GeocodeCounter geoCounter = getGeocodeCounter();
            if (geoCounter != null) {
                long nextDayMillis = getNextDayMillis();
                if (nextDayMillis > geoCounter.getTimestamp()) {
                    ServiceHub.getInstance().setGeocodeCounter(GeocodeCounter.create());
                    ServiceHub.getInstance().setDoubleProperty("orders_total_amount", 0.0);
                }
            }
        }
    }

    // --- AnalyticsPromoApply ---

    public UsageCounter getPromoApplyCounter() {
        if (ServiceHub.getInstance() != null) return ServiceHub.getInstance().getPromoApplyCounter();
        return null;
    }

    public void resetPromoApplyCounter() {
        if (ServiceHub.getInstance() != null) {
            UsageCounter counter = getPromoApplyCounter();
            if (counter != null) {
                long nextDayMillis = getNextDayMillis();
                if (nextDayMillis > counter.getTimestamp()) {
                    ServiceHub.getInstance().setPromoApplyCounter(UsageCounter.create());
                    ServiceHub.getInstance().setIntProperty("promo_apply_counter", 0);
                }
            }
        }
    }

    // --- AnalyticsReferralShare ---

    public UsageCounter getReferralShareCounter() {
        if (ServiceHub.getInstance() != null) return ServiceHub.getInstance().getReferralShareCounter();
        return null;
    }

    public void resetReferralShareCounter() {
        if (ServiceHub.getInstance() != null) {
            UsageCounter counter = getReferralShareCounter();
            if (counter != null) {
                long nextDayMillis = getNextDayMillis();
                if (nextDayMillis > counter.getTimestamp()) {
                    ServiceHub.getInstance().setReferralShareCounter(UsageCounter.create());
                    ServiceHub.getInstance().setIntProperty("referral_share_counter", 0);
                }
            }
        }
    }

    // --- AnalyticsTotalOrdersAmount ---

    /**
     * Возвращает счётчик, сбрасываемый вместе с "orders_total_amount".
     */
    public GeocodeCounter getGeocodeCounter() {
        if (ServiceHub.getInstance() != null) return ServiceHub.getInstance().getGeocodeCounter();
        return null;
    }

    public void setOrdersTotalAmount(double total) {
        // Zero or negative totals are ignored, so zeroing the published amount is left to
        // resetOrdersTotalAmount.
        if (ServiceHub.getInstance() != null && total > 0) {
            ServiceHub.getInstance().setOrdersTotalAmount(total);
        }
    }

    // --- Данные пользователя ---

    public void clearUserData() {
        if (ServiceHub.getInstance() != null) ServiceHub.getInstance().clearUserData();
    }

    public void resetSession() {
        if (ServiceHub.getInstance() != null) ServiceHub.getInstance().resetSession();
    }

    // =========================================================================
    // Инициализация SDK
    // =========================================================================

    /**
     * Инициализировать AnalyticsEvents, TrackingEvents и SdkManager.
     */
    public void initAll() {
        // Initialises AnalyticsEvents, then TrackingEvents, then SdkManager. The separate init
        // methods below each start one part of TrackingEvents and are not called from here.
        AnalyticsEvents.init();
        TrackingEvents.init();
        SdkManager.init();
    }

    public void initAnalytics() {
        TrackingEvents.initAnalytics();
    }

    public void initCrashTracking() {
        TrackingEvents.initCrashTracking();
    }

    public void initCrashlytics() {
        TrackingEvents.initCrashlytics();
    }

    public void initPerformance() {
        TrackingEvents.initPerformance();
    }

    public void initCampaigns() {
        TrackingEvents.initCampaigns();
    }

    public void initAdsTracking() {
        TrackingEvents.initAdsTracking();
    }

    public void initRemoteConfig() {
        TrackingEvents.initRemoteConfig();
    }
}
