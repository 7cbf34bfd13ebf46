/*
 * Runs when a camera animation completes. In follow-up mode with following enabled, it chains a
 * further 250 ms linear move to the same position, and FollowUpMoveCallback handles that move's
 * result. Otherwise it snaps the camera to the position and turns auto-centering back on.
 */
package com.zenrenix.taxophone.view.view.map.maps

import ru.dgis.sdk.Duration
import ru.dgis.sdk.coordinates.GeoPoint
import ru.dgis.sdk.map.CameraAnimatedMoveResult
import ru.dgis.sdk.map.CameraAnimationType
import ru.dgis.sdk.map.CameraPosition

internal class CameraPositionMoveCallback(
    private val followUp: Boolean,
    private val mapView: DoubleGisMapView,
    private val position: CameraPosition,
    private val point: GeoPoint,
) : Function1<CameraAnimatedMoveResult, Unit> {
    fun onMoveToPosition(
        result: CameraAnimatedMoveResult,
    ) {
        if (followUp) {
            if (mapView.followingEnabled) {
                val camera = mapView.getMap()?.getCamera()
                if (camera != null) {
                    camera.move(
                        position,
                        Duration.ofMilliseconds(250),
                        CameraAnimationType.LINEAR,
                    )?.onResult(
                        FollowUpMoveCallback(mapView, point, followUp),
                    )
                }
                // Returning here leaves autoCenter untouched, and the chained callback decides
                // whether to set it.
                return
            }
        }

        // Reached when followUp is false or following is off; a missing map or camera skips the
        // snap, but autoCenter is still set.
        val camera = mapView.getMap()?.getCamera()
        if (camera != null) {
            camera.setPosition(position)
        }
        mapView.autoCenter = true
    }

    override fun invoke(result: CameraAnimatedMoveResult) {
        onMoveToPosition(result)
    }
}
