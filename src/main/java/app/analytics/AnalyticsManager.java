package app.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Whether AppMetrica reporting is on (AppMetricaHelper turns it on after activating the SDK), and
 * the parameters sent with every event.
 */
public class AnalyticsManager {

    private static AnalyticsManager instance;

    private final Map<String, Object> params = new HashMap<>();
    private boolean enabled;

    public static synchronized AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    /** Starts from scratch: off and without parameters. */
    public synchronized void initialize() {
        enabled = false;
        params.clear();
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void putParam(String key, String value) {
        if (key != null) {
            params.put(key, value);
        }
    }

    /** A copy of the parameters. */
    public synchronized Map<String, Object> getParams() {
        return new HashMap<>(params);
    }
}
