/*
 * Puts the app's map contract onto a 2GIS SDK Map. The constructor creates the Map at the default
 * GPS position and zoom, with one object manager for lines and another for markers. Each camera
 * move here goes through moveCamera, which records the target in cameraPoint and cameraZoom before
 * moving, so the getters report where the camera is heading instead of querying the SDK. Animated
 * moves hand their result to callbacks such as DoubleGisCameraMoveCallback, which passes the
 * reached zoom to crossesZoomThreshold and can trigger a refit. updateMarkers rebuilds lines and
 * markers from scratch, and markerSessions links each SDK marker back to its app marker for later
 * icon updates.
 */
package com.zenrenix.taxophone.view.view.map.maps

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import androidx.core.content.ContextCompat
import app.favorite.model.MapRouteDescriptor
import com.zenrenix.taxophone.R
import kotlin.jvm.internal.Ref
import com.google.android.gms.maps.model.LatLng
import com.zenrenix.taxophone.view.view.models.MapGeoPosition
import gps.GpsSettings
import logging.ErrorLogger
import markers.MapMarker
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint
import com.zenrenix.taxophone.utils.GeoUtils
import ru.dgis.sdk.Duration
import ru.dgis.sdk.coordinates.GeoPoint
import ru.dgis.sdk.map.CameraAnimationType
import ru.dgis.sdk.map.CameraPosition
import ru.dgis.sdk.map.Map
import ru.dgis.sdk.map.MapObjectManager
import ru.dgis.sdk.map.Marker
import ru.dgis.sdk.map.Polyline
import ru.dgis.sdk.map.PolylineOptions
import ru.dgis.sdk.map.Zoom

/**
 * The map on the 2GIS vector SDK (map type DOUBLE_GIS_VECTOR). It keeps the camera, the crew and
 * address markers and the route and track lines on the SDK's map; the SDK draws them. The camera
 * position is also kept here, as MapGeoPosition, for the rest of the app to read.
 */
class DoubleGisMapView(context: Context) : AbstractMapView(context) {

    private var map: Map? = null
    private var objectManager: MapObjectManager? = null
    private var markerManager: MapObjectManager? = null
    private val routePolylines = ArrayList<Polyline>()
    private val trackPolylines = ArrayList<Polyline>()
    private val mapMarkers = ArrayList<Marker>()
    private var cameraPoint: MapGeoPosition = GpsSettings.getInstance().getDefaultPosition()
    private var cameraZoom: Float = GpsSettings.getInstance().getDefaultZoom()
    private var previousZoom: Float = cameraZoom
    private var destinationMarker: Marker? = null
    private var loading = false
    private var myLocationEnabled = false
    // The running ripple animation, emptied when it ends.
    private val rippleAnimator = Ref.ObjectRef<Any?>()
    // The app marker each SDK marker shows.
    private val markerSessions = HashMap<Marker, MapMarker>()

    private fun toGeoPoint(position: MapGeoPosition): GeoPoint = GeoPoint(position.latitude, position.longitude)

    /**
     * This block runs after the property initializers above, so cameraPoint and cameraZoom already
     * hold the GPS defaults the Map starts at. Placed before those declarations, it would read
     * them before they are set.
     */
    init {
        val created = Map(CameraPosition(toGeoPoint(cameraPoint), Zoom(cameraZoom)))
        map = created
        objectManager = MapObjectManager(created)
        markerManager = MapObjectManager(created)
    }

    fun getMap(): Map? = map

    /** The manager of the route and track lines. */
    fun getObjectManager(): MapObjectManager? = objectManager

    fun getRoutePolylines(): MutableList<Polyline> = routePolylines

    fun getTrackPolylines(): MutableList<Polyline> = trackPolylines

    fun removeRippleView(view: View) {
        removeView(view)
    }

    fun logMessage(message: String) {
        ErrorLogger.getInstance().logMessage(DoubleGisMapView::class.java, message)
    }

