/*
 * Keeps one analytics hub that init creates and getInstance or getCurrent read back; both return
 * null until init has run. Every event is written to ErrorLogger, and also sent to Firebase
 * Analytics when its instance could be obtained. User properties are copied into a local Bundle,
 * so setOrdersTotalAmount can read the running total back and the get...State methods can hand out
 * copies. Usage counters live in PrefsStorage as a start time and a count under the counter's
 * name. A counter is created and saved the first time it is read.
 */
package app.firebase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.counters.GeocodeCounter;
import app.counters.UsageCounter;
import logging.ErrorLogger;
import preferences.PrefsStorage;

/**
 * The analytics hub: it exists once the tracking was started (TrackingEvents.initAnalytics), sends
 * events and user properties to Firebase Analytics (when Firebase is present; the events go to the
 * log in any case) and keeps the monthly usage counters in the preferences.
 */
public class ServiceHub {

    /**
     * Base names of the preference keys; readCounter and writeCounter add "_ts" for the start time
     * and "_count" for the count.
     */
    private static final String GPAY = "g_pay_counter";
    private static final String ORDERS = "orders_counter";
    private static final String PROMO_APPLY = "promo_apply_counter";
    private static final String REFERRAL_SHARE = "referral_share_counter";
    /**
     * Also the user-property name of the running order total, and the base of the key where the
     * geocode counter keeps its start time.
     */
    private static final String TOTAL_AMOUNT = "orders_total_amount";

    /**
     * Written only inside the synchronized init; getInstance and getCurrent read it without
     * locking.
     */
    private static ServiceHub current;

    /**
     * Null when Firebase could not be obtained; every Firebase call below checks for that first.
     */
    private final FirebaseAnalytics firebaseAnalytics;
    /**
     * A local copy of each property set through setProperty, kept even without Firebase, so values
     * can be read back and copied.
     */
    private final Bundle properties = new Bundle();

    private ServiceHub(FirebaseAnalytics firebaseAnalytics) {
        this.firebaseAnalytics = firebaseAnalytics;
    }

    /** Starts the hub (once); Firebase Analytics is used when it can be had. */
    public static synchronized ServiceHub init(Context context) {
        // A second call returns the first hub, and its context is not used.
        if (current == null) {
            FirebaseAnalytics analytics = null;
            try {
                analytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
            } catch (RuntimeException e) {
                // A failure to get Firebase is logged and the hub is built with a null analytics
                // object, so events still reach the log.
                ErrorLogger.getInstance().logHandledException(e);
            }
            current = new ServiceHub(analytics);
        }
        return current;
    }

    /** The hub, or null while the tracking is not started. */
    public static ServiceHub getInstance() {
        return current;
    }

    public static ServiceHub getCurrent() {
        return current;
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    // --- Events and properties ---

    public void logEvent(String name, Bundle params) {
        // Null params are logged as an empty string; Firebase gets the params as given.
        ErrorLogger.getInstance().logEvent(ServiceHub.class, name, params == null ? "" : params.toString());
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(name, params);
        }
    }

    private void setProperty(String name, String value) {
        // The local copy is updated before Firebase, so reads back through the Bundle work with or
        // without Firebase.
        properties.putString(name, value);
        if (firebaseAnalytics != null) {
            firebaseAnalytics.setUserProperty(name, value);
        }
    }

    public void setStringProperty(String name, String value) {
        setProperty(name, value);
    }

    public void setIntProperty(String name, int value) {
        setProperty(name, String.valueOf(value));
    }

    public void setDoubleProperty(String name, double value) {
        setProperty(name, String.valueOf(value));
    }

    /** Adds an order's amount to the month's total. */
    public void setOrdersTotalAmount(double amount) {
        double total = 0;
        // The total is read back from the local properties, not from Firebase.
        String held = properties.getString(TOTAL_AMOUNT);
        if (held != null) {
            try {
                // For example, a held "120.5" plus an amount of 30 stores "150.5". With no held
                // value, or one that does not parse as a double, the sum starts from 0.
                total = Double.parseDouble(held);
            } catch (NumberFormatException ignored) {
                // a broken value starts the total again
            }
        }
        setDoubleProperty(TOTAL_AMOUNT, total + amount);
    }

