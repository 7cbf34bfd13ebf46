package app.counters;

/**
 * The month mark of the orders' total amount: when its count was started (ms).
 */
public class GeocodeCounter {

    private final long timestamp;

    public GeocodeCounter(long timestamp) {
        this.timestamp = timestamp;
    }

    public static GeocodeCounter create() {
        return new GeocodeCounter(System.currentTimeMillis());
    }

    public long getTimestamp() {
        return timestamp;
    }
}
