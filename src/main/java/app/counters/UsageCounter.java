package app.counters;

/**
 * How often something was used since the counter was started (its timestamp, in ms).
 */
public class UsageCounter {

    private final long timestamp;
    private int count;

    public UsageCounter(long timestamp, int count) {
        this.timestamp = timestamp;
        this.count = count;
    }

    /** A counter at zero, started now. */
    public static UsageCounter create() {
        return new UsageCounter(System.currentTimeMillis(), 0);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getCount() {
        return count;
    }

    public void increment() {
        count++;
    }
}
