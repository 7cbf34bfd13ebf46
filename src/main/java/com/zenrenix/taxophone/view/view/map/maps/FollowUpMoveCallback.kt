/*
 * Completion handler for the chained follow-up camera move. If the view reports that zoom should
 * be refreshed, it starts another move to the stored point through moveCameraToPointStatic and
 * passes the follow-up flag along. Otherwise it turns auto-centering back on.
 */
package com.zenrenix.taxophone.view.view.map.maps

import ru.dgis.sdk.coordinates.GeoPoint
import ru.dgis.sdk.map.CameraAnimatedMoveResult

internal class FollowUpMoveCallback(
    private val mapView: DoubleGisMapView,
    private val point: GeoPoint,
    private val followUp: Boolean,
) : Function1<CameraAnimatedMoveResult, Unit> {
    fun onFollowUpMoveDone(
        result: CameraAnimatedMoveResult,
    ) {
        if (mapView.shouldRefreshZoom()) {
            DoubleGisMapView.moveCameraToPointStatic(mapView, point, followUp)
        } else {
            mapView.autoCenter = true
        }
    }

    override fun invoke(result: CameraAnimatedMoveResult) {
        onFollowUpMoveDone(result)
    }
}