    /** The user properties set so far (a copy). */
    private Bundle snapshot() {
        // new Bundle(Bundle) copies the mapping, so a caller changing the returned Bundle leaves
        // the hub's properties as they are.
        return new Bundle(properties);
    }

    public Bundle getTrackerState() {
        return snapshot();
    }

    public Bundle getCardsState() {
        return snapshot();
    }

    public Bundle getWalletState() {
        return snapshot();
    }

    public Bundle getBalanceState() {
        return snapshot();
    }

    public Bundle getPromoState() {
        return snapshot();
    }

    public Bundle getReferralState() {
        return snapshot();
    }

    // --- Counters, kept in the preferences ---

    private static UsageCounter readCounter(String name) {
        // The start time decides whether a counter exists. A missing or non-positive value means
        // none was stored, so a fresh counter is created and written straight away, and the next
        // read finds it.
        long timestamp = PrefsStorage.getLong(name + "_ts");
        if (timestamp <= 0) {
            UsageCounter fresh = UsageCounter.create();
            writeCounter(name, fresh);
            return fresh;
        }
        // The count defaults to 0 when only the start time is present.
        return new UsageCounter(timestamp, PrefsStorage.getInt(name + "_count", 0));
    }

    private static void writeCounter(String name, UsageCounter counter) {
        PrefsStorage.putLong(name + "_ts", counter.getTimestamp());
        PrefsStorage.putInt(name + "_count", counter.getCount());
    }

    public UsageCounter getGPayCounter() {
        return readCounter(GPAY);
    }

    public void setGPayCounter(UsageCounter counter) {
        writeCounter(GPAY, counter);
    }

    public UsageCounter getOrdersCounter() {
        return readCounter(ORDERS);
    }

    public void setOrdersCounter(UsageCounter counter) {
        writeCounter(ORDERS, counter);
    }

    public UsageCounter getPromoApplyCounter() {
        return readCounter(PROMO_APPLY);
    }

    public void setPromoApplyCounter(UsageCounter counter) {
        writeCounter(PROMO_APPLY, counter);
    }

    public UsageCounter getReferralShareCounter() {
        return readCounter(REFERRAL_SHARE);
    }

    public void setReferralShareCounter(UsageCounter counter) {
        writeCounter(REFERRAL_SHARE, counter);
    }

    public GeocodeCounter getGeocodeCounter() {
        // The geocode counter keeps only a start time, stored under TOTAL_AMOUNT + "_ts". The same
        // create-and-save-on-first-read rule applies.
        long timestamp = PrefsStorage.getLong(TOTAL_AMOUNT + "_ts");
        if (timestamp <= 0) {
            GeocodeCounter fresh = GeocodeCounter.create();
            setGeocodeCounter(fresh);
            return fresh;
        }
        return new GeocodeCounter(timestamp);
    }

    public void setGeocodeCounter(GeocodeCounter counter) {
        PrefsStorage.putLong(TOTAL_AMOUNT + "_ts", counter.getTimestamp());
    }

    public void resetOrderCounters() {
        // The stored counter and the reported property are both reset, so the two agree
        // afterwards.
        setOrdersCounter(UsageCounter.create());
        setIntProperty(ORDERS, 0);
    }

    public void resetUserCounters() {
        setPromoApplyCounter(UsageCounter.create());
        setReferralShareCounter(UsageCounter.create());
        setIntProperty(PROMO_APPLY, 0);
        setIntProperty(REFERRAL_SHARE, 0);
    }

    public void resetChatCounters() {
        // Only the local copy loses this name; nothing is sent to Firebase for it.
        properties.remove("chat_messages");
    }

    public void resetMapCounters() {
        setGeocodeCounter(GeocodeCounter.create());
        setDoubleProperty(TOTAL_AMOUNT, 0.0);
    }

    // --- The user ---

    public void clearUserData() {
        // Clears the local properties and the Firebase user id; properties already sent to
        // Firebase are left as they are.
        properties.clear();
        if (firebaseAnalytics != null) {
            firebaseAnalytics.setUserId(null);
        }
    }

    public void resetSession() {
        if (firebaseAnalytics != null) {
            // Resets Firebase's own analytics data; the local property copy and the counters in
            // the preferences stay.
            firebaseAnalytics.resetAnalyticsData();
        }
    }
}
