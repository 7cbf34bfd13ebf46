/*
 * Three static fields are shared by all callers. enabled decides whether events reach ServiceHub,
 * debugMode decides whether each event is also written through ErrorLogger, and simpleEvents
 * counts logEventSimple calls. Every public event method ends in the two-argument log. It writes
 * the debug line first and then sends the event only when enabled is true and
 * ServiceHub.getInstance() returns an instance; otherwise the event is dropped without notice.
 * Events with a parameter carry one key and value in a new Bundle. init turns sending back on and
 * restarts the counter.
 */
package app.events;

import android.app.Activity;
import android.os.Bundle;

import app.firebase.ServiceHub;
import logging.ErrorLogger;

/**
 * The app's analytics events. Each is sent through ServiceHub once the tracking has been started
 * (before that it is only written to the log), unless the analytics were switched off.
 */
public abstract class AnalyticsEvents {

    /**
     * Starts as true, so events are sent even if init is never called.
     */
    private static boolean enabled = true;
    private static boolean debugMode;
    /**
     * Grows by one on each logEventSimple call. init and resetTrackerData set it back to zero.
     */
    private static int simpleEvents;

    public static void init() {
        enabled = true;
        simpleEvents = 0;
    }

    public static void setAnalyticsEnabled(boolean analyticsEnabled) {
        enabled = analyticsEnabled;
    }

    /** In debug mode every event is also written to the log. */
    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * The debug line does not depend on enabled, so in debug mode events are logged even while
     * sending is switched off. A missing Bundle is written as an empty string.
     */
    private static void log(String event, Bundle params) {
        if (debugMode) {
            ErrorLogger.getInstance().logDebug(AnalyticsEvents.class, event, params == null ? "" : params.toString());
        }
        ServiceHub hub = ServiceHub.getInstance();
        if (enabled && hub != null) {
            hub.logEvent(event, params);
        }
    }

    private static void log(String event) {
        log(event, null);
    }

    /**
     * Each call makes a fresh Bundle with a single string entry.
     */
    private static Bundle param(String key, String value) {
        Bundle params = new Bundle();
        params.putString(key, value);
        return params;
    }

    /**
     * int arguments from the callers below are widened to long here, so car_class_id 5 arrives as
     * the long 5.
     */
    private static Bundle param(String key, long value) {
        Bundle params = new Bundle();
        params.putLong(key, value);
        return params;
    }

    /**
     * Events like this one send only their name, with no Bundle.
     */
    public static void logAddressSet() {
        log("address_set");
    }

    public static void logAppOpen() {
        log("app_open");
    }

    public static void logAppPause() {
        log("app_pause");
    }

    public static void logAppResume() {
        log("app_resume");
    }

    public static void logAuthCodeEntered() {
        log("auth_code_entered");
    }

    public static void logAuthCodeRequested() {
        log("auth_code_requested");
    }

    public static void logAuthFail() {
        log("auth_fail");
    }

    public static void logAuthStart() {
        log("auth_start");
    }

    public static void logAuthSuccess() {
        log("auth_success");
    }

    public static void logCallTaxi() {
        log("call_taxi");
    }

    public static void logChatMessage() {
        log("chat_message");
    }

    public static void logChatOpen() {
        log("chat_open");
    }

    public static void logCrash() {
        log("crash");
    }

    public static void logDebugEvent() {
        log("debug_event");
    }

    public static void logDriverArrived() {
        log("driver_arrived");
    }

    public static void logDriverCall() {
        log("driver_call");
    }

    public static void logDriverFound() {
        log("driver_found");
    }

    public static void logError() {
        log("error");
    }

    public static void logFavoriteAdd() {
        log("favorite_add");
    }

    public static void logFavoriteRemove() {
        log("favorite_remove");
    }

    public static void logFeedbackOpen() {
        log("feedback_open");
    }

    public static void logFeedbackSent() {
        log("feedback_sent");
    }

    public static void logHelpOpen() {
        log("help_open");
    }

    public static void logInit() {
        log("init");
    }

    public static void logLogout() {
        log("logout");
    }

    public static void logMapOpen() {
        log("map_open");
    }

    public static void logNetworkError() {
        log("network_error");
    }

