/*
 * Runs when a camera animation on the Google map view ends, whether it finishes or is cancelled,
 * by writing state straight into that view's fields. Both paths re-arm the point-visibility check,
 * unlock geocoding and, if the zoom threshold is crossed, request a fit and redraw. Only a
 * finished move records the new zoom, and only when the map exists.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import com.google.android.gms.maps.GoogleMap;

class CameraMoveCallback implements GoogleMap.CancelableCallback {
    final GoogleMapView mapView;

    CameraMoveCallback(GoogleMapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public void onFinish() {
        this.mapView.needCheckAllPointVisible = true;
        this.mapView.geocodingLocked = false;
        GoogleMap googleMap = this.mapView.googleMap;
        if (googleMap != null) {
            this.mapView.currentZoom = googleMap.getCameraPosition().zoom;
        }
        if (this.mapView.isCrossingZoomThreshold()) {
            this.mapView.needsFit = true;
            this.mapView.updateForScreen();
        }
    }

    @Override
    public void onCancel() {
        this.mapView.needCheckAllPointVisible = true;
        this.mapView.geocodingLocked = false;
        if (this.mapView.isCrossingZoomThreshold()) {
            this.mapView.needsFit = true;
            this.mapView.updateForScreen();
        }
    }
}
