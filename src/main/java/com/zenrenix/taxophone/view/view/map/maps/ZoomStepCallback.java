package com.zenrenix.taxophone.view.view.map.maps;

import com.google.android.gms.maps.GoogleMap;

/**
 * Callback for one step of the stepwise zoom towards a point: whether the step finishes or is
 * cut short by the next one, the camera has moved, so the points' visibility is checked again.
 */
class ZoomStepCallback implements GoogleMap.CancelableCallback {
    final GoogleMapView mapView;

    ZoomStepCallback(GoogleMapView mapView) {
        this.mapView = mapView;
    }

    private void markMoved() {
        this.mapView.needCheckAllPointVisible = true;
    }

    @Override
    public void onFinish() {
        markMoved();
    }

    @Override
    public void onCancel() {
        markMoved();
    }
}
