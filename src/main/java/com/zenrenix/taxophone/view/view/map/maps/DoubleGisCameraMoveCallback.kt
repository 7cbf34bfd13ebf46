/*
 * Runs when an animated camera move on the map view ends: it turns auto-centering back on and, if
 * the new zoom crosses the view's threshold, flags a refit and redraws for the screen.
 */
package com.zenrenix.taxophone.view.view.map.maps

import ru.dgis.sdk.map.CameraAnimatedMoveResult

internal class DoubleGisCameraMoveCallback(
    private val mapView: DoubleGisMapView,
) : Function1<CameraAnimatedMoveResult, Unit> {
    fun onCameraMove(
        result: CameraAnimatedMoveResult,
    ) {
        mapView.autoCenter = true
        val map = mapView.getMap()
        // The double-bang throws if getMap returns null.
        val zoom = map!!.getCamera().getPosition().getZoom().getValue()
        if (DoubleGisMapView.crossesZoomThreshold(mapView, zoom)) {
            mapView.needsFit = true
            mapView.updateForScreen()
        }
    }

    /**
     * Lets the callback be passed wherever a one-argument function is expected.
     */
    override fun invoke(result: CameraAnimatedMoveResult) {
        onCameraMove(result)
    }
}
