package com.zenrenix.taxophone.view.view.map.maps;

import com.google.android.gms.maps.GoogleMap;

/**
 * Callback for one step of the stepped zoom of GoogleMapView.centerOnPosition2. A finished step
 * unlocks geocoding and asks for the visibility check; a step cut short by the next one only asks
 * for the check, the next step carries on.
 */
class ZoomStepCallback implements GoogleMap.CancelableCallback {
    final GoogleMapView mapView;

    ZoomStepCallback(GoogleMapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public void onFinish() {
        this.mapView.needCheckAllPointVisible = true;
        this.mapView.geocodingLocked = false;
    }

    @Override
    public void onCancel() {
        this.mapView.needCheckAllPointVisible = true;
    }
}
