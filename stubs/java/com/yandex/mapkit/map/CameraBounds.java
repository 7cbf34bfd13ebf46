// Stand-in for Yandex MapKit's CameraBounds (no registry serves MapKit): the zoom range the camera accepts.
package com.yandex.mapkit.map;

public class CameraBounds {

    static final float MIN_ZOOM = 0f;
    static final float MAX_ZOOM = 21f;

    CameraBounds() {
    }

    public float getMinZoom() {
        return MIN_ZOOM;
    }

    public float getMaxZoom() {
        return MAX_ZOOM;
    }
}
