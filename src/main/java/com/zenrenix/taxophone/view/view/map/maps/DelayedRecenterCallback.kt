/*
 * Handles the end of a camera move. While zoom is above 12.8 and the ripple animation runs outside
 * preview mode, it schedules another move to the same position one second later on the main
 * looper. Otherwise it re-enables auto-centering.
 */
package com.zenrenix.taxophone.view.view.map.maps

import android.os.Handler
import android.os.Looper
import com.zenrenix.taxophone.view.view.models.MapGeoPosition
import ru.dgis.sdk.map.CameraAnimatedMoveResult

internal class DelayedRecenterCallback(
    private val zoom: Float,
    private val mapView: DoubleGisMapView,
    private val mapGeoPosition: MapGeoPosition,
) : Function1<CameraAnimatedMoveResult, Unit> {
    fun onCameraMoved(
        result: CameraAnimatedMoveResult,
    ) {
        // The scheduled move passes zoom minus 0.05, so 13.0 becomes 12.95; autoCenter is not
        // changed on this branch.
        if (zoom > 12.8f && mapView.isRippleAnimationActive() && mapView.isNotPreviewMode()) {
            // Move again a second later at a slightly lower zoom
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    DoubleGisMapView.moveCameraToStatic(
                        mapView,
                        mapGeoPosition,
                        zoom - 0.05f,
                    )
                },
                1000,
            )
        } else {
            mapView.autoCenter = true
        }
    }

    override fun invoke(result: CameraAnimatedMoveResult) {
        onCameraMoved(result)
    }
}