    /** Turns the crew's picture toward the next queued key point. */
    fun updateCrewMarkerIcon(marker: Marker) {
        // A marker that updateMarkers did not create has no session and is left unchanged.
        val session = markerSessions[marker] ?: return
        val next = session.getPointsQueue().peek() as? KeyPoint
        var rotation = session.getRotation()
        // If the next key point has coordinates, the heading is the bearing from the marker's
        // current position to that point. Otherwise the app marker's stored rotation is kept, so a
        // crew with an empty queue keeps its last heading.
        if (next != null && next.withCoordinates()) {
            val from = marker.getPosition()
            rotation = GeoUtils().getBearing(LatLng(from.getLatitude(), from.getLongitude()), next.getLatLng())
        }
        val id = session.getId() ?: return
        // A null bitmap leaves the current icon in place.
        createCrewMarkerBitmap(id, rotation, session)?.let { marker.setIcon(it) }
    }

    private fun moveCamera(position: MapGeoPosition, zoom: Float, animate: Boolean, onDone: ((ru.dgis.sdk.map.CameraAnimatedMoveResult) -> Unit)?) {
        val camera = map?.getCamera() ?: return
        // The target is recorded before the move starts, so the getters below return it even while
        // an animation is still running. If there is no camera, nothing is recorded.
        cameraPoint = MapGeoPosition(position.latitude, position.longitude)
        cameraZoom = zoom
        val target = CameraPosition(toGeoPoint(position), Zoom(zoom))
        if (animate) {
            val result = camera.move(target, Duration.ofMilliseconds(ANIMATION_MILLIS), CameraAnimationType.LINEAR)
            onDone?.let { result.onResult(it) }
        } else {
            // The jump completes at once, so onDone is called synchronously with FINISHED and
            // callers can treat both paths the same way.
            camera.setPosition(target)
            onDone?.invoke(ru.dgis.sdk.map.CameraAnimatedMoveResult.FINISHED)
        }
    }

    override fun updateMapView() {
        needsFit = true
        updateForScreen()
    }

    override fun updateMarkers(markers: List<MapMarker>, byEvent: Boolean) {
        // The lines are rebuilt from the route descriptors, one line each, added through
        // PolylineAddCallback.
        for (polyline in trackPolylines) objectManager?.removeObject(polyline)
        trackPolylines.clear()
        val routes = markers.filterIsInstance<MapRouteDescriptor>()
        val options = arrayOfNulls<PolylineOptions>(routes.size)
        for ((i, route) in routes.withIndex()) {
            // A route with no primary route falls back to its other route, and if both are null
            // its slot stays null. Points that are null or lack coordinates are dropped before
            // conversion.
            val positions = route.getPrimaryRoute() ?: route.getFallbackRoute()
            options[i] = positions?.filter { it != null && it.withCoordinates() }?.map { toGeoPoint(it) }?.let { PolylineOptions(it) }
        }
        val addLine = PolylineAddCallback(options.size - 1, options, this)
        for (offset in options.indices) addLine(offset.toLong())

        // The marker layer is rebuilt: one SDK marker per app marker with a position.
        for (marker in mapMarkers) markerManager?.removeObject(marker)
        mapMarkers.clear()
        // Sessions are cleared along with the markers, so updateCrewMarkerIcon cannot act on a
        // marker that has left the map.
        markerSessions.clear()
        for (item in markers) {
            if (item is MapRouteDescriptor) continue
            val position = item.getPosition() ?: continue
            if (!item.isVisible()) continue
            val marker = Marker(GeoPoint(position.latitude, position.longitude))
            val id = item.getId()
            // Only items with a positive id get the crew picture; the others keep the SDK's
            // default marker look.
            if (id != null && id > 0) {
                createCrewMarkerBitmap(id, item.getRotation(), item)?.let { marker.setIcon(it) }
            }
            mapMarkers.add(marker)
            markerSessions[marker] = item
            markerManager?.addObject(marker)
        }
    }

