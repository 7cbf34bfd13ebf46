// Stand-in for Yandex MapKit's CameraListener (no registry serves MapKit): told of each camera position change.
package com.yandex.mapkit.map;

public interface CameraListener {

    void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateReason cameraUpdateReason, boolean finished);
}
