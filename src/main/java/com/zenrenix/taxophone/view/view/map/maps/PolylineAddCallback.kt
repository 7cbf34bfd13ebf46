/*
 * When invoked with a Long offset, builds a polyline from the options slot at index minus offset.
 * It adds the polyline to the map's object manager if one is present and appends it to the view's
 * track polylines.
 */
package com.zenrenix.taxophone.view.view.map.maps

import ru.dgis.sdk.NativeException
import ru.dgis.sdk.map.Polyline
import ru.dgis.sdk.map.PolylineOptions

internal class PolylineAddCallback(
    private val index: Int,
    private val optionsArray: Array<PolylineOptions?>,
    private val mapView: DoubleGisMapView,
) : Function1<Long, Unit> {
    fun addPolylineAt(offset: Long) {
        val optIndex = index - offset.toInt()
        val options = optionsArray[optIndex]
        // Empty slots and options with fewer than two points produce nothing; a NativeException
        // aborts silently before the list append.
        if (options == null || options.getPoints().size < 2) return
        try {
            val polyline = Polyline(options)
            val mgr = mapView.getObjectManager()
            if (mgr != null) {
                mgr.addObject(polyline)
            }
            mapView.getTrackPolylines().add(polyline)
        } catch (nativeException: NativeException) {
            // no-op
        }
    }

    override fun invoke(offset: Long) {
        addPolylineAt(offset)
    }
}
