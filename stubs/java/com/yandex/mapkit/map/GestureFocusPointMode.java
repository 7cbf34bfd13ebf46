// Stand-in for Yandex MapKit's GestureFocusPointMode (no registry serves MapKit).
package com.yandex.mapkit.map;

public enum GestureFocusPointMode {
    AFFECTS_ALL_GESTURES
}
