// Stand-in for Yandex MapKit's CameraUpdateReason (no registry serves MapKit): the stand-in map only moves when the app asks.
package com.yandex.mapkit.map;

public enum CameraUpdateReason {
    APPLICATION
}
