/*
 * Keeps a map inside an inflated layout for as long as the view is attached to a window. Each
 * attach builds a fresh map through RouteMapViewFactory, pads its bottom and adds it to the
 * container. configureMap then switches it to driver-location markers with geocoding off, but only
 * when a driver id exists, and schedules a refresh. Each detach pauses the map, clears its
 * listener and drops the reference. Events given to onDispatchEvent are forwarded to the map
 * container, while taps and long presses are ignored.
 */
package app.orderhistory.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.FrameLayout
import analytics.AnalyticsProvider
import app.favorite.model.MarkersDisplayingType
import app.theme.RouteMapViewFactory
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer

@SuppressLint("ViewConstructor")
class OrdersHistoryTrackView(context: Context) : OverScrollBaseView(context), MapViewTouchableLayer.MapTouchListener {

    lateinit var mapViewTouchableLayer: MapViewTouchableLayer
    lateinit var mapViewContainer: FrameLayout

    /**
     * Null while detached, and possibly null if the factory returns none; every use goes through
     * ?. or an early return.
     */
    private var mapView: AbstractMapView? = null

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_track_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        mapViewTouchableLayer = findViewById(R.id.map_touchable_layer) as MapViewTouchableLayer
        mapViewContainer = findViewById(R.id.map_view_container) as FrameLayout
    }

    override fun refresh() {}

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attachMap()
        configureMap()
    }

    override fun onDetachedFromWindow() {
        // Location is turned off and the map paused before the reference is dropped, so the next
        // attach builds a new map instead of reusing this one.
        mapView?.let { mapView ->
            mapView.updateMapView()
            mapView.setMyLocationEnabled(false)
            mapView.onPause()
            mapView.setListener(null)
        }

        mapView = null

        super.onDetachedFromWindow()
    }

    private fun attachMap() {
        mapView = RouteMapViewFactory().createMapView(context, null)

        mapView?.let { mapView ->
            val bottomMapPadding = TaxophoneApplication.Companion.getInstance().resources.getDimension(R.dimen.standard_map_padding).toInt()
            mapView.setBottomPadding(bottomMapPadding)

            // configureMap sets this back to false when a driver id exists, so it stays true only
            // when there is none.
            mapView.setShouldUseCoordinatesCorrection(true)
        }

        mapView?.let { mapView ->
            addViewToContainer(R.id.map_view_container, mapView)
        }
    }

    private fun configureMap() {
        val mapView = mapView ?: return
        // The driver id is only checked for null; with none, the map keeps the defaults from
        // attachMap and is never refreshed here.
        AnalyticsProvider.getInstance().getDriverId() ?: return

        mapView.setShouldUseCoordinatesCorrection(false)
        mapView.setMarkersDisplayingType(MarkersDisplayingType.DRIVER_LOCATION)
        mapView.setCanGeocodeFromCurrentPosition(false)
        mapView.setCanGeocodeFromMapPosition(false)

        // Posting defers the refresh to a later turn of the UI thread's queue, after the map added
        // in attachMap has been through layout.
        mapView.post { refreshMap() }
    }

    private fun refreshMap() {
        // If the view was detached before the posted call runs, mapView is null and this does
        // nothing.
        mapView?.refreshIfReady()
    }

    override fun onTap(event: MotionEvent?) {}

    override fun onLongPress(event: MotionEvent?) {}

    override fun onDispatchEvent(event: MotionEvent?) {
        mapViewContainer.dispatchTouchEvent(event)
    }
}
