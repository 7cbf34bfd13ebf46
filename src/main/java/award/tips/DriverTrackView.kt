/*
 * Shows a route map inside the orders-history track layout and sets it up to display the driver's
 * location. The layout is inflated and its two containers bound at construction. The map view
 * itself is created on each attach to the window and released on detach, so mapView is non-null
 * only while attached. Touch events handed to the MapTouchListener callbacks go to the map
 * container, and taps and long presses are ignored.
 */
package award.tips

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.FrameLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer
import app.theme.RouteMapViewFactory
import app.favorite.model.MarkersDisplayingType
import analytics.AnalyticsProvider

@SuppressLint("ViewConstructor")
class DriverTrackView(context: Context) : OverScrollBaseView(context), MapViewTouchableLayer.MapTouchListener {

    lateinit var mapViewTouchableLayer: MapViewTouchableLayer
    lateinit var mapViewContainer: FrameLayout
    /**
     * Null before the first attach and after each detach, so every use goes through safe calls.
     */
    private var mapView: AbstractMapView? = null

    init {
        inflateLayout()
    }

    override fun onViewReady() {
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_track_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        this.mapViewTouchableLayer = this.findViewById(R.id.map_touchable_layer)
        this.mapViewContainer = this.findViewById(R.id.map_view_container)
    }

    /**
     * Turns coordinate correction on here. updateDriverMap, which onAttachedToWindow runs right
     * after, turns it off again when a current user exists, so it stays on only when there is
     * none.
     */
    private fun createMapView() {
        mapView = RouteMapViewFactory().create(context, null)
        mapView?.let {
            val padding = TaxophoneApplication.getInstance().resources.getDimension(R.dimen.standard_map_padding).toInt()
            mapView?.setBottomPadding(padding)
            mapView?.setShouldUseCoordinatesCorrection(true)
        }
        mapView?.let { attachView(R.id.map_view_container, it) }
    }

    private fun updateDriverMap() {
        if (mapView != null && AnalyticsProvider.getInstance().currentUser != null) {
            mapView?.setShouldUseCoordinatesCorrection(false)
            mapView?.setMarkersDisplayingType(MarkersDisplayingType.DRIVER_LOCATION)
            mapView?.setCanGeocodeFromCurrentPosition(false)
            mapView?.setCanGeocodeFromMapPosition(false)

            // The view may already be detached when this runs, leaving mapView null
            mapView?.post { mapView?.refreshIfReady() }
        }
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        createMapView()
        updateDriverMap()
    }

    /**
     * Releases the map before super is called. It is paused, its listener is cleared and the
     * reference is dropped, so the next attach builds a fresh one.
     */
    override fun onDetachedFromWindow() {
        if (mapView != null) {
            mapView?.updateMapView()
            mapView?.setMyLocationEnabled(true)
            mapView?.onPause()
            mapView?.setListener(null)
            mapView = null
        }
        super.onDetachedFromWindow()
    }


    override fun onLongPress(event: MotionEvent) {

    }

    override fun onDispatchEvent(event: MotionEvent) {
        mapViewContainer.dispatchTouchEvent(event)
    }

    override fun onTap(event: MotionEvent) {

    }
}
