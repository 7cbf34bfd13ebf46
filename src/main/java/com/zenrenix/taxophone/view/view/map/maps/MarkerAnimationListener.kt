/*
 * Tracks one marker animation step for a map marker session. The start clears the session's cancel
 * flag and stamps the key point with the current time. Cancel sets the flag, and because Android
 * calls onAnimationEnd after onAnimationCancel, the end then takes the cancel branch. That branch
 * stores the remaining time and keeps the key point current. Otherwise the session advances. Debug
 * messages appear only at debug level 1.
 */
package com.zenrenix.taxophone.view.view.map.maps

import android.animation.Animator
import android.animation.ValueAnimator
import markers.MapMarker
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint
import java.util.Queue
import kotlin.math.max
import ru.dgis.sdk.map.Marker

class MarkerAnimationListener(
    private val session: MapMarker,
    private val mapView: DoubleGisMapView,
    private val keyPoint: KeyPoint,
    private val durationMillis: Long,
    private val pending: Queue<*>,
    private val marker: Marker,
    private val nextKeyPoint: KeyPoint?,
    private val animator: ValueAnimator
) : Animator.AnimatorListener {
    override fun onAnimationCancel(animation: Animator) {
        session.isCancelRequested = true
    }

    override fun onAnimationEnd(animation: Animator) {
        if (session.isCancelRequested) {
            val debugLevel = session.debugLevel
            if (debugLevel != null && debugLevel == 1) {
                mapView.logMessage("animation canceled")
            }
            val elapsed = System.currentTimeMillis() - keyPoint.startTimestamp
            // Remaining time is clamped at zero: a 2000 ms duration with 500 ms elapsed stores
            // 1500, and with 2500 ms elapsed it stores 0.
            keyPoint.actualDuration = max(durationMillis - elapsed, 0L)
            session.currentKeyPoint = keyPoint
        } else {
            val debugLevel = session.debugLevel
            if (debugLevel != null && debugLevel == 1) {
                mapView.logMessage("animation finished")
            }
            if (!pending.isEmpty()) {
                // With more items still queued, the current key point is cleared and the marker
                // icon refreshed instead of advancing to nextKeyPoint.
                session.currentKeyPoint = null
                mapView.updateCrewMarkerIcon(marker)
            } else {
                session.currentKeyPoint = nextKeyPoint
            }
        }
        // The animator is removed on every end, whether it was cancelled or finished.
        mapView.animators.remove(animator)
    }

    override fun onAnimationRepeat(animation: Animator) {}

    override fun onAnimationStart(animation: Animator) {
        session.isCancelRequested = false
        val debugLevel = session.debugLevel
        if (debugLevel != null && debugLevel == 1) {
            mapView.logMessage("animation start")
        }
        keyPoint.startTimestamp = System.currentTimeMillis()
        keyPoint.actualDuration = 0L
    }
}
