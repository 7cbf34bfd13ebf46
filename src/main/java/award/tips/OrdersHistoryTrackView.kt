/*
 * Shows an orders-history map, centred on the device's current position, inside the track layout.
 * Construction inflates the layout, binds the touchable layer and map container, and registers
 * this view as the layer's MapTouchListener. The map view itself is created in onAttachedToWindow
 * and positioned by updateMapPosition. It is paused and dropped in onDetachedFromWindow, so a new
 * one is made on every attach.
 */
package award.tips

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.FrameLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.utils.GeoUtils
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer
import app.theme.RouteMapViewFactory
import app.favorite.model.MarkersDisplayingType
import gps.GpsSettings
import analytics.AnalyticsProvider

@SuppressLint("ViewConstructor")
class OrdersHistoryTrackView(context: Context) : OverScrollBaseView(context), MapViewTouchableLayer.MapTouchListener {

    lateinit var mapViewTouchableLayer: MapViewTouchableLayer
    lateinit var mapViewContainer: FrameLayout
    private var mapView: AbstractMapView? = null

    companion object {}


    override fun onViewReady() {
    }

    init {
        setupLayout()
    }

    private fun setupLayout() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_track_view, this, true)
        bindViews()
        setupTouchListener()
    }

    private fun bindViews() {
        this.mapViewTouchableLayer = this.findViewById(R.id.map_touchable_layer)
        this.mapViewContainer = this.findViewById(R.id.map_view_container)
    }

    private fun setupTouchListener() {
        this.mapViewTouchableLayer.setListener(this)
        this.mapViewTouchableLayer.setMapUserInteractionEnabled(true)
        // User interaction on the map is enabled but long presses are not, in line with the empty
        // onLongPress.
        this.mapViewTouchableLayer.setLongPressable(false)
    }

    private fun createMapView() {
        val provider = RouteMapViewFactory()
        mapView = provider.create(context, null)

        mapView?.let { 
            // No bottom padding and no coordinate correction for this map.
            it.setBottomPadding(0)
            it.setShouldUseCoordinatesCorrection(false)
        }

        mapView?.let { attachView(R.id.map_view_container, it) }
    }


    private fun updateMapPosition() {
        if (this.mapView != null && AnalyticsProvider.getInstance().currentUser != null) {
            // For the DOUBLE_GIS_VECTOR provider, the marker type and position are left unset and
            // only a refresh runs, 250 ms later. Any other provider gets ORDERS_HISTORY markers,
            // is centred on the current position and is refreshed on the next main-loop pass.
            if (GpsSettings.getInstance().mapProviderType != GpsSettings.MapProviderType.DOUBLE_GIS_VECTOR) {
                val currentPosition = GeoUtils.getCurrentPosition()
                this.mapView?.setMarkersDisplayingType(MarkersDisplayingType.ORDERS_HISTORY)
                this.mapView?.setMapInitialPosition(currentPosition)
                this.mapView?.moveCameraTo(currentPosition, false)
                this.mapView?.post { this.mapView?.refreshIfReady() }
            } else {
                this.mapView?.postDelayed({ mapView?.refreshIfReady() }, 250L)
            }
        }
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        createMapView()
        updateMapPosition()
    }

    override fun onDetachedFromWindow() {
        if (mapView != null) {
            mapView?.updateMapView()
            // Location display is switched off before the map is paused.
            mapView?.setMyLocationEnabled(false)
            mapView?.onPause()
            mapView?.setListener(null)
            this.mapView = null
        }
        super.onDetachedFromWindow()
    }


    override fun onLongPress(event: MotionEvent) {
    }

    /**
     * Every event the layer hands over goes to the map container, so gestures reach the map while
     * taps are ignored.
     */
    override fun onDispatchEvent(event: MotionEvent) {
        mapViewContainer.dispatchTouchEvent(event)
    }

    override fun onTap(event: MotionEvent) {
    }
}