    /** While the ripple runs, a growing, fading circle is drawn over the map's centre. */
    override fun refreshOverlays() {
        updateForScreen()
        // Returns while no ripple is wanted or one is already playing, so repeated refreshes do
        // not stack circles. Before layout the size is 0, and nothing is drawn.
        if (!isRippleAnimationActive() || rippleAnimator.element != null) return
        val size = Math.max(width, height)
        if (size <= 0) return
        val ripple = View(context)
        ripple.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // Keeps the accent colour's RGB and sets its alpha byte to 0x40, about a quarter
            // opacity.
            setColor(ContextCompat.getColor(context, R.color.accent) and 0x00FFFFFF or 0x40000000)
        }
        addView(ripple, LayoutParams(size, size, Gravity.CENTER))
        // Over 5.5 seconds the circle scales from 0 to full size while its alpha falls from 1 to
        // 0.
        val animator = ValueAnimator.ofFloat(0f, 1f).setDuration(RIPPLE_MILLIS)
        animator.addUpdateListener {
            val value = it.animatedValue as Float
            ripple.scaleX = value
            ripple.scaleY = value
            ripple.alpha = 1f - value
        }
        animator.addListener(ViewClearingAnimatorListener(rippleAnimator, this, ripple))
        rippleAnimator.element = animator
        animator.start()
    }

    override fun showCrewsOnMap(closestCrewPos: MapGeoPosition, markers: List<MapMarker>) {
        updateMarkers(markers, false)
        if (closestCrewPos.withCoordinates()) {
            // The current zoom is kept; only the centre moves to the closest crew.
            moveCamera(closestCrewPos, cameraZoom, true, DoubleGisCameraMoveCallback(this))
        }
    }

    /** Fits the camera to the points, a little zoomed out; the lines come with updateMarkers. */
    override fun drawRoute(destinationPos: MapGeoPosition?, routePoints: Array<MapGeoPosition>?) {
        val points = routePoints?.filter { it != null && it.withCoordinates() } ?: return
        if (points.isEmpty()) return
        val south = points.minOf { it.latitude }
        val north = points.maxOf { it.latitude }
        val west = points.minOf { it.longitude }
        val east = points.maxOf { it.longitude }
        val span = Math.max(north - south, east - west)
        val maxZoom = GpsSettings.getInstance().getMaxZoom().toFloat()
        // The zoom fits the larger of the latitude and longitude spans: log2(360 / span) minus 0.8
        // for a margin, clamped between 2 and the maximum zoom. For a span of 0.01 degrees this is
        // log2(36000) ≈ 15.1, giving 14.3 before the cap. A single point (span 0) gets the maximum
        // zoom.
        val zoom = if (span <= 0.0) maxZoom else Math.min(maxZoom, Math.max(2f, (Math.log(360.0 / span) / Math.log(2.0)).toFloat() - 0.8f))
        // The camera goes to the centre of the points' bounding box, not to their average.
        moveCamera(MapGeoPosition((south + north) / 2, (west + east) / 2), zoom, true, DoubleGisCameraMoveCallback(this))
    }

    override fun animateCameraTo(destPos: MapGeoPosition, queued: Boolean) {
        if (!destPos.withCoordinates()) return
        moveCamera(destPos, cameraZoom, true, DoubleGisCameraMoveCallback(this))
    }

    override fun setCameraPosition(destPos: MapGeoPosition, queued: Boolean) {
        if (!destPos.withCoordinates()) return
        // This is an instant jump with no callback, so crossesZoomThreshold is not consulted;
        // auto-centering is switched on directly instead.
        moveCamera(destPos, cameraZoom, false, null)
        autoCenter = true
    }

    override fun createMapPosition(latitude: Double, longitude: Double): MapGeoPosition =
        MapGeoPosition(latitude, longitude)

    /** Zooms in on the position to the default zoom, step by step while the ripple runs. */
    override fun centerOnPosition2(position: MapGeoPosition) {
        // Switched off so that moveCameraTo does not pull the camera away while this zoom plays.
        autoCenter = false
        moveCameraToStatic(this, position, GpsSettings.getInstance().getDefaultZoom())
    }

    override fun hideMapOverlays() {
        for (animator in animators) animator.cancel()
        animators.clear()
    }

    override fun setMyLocationEnabled(isEnabled: Boolean) {
        myLocationEnabled = isEnabled
    }

    override fun showDestinationMarker(destinationPos: MapGeoPosition) {
        val old = destinationMarker
        if (!destinationPos.withCoordinates()) {
            old?.let { markerManager?.removeObject(it) }
            destinationMarker = null
            return
        }
        if (old != null) {
            old.setPosition(toGeoPoint(destinationPos))
            return
        }
        val marker = Marker(toGeoPoint(destinationPos))
        destinationMarker = marker
        markerManager?.addObject(marker)
    }

    override fun setLoadingState(showFullProgress: Boolean) {
        loading = showFullProgress
    }

    override fun canUpdateTrack(): Boolean = map != null

    /**
     * -1 tells callers there is no map, while getCurrentMapZoom falls back to the default zoom in
     * that case.
     */
    override fun getCurrentZoom(): Float = if (map != null) cameraZoom else -1.0f

    override fun getCurrentPosition(): MapGeoPosition = MapGeoPosition(cameraPoint)

    override fun getCurrentMapZoom(): Float = if (map != null) cameraZoom else GpsSettings.getInstance().getDefaultZoom()

    override fun getMapCurrentPoint(): LatLng = LatLng(cameraPoint.latitude, cameraPoint.longitude)

    override fun getPinPosition(): MapGeoPosition = MapGeoPosition(cameraPoint)

    override fun onRouteChanged() {
        needsFit = true
    }

    override fun onCameraStopped() {
        needCheckAllPointVisible = true
        geocodingLocked = false
    }

    /** The ripple ends; its listener takes the circle off the map. */
    override fun onTrackRefreshed() {
        (rippleAnimator.element as? ValueAnimator)?.cancel()
    }

    override fun onZoomChanged() {
        // Keeps the centre and jumps without animation to the maximum zoom from GpsSettings.
        moveCamera(cameraPoint, GpsSettings.getInstance().getMaxZoom().toFloat(), false, null)
    }

    override fun setZoom(value: Float) {
        moveCamera(cameraPoint, value, false, null)
    }

    override fun moveCameraTo(position: MapGeoPosition, animate: Boolean) {
        // Calls are dropped while auto-centering is off. Because the move below turns it off,
        // later calls are ignored until something such as DoubleGisCameraMoveCallback turns it
        // back on. Animation also requires followingEnabled.
        if (!autoCenter || !position.withCoordinates()) return
        moveCameraToPointStatic(this, toGeoPoint(position), animate && followingEnabled, position)
    }

    companion object {
        /**
         * The length of each animated camera move, which plays linearly.
         */
        private const val ANIMATION_MILLIS = 250L
        private const val ZOOM_THRESHOLD = 14f
        private const val RIPPLE_MILLIS = 5500L


        /** Whether the zoom crossed level 14 since the last check; the zoom is remembered. */
        @JvmStatic
        fun crossesZoomThreshold(mapView: DoubleGisMapView, zoom: Float): Boolean {
            val previous = mapView.previousZoom
            mapView.previousZoom = zoom
            mapView.cameraZoom = zoom
            // The comparisons are strict on both sides. Going from 13 to 15 crosses, but 13 to 14
            // does not, and since 14 is then remembered, 14 to 15 does not cross either. The zoom
            // is also written to cameraZoom, so the getters follow the zoom the camera actually
            // reached.
            return (previous < ZOOM_THRESHOLD && zoom > ZOOM_THRESHOLD) || (previous > ZOOM_THRESHOLD && zoom < ZOOM_THRESHOLD)
        }

        /** Moves the camera to the position at the zoom; during the ripple it then zooms out slowly. */
        @JvmStatic
        fun moveCameraToStatic(mapView: DoubleGisMapView, position: MapGeoPosition, zoom: Float) {
            mapView.moveCamera(position, zoom, true, DelayedRecenterCallback(zoom, mapView, position))
        }

        /** Moves the camera to the point at the current zoom; with followUp it keeps following. */
        @JvmStatic
        fun moveCameraToPointStatic(mapView: DoubleGisMapView, point: GeoPoint, followUp: Boolean) {
            moveCameraToPointStatic(mapView, point, followUp, MapGeoPosition(point.getLatitude(), point.getLongitude()))
        }

        private fun moveCameraToPointStatic(mapView: DoubleGisMapView, point: GeoPoint, followUp: Boolean, position: MapGeoPosition) {
            val target = CameraPosition(point, Zoom(mapView.cameraZoom))
            // Auto-centering is switched off before the move starts, so moveCameraTo ignores new
            // positions while this move animates.
            mapView.autoCenter = false
            mapView.moveCamera(position, mapView.cameraZoom, true, CameraPositionMoveCallback(followUp, mapView, target, point))
        }
    }
}
