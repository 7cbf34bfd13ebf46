// Stand-in for Yandex MapKit's Animation (no registry serves MapKit): a camera move's type and duration in seconds.
package com.yandex.mapkit;

public class Animation {

    public enum Type {
        SMOOTH,
        LINEAR
    }

    private final Type type;
    private final float duration;

    public Animation(Type type, float duration) {
        this.type = type;
        this.duration = duration;
    }

    /** Duration in seconds; the stand-in map reports a finished move after it. */
    public float getDuration() {
        return duration;
    }
}