    public static void logNotificationOpen() {
        log("notification_open");
    }

    public static void logOfferAccepted() {
        log("offer_accepted");
    }

    public static void logOfferDeclined() {
        log("offer_declined");
    }

    public static void logOfferExpired() {
        log("offer_expired");
    }

    public static void logOfferShown() {
        log("offer_shown");
    }

    public static void logOnboarding() {
        log("onboarding");
    }

    public static void logOrderCancel() {
        log("order_cancel");
    }

    public static void logOrderComplete() {
        log("order_complete");
    }

    public static void logOrderNotFound() {
        log("order_not_found");
    }

    public static void logOrderStart() {
        log("order_start");
    }

    public static void logPaymentFail() {
        log("payment_fail");
    }

    public static void logPaymentSuccess() {
        log("payment_success");
    }

    public static void logPermissionGranted() {
        log("permission_granted");
    }

    public static void logProfileOpen() {
        log("profile_open");
    }

    public static void logPromoApply() {
        log("promo_apply");
    }

    public static void logPromoCode() {
        log("promo_code");
    }

    public static void logPushReceived() {
        log("push_received");
    }

    public static void logPushTapped() {
        log("push_tapped");
    }

    public static void logRatingSent() {
        log("rating_sent");
    }

    public static void logRatingShown() {
        log("rating_shown");
    }

    public static void logReferralScreen() {
        log("referral_screen");
    }

    public static void logReferralShare() {
        log("referral_share");
    }

    public static void logRegistration() {
        log("registration");
    }

    public static void logSessionEnd() {
        log("session_end");
    }

    public static void logSessionStart() {
        log("session_start");
    }

    public static void logSettingsOpen() {
        log("settings_open");
    }

    public static void logSplashScreen() {
        log("splash_screen");
    }

    public static void logStartup() {
        log("startup");
    }

    public static void logTimeout() {
        log("timeout");
    }

    public static void logTripEnd() {
        log("trip_end");
    }

    public static void logTripStart() {
        log("trip_start");
    }

    public static void logWarning() {
        log("warning");
    }

    /**
     * A null activity sends an empty name rather than failing.
     */
    public static void logActivityStart(Activity activity) {
        log("activity_start", param("activity", activity == null ? "" : activity.getClass().getSimpleName()));
    }

    public static void logScreen(String name) {
        log("screen_view", param("screen", name));
    }

    public static void logCarClass(int carClassId) {
        log("car_class", param("car_class_id", carClassId));
    }

    public static void logEtaChange(int newTime) {
        log("eta_change", param("eta", newTime));
    }

    public static void logPriceChange(int newPrice) {
        log("price_change", param("price", newPrice));
    }

    public static void logRating(int rating) {
        log("rating", param("rating", rating));
    }

    /**
     * Only a null name is dropped; any other string is sent as the event name unchanged.
     */
    public static void logEventName(String eventName) {
        if (eventName != null) {
            log(eventName);
        }
    }

    /**
     * The value is stored as given, and a null value is stored too.
     */
    public static void logPairEvent(String eventName, String value) {
        if (eventName != null) {
            log(eventName, param("value", value));
        }
    }

    /**
     * Skips the debug log entirely and writes every property under the single key user_property. A
     * null property, a missing hub or disabled analytics means nothing is sent.
     */
    public static void logUserProperty(String property) {
        ServiceHub hub = ServiceHub.getInstance();
        if (enabled && hub != null && property != null) {
            hub.setStringProperty("user_property", property);
        }
    }

    /**
     * The throwable goes to ErrorLogger whether or not analytics are enabled. A null throwable
     * sends an empty type.
     */
    public static void logException(Throwable throwable) {
        ErrorLogger.getInstance().logException(throwable);
        log("exception", param("type", throwable == null ? "" : throwable.getClass().getSimpleName()));
    }

    /** Counts the simple events of this run and reports the count. */
    public static void logEventSimple() {
        // After init, three calls send counts 1, 2 and 3. After resetTrackerData, the next call
        // sends 1 again.
        simpleEvents++;
        log("event_simple", param("count", simpleEvents));
    }

    public static void resetTrackerData() {
        simpleEvents = 0;
    }
}
