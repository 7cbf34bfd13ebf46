package app.tracking;

import com.zenrenix.taxophone.TaxophoneApplication;

import java.util.LinkedHashSet;
import java.util.Set;

import app.firebase.ServiceHub;
import logging.ErrorLogger;

/**
 * Starts the tracking of the app and keeps which parts of it were started. The analytics part
 * starts ServiceHub (Firebase Analytics); the other parts (crash reports, performance, campaigns,
 * ads, remote config) have no SDK in this build, so starting them records them and nothing more.
 */
public abstract class TrackingEvents {

    private static final Set<String> started = new LinkedHashSet<>();
    private static int simpleEvents;

    public static void init() {
        initAnalytics();
    }

    public static void initAnalytics() {
        ServiceHub.init(TaxophoneApplication.instance());
        started.add("analytics");
    }

    public static void initCrashTracking() {
        started.add("crash_tracking");
    }

    public static void initCrashlytics() {
        started.add("crashlytics");
    }

    public static void initPerformance() {
        started.add("performance");
    }

    public static void initCampaigns() {
        started.add("campaigns");
    }

    public static void initAdsTracking() {
        started.add("ads_tracking");
    }

    public static void initRemoteConfig() {
        started.add("remote_config");
    }

    public static void logStartup() {
        ErrorLogger.getInstance().logInfo(TrackingEvents.class, "started: " + started);
    }

    public static void logEventSimple() {
        simpleEvents++;
        ServiceHub hub = ServiceHub.getInstance();
        if (hub != null) {
            hub.setIntProperty("simple_events", simpleEvents);
        }
    }

    public static void resetTrackerData() {
        simpleEvents = 0;
    }
}
