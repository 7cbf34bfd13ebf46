/*
 * Builds a map polyline from one slot of a shared options array when invoked with a Long offset,
 * adds it to the map and records it among the view's route polylines.
 */
package com.zenrenix.taxophone.view.view.map.maps

import ru.dgis.sdk.NativeException
import ru.dgis.sdk.map.Polyline
import ru.dgis.sdk.map.PolylineOptions

internal class BackgroundPolylineAddCallback(
    private val index: Int,
    private val optionsArray: Array<PolylineOptions?>,
    private val mapView: DoubleGisMapView,
) : Function1<Long, Unit> {
    fun addBackgroundPolyline(offset: Long) {
        // The slot is index minus offset, so index 5 with offset 2 reads slot 3; a negative result
        // or one past the end throws.
        val optIndex = index - offset.toInt()
        val options = optionsArray[optIndex]
        // Null slots and options with fewer than two points are skipped.
        if (options == null || options.getPoints().size < 2) return
        try {
            val polyline = Polyline(options)
            val mgr = mapView.getObjectManager()
            if (mgr != null) {
                mgr.addObject(polyline)
            }
            // The polyline is recorded even without an object manager; a NativeException from
            // building or adding it skips the record.
            mapView.getRoutePolylines().add(polyline)
        } catch (nativeException: NativeException) {
            // no-op
        }
    }

    override fun invoke(offset: Long) {
        addBackgroundPolyline(offset)
    }
}
