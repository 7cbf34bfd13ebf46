// Stand-in for the 2GIS SDK's Duration (no registry serves the 2GIS SDK): a length of time for camera moves.
package ru.dgis.sdk;

public final class Duration {

    private final long millis;

    private Duration(long millis) {
        this.millis = millis;
    }

    public static Duration ofMilliseconds(long millis) {
        return new Duration(millis);
    }

    public long inMilliseconds() {
        return millis;
    }
}
