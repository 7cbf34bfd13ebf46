/*
 * Shows crews, stops, addresses and order routes on a Google map hosted in a SupportMapFragment,
 * and drives its camera both from code and from custom pinch and double-tap handling.
 * initMapSubscriptions inflates the layout and requests the map; onMapReady stores it and sets
 * style, zoom limits, listeners and touch handlers. Before that, and after onPause, googleMap is
 * null and map work is skipped. Each updateMarkers call first drops markers and route polylines
 * that no longer fit the new list or activeState, then adds or animates markers along their
 * key-point queues and passes hidden route descriptors to dispatchTrackDraw. Long tracks appear
 * segment by segment through Rx interval streams on the main thread, and the flags
 * orderTrackPending, createdTrackPending, geocodingLocked and autoCenter keep those streams and
 * camera animations from starting twice.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.GeoUtils;
import com.zenrenix.taxophone.utils.NumberUtils;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.ThemeUtils;
import com.zenrenix.taxophone.view.view.base.RotationDetector;
import com.zenrenix.taxophone.view.view.base.TouchHandler;
import com.zenrenix.taxophone.view.view.MarkerCustomViewLayout;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import routes.RouteManager;
import crews.CrewRepository;
import app.settings.CrewTypeRepository;
import debug.DebugSettings;
import geometry.DistanceCalculator;
import app.geo.FeatureFlags;
import logging.ErrorLogger;
import markers.MapMarker;
import app.favorite.model.MapRouteDescriptor;
import app.favorite.model.MarkersDisplayingType;
import gps.GpsSettings;
import app.theme.DirectionProvider;
import app.order.OrderFacade;
import rating.AppRatingManager;
import app.melmeza.JaldaToOrderManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Camera moves, marker animations and overlay edits all run on the main thread. Rx streams observe
 * on AndroidSchedulers.mainThread, and each Handler here is built without a Looper argument, so it
 * posts to the thread that creates it, which is the UI thread for touch and map callbacks.
 */
public class GoogleMapView extends AbstractMapView {

    /**
     * Solid polyline of the order track drawn by drawCurrentTrack; it exists together with
     * routeTrack, and removeCurrentTrack clears both so the track can be drawn again.
     */
    private Polyline currentTrackPolyline;
    /**
     * Camera zoom when a double-tap zoom starts; zoomToPointStep stops once the zoom reaches 1.125
     * times this value, so a zoom that starts at 14 stops at 15.75.
     */
    private float savedZoom;
    /**
     * Segments of the animated created track, added one per tick by addAnimTrackPolyline and
     * removed before each replay by clearAnimTrackPolylines.
     */
    private final List animTrackPolylines = new ArrayList<>();
    /**
     * Segments of the order route added by addRoutePolyline. While the list is non-empty,
     * drawOrderRoute starts no new animation; only clearRoutePolylines(true) and
     * clearRouteAndTrack empty it.
     */
    private final List routePolylines = new ArrayList<>();
    /**
     * Maps each Marker on the map to the MapMarker it was built from. Markers leave it only
     * through filterMarkers or clearMarkers, which also take them off the map. The initial
     * capacity follows the crew count.
     */
    private final HashMap markerItems = new HashMap<>(CrewRepository.getInstance().getCrewsCount());
    /**
     * Accuracy circles that are still fading; the copy-on-write list lets a fadeOutCircle listener
     * remove a circle while onTrackRefreshed iterates over the list.
     */
    private final CopyOnWriteArrayList accuracyCircles = new CopyOnWriteArrayList<>();
    /**
     * Created in onMapReady; dispatchTouchEvent sends events to it while two or more pointers are
     * down.
     */
    private RotationDetector rotationDetector;
    /**
     * Null until onMapReady and again after onPause calls clearMap; the methods that use it check
     * it first.
     */
    protected GoogleMap googleMap;
    /**
     * Tinted polygon laid over the map while loading; added once and removed by
     * setLoadingState(false).
     */
    private Polygon worldMaskPolygon;

    /**
     * Route to the release point, drawn with z-index 3 and paired with releasePointTrack.
     */
    private Polyline releasePointRoutePolyline;
    /**
     * Non-animated route to the source address, paired with sourceAddressTrack.
     */
    private Polyline sourceAddressRoutePolyline;
    /**
     * Background line under the animated created track, drawn once by drawAnimTrack in the
     * background colour.
     */
    private Polyline orderTrackPolyline;

    /**
     * Selected bus route, paired with stopsBusesTrack and stopsBusesRouteId.
     */
    private Polyline stopsBusesPolyline;

    /**
     * Combined order route, drawn only when the current order is part of a combined order.
     */
    private Polyline combinedRoutePolyline;
    /**
     * Shared by drawArrivalRoute and drawCombinedSourceRoute, so at most one of those two routes
     * is on the map, and removeArrivalRoute clears whichever one it is.
     */
    private Polyline arrivalRoutePolyline;

    // The descriptors of the single routes drawn above; each also marks its route as drawn.
    private MapRouteDescriptor releasePointTrack;
    private MapRouteDescriptor sourceAddressTrack;
    private MapRouteDescriptor stopsBusesTrack;
    private MapRouteDescriptor combinedRouteTrack;
    private MapRouteDescriptor arrivalTrack;
    /**
     * Route id recorded when the bus route is drawn. updateRoutes removes the polyline once
     * RouteManager's current route id differs from it, and removal resets it to 0.
     */
    private long stopsBusesRouteId;
    /** While set, the next drawOrderRoute or animated dispatch builds its segmented track again. */
    private boolean orderTrackPending = true;
    /**
     * The counterpart of orderTrackPending for the animated track with id -107. drawTrackByState
     * starts that animation only while this flag is set, and drawCreatedTrack clears it.
     */
    private boolean createdTrackPending = true;
    /**
     * Running subscription of the animated created track. canUpdateTrack reports true while it is
     * live, which holds back drawRoute, showCrewsOnMap and the order track.
     */
    private Disposable createdTrackTask;
    /** Finger span at the last applied zoom step; -1 between gestures. */
    private float rotationStartZoom = -1;
    /**
     * Reference finger span for the scale gesture reported by cameraState, the counterpart of
     * rotationStartZoom; -1 means the next event only records the span.
     */
    private float touchStartZoom = -1;
    /**
     * Time of the last applied zoom step, shared by both gesture handlers; events closer than 40
     * ms (rotation) or 75 ms (scale) to it are skipped.
     */
    private long lastGestureTime;
    /**
     * Pointers counted since ACTION_DOWN; above 1, events go to rotationDetector instead of the
     * map.
     */
    private int pointerCount;
    /**
     * Delayed enableScrollGestures posted on handler; disableCameraGestures removes it so that a
     * second finger keeps scrolling off.
     */
    private Runnable pendingRunnable;
    /** Zoom before and after an animated camera move, for the zoom-14 threshold check. */
    private float previousZoom;
    /**
     * Package-visible; isCrossingZoomThreshold compares it with previousZoom.
     */
    float currentZoom;
    /**
     * Integer zoom seen by the previous onCameraMoved during the ripple animation. It starts at 0,
     * so the first check cannot trigger a restart.
     */
    private int lastIntZoom;
    /** Detail state of the last crew marker drawn; a marker whose state differs is rebuilt. */
    private boolean selectedCrewGroup;
    /** The accuracy circle starts with the fill colour and fades out to the stroke colour. */
    private final int circleFillColor = 0x401E88E5;
    /**
     * Same RGB as circleFillColor with zero alpha, so the fade ends fully transparent.
     */
    private final int circleStrokeColor = 0x001E88E5;

    static {
        // The device library is a stand-in here (nativelib.NativeLib); it tells no tags.
        nativelib.NativeLib.loadLibrary("native-lib");
    }
    /**
     * Adds the zoom delta to the current camera zoom and checks the result against the configured
     * limits, or against the map's own limits when zoom is not limited. Example: at zoom 17.5 with
     * limits 10 to 18, a delta of 0.8 gives 18.3 and is refused, while 0.4 gives 17.9 and is
     * allowed. Returns false when there is no map.
     */
    private boolean isZoomAllowed(float zoom) {
        if (googleMap == null) return false;

        if (GpsSettings.getInstance().isZoomLimited()) {
            float minZoom = GpsSettings.getInstance().getMinZoom();
            float maxZoom = GpsSettings.getInstance().getMaxZoom();

            float newZoom = googleMap.getCameraPosition().zoom + zoom;
            return newZoom >= minZoom && newZoom <= maxZoom;
        } else {
            float minZoom = googleMap.getMinZoomLevel();
            float maxZoom = googleMap.getMaxZoomLevel();

            float newZoom = googleMap.getCameraPosition().zoom + zoom;
            return newZoom >= minZoom && newZoom <= maxZoom;
        }
    }
    public GoogleMapView(Context context) {
        super(context);
    }

    /**
     * Tag string of the watermark view, supplied by NativeLib; hideWatermarkViews looks views up
     * with it.
     */
    private String getWatermark() {
        return nativelib.NativeLib.getWatermark();
    }

    private String getCopyrights() {
        return nativelib.NativeLib.getCopyrights();
    }

    /**
     * Views are looked up by tags returned from the native library. A view that is not found is
     * skipped.
     */
    private void hideWatermarkViews() {
        View watermarkView = findViewWithTag(getWatermark());
        if(watermarkView != null){
            watermarkView.setVisibility(View.GONE);
        }

        View copyrightsView = findViewWithTag(getCopyrights());
        if(copyrightsView != null){
            copyrightsView.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a repeating zoom toward the default zoom while keeping the camera on position. A
     * Flowable interval calls zoomToPointStepWithPosition every animDuration ms, and each call
     * animates one step. A running pin zoom is disposed first, and autoCenter stays false until a
     * step reaches the target or finds no map. The step size depends on the current zoom: at the
     * default zoom it is 30 ms and 3 levels, otherwise 100 ms and 10 levels, since deltaZoom is
     * animDuration / 10.
     */
    @Override
    public void centerOnPosition2(MapGeoPosition position) {
        if (googleMap == null) {
            return;
        }

        // stopAnimation runs the cancel callback of the animation in flight, which may set
        // autoCenter; autoCenter is cleared right after.
        googleMap.stopAnimation();

        autoCenter = false;

        float maxZoom = GpsSettings.getInstance().getDefaultZoom();
        int animDuration = (maxZoom == googleMap.getCameraPosition().zoom) ? 30 : 100;
        float deltaZoom = animDuration / 10.0f;

        if (pinAnimation != null && !pinAnimation.isDisposed()) {
            pinAnimation.dispose();
        }

        // onBackpressureDrop skips ticks the main thread has not handled yet, so steps do not pile
        // up behind slow camera animations.
        pinAnimation = Flowable.interval(0L, animDuration, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> zoomToPointStepWithPosition(position, maxZoom, deltaZoom, animDuration, aLong));
    }

    /**
     * One 5 ms tick of the double-tap zoom: it raises the zoom by 0.02 while keeping point under
     * the pin. The zoom ends when the current zoom reaches the target minus 0.02 or 1.125 times
     * savedZoom, or when point is null. At the end the tick disposes the interval, restores the
     * bottom padding, schedules scroll gestures and sets autoCenter. Example: from 14 toward 18,
     * the cap of 15.75 is reached first, after about 88 ticks.
     */
    private void zoomToPointStep(LatLng point, int zoom, Long aLong){
        if(point == null || googleMap == null || googleMap.getCameraPosition().zoom >= savedZoom * 1.125f || (googleMap.getCameraPosition().zoom + 0.02f) >= zoom){
            if(googleMap != null){
                crewAnimation.dispose();
                googleMap.setPadding(0, 0, 0, clampToHeight(bottomPadding));
                scheduleEnableScrollGestures();
                autoCenter = true;
            }
        } else {
            // adjustForPin moves the target by the pin's latitude offset, so point lands under the
            // pin rather than at the screen centre.
            MapGeoPosition position = adjustForPin(new MapGeoPosition(point.latitude, point.longitude), googleMap.getCameraPosition().zoom + 0.02f, false);
            // Math.min keeps the last step from overshooting the target zoom.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(position.getLatitude(), position.getLongitude()), (float) Math.min(googleMap.getCameraPosition().zoom + 0.02f, zoom));
            googleMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * Caps a padding value at the view height; for example, 1900 in a view 1600 px tall becomes
     * 1600.
     */
    private int clampToHeight(int heightPx) {
        return Math.min(this.getHeight(), heightPx);
    }

    /**
     * Starts the double-tap zoom. Any earlier run is disposed, the start zoom is saved for the
     * 12.5% cap, and scrolling stays off until zoomToPointStep schedules it back on. Ticks come
     * every 5 ms, and onBackpressureDrop drops ticks the main thread cannot keep up with.
     */
    private void scheduleZoomToPoint(LatLng point, int zoom){
        if(crewAnimation != null && !crewAnimation.isDisposed()){
            crewAnimation.dispose();
        }

        if(googleMap != null){
            savedZoom = googleMap.getCameraPosition().zoom;
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
        }

        crewAnimation = Flowable.interval(0L, 5L, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> zoomToPointStep(point, zoom, aLong));
    }

    /**
     * While loading, covers the map with one semi-transparent polygon built from eight corner
     * points, and repeated true calls keep that single polygon. If the map is not ready yet, no
     * polygon is added and worldMaskPolygon stays null, so a later true call can still add it. A
     * false call removes the polygon and nulls the field.
     */
    @Override
    protected void setLoadingState(boolean loading) {
        if(loading){
            if(worldMaskPolygon == null){
                PolygonOptions polygonOptions = new PolygonOptions()
                        .add
                                (
                                        new LatLng(0d, 90d), new LatLng(180d, 90d), new LatLng(180d, -90d), new LatLng(0d, -90d)
                                        , new LatLng(-180d, -90d), new LatLng(-180d, 0d), new LatLng(-180d, 90d), new LatLng(0d, 90d)
                                )
                        .fillColor(ContextCompat.getColor(this.getContext(), R.color.map_semi_transparent_layer_google))
                        .strokeWidth(0f);

                if(googleMap != null){
                    worldMaskPolygon = googleMap.addPolygon(polygonOptions);
                }
            }
        } else {
            if(worldMaskPolygon != null){
                worldMaskPolygon.remove();
                worldMaskPolygon = null;
            }
        }
    }

    /**
     * Pinch zoom while two or more pointers are down. Each accepted event zooms by the log ratio
     * of the finger span to the reference span, then makes the current span the new reference, so
     * the steps add up. The zoom pivots on the address pin if one is shown, else on the touch
     * midpoint, else on the screen centre.
     */
    private void initGestureDetector() {
        rotationDetector = new RotationDetector(new RotationDetector.RotationListener() {
            @Override
            public void onGestureEnd() {
                // Reset so that the next gesture starts by only recording its span.
                rotationStartZoom = -1;

                scheduleInitialUpdateAndReset();
            }

            @Override
            public void onGesture(RotationDetector.RotationEvent e) {
                // The first event of a gesture records the span and applies no zoom.
                if (rotationStartZoom == -1)
                    rotationStartZoom = e.getSpan();
                else {
                    if (e.getTime() - lastGestureTime < 40)
                        return; // игнорируем зум, если с последнего сигнала прошло маленькое время

                    // Skipped events leave rotationStartZoom unchanged, so their span change is
                    // not lost but is applied with the next accepted event.
                    lastGestureTime = e.getTime();

                    LatLng pinLatLng = getAddressLatLng(true);

                    if(pinLatLng != null ){
                        pinLatLng = getAddressLatLng(true);
                    }else{
                        pinLatLng = getMapCurrentPoint();
                    }

                    if (pinLatLng != null && googleMap != null) {
                        // zoomBy with a focus point keeps the map location under that screen point
                        // fixed, so the pinned place stays under the pin.
                        Point guidePinPosition = googleMap.getProjection().toScreenLocation(pinLatLng);
                        // Example: a span growing from 200 to 400 px gives log(2) / log(1.55),
                        // about 1.58 zoom levels.
                        float zoomValue = computeZoomDelta(e.getSpan(), rotationStartZoom);

                        if (isZoomAllowed(zoomValue) && (zoomValue > 0.01f || zoomValue < -0.01f)) { // когда сдвигаем карту по одному, получаем очень маленькое значение
                            CameraUpdate cameraUpdate = CameraUpdateFactory.zoomBy(zoomValue, guidePinPosition);
                            googleMap.moveCamera(cameraUpdate);
                        }
                    } else if (googleMap != null) {
                        float zoomValue = computeZoomDelta(e.getSpan(), rotationStartZoom);

                        if (isZoomAllowed(zoomValue) && (zoomValue > 0.01f || zoomValue < -0.01f)) { // когда сдвигаем карту по одному, получаем очень маленькое значение
                            CameraUpdate cameraUpdate = CameraUpdateFactory.zoomBy(zoomValue);
                            googleMap.moveCamera(cameraUpdate);
                        }
                    }

                    active = false;

                    // The reference moves even when the step was too small or out of range, so
                    // changes below the threshold are dropped rather than added up.
                    rotationStartZoom = e.getSpan();
                }
            }
        });
    }

    /**
     * Turns a span ratio into zoom levels with base 1.55: equal spans give 0, a ratio of 1.55
     * gives 1, and halving the span gives about −1.58. Callers compute it only after a span has
     * been recorded, so the -1 reference never reaches it.
     */
    private float computeZoomDelta(float zoom, float zoomRef) {
        return (float) (Math.log(zoom / zoomRef) / Math.log(1.55f));
    }

    /**
     * Tears down every overlay and pending track animation, then drops the map. The order matters:
     * clearMap sets googleMap to null, and the removal helpers skip their map work once it is
     * null. setMyLocationEnabled(true) also clears all markers, so several of the later calls find
     * nothing left to remove.
     */
    @Override
    public void onPause() {
        onTrackRefreshed();
        setMyLocationEnabled(true);

        clearAnimTrackPolylines();
        cancelCreatedTrackTask();
        cancelOrderTrackTask();
        clearRouteAndTrack();
        removeCurrentTrack();
        removeStopsBusesRoute();
        removeReleasePointRoute();
        removeSourceAddressRoute();
        removeOrderTrack();
        clearMap();

        super.onPause();
    }

    /**
     * Removes all markers, shapes and overlays in one call and forgets the map; until onMapReady
     * runs again, map work is skipped.
     */
    private void clearMap() {
        if(googleMap != null){
            googleMap.clear();
            googleMap = null;
        }
    }

    /**
     * Stores the map and prepares it in a fixed order: style and type, zoom limits, gesture
     * settings, optional refresh, listeners, initial camera, watermark hiding, the touch handlers
     * and subscriptions, and finally the listener. The map's own pinch, rotate and tilt gestures
     * stay off, because dispatchTouchEvent and the custom detectors handle zoom.
     * initGestureDetector and initCameraListener run here, before touches need rotationDetector
     * and the camera listener.
     */
    private void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        if (ThemeUtils.isNightTheme()) {
            // The night style is loaded from a raw JSON resource; setMapStyle returns false when
            // parsing fails, which is only logged and leaves the default style.
            boolean success = this.googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.google_map_style_night));

            if (!success)
                ErrorLogger.getInstance().logWarning(TileOverlayMapView.class, "Style parsing failed");
        }

        // The satellite provider uses the hybrid type, which shows imagery with roads and labels.
        if (GpsSettings.MapProviderType.GOOGLE_SATELLITE.equals(GpsSettings.getInstance().getMapProviderType()))
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        // Hook that runs right after the map is stored and before limits and listeners are set; it
        // is empty here.
        onMapAttached(googleMap);
        applyZoomLimits();

        this.googleMap.getUiSettings().setRotateGesturesEnabled(false);
        this.googleMap.getUiSettings().setTiltGesturesEnabled(false);
        this.googleMap.getUiSettings().setZoomGesturesEnabled(false);

        if (!AppRatingManager.getInstance().isRatingShown())        // отображаем экран всякий раз, кроме оценки приложения
            refreshIfReady();

        setMapListeners();
        // Moves without animation; moveCameraTo still returns early if autoCenter is false or a
        // route must be chosen first.
        moveCameraTo(mapInitialPosition, false);
        hideWatermarkViews();
        initGestureDetector();
        super.initMapSubscriptions();
        initCameraListener();

        if (listener != null)
            listener.onMapReady();
    }

    protected void onMapAttached(GoogleMap map) {
    }

    /**
     * When zoom is limited, sets the configured min and max zoom as map preferences; in either
     * case it then jumps to the default zoom. Without limits the map keeps its own min and max.
     */
    protected void applyZoomLimits() {
        if (GpsSettings.getInstance().isZoomLimited()) {
            int minZoom = GpsSettings.getInstance().getMinZoom();
            int maxZoom = GpsSettings.getInstance().getMaxZoom();

            if (googleMap != null) {
                googleMap.setMinZoomPreference(minZoom);
                googleMap.setMaxZoomPreference(maxZoom);
            }
        }

        CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(GpsSettings.getInstance().getDefaultZoom());

        if (googleMap != null) {
            googleMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * Fits the camera to the source and destination points. geocodingLocked guards against
     * overlapping fits: a second call returns while it is set, and this method clears it only when
     * no camera update can be built. The call also returns while an animated track is being drawn.
     * For the listed tile providers, a narrow set of points is widened along its narrower axis
     * before the bounds are built.
     */
    @Override
    protected void drawRoute(MapGeoPosition sourcePosition, MapGeoPosition[] destinationPosition) {
        if (RouteManager.getInstance().isRouteModeEnabled() && !RouteManager.getInstance().isRouteSelected())
            return;

        if (destinationPosition == null || destinationPosition.length == 0 || geocodingLocked || canUpdateTrack())
            return;

        geocodingLocked = true;
        // Copied into a mutable list, so padding points can be added without touching the caller's
        // array.
        List list = new ArrayList<>(Arrays.asList(destinationPosition));

        GpsSettings.MapProviderType mapProviderType = GpsSettings.getInstance().getMapProviderType();

        if (!GpsSettings.getInstance().isExpandBoundsDisabled() && (mapProviderType == GpsSettings.MapProviderType.CUSTOM
                || mapProviderType == GpsSettings.MapProviderType.OSM
                || mapProviderType == GpsSettings.MapProviderType.DOUBLE_GIS)) {
            LatLng northCardinalPoint = GeoUtils.getExtremePoint(destinationPosition, GeoUtils.CompassDirection.NORTH);
            LatLng southCardinalPoint = GeoUtils.getExtremePoint(destinationPosition, GeoUtils.CompassDirection.SOUTH);
            LatLng eastCardinalPoint = GeoUtils.getExtremePoint(destinationPosition, GeoUtils.CompassDirection.EAST);
            LatLng westCardinalPoint = GeoUtils.getExtremePoint(destinationPosition, GeoUtils.CompassDirection.WEST);

            // A missing extreme point sets that axis to Double.MAX_VALUE, so the other axis is the
            // one compared and widened.
            double northSouth = northCardinalPoint != null && southCardinalPoint != null
                    ? DistanceCalculator.distanceBetween(northCardinalPoint, southCardinalPoint)
                    : Double.MAX_VALUE;
            double eastWest = eastCardinalPoint != null && westCardinalPoint != null
                    ? DistanceCalculator.distanceBetween(eastCardinalPoint, westCardinalPoint)
                    : Double.MAX_VALUE;

            if (northSouth < eastWest) {
                if (northCardinalPoint != null && southCardinalPoint != null) {
                    double distanceBetween = DistanceCalculator.distanceBetween(northCardinalPoint, southCardinalPoint);

                    if (distanceBetween < 350.0) {
                        // Example: a north-south span of 150 is padded by (350 − 150) / 2 = 100
                        // beyond each end, with headings 0 and 180, so the bounds become 350 long.
                        double additionalPointsDistance = (350.0 - distanceBetween) / 2.0;

                        LatLng newPointNorth = DistanceCalculator.offset(northCardinalPoint, additionalPointsDistance, 0.0);
                        LatLng newPointSouth = DistanceCalculator.offset(southCardinalPoint, additionalPointsDistance, 180.0);
                        list.add(new MapGeoPosition(newPointNorth.latitude, newPointNorth.longitude));
                        list.add(new MapGeoPosition(newPointSouth.latitude, newPointSouth.longitude));
                    }
                }
            } else {
                if (eastCardinalPoint != null && westCardinalPoint != null) {
                    double distanceBetween = DistanceCalculator.distanceBetween(eastCardinalPoint, westCardinalPoint);

                    if (distanceBetween < 350.0) {
                        double additionalPointsDistance = (350.0 - distanceBetween) / 2.0;

                        LatLng newPointEast = DistanceCalculator.offset(eastCardinalPoint, additionalPointsDistance, 90.0);
                        LatLng newPointWest = DistanceCalculator.offset(westCardinalPoint, additionalPointsDistance, 270.0);
                        list.add(new MapGeoPosition(newPointEast.latitude, newPointEast.longitude));
                        list.add(new MapGeoPosition(newPointWest.latitude, newPointWest.longitude));
                    }
                }
            }
        }

        // LatLngBounds.Builder.build throws IllegalStateException when nothing was included, so
        // the source or at least one destination must be non-null.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        if (sourcePosition != null) {
            builder.include(sourcePosition.getLatLng());
        }

        MapGeoPosition[] listArray = new MapGeoPosition[list.size()];
        listArray = (MapGeoPosition[]) list.toArray(listArray);

        for (MapGeoPosition position : listArray) {
            if (position != null) {
                builder.include(position.getLatLng());
            }
        }

        LatLngBounds bounds = builder.build();

        if (googleMap != null) {
            updateMapPadding();
            final CameraUpdate result;
            int screenWidth = ScreenUtils.getScreenWidth();
            int screenHeight = ScreenUtils.getScreenHeight();

            // Crew and ripple screens fit with no extra padding, history screens with
            // MAP_PADDING_PX, and all others with LONG_MAP_PADDING_PX; only that last case checks
            // for a zero screen size.
            if (this.activeState == MarkersDisplayingType.MAIN_SCREEN_CREWS
                    || this.activeState == MarkersDisplayingType.RIPPLE_ANIMATION) {
                result = CameraUpdateFactory.newLatLngBounds(bounds, screenWidth, screenHeight, 0);
            } else if (this.activeState == MarkersDisplayingType.ORDERS_HISTORY
                    || this.activeState == MarkersDisplayingType.ORDERS_HISTORY_DETAIL) {
                result = CameraUpdateFactory.newLatLngBounds(bounds, screenWidth, screenHeight, MAP_PADDING_PX);
            } else {
                if (screenWidth != 0 && screenHeight != 0) {
                    result = CameraUpdateFactory.newLatLngBounds(bounds, screenWidth, screenHeight, LONG_MAP_PADDING_PX);
                } else {
                    result = null;
                }
            }

            if (result != null) {
                if (googleMap != null){
                    // Posted, so the animation starts on a later pass of the message loop rather
                    // than inside this call.
                    new Handler().post(() -> animateCameraWithCallback(result));
                }
            } else {
                // No fit is possible, so the lock is released here and needCheckAllPointVisible
                // asks for a later check.
                geocodingLocked = false;
                needCheckAllPointVisible = true;
            }
        }
    }

    /**
     * Records the starting zoom in previousZoom for isCrossingZoomThreshold, then animates for 250
     * ms with a CameraMoveCallback bound to this view.
     */
    private void animateCameraWithCallback(CameraUpdate update) {
        if (googleMap != null) {
            previousZoom = googleMap.getCameraPosition().zoom;
            if (googleMap != null)
                googleMap.animateCamera(update, 250, new CameraMoveCallback(this));
        }
    }

    /**
     * When the target zoom is above 13 and geocodingLocked is free, takes the lock and after 750
     * ms starts a slow 2000 ms flight. Otherwise it moves at once through moveCameraTo and
     * releases the lock. A call made while the lock is held therefore takes the direct path and
     * frees the lock. Example: with setZoom false at zoom 15 the flight is delayed; at zoom 12 the
     * camera moves immediately.
     */
    @Override
    public void animateCameraTo(MapGeoPosition position, boolean setZoom) {
        if (googleMap == null) return;

        float zoomLevel = setZoom ? GpsSettings.getInstance().getDefaultZoom() : googleMap.getCameraPosition().zoom;

        if (zoomLevel > 13.0f && !geocodingLocked) {
            geocodingLocked = true;
            new Handler().postDelayed(() -> animateToPositionAfterDelay(position, zoomLevel), 750);
        } else {
            moveCameraTo(position, true);

            geocodingLocked = false;
        }
    }

    private void animateToPositionAfterDelay(MapGeoPosition position, float zoom) {
        animateToPosition(position, zoom);
    }

    /**
     * Flies to position at zoom over 2000 ms. While the ripple animation is active and zoom is
     * above 13, each finished flight starts another one 0.04 levels lower, so from 16 the camera
     * drifts out through about 75 more flights before reaching 13. onCancel releases
     * geocodingLocked.
     */
    private void animateToPosition(MapGeoPosition position, float zoom) {
        final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(position.getLatLng(), zoom);

        if (googleMap != null) {
            googleMap.animateCamera(update, 2000, new GoogleMap.CancelableCallback() {
                @Override
                public void onCancel() {
                    geocodingLocked = false;
                }

                @Override
                public void onFinish() {
                    if (zoom > 13.0f && isRippleAnimationActive()) {
                        animateToPosition(position, zoom - 0.04f);
                    }
                }
            });
        }
    }

    /**
     * Centres the camera on position and keeps the current zoom. autoCenter works as a busy flag:
     * the call does nothing while it is false, sets it false for the move, and sets it true again
     * when the move ends or is cancelled, or at once for an instant move. In CREATE_ORDER mode the
     * move is animated only while following is enabled.
     */
    @Override
    public void moveCameraTo(MapGeoPosition position, boolean animate) {
        if (RouteManager.getInstance().isRouteModeEnabled() && !RouteManager.getInstance().isRouteSelected())
            return;

        if (!autoCenter || googleMap == null || position == null || !position.withCoordinates())
            return;

        if (mode == MapMode.CREATE_ORDER) {
            animate = animate && followingEnabled;
        }

        autoCenter = false;
        LatLng cameraPosition = null;

        // During address selection outside the ripple and available-crews states, the camera
        // target is offset so that position lands under the pin instead of at the centre.
        if (addressSelectionActive && this.activeState != MarkersDisplayingType.RIPPLE_ANIMATION
                && this.activeState != MarkersDisplayingType.SPECIAL_TRANSPORT_RIPPLE_ANIMATION
                && this.activeState != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
            MapGeoPosition adjustedPosition = adjustForPin(position, googleMap.getCameraPosition().zoom, false);
            cameraPosition = new LatLng(adjustedPosition.getLatitude(), adjustedPosition.getLongitude());
        } else {
            cameraPosition = new LatLng(position.getLatitude(), position.getLongitude());
        }

        final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(cameraPosition, googleMap.getCameraPosition().zoom);

        if (animate) {
            if (googleMap != null)
                googleMap.animateCamera(update, 250, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
                        autoCenter = true;
                    }

                    @Override
                    public void onFinish() {
                        // If a zoom correction is due, centerOnPosition2 takes over and restores
                        // autoCenter when its stepping ends.
                        if (shouldRefreshZoom()) {
                            centerOnPosition2(position);
                        } else {
                            autoCenter = true;
                        }
                    }
                });
        } else {
            if (googleMap != null) {
                googleMap.moveCamera(update);

                autoCenter = true;
            }
        }
    }

    /**
     * Centres the camera like moveCameraTo but without the route-mode and autoCenter guards, so it
     * runs even during another move. It also clears the map padding except on the orders-detail
     * screen, and animates for 83 ms. Unlike moveCameraTo, it still applies the pin offset in
     * SPECIAL_TRANSPORT_RIPPLE_ANIMATION.
     */
    @Override
    public void setCameraPosition(MapGeoPosition position, boolean animate) {
        if (googleMap == null || position == null || !position.withCoordinates())
            return;

        if (mode == MapMode.CREATE_ORDER) {
            animate = animate && followingEnabled;
        }

        if(this.activeState != MarkersDisplayingType.ORDERS_HISTORY_DETAIL){
            googleMap.setPadding(0, 0, 0, 0);
        }

        autoCenter = false;
        LatLng cameraPosition = null;

        if (addressSelectionActive
                && this.activeState != MarkersDisplayingType.RIPPLE_ANIMATION
                && this.activeState != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
            MapGeoPosition adjustedPosition = adjustForPin(position, googleMap.getCameraPosition().zoom, false);
            cameraPosition = new LatLng(adjustedPosition.getLatitude(), adjustedPosition.getLongitude());
        } else {
            cameraPosition = new LatLng(position.getLatitude(), position.getLongitude());
        }

        final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(cameraPosition, googleMap.getCameraPosition().zoom);

        if (animate) {
            if (googleMap != null)
                googleMap.animateCamera(update, 83, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
                        autoCenter = true;
                    }

                    @Override
                    public void onFinish() {
                        autoCenter = true;
                    }
                });
        } else {
            if (googleMap != null) {
                googleMap.moveCamera(update);

                autoCenter = true;
            }
        }
    }

    /**
     * Stops any camera animation, which runs that animation's onCancel, and releases
     * geocodingLocked so that the next drawRoute or animateCameraTo may start.
     */
    @Override
    public void updateMapView() {
        if (googleMap != null)
            googleMap.stopAnimation();

        geocodingLocked = false;
    }

    /**
     * Fits the camera around centerPoint and the crews, using 35% of the smaller screen side as
     * padding; for example, a 1080 × 2340 screen gives 378 px. Nothing happens for an empty list
     * or while an animated track is drawn, and no fit is made for a single position. For the
     * listed tile providers a narrow set is widened as in drawRoute. Here, though, the padding
     * points are added to the caller's own list, which must therefore be mutable and grows by two
     * on each such call.
     */
    @Override
    protected void showCrewsOnMap(MapGeoPosition centerPoint, List crewsList) {
        if (RouteManager.getInstance().isRouteModeEnabled() && !RouteManager.getInstance().isRouteSelected())
            return;

        if (crewsList == null || crewsList.isEmpty() || canUpdateTrack())
            return;

        GpsSettings.MapProviderType mapProviderType = GpsSettings.getInstance().getMapProviderType();

        if (!GpsSettings.getInstance().isExpandBoundsDisabled() && (mapProviderType == GpsSettings.MapProviderType.CUSTOM
                || mapProviderType == GpsSettings.MapProviderType.OSM
                || mapProviderType == GpsSettings.MapProviderType.DOUBLE_GIS)) {
            // The cast needs every element to be a MapGeoPosition; toArray throws
            // ArrayStoreException otherwise.
            MapGeoPosition[] userCaughtObjectArray = (MapGeoPosition[]) crewsList.toArray(new MapGeoPosition[crewsList.size()]);

            LatLng northCardinalPoint = GeoUtils.getExtremePoint(userCaughtObjectArray, GeoUtils.CompassDirection.NORTH);
            LatLng southCardinalPoint = GeoUtils.getExtremePoint(userCaughtObjectArray, GeoUtils.CompassDirection.SOUTH);
            LatLng eastCardinalPoint = GeoUtils.getExtremePoint(userCaughtObjectArray, GeoUtils.CompassDirection.EAST);
            LatLng westCardinalPoint = GeoUtils.getExtremePoint(userCaughtObjectArray, GeoUtils.CompassDirection.WEST);

            double northSouth = northCardinalPoint != null && southCardinalPoint != null
                    ? DistanceCalculator.distanceBetween(northCardinalPoint, southCardinalPoint)
                    : Double.MAX_VALUE;
            double eastWest = eastCardinalPoint != null && westCardinalPoint != null
                    ? DistanceCalculator.distanceBetween(eastCardinalPoint, westCardinalPoint)
                    : Double.MAX_VALUE;

            if (northSouth < eastWest) {
                if (northCardinalPoint != null && southCardinalPoint != null ) {
                    double distanceBetween = DistanceCalculator.distanceBetween(northCardinalPoint, southCardinalPoint);

                    if (distanceBetween < 350.0) {
                        double additionalPointsDistance = (350.0 - distanceBetween) / 2.0;

                        LatLng newPointNorth = DistanceCalculator.offset(northCardinalPoint, additionalPointsDistance, 0.0);
                        LatLng newPointSouth = DistanceCalculator.offset(southCardinalPoint, additionalPointsDistance, 180.0);

                        crewsList.add(new MapGeoPosition(newPointNorth.latitude, newPointNorth.longitude));
                        crewsList.add(new MapGeoPosition(newPointSouth.latitude, newPointSouth.longitude));
                    }
                }
            } else {
                if ( eastCardinalPoint != null && westCardinalPoint != null ) {
                    double distanceBetween = DistanceCalculator.distanceBetween(eastCardinalPoint, westCardinalPoint);

                    if (distanceBetween < 350.0) {
                        double additionalPointsDistance = (350.0 - distanceBetween) / 2.0;

                        LatLng newPointEast = DistanceCalculator.offset(eastCardinalPoint, additionalPointsDistance, 90.0);
                        LatLng newPointWest = DistanceCalculator.offset(westCardinalPoint, additionalPointsDistance, 270.0);

                        crewsList.add(new MapGeoPosition(newPointEast.latitude, newPointEast.longitude));
                        crewsList.add(new MapGeoPosition(newPointWest.latitude, newPointWest.longitude));
                    }
                }
            }
        }

        if (crewsList.size() > 1) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            // centerPoint is dereferenced here, so it must not be null.
            builder.include(centerPoint.getLatLng());

            for (MapGeoPosition crewGeoPosition : (List<MapGeoPosition>) crewsList) {
                builder.include(crewGeoPosition.getLatLng());
            }

            LatLngBounds bounds = builder.build();

            int screenWidth = ScreenUtils.getScreenWidth();
            int screenHeight = ScreenUtils.getScreenHeight();

            if (screenWidth != 0 && screenHeight != 0) {
                int padding = (int) (Math.min(screenWidth, screenHeight) * 0.35);

                final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, screenWidth, screenHeight, padding);

                new Handler().post(() -> animateCameraUpdate(cameraUpdate));
            }
        }
    }

    /**
     * The map may have been cleared by the time this posted call runs, hence the check.
     */
    private void animateCameraUpdate(CameraUpdate update) {
        if (googleMap != null) {
            googleMap.animateCamera(update);
        }
    }

    /**
     * Brings the map markers in line with crews, in a fixed order. First the markers are cleared
     * when asked or when crews is null. Then filterMarkers drops stale markers and updateRoutes
     * drops stale routes. Only then does the loop add new markers, move existing ones and hand
     * hidden route descriptors to dispatchTrackDraw, so a removed route can be drawn again in the
     * same pass. The list is sorted in place with DirectionProvider's comparator.
     */
    @Override
    protected void updateMarkers(List crews, boolean clearMarkers) {

            if( crews == null || clearMarkers ){
                clearMarkers();
            }

            if (googleMap == null || crews == null) {
                return;
            }

            filterMarkers(crews);
            updateRoutes();

            Collections.sort(crews, DirectionProvider.getMarkerComparator());

            // Reference time for staggering new markers. The first created marker with a key point
            // sets it. Each later new marker waits for the gap between its first key point time
            // and the reference, never less than 0, and then the reference moves on. Example:
            // times 10:00:00, 10:00:02 and 10:00:01 give delays of 0, 2000 and 0 ms.
            Calendar zeroPoint = null;

            for (Object crewItem : crews) {
                MapMarker item = (MapMarker) crewItem;

                if ( item == null ) continue;

                if ( item.isVisible() ) {
                    Marker marker = findMarkerFor(item);

                    // Only crews (positive id) get alpha; it is set again on every call because it
                    // depends on the order state.
                    if (marker != null && item.getId() > 0) {
                        marker.setAlpha(getMarkerAlpha(item));
                    }

                    if (marker == null) {
                        Marker createdMarker = googleMap.addMarker(buildMarkerOptions(item));

                        if (createdMarker != null) {
                            if (item.getId() > 0) {
                                createdMarker.setAlpha(getMarkerAlpha(item));
                            }

                            // Id -108 is drawn above the other negative-id markers (z 6 over 5);
                            // crews keep the default z-index.
                            if (item.getId() == -108) {
                                createdMarker.setZIndex(6f);
                            } else if (item.getId() < 0) {
                                createdMarker.setZIndex(5f);
                            }

                            // Stored before the anchors and animation are set up, because
                            // scheduleMarkerUpdate and animateMarkerAlongRoute look the item up
                            // through markerItems.
                            markerItems.put(createdMarker, item);

                            // Anchors are fractions of the icon size: (0.5, 1.0) puts the bottom
                            // centre on the position and (0.5, 0.5) puts the centre there.
                            if (isCustomMarker(item)) {
                                if (item.isAnchorTop()) {
                                    createdMarker.setAnchor(0.502f, 0.1f);
                                } else {
                                    createdMarker.setAnchor(0.502f, 0.2f);
                                }
                            } else if (isSpecialCrewMarker(item)) {
                                createdMarker.setAnchor(0.5f, 1.0f);
                            } else if (isCurrentLocationCrew(item)) {
                                createdMarker.setAnchor(0.5f, 0.75f);
                            } else if (!isStopMarker(item)) {
                                createdMarker.setAnchor(0.5f, 0.5f); // anchor for google maps crew default icon
                            } else {
                                createdMarker.setAnchor(0.5f, 0.75f); // anchor for stop markers
                            }

                            if (zeroPoint == null) {
                                scheduleMarkerUpdate(createdMarker, 0);

                                KeyPoint lastKeyPoint = (KeyPoint) item.getKeyPoints().peek();

                                if (lastKeyPoint != null) {
                                    zeroPoint = lastKeyPoint.getTimeInCalendarFormat();
                                }
                            } else {
                                KeyPoint keyPoint = (KeyPoint) item.getKeyPoints().peek();

                                if (keyPoint != null) {
                                    Calendar calendar = keyPoint.getTimeInCalendarFormat();

                                    long duration = Math.max((calendar.getTimeInMillis() - zeroPoint.getTimeInMillis()), 0);
                                    scheduleMarkerUpdate(createdMarker, duration);
                                    zeroPoint = calendar;
                                }
                            }
                        }
                    } else {
                        // A marker found by findMarkerFor keeps its original MapMarker as the map
                        // value; its icon is rebuilt from the new item.
                        MapMarker prevItem = (MapMarker) markerItems.get(marker);

                        if (prevItem != null) {
                            MarkerCustomViewLayout viewLayout = item.getId() > 0
                                    ? createScaledCrewView(item, getMarkerScale(item))
                                    : createMarkerView(item, isOrdersDetailMarker(item));

                            if (viewLayout != null) {
                                marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.createBitmapFromView(viewLayout)));
                            }
                        }
                        // Records this marker's detail state, so the next filterMarkers can drop
                        // markers whose state differs.
                        selectedCrewGroup = isOrdersDetailMarker(item);
                        // Items with a nonzero id get their key points copied into the stored item
                        // and continue along them; id 0 jumps straight to its position.
                        if ( item.getId() != 0 ) {
                            updateMarkerItem(marker, item);
                            animateMarkerAlongRoute(marker);
                        } else {
                            setMarkerPosition(marker, item.getLatLng());
                        }
                    }
                }
                // Route descriptors arrive as hidden items, and dispatchTrackDraw picks the
                // drawing by id.
                if (item != null && !item.isVisible() && item instanceof MapRouteDescriptor) {
                    dispatchTrackDraw((MapRouteDescriptor) item);
                }
            }

    }

    /**
     * Dimmed markers use 0.5 on the Google provider and 0.65 on other providers. When
     * isNotBusCrew() is false, every marker is opaque. On the ordered-crew screen the assigned
     * crew is dimmed only while a crew search runs. An assigned or highlighted crew is otherwise
     * opaque, and every other crew is dimmed.
     */
    protected float getMarkerAlpha(MapMarker item) {
        if (!isNotBusCrew()) {
            return 1.0f;
        } else if (isOrderedCrewScreen() && isAssignedCrewMarker(item)) {
            if (OrderFacade.getInstance().isCrewSearchActive()) {
                return mapType == GpsSettings.MapProviderType.GOOGLE ? 0.5f : 0.65f;
            } else {
                return 1.0f;
            }
        } else if (isAssignedCrewId(item.getId()) || item.isHighlighted()) {
            return 1.0f;
        } else {
            return mapType == GpsSettings.MapProviderType.GOOGLE ? 0.5f : 0.65f;
        }
    }

    /**
     * Inflates the container layout and places a new SupportMapFragment in it; the map arrives
     * later in onMapReady. If the context is not an AppCompatActivity, no fragment is made and
     * googleMap stays null. super.initMapSubscriptions is deferred to onMapReady, so the base
     * subscriptions start only once a map exists.
     */
    @Override
    public void initMapSubscriptions() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_google, this, true);

        if (getContext() != null && getContext() instanceof AppCompatActivity) {
            SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();
            ((AppCompatActivity) getContext()).getSupportFragmentManager().beginTransaction().replace(R.id.google_map_container, supportMapFragment).commit();

            // The callback runs on the main thread once the fragment's map is ready.
            supportMapFragment.getMapAsync(googleMap -> onMapReady(googleMap));
        }
    }

    /**
     * Routes touches between the map and the custom detectors. With one finger, events go to
     * cameraState and then to the map through super. A second finger cancels cameraState and turns
     * map scrolling off. From then until ACTION_UP every event goes only to rotationDetector, and
     * its result is returned, so the map never sees the multi-touch stream. Scrolling comes back
     * 100 ms after ACTION_DOWN or a pointer going up, unless another finger lands first.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Kept for getClickPoint, which projects its coordinates on a double tap.
        touchEvent = event;
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                scheduleEnableScrollGestures();
                pointerCount = 1;
                cameraMoved = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                disableCameraGestures();
                // disableCameraGestures has just cleared cameraMoved, so the second pointer raises
                // the count to 2.
                if(!cameraMoved){
                    pointerCount++;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The span reference restarts, since the remaining fingers give a new span.
                rotationStartZoom = -1;
                scheduleEnableScrollGestures();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pointerCount = 0;
                scheduleInitialUpdateAndReset();
                cameraMoved = true;
                canGeocodeFromCurrentPosition2 = true;
                rotationStartZoom = -1;
                break;
        }
        // gestureDetector receives events only while trackLoaded is unset; onScale sets it, which
        // stops feeding it.
        if(cameraMoved && !trackLoaded){
            if(gestureDetector != null){
                gestureDetector.onTouchEvent(event);
            }
        }
        if(pointerCount > 1 && rotationDetector != null) {
            if(cameraState != null){
                cameraState.cancel();
            }

            return rotationDetector.onTouchEvent(event);
        } else if(pointerCount < 2) {
            if(cameraState != null){
                cameraState.onTouchEvent(event);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Turns map scrolling back on. Zoom gestures stay off because the custom detectors handle
     * pinch, and cameraMoved true lets gestureDetector receive events again.
     */
    private void enableScrollGestures() {
        cameraMoved = true;
        canGeocodeFromCurrentPosition2 = false;
        if (googleMap != null) {
            if (!googleMap.getUiSettings().isScrollGesturesEnabled()) {
                googleMap.getUiSettings().setScrollGesturesEnabled(true);
                googleMap.getUiSettings().setZoomGesturesEnabled(false);
            }
        }
    }

    /**
     * Cancels a pending re-enable and turns scrolling off, so the map does not pan while two
     * fingers pinch.
     */
    private void disableCameraGestures() {
        cameraMoved = false;
        canGeocodeFromCurrentPosition2 = true;

        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);

            handler = null;
            pendingRunnable = null;
        }

        if (googleMap != null) {
            if (googleMap.getUiSettings().isScrollGesturesEnabled()) {
                googleMap.getUiSettings().setScrollGesturesEnabled(false);
                googleMap.getUiSettings().setZoomGesturesEnabled(false);
            }
        }
    }

    /**
     * Replaces handler and pendingRunnable with a new 100 ms delayed enable, which
     * disableCameraGestures can still remove.
     */
    private void scheduleEnableScrollGestures() {
        handler = new Handler();
        pendingRunnable = () -> enableScrollGestures();
        handler.postDelayed(pendingRunnable, 100);
    }

    @Override
    protected boolean canUseMapGestures() {
        return googleMap != null;
    }

    /**
     * Projects the middle point of the current touch onto the map; returns null without a map or a
     * touch point.
     */
    @Override
    protected LatLng getMapCurrentPoint() {
        Point point = getTouchEventMiddlePoint();

        if (googleMap != null && point != null) {
            return googleMap.getProjection().fromScreenLocation(point);
        } else {
            return null;
        }
    }

    /**
     * Returns -1 when there is no map, whereas getCurrentMapZoom falls back to the default zoom.
     */
    @Override
    public float getCurrentZoom() {
        return googleMap != null ? googleMap.getCameraPosition().zoom : -1;
    }

    @Override
    public void onCameraStopped() { }

    /**
     * Returns the location under the pin during address selection and the camera target otherwise;
     * null without a map.
     */
    @Override
    public MapGeoPosition getCurrentPosition() {
        MapGeoPosition result = new MapGeoPosition();

        if (googleMap != null) {
            if (addressSelectionActive) {
                result.setLatitude(googleMap.getCameraPosition().target.latitude);
                result.setLongitude(googleMap.getCameraPosition().target.longitude);

                return adjustForPin(result, googleMap.getCameraPosition().zoom, true);
            } else {
                result.setLatitude(googleMap.getCameraPosition().target.latitude);
                result.setLongitude(googleMap.getCameraPosition().target.longitude);

                return result;
            }
        }

        return null;
    }

    /**
     * When the camera settles, sends a position to geocoder: the point under the pin during
     * address selection, otherwise the camera target. It sends only if geocoding is allowed and
     * the camera target lies inside the FeatureFlags region. The region check uses the unadjusted
     * target even when the pin-adjusted point is sent. Each sent position carries
     * lastUserActionTime as its geocode start time.
     */
    private void onCameraIdle() {
        MapGeoPosition position = new MapGeoPosition();

        if (googleMap != null) {
            position.setLatitude(googleMap.getCameraPosition().target.latitude);
            position.setLongitude(googleMap.getCameraPosition().target.longitude);
        }

        active = false;

        if (addressSelectionActive) {
            MapGeoPosition geoPosition = null;

            if (googleMap != null) {
                geoPosition = adjustForPin(position, googleMap.getCameraPosition().zoom, true);
            }

            if (isGeocodingAllowed()) {
                LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                if (FeatureFlags.getInstance().isInRegion(latLng)) {
                    lastUserActionTime = System.currentTimeMillis();

                    if(geoPosition != null) {
                        geoPosition.setGeocodeStartTime(lastUserActionTime);
                        geocoder.onNext(geoPosition);
                    }
                }
            }
        } else if (isGeocodingAllowed()) {
            LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
            if (FeatureFlags.getInstance().isInRegion(latLng)) {
                lastUserActionTime = System.currentTimeMillis();

                position.setGeocodeStartTime(lastUserActionTime);
                geocoder.onNext(position);
            }
        }
    }

    @Override
    public void onRouteChanged() { }

    /**
     * Removes every accuracy circle from the map and empties the list; the copy-on-write list lets
     * this run while fade listeners remove circles.
     */
    @Override
    protected void onTrackRefreshed() {
        if (!accuracyCircles.isEmpty()) {
            Iterator<Circle> accuracyCircleIterator = accuracyCircles.iterator();

            while (accuracyCircleIterator.hasNext()) {
                Circle accuracyCircle = accuracyCircleIterator.next();
                if (accuracyCircle != null) {
                    accuracyCircle.remove();
                }
            }
        }

        accuracyCircles.clear();
    }

    @Override
    public void hideMapOverlays() { }

    /**
     * Converts between the camera target and the point under the pin, which sits on the horizontal
     * centre at the pin's top margin. dy is the latitude gap between that screen point and the
     * camera target under the current projection. With inverse the gap is added (target to pin);
     * otherwise it is subtracted (place to the target that puts it under the pin). Example: with a
     * gap of 0.002°, a target at 55.750 gives a pin at 55.752. Only latitude changes, and the zoom
     * argument is not used.
     */
    protected MapGeoPosition adjustForPin(MapGeoPosition position, double zoom, boolean inverse) {
        if (googleMap == null) {
            return position;
        }

        int pinHeight = getPinViewTopMarginPx();
        int centerX = this.getWidth() / 2;

        Point point = new Point(centerX, pinHeight);

        LatLng adjustedLatLng = googleMap.getProjection().fromScreenLocation(point);
        LatLng centeredLatLng = googleMap.getCameraPosition().target;

        // Math.abs treats the pin point as lying north of the target, and a longitude-free shift
        // holds only while the bearing is 0.
        double dy = Math.abs(adjustedLatLng.latitude - centeredLatLng.latitude);

        MapGeoPosition adjustedPosition = new MapGeoPosition();
        adjustedPosition.setLongitude(position.getLongitude());
        adjustedPosition.setLatitude(position.getLatitude() - (inverse ? -dy : dy));

        return adjustedPosition;
    }

    /**
     * Falls back to mapInitialPosition before the map is ready.
     */
    @Override
    public MapGeoPosition getPinPosition() {
        if (googleMap == null) {
            return mapInitialPosition;
        }

        MapGeoPosition position = new MapGeoPosition(googleMap.getCameraPosition().target.latitude, googleMap.getCameraPosition().target.longitude);

        return adjustForPin(position, googleMap.getCameraPosition().zoom, true);
    }

    /**
     * Moves to zoomLevel only when it lies within the configured or map limits; a level out of
     * range is ignored rather than clamped.
     */
    @Override
    public void setZoom(float zoomLevel) {
        if (googleMap != null) {
            GpsSettings gpsSettings = GpsSettings.getInstance();

            float minZoom = gpsSettings.isZoomLimited() ? gpsSettings.getMinZoom() : googleMap.getMinZoomLevel();
            float maxZoom = gpsSettings.isZoomLimited() ? gpsSettings.getMaxZoom() : googleMap.getMaxZoomLevel();

            boolean changed = zoomLevel <= maxZoom && zoomLevel >= minZoom;

            if (changed) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(zoomLevel);
                googleMap.moveCamera(cameraUpdate);
            }
        }
    }

    /**
     * Uses the configured max zoom even when zoom limits are off.
     */
    @Override
    public void zoomToMaxLevel() {
        if (googleMap != null) {
            float maxZoom = GpsSettings.getInstance().getMaxZoom();
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(maxZoom));
        }
    }

    @Override
    public float getCurrentMapZoom() {
        if (googleMap != null) {
            return googleMap.getCameraPosition().zoom;
        }

        return GpsSettings.getInstance().getDefaultZoom();
    }

    @Override
    public void cancelAnimations() {
        cancelCrewAnimation();
        super.cancelAnimations();
    }

    /**
     * Maps a screen point to a map position after shifting it up by the map_road_event_offset
     * dimension, with a result above the top edge clamped to 0. Example: with an offset of 48 px,
     * a tap at y 30 is looked up at y 0. Returns null without a map.
     */
    @Override
    public MapGeoPosition createMapPosition(double x, double y) {
        y = y - (int) getContext().getResources().getDimension(R.dimen.map_road_event_offset);

        if (googleMap != null) {
            Point point = new Point((int) x, (int) Math.max(y, 0));
            LatLng position = googleMap.getProjection().fromScreenLocation(point);

            return new MapGeoPosition(position.latitude, position.longitude);
        } else {
            return null;
        }
    }

    /**
     * Camera idle triggers geocoding, marker clicks go to eventSubject, and camera moves feed the
     * ripple zoom check.
     */
    protected void setMapListeners() {
        if (googleMap == null) return;

        googleMap.setOnCameraIdleListener(() -> onCameraIdle());
        googleMap.setOnMarkerClickListener(marker -> onMarkerClicked(marker));
        googleMap.setOnCameraMoveListener(() -> onCameraMoved());
    }

    /**
     * Finds the stored item by comparing Marker ids and emits it on eventSubject. Returning true
     * consumes the click, so the map neither centres on the marker nor opens its info window.
     */
    private boolean onMarkerClicked(Marker marker) {
        Set<Marker> val = markerItems.keySet();

        for (Marker markerVal : val) {
            if (!markerVal.getId().equals(marker.getId())) {
                continue;
            }

            MapMarker item = (MapMarker) markerItems.get(markerVal);

            if (item != null && item.getId() != null) {
                eventSubject.onNext(item);

                break;
            }
        }

        return true;
    }

    /**
     * While the ripple animation is shown, restarts it when the integer zoom drops from above 14
     * to 14 or less. Example: moving from 15.3 to 14.8 truncates 15 to 14 and restarts it, while
     * 14.9 to 14.2 stays at 14 and does not.
     */
    private void onCameraMoved() {
        if(this.googleMap != null && this.activeState == MarkersDisplayingType.RIPPLE_ANIMATION){
            int zoom = (int) this.googleMap.getCameraPosition().zoom;
            if(zoom <= 14 && this.lastIntZoom > 14){
                restartRippleAnimation();
            }
            this.lastIntZoom = zoom;
        }
    }

    /**
     * A zoom of exactly 14 on either side is not a crossing; 13.5 to 14.5 counts, but 14.0 to 15.0
     * does not.
     */
    boolean isCrossingZoomThreshold(){
        return (previousZoom < 14 && currentZoom > 14) || (previousZoom > 14 && currentZoom < 14);
    }

    /**
     * Sets the map padding for the activeState, and in some states caps the bottom value that
     * includes bottomPadding at the view height. Example: on the main crews screen, with
     * MAP_PADDING_PX 100 and bottomPadding 500 in a view 550 px tall, the bottom becomes min(550,
     * 600) = 550.
     */
    private void updateMapPadding() {
        if (googleMap != null) {
            if (this.activeState == MarkersDisplayingType.MAIN_SCREEN_CREWS) {
                googleMap.setPadding(MAP_PADDING_PX, MAP_PADDING_PX, MAP_PADDING_PX, clampToHeight(MAP_PADDING_PX + bottomPadding));
            } else if (this.activeState == MarkersDisplayingType.PRE_SCREEN_CREWS) {
                googleMap.setPadding(MAP_PADDING_PX, MAP_PADDING_PX, MAP_PADDING_PX, MAP_PADDING_PX);
            } else if (this.activeState == MarkersDisplayingType.RIPPLE_ANIMATION) {
                MapGeoPosition[] trackArray = OrderFacade.getInstance().getRipplePositions();

                // More than one ripple position halves the side padding.
                if (trackArray != null && trackArray.length > 1) {
                    googleMap.setPadding(MAP_PADDING_PX / 2, MAP_PADDING_PX, MAP_PADDING_PX / 2, clampToHeight((int) (MAP_PADDING_PX * 0.75) + bottomPadding));
                } else {
                    googleMap.setPadding(MAP_PADDING_PX, MAP_PADDING_PX, MAP_PADDING_PX, clampToHeight((int) (MAP_PADDING_PX * 0.75) + bottomPadding));
                }
            } else if (this.activeState == MarkersDisplayingType.CHAT) {
                googleMap.setPadding(0, MAP_PADDING_PX, 0, MAP_PADDING_PX);

            } else if (this.activeState == MarkersDisplayingType.DRIVER_LOCATION) {
                googleMap.setPadding(0, MAP_PADDING_PX, 0, MAP_PADDING_PX);
            } else if (this.activeState == MarkersDisplayingType.ORDERS_HISTORY) {
                googleMap.setPadding(0, clampToHeight((int) (MAP_PADDING_PX * 2.25)), 0, clampToHeight((int) (MAP_PADDING_PX * 2.5)));
            } else if (this.activeState == MarkersDisplayingType.ORDERS_HISTORY_DETAIL) {
                googleMap.setPadding(0, 0, 0, bottomPadding);
            } else if (this.activeState == MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                    || this.activeState == MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                googleMap.setPadding(MAP_PADDING_PX / 2, MAP_PADDING_PX, MAP_PADDING_PX / 2, bottomPadding);
            } else {
                googleMap.setPadding(0, MAP_PADDING_PX, 0, bottomPadding);
            }
        }
    }

    /**
     * True only for ids -100, -101 and -103 while the orders-history detail screen is shown; such
     * markers get the detail view from createMarkerView.
     */
    protected boolean isOrdersDetailMarker(MapMarker marker) {
        return marker != null
                && (((MapMarker) marker).getId() == -100 || ((MapMarker) marker).getId() == -103 || ((MapMarker) marker).getId() == -101)
                && this.activeState == MarkersDisplayingType.ORDERS_HISTORY_DETAIL;
    }

    /**
     * Starts one accuracy ripple at the departure address of the current order, or, without one,
     * at the source address of the current special-transport order. An address without coordinates
     * is passed to the AddressAfterCreating constructor, and fillAddressCoordinates fills the
     * resulting object rather than the order's own one. currentPosition is set to the address.
     */
    @Override
    public void refreshOverlays() {
        if (googleMap != null) {
            CreatedOrder createdOrder = OrderFacade.getInstance().getCurrentOrder();
            JaldaToOrder2 currentOrder = JaldaToOrderManager.getInstance().getCurrentOrder();

            if (createdOrder != null) {
                AddressAfterCreating addressAfterCreating = createdOrder.getDepartureAddress();

                if (addressAfterCreating != null && !addressAfterCreating.withCoordinates()) {
                    addressAfterCreating = new AddressAfterCreating(addressAfterCreating);

                    fillAddressCoordinates(addressAfterCreating);
                }

                if (addressAfterCreating != null) {
                    if (addressAfterCreating.withCoordinates()) {
                        currentPosition = new MapGeoPosition(addressAfterCreating.getLatitude(), addressAfterCreating.getLongitude());

                        LatLng latlng = new LatLng(addressAfterCreating.getLatitude(), addressAfterCreating.getLongitude());
                        // The final radius is the ground width of 380 screen pixels, so the ripple
                        // spans about the same part of the screen at any zoom; it grows over 7 s
                        // while the fade removes it after 5.5 s.
                        float screenWidth = getScreenWidthInMeters();
                        CircleOptions options = buildAccuracyCircleOptions(latlng);
                        Circle accuracyCircle = googleMap.addCircle(options);
                        accuracyCircles.add(accuracyCircle);
                        animateCircleRadius(accuracyCircle, screenWidth, 0);
                        fadeOutCircle(accuracyCircle);
                    }
                }
            } else if (currentOrder != null) {
                AddressAfterCreating addressAfterCreating = currentOrder.getSourceAddress();

                if (addressAfterCreating != null && !addressAfterCreating.withCoordinates()) {
                    addressAfterCreating = new AddressAfterCreating(addressAfterCreating);

                    fillAddressCoordinates(addressAfterCreating);
                }

                if (addressAfterCreating != null) {
                    if (addressAfterCreating.withCoordinates()) {
                        currentPosition = new MapGeoPosition(addressAfterCreating.getLatitude(), addressAfterCreating.getLongitude());

                        LatLng latlng = new LatLng(addressAfterCreating.getLatitude(), addressAfterCreating.getLongitude());
                        float screenWidth = getScreenWidthInMeters();
                        CircleOptions options = buildAccuracyCircleOptions(latlng);
                        Circle accuracyCircle = googleMap.addCircle(options);
                        accuracyCircles.add(accuracyCircle);
                        animateCircleRadius(accuracyCircle, screenWidth, 0);
                        fadeOutCircle(accuracyCircle);
                    }
                }
            }
        }
    }

    /**
     * Measures, with Location.distanceBetween, the ground distance in metres between two points
     * 380 px apart on the top row of the screen, centred horizontally. Example: where one pixel
     * covers 2 m, the result is 760. Returns 0 without a map.
     */
    private float getScreenWidthInMeters() {
        if (googleMap != null) {
            Point startPoint = new Point(ScreenUtils.getScreenWidth() / 2 - 190, 0);
            Point endPoint = new Point(ScreenUtils.getScreenWidth() / 2 + 190, 0);

            LatLng startPointLatLng = googleMap.getProjection().fromScreenLocation(startPoint);
            LatLng endPointLatLng = googleMap.getProjection().fromScreenLocation(endPoint);

            float[] results = new float[1];
            Location.distanceBetween(startPointLatLng.latitude, startPointLatLng.longitude, endPointLatLng.latitude, endPointLatLng.longitude, results);

            return results[0];
        } else {
            return 0.0f;
        }
    }

    /**
     * The circle starts at radius 0 with the fill colour and no stroke; z-index 4 puts it above
     * the route polylines at 2 and 3.
     */
    private CircleOptions buildAccuracyCircleOptions(LatLng position) {
        CircleOptions options = new CircleOptions();
        options.center(position);
        options.radius(0);
        options.fillColor(circleFillColor);
        options.strokeColor(Color.TRANSPARENT);
        options.zIndex(4.0f);

        return options;
    }

    /**
     * Final step of the order-route animation. It re-arms orderTrackPending and draws the whole
     * track as one polyline. It then takes the segment polylines off the map but leaves them in
     * routePolylines, which keeps drawOrderRoute from starting again until the list is cleared.
     */
    private void drawCurrentTrackDelayed(MapRouteDescriptor route, Long tick){
        orderTrackPending = true;
        drawCurrentTrack(route);
        clearRoutePolylines(false);
    }

    // ticks start at 1, so the polylines are added from the end of the array
    private void addTrackPolylineAt(int trackSize, PolylineOptions[] polylineOptions, Long index) {
        // Example: trackSize 5 reads indices 4, 3, 2, 1 and 0 for ticks 1 to 5; addRoutePolyline
        // skips null entries.
        addRoutePolyline(polylineOptions[trackSize - index.intValue()]);
    }

    /**
     * Interval ticks start at 0; shifting them to start at 1 makes the last tick equal trackSize,
     * which isCountReached waits for.
     */
    private static Long incrementTickCount(Long count) {
        return count + 1;
    }

    private static boolean isCountReached(int trackSize, Long count) {
        return count >= trackSize;
    }

    /**
     * Runs after the last segment and the 1 s pause; crewTrack was already set when the animation
     * began.
     */
    private void assignOrderTrack(MapRouteDescriptor route, Long count) {
        crewTrack = route;
    }

    /**
     * Shows the order route segment by segment, then replaces the segments with one solid
     * polyline. It clears the order track and returns unless the route is non-empty, the track is
     * shown, and neither buses nor special transport is selected. It starts only when there are no
     * segments and no crewTrack, no animated created track is running, and a map exists. crewTrack
     * is set at once and marks the route as busy, and orderTrackPending allows one animation until
     * cancelOrderTrackTask re-arms it.
     */
    private void drawOrderRoute(MapRouteDescriptor route) {
        if (route == null || route.getPositions() == null
                || (route.getPositions() != null && route.getPositions().length == 0)
                || CrewTypeRepository.getInstance().isBusesSelected()
                || OrderFacade.getInstance().isTrackHidden()
                || CrewTypeRepository.getInstance().isJaldaToSelected()) {
            cancelOrderTrackTask();
            clearRouteAndTrack();
            removeCurrentTrack();
            routeTrack = null;

            return;
        }

        if ((routePolylines.isEmpty() && crewTrack == null) && isRouteReadyWrapper() && googleMap != null) {
            crewTrack = route;

            if (route.getBalancedTrack() == null) {
                setBalancedOrderTrack(route);
            }

            MapGeoPosition[] trackArray = getPrimaryOrFallbackPositions(route);

            // A track found inside the departure area is reversed in place before it is cut into
            // segments.
            if (isTrackInDepartureArea(trackArray)) {
                CollectionUtils.reverse(trackArray);
            }

            PolylineOptions[] result;
            int trackSize = 0;
            if (orderTrackPending && trackArray != null && (trackSize = trackArray.length) > 1) {
                orderTrackPending = false;

                // Long tracks are cut into about 100 segments. Example: 250 points give step 2 and
                // an array of 500 slots, with segments in slots 0, 2, …, 248 that each hold points
                // i to i + 2. The other slots stay null and are skipped when drawn.
                int step = trackSize > 100 ? Math.max(1, trackSize / 100) : 1;
                result = new PolylineOptions[trackSize * step];

                for (int i = 0; i < trackSize; i += step) {
                    // copyOfRange pads with nulls past the end of the track, and the null check
                    // below drops them; each segment shares its last point with the next segment's
                    // first.
                    MapGeoPosition[] pointList = Arrays.copyOfRange(trackArray, i, i + step + 1);

                    if (pointList.length > 0) {
                        PolylineOptions options = new PolylineOptions().width(route.getWidth()).color(route.getColor(getContext())).geodesic(true);

                        for (MapGeoPosition position : pointList) {
                            if (position != null && position.withCoordinates()) {
                                options.add(new LatLng(position.getLatitude(), position.getLongitude()));
                            }
                        }

                        result[i] = options;
                    }
                }
            } else {
                result = null;
            }

            if (result != null && result.length > 0) {
                final int newTrackSize = trackSize;

                removeCurrentTrack();

                // The stream emits one tick per getTrackDelay period, the first after one period,
                // numbered 1 to trackSize, and each tick adds a segment. The tick equal to
                // trackSize passes the filter, waits 1 s, records crewTrack and draws the solid
                // track, and errors are logged. The subscription is kept in mapOverlay, so
                // cancelOrderTrackTask can stop it.
                mapOverlay = Flowable.interval(getTrackDelay(trackArray.length, true), TimeUnit.MILLISECONDS)
                        .take(newTrackSize)
                        .map(tick -> incrementTickCount(tick) )
                        .onBackpressureDrop()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(index -> addTrackPolylineAt(newTrackSize, result, index))
                        .filter(count -> isCountReached(newTrackSize, count) )
                        .delay(1000L, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(count -> assignOrderTrack(route, count) )
                        .subscribe(tick -> drawCurrentTrackDelayed(route, tick), ErrorLogger.getInstance()::logException);
            }
        }
    }

    /**
     * Draws the plain route to the source address once; further calls do nothing while either the
     * polyline or its descriptor is set. removeSourceAddressRoute or updateRoutes clears both so
     * the route can be drawn again. Every position must be non-null, because each one is
     * dereferenced.
     */
    private void drawSourceAddressRoute(MapRouteDescriptor route) {
        if (sourceAddressRoutePolyline == null && this.sourceAddressTrack == null) {
            MapGeoPosition[] routeArray = route.getPositions();

            if (routeArray != null && routeArray.length > 0) {
                PolylineOptions options = null;

                if (googleMap != null) {

                    options = new PolylineOptions().width(route.getWidth()).color(route.getColor(getContext())).geodesic(true);

                    for (MapGeoPosition position : routeArray) {
                        options.add(new LatLng(position.getLatitude(), position.getLongitude()));
                    }

                    sourceAddressRoutePolyline = googleMap.addPolyline(options);
                    sourceAddressRoutePolyline.setZIndex(2);

                    sourceAddressTrack = route;
                }
            }
        }
    }

    private void removeSourceAddressRoute() {
        if (sourceAddressRoutePolyline != null) {
            sourceAddressRoutePolyline.remove();
            sourceAddressRoutePolyline = null;
            sourceAddressTrack = null;
        }
    }

    /**
     * Draws the route to the destination once in the same way, only while an order exists.
     */
    private void drawArrivalRoute(MapRouteDescriptor route) {
        final OrderFacade orderFacade = OrderFacade.getInstance();

        if(orderFacade.getCurrentOrder() != null && arrivalRoutePolyline == null && this.arrivalTrack == null){
            MapGeoPosition[] routeArray = route.getPositions();

            if (routeArray != null && routeArray.length > 0) {
                PolylineOptions options = null;

                if (googleMap != null) {
                    options = new PolylineOptions().width(route.getWidth()).color(route.getColor(getContext())).geodesic(true);

                    for (MapGeoPosition position : routeArray) {
                        options.add(new LatLng(position.getLatitude(), position.getLongitude()));
                    }

                    arrivalRoutePolyline = googleMap.addPolyline(options);
                    arrivalRoutePolyline.setZIndex(2);

                    arrivalTrack = route;
                }
            }
        }
    }

    private void removeArrivalRoute() {
        if (arrivalRoutePolyline != null) {
            arrivalRoutePolyline.remove();
            arrivalRoutePolyline = null;
            arrivalTrack = null;
        }
    }

    /**
     * Draws the combined route in its own colour when the current order is part of a combined
     * order.
     */
    private void drawCombinedRoute(MapRouteDescriptor route) {
        final OrderFacade orderFacade = OrderFacade.getInstance();
        final CreatedOrder createdOrder = orderFacade.getCurrentOrder();

        if (createdOrder != null && createdOrder.isPartOfCombined() && combinedRoutePolyline == null && this.combinedRouteTrack == null) {
            MapGeoPosition[] routeArray = route.getPositions();

            if (routeArray != null && routeArray.length > 0) {
                PolylineOptions options = null;

                if (googleMap != null) {
                    options = new PolylineOptions().width(route.getWidth()).color(route.getCombinedColor(getContext())).geodesic(true);

                    for (MapGeoPosition position : routeArray) {
                        options.add(new LatLng(position.getLatitude(), position.getLongitude()));
                    }

                    combinedRoutePolyline = googleMap.addPolyline(options);
                    combinedRoutePolyline.setZIndex(2);

                    combinedRouteTrack = route;
                }
            }
        }
    }

    /**
     * Draws the source leg of a combined order into the arrival slot, so this route and
     * drawArrivalRoute exclude each other.
     */
    private void drawCombinedSourceRoute(MapRouteDescriptor route) {
        final OrderFacade orderFacade = OrderFacade.getInstance();
        final CreatedOrder createdOrder = orderFacade.getCurrentOrder();

        if (createdOrder != null && createdOrder.isPartOfCombined() && arrivalRoutePolyline == null && this.arrivalTrack == null) {
            MapGeoPosition[] routeArray = route.getPositions();

            if (routeArray != null && routeArray.length > 0) {
                PolylineOptions options = null;

                if (googleMap != null) {
                    options = new PolylineOptions().width(route.getWidth()).color(route.getCombinedSourceColor(getContext())).geodesic(true);

                    for (MapGeoPosition position : routeArray) {
                        options.add(new LatLng(position.getLatitude(), position.getLongitude()));
                    }

                    arrivalRoutePolyline = googleMap.addPolyline(options);
                    arrivalRoutePolyline.setZIndex(2);

                    arrivalTrack = route;
                }
            }
        }
    }

    private void removeCombinedRoute() {
        if (combinedRoutePolyline != null) {
            combinedRoutePolyline.remove();
            combinedRoutePolyline = null;
            combinedRouteTrack = null;
        }
    }

    /**
     * Draws the selected bus route once, only in route mode, and records its route id for
     * updateRoutes.
     */
    private void drawStopsBusesRoute(MapRouteDescriptor route) {
        final RouteManager routeManager = RouteManager.getInstance();

        if (routeManager.isRouteModeEnabled()) {
            if (stopsBusesPolyline == null && this.stopsBusesTrack == null) {
                MapGeoPosition[] routeArray = route.getPositions();

                if (routeArray != null && routeArray.length > 0) {
                    PolylineOptions options = null;

                    if (googleMap != null) {
                        options = new PolylineOptions().width(route.getWidth()).color(route.getBusRouteColor()).geodesic(true);

                        for (MapGeoPosition position : routeArray) {
                            options.add(new LatLng(position.getLatitude(), position.getLongitude()));
                        }

                        stopsBusesPolyline = googleMap.addPolyline(options);
                        stopsBusesPolyline.setZIndex(2);

                        stopsBusesTrack = route;

                        stopsBusesRouteId = route.getRouteId();
                    }
                }
            }
        }
    }

    private void removeStopsBusesRoute() {
        if (stopsBusesPolyline != null) {
            stopsBusesPolyline.remove();
            stopsBusesPolyline = null;
            stopsBusesTrack = null;
            stopsBusesRouteId = 0;
        }
    }

    /**
     * Stops the animated created track and re-arms createdTrackPending, so drawTrackByState may
     * start it again.
     */
    private void cancelCreatedTrackTask(){
        if (createdTrackTask != null) {
            createdTrackTask.dispose();
            createdTrackTask = null;
        }

        createdTrackPending = true;
    }

    /**
     * Stops the order-route stream held in mapOverlay and re-arms orderTrackPending, so the next
     * drawOrderRoute builds its segments again.
     */
    private void cancelOrderTrackTask(){
        if(mapOverlay != null){
            mapOverlay.dispose();
            mapOverlay = null;
        }

        orderTrackPending = true;
    }

    /**
     * Takes the animated segments off the map when a map exists; the list is emptied either way.
     */
    private void clearAnimTrackPolylines() {
        if (!animTrackPolylines.isEmpty() && googleMap != null) {
            Iterator<Polyline> polylineIterator = animTrackPolylines.iterator();

            while (polylineIterator.hasNext()) {
                Polyline trackPolyline = polylineIterator.next();
                if (trackPolyline != null) {
                    trackPolyline.remove();
                }
            }
        }

        animTrackPolylines.clear();
    }

    /**
     * Removes the order-route segments, empties the list and forgets crewTrack, which together let
     * drawOrderRoute run again; the solid currentTrackPolyline is left for removeCurrentTrack.
     */
    private void clearRouteAndTrack() {
       if( googleMap != null && !routePolylines.isEmpty() ) {
           Iterator routePolylineIterator = routePolylines.iterator();

           while(routePolylineIterator.hasNext()) {
               Polyline routePolyline = (Polyline)routePolylineIterator.next();
               if (routePolyline != null) {
                   routePolyline.remove();
               }
           }
       }

       routePolylines.clear();
       crewTrack = null;
    }

    /**
     * With clearList false the polylines leave the map but stay in the list;
     * drawCurrentTrackDelayed uses this to keep drawOrderRoute from restarting.
     */
    private void clearRoutePolylines(boolean clearList){
        if(googleMap != null && !routePolylines.isEmpty()){
            Iterator polylineIterator = routePolylines.iterator();

            while(polylineIterator.hasNext()){
                Polyline routePolyline = (Polyline) polylineIterator.next();
                if(routePolyline != null){
                    routePolyline.remove();
                }
            }
        }

        if(clearList) {
            routePolylines.clear();
        }
    }

    /**
     * Picks the drawing for a route descriptor by id; a null route or an id not listed draws
     * nothing. For -104 the order route is animated, except on the history screens, where the
     * whole track is drawn at once.
     */
    public void dispatchTrackDraw(MapRouteDescriptor route) {
        if (route != null) {
            switch (route.getId()) {
                case -113:
                    drawArrivalRoute(route);
                    break;
                case -112:
                    drawCombinedSourceRoute(route);
                    break;
                case -111:
                    drawCombinedRoute(route);
                    break;
                case -109:
                    drawStopsBusesRoute(route);
                    break;
                case -107:
                    drawTrackByState(route);
                    break;
                case -106:
                    drawReleasePointRoute(route);
                    break;
                case -104:
                    if (this.activeState != MarkersDisplayingType.SPECIAL_TRANSPORT_HISTORY
                            && this.activeState != MarkersDisplayingType.ORDERS_HISTORY
                            && this.activeState != MarkersDisplayingType.ORDERS_HISTORY_DETAIL) {
                        drawOrderRoute(route);
                        break;
                    }

                    drawCurrentTrack(route);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * For an animated route, starts the background line and the segment animation only while
     * createdTrackPending is set, after removing any earlier segments and task; once started,
     * later calls do nothing until cancelCreatedTrackTask. A route that is not animated is drawn
     * as the plain source-address route.
     */
    private void drawTrackByState(MapRouteDescriptor route) {
        if (route.isAnimated()) {
            if(createdTrackPending) {
                clearAnimTrackPolylines();
                cancelCreatedTrackTask();
                setBalancedTrack(route);
                drawAnimTrack(route);
                drawCreatedTrack(route);
            }
        } else {
            drawSourceAddressRoute(route);
        }
    }

    private static boolean isCountReachedAt(int trackSize, Long count) {
        return count >= trackSize;
    }

    private static Long incrementTickIndex(Long count) {
        return count + 1;
    }

    /**
     * Draws the whole track once in the background colour at z-index 3 as the base on which the
     * segments appear; it stays until removeOrderTrack or updateRoutes removes it.
     */
    private void drawAnimTrack(MapRouteDescriptor route) {
        if (orderTrackPolyline == null && route != null && googleMap != null) {
            if (route.getBalancedTrack() == null) {
                setBalancedTrack(route);
            }

            MapGeoPosition[] trackArray = getRoutePositions(route);

            if (trackArray != null && trackArray.length > 0) {
                PolylineOptions options = new PolylineOptions().width(route.getWidth()).color(getAnimTrackBackgroundColor()).geodesic(true);

                for (MapGeoPosition position : trackArray) {
                    options.add(new LatLng(position.getLatitude(), position.getLongitude()));
                }

                orderTrackPolyline = googleMap.addPolyline(options);
                orderTrackPolyline.setZIndex(3);
            }
        }
    }

    /**
     * Runs 1 s after the last segment. It removes the segments and calls drawCreatedTrack, which
     * starts a new stream, so the animation repeats until the task is cancelled. An empty track is
     * balanced again first.
     */
    private void drawTrackFromTimer(MapRouteDescriptor route, Long tick) {
        crewTrack = route;

        clearAnimTrackPolylines();

        MapGeoPosition[] trackArray = getRoutePositions(route);

        if (trackArray == null || trackArray.length == 0) {
            setBalancedTrack(route);
        }

        drawCreatedTrack(route);
    }

    private static void onCircleFillAnimated(Circle circle, ValueAnimator animation) {
        circle.setFillColor((int) animation.getAnimatedValue());
    }

    private static void onCircleRadiusAnimated(Circle circle, ValueAnimator animation) {
        circle.setRadius(((Float) animation.getAnimatedValue()).floatValue());
    }

    /**
     * Builds segments the same way as drawOrderRoute and streams them with getTrackDelay(n,
     * false). It does not check for a running stream; createdTrackTask is simply overwritten with
     * the new subscription. createdTrackPending is cleared only after the checks pass, so a call
     * that finds no positions or no map leaves it set.
     */
    private void drawCreatedTrack(MapRouteDescriptor route) {
        if (route == null)
            return;

        if (route.getBalancedTrack() == null) {
            setBalancedTrack(route);
        }

        MapGeoPosition[] trackArray = getRoutePositions(route);

        if ((trackArray == null || trackArray.length <= 0) || googleMap == null) {
            return;
        }

        createdTrackPending = false;

        PolylineOptions[] result;
        int trackSize = trackArray.length;

        int step = trackSize > 100 ? Math.max(1, trackSize / 100) : 1;
        result = new PolylineOptions[trackSize * step];

        for (int i = 0; i < trackSize; i += step) {
            MapGeoPosition[] pointList = Arrays.copyOfRange(trackArray, i, i + step + 1);

            if (pointList.length > 0) {
                PolylineOptions options = new PolylineOptions().width(route.getWidth()).color(route.getColor(getContext())).geodesic(true);

                for (MapGeoPosition position : pointList) {
                    if (position != null && position.withCoordinates()) {
                        options.add(new LatLng(position.getLatitude(), position.getLongitude()));
                    }
                }

                result[i] = options;
            }
        }

        final int newTrackSize = trackSize;
        if (result != null && result.length > 0) {
            // Unlike the order route, the final step is drawTrackFromTimer, which starts this same
            // animation again.
            createdTrackTask = Flowable.interval(getTrackDelay(trackArray.length, false), TimeUnit.MILLISECONDS)
                    .take(newTrackSize)
                    .map(tick -> incrementTickIndex(tick))
                    .onBackpressureDrop()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(index -> addAnimTrackPolylineAt(newTrackSize, result, index))
                    .filter(count -> isCountReachedAt(newTrackSize, count))
                    .delay(1000L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(tick -> drawTrackFromTimer(route, tick))
                    .subscribe(tick -> ignoreTick(tick), ErrorLogger.getInstance()::logException);
        }
    }

    /**
     * Uses the same reverse indexing as addTrackPolylineAt, for the created-track segments.
     */
    private void addAnimTrackPolylineAt(int trackSize, PolylineOptions[] polylineOptions, Long index) {
        addAnimTrackPolyline(polylineOptions[trackSize - index.intValue()]);
    }

    private static void ignoreTick(Long tick) {
    }

    /**
     * Draws the release-point route once, at z-index 3.
     */
    private void drawReleasePointRoute(MapRouteDescriptor route) {
        if (releasePointRoutePolyline == null && releasePointTrack == null) {
            MapGeoPosition[] routeArray = route.getPositions();

            if (routeArray != null && routeArray.length > 0) {
                PolylineOptions options = null;

                if (googleMap != null) {
                    options = new PolylineOptions().width(route.getWidth()).color(route.getColor(getContext())).geodesic(true);

                    for (MapGeoPosition position : routeArray) {
                        options.add(new LatLng(position.getLatitude(), position.getLongitude()));
                    }

                    releasePointRoutePolyline = googleMap.addPolyline(options);
                    releasePointRoutePolyline.setZIndex(3);
                    releasePointTrack = route;
                }
            }
        }
    }

    private void removeReleasePointRoute() {
        if (releasePointRoutePolyline != null) {
            releasePointRoutePolyline.remove();
            releasePointRoutePolyline = null;
            releasePointTrack = null;
        }
    }

    private void removeOrderTrack() {
        if (orderTrackPolyline != null) {
            orderTrackPolyline.remove();
            orderTrackPolyline = null;
        }
    }

    private void addRoutePolyline(PolylineOptions polylineOptions) {
        if (googleMap != null && polylineOptions != null) {
            Polyline polyline = googleMap.addPolyline(polylineOptions);
            polyline.setZIndex(2);

            routePolylines.add(polyline);
        }
    }

    private void addAnimTrackPolyline(PolylineOptions polylineOptions) {
        if (googleMap != null && polylineOptions != null) {
            Polyline polyline = googleMap.addPolyline(polylineOptions);
            polyline.setZIndex(2);

            animTrackPolylines.add(polyline);
        }
    }

    /**
     * routeTrack is cleared only when a polyline existed, so callers that must also forget the
     * descriptor set routeTrack to null themselves.
     */
    private void removeCurrentTrack(){
        if(currentTrackPolyline != null){
            currentTrackPolyline.remove();
            currentTrackPolyline = null;
            routeTrack = null;
        }
    }

    /**
     * Draws the whole route as one polyline when no bus, truck or special-transport type is
     * selected, nothing is drawn yet, and no animated created track is running.
     */
    private void drawCurrentTrack(MapRouteDescriptor route) {
        if ((!CrewTypeRepository.getInstance().isBusesSelected()
                && !CrewTypeRepository.getInstance().isTrucksSelected()
                && !CrewTypeRepository.getInstance().isJaldaToSelected())
                && currentTrackPolyline == null && routeTrack == null && isRouteReadyWrapper()) {

            MapGeoPosition[] trackArray = route.getPositions();

            if (trackArray != null && trackArray.length > 0) {

                PolylineOptions options = null;

                if (googleMap != null) {
                    options = new PolylineOptions().width(route.getWidth()).color(route.getColor(getContext())).geodesic(true);

                    for (MapGeoPosition position : trackArray) {
                        options.add(new LatLng(position.getLatitude(), position.getLongitude()));
                    }

                    currentTrackPolyline = googleMap.addPolyline(options);
                    currentTrackPolyline.setZIndex(2);

                    routeTrack = route;
                }
            }
        }
    }

    @Override
    protected void clearMarkers() {
        Set<Marker> markerKeysSet = markerItems.keySet();

        for (Marker m : markerKeysSet) {
            m.remove();
        }

        markerItems.clear();
    }

    /**
     * Finds the marker that already shows item. A stored crew marker (id ≥ 0) matches an equal id.
     * A stored negative id matches a stop-marker item by id; a stored -102 matches by the stored
     * item's position; any other stored negative id except -114 matches when item's position
     * equals the marker's current map position. When several markers match, HashMap iteration
     * order decides which one is returned.
     */
    private Marker findMarkerFor(MapMarker item) {
        if (item != null) {
            for (Marker marker : (Set<Marker>) markerItems.keySet()) {
                MapMarker existingItem = (MapMarker) markerItems.get(marker);

                if (existingItem != null && existingItem.getId() != null) {
                    Integer existingId = existingItem.getId();

                    if (existingId >= 0) {
                        if (item.getId() != null && item.getId().equals(existingId)) {
                            return marker;
                        }
                        continue;
                    }

                    if (existingId < 0) {
                        if (isStopMarker(item)) {
                            if (item.getId() != null && item.getId().equals(existingId)) {
                                return marker;
                            }
                            continue;
                        }

                        if (existingId == -102) {
                            if (GeoUtils.isSamePosition(item.getLatLng(), existingItem.getLatLng())) {
                                return marker;
                            }
                            continue;
                        }

                        // Compares with the marker's position on the map, which can differ from
                        // the stored item's position after animation.
                        if (existingId != -114 && GeoUtils.isSamePosition(item.getLatLng(), marker.getPosition())) {
                            return marker;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Redraws a crew icon at rotation. The crew bitmap is rotated, selected crews get the
     * selection overlay, and addBitmapView wraps the result into a scaled view that becomes the
     * marker icon.
     */
    private void updateMarkerIcon(Marker marker, float rotation) {
        MapMarker item = (MapMarker) markerItems.get(marker);

        if (item != null) {
            Bitmap bitmap = createCrewMarkerBitmap(DirectionProvider.getCrewIcons(), rotation, item);

            if (isSelectedCrew(item) && item.getId() > 0) {
                Bitmap selectionBitmap = getSelectionBitmap();

                if (selectionBitmap != null) {
                    bitmap = BitmapUtils.overlay(bitmap, selectionBitmap);
                }
            }

            MapMarker mapMarker = addBitmapView(item, bitmap);
            MarkerCustomViewLayout viewLayout = createScaledCrewView(mapMarker, getMarkerScale(mapMarker));

            if (viewLayout != null) {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.createBitmapFromView(viewLayout)));
            }
        }
    }

    /**
     * Crews scale with the integer zoom; other markers stay at SCALE_100.
     */
    private MapScale getMarkerScale(MapMarker item) {
        if (googleMap != null && item != null && item.getId() > 0) {
            return super.getScaleForZoom((int) googleMap.getCameraPosition().zoom);
        }

        return MapScale.SCALE_100;
    }

    /**
     * A marker created while its item is mid-animation starts at the current key point rather than
     * at the item position.
     */
    private MarkerOptions buildMarkerOptions(MapMarker item) {
        LatLng position = item.getLatLng();

        if (item.getCurrentKeyPoint() != null && item.getCurrentKeyPoint().getLatLng() != null) {
            position = item.getCurrentKeyPoint().getLatLng();
        }

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(position);
        MarkerCustomViewLayout viewLayout = item.getId() > 0
                ? createScaledCrewView(item, getMarkerScale(item))
                : createMarkerView(item, isOrdersDetailMarker(item));

        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.createBitmapFromView(viewLayout)));

        return markerOptions;
    }

    /**
     * Tracks one leg of a marker's movement. A cancelled leg stores the time still left in
     * keyPoint's actual duration and keeps keyPoint as the current key point, so the next
     * animateMarkerAlongRoute resumes where the marker stopped. Example: a 3000 ms leg cancelled
     * after 1200 ms resumes with 1800 ms. A finished leg moves on while points remain, otherwise
     * it parks on nextKeyPoint. onAnimationStart resets the actual duration, so leftover time is
     * used only once.
     */
    private Animator.AnimatorListener createMarkerAnimatorListener(final Marker marker, final KeyPoint keyPoint, final KeyPoint nextKeyPoint, final long animationDuration, final ValueAnimator valueAnimator, final MapMarker item, final Queue keyPointQueue) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                item.setAnimationCanceled(false);

                if (item.getId() == 1) {
                    ErrorLogger.getInstance().logDebug(GoogleMapView.class, "MARKERS_ANIM", "animation start");
                }

                keyPoint.setStartTimestamp(System.currentTimeMillis());
                keyPoint.setActualDuration(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationCancel runs before onAnimationEnd, so the cancel flag is already set
                // when this check runs.
                if (item.isAnimationCanceled()) {
                    long duration = Math.max(animationDuration - (System.currentTimeMillis() - keyPoint.getStartTimestamp()), 0);

                    if (item.getId() == 1) {
                        ErrorLogger.getInstance().logDebug(GoogleMapView.class, "MARKERS_ANIM", "animation canceled");
                        ErrorLogger.getInstance().logDebug(
                                GoogleMapView.class,
                                "MARKERS_ANIM",
                                "onAnimationEnd "
                                        + keyPoint.getLatitude()
                                        + ","
                                        + keyPoint.getLongitude()
                        );
                    }

                    keyPoint.setActualDuration(duration);
                    item.setCurrentKeyPoint(keyPoint);
                } else {
                    if (item.getId() == 1) {
                        ErrorLogger.getInstance().logDebug(GoogleMapView.class, "MARKERS_ANIM", "animation finished");
                    }

                    // nextKeyPoint was only peeked, so it is still at the head of the queue, and
                    // the next poll makes it the start of the following leg.
                    if (!keyPointQueue.isEmpty()) {
                        item.setCurrentKeyPoint(null);

                        animateMarkerAlongRoute(marker);
                    } else {
                        item.setCurrentKeyPoint(nextKeyPoint);
                    }
                }

                animators.remove(valueAnimator);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                item.setAnimationCanceled(true);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };
    }

    private ValueAnimator.AnimatorUpdateListener createMarkerUpdateListener(final Marker marker, final KeyPoint keyPoint, final MapMarker item) {
        return animation -> onMarkerAnimationUpdate(keyPoint, item, marker, animation);
    }

    /**
     * Starts the next leg for a marker, from the resumed or polled key point to the point now at
     * the head of the queue. A leg with the same start and end drops the repeated point and waits
     * out its duration on a timer instead of animating. When no leg is left, crews on the crew
     * screens are redrawn at their stored rotation or the default one. A head point without
     * coordinates starts nothing, so the marker waits for the next update call.
     */
    private void animateMarkerAlongRoute(final Marker marker) {
        KeyPoint keyPoint = pollNextKeyPoint(marker);

        if (keyPoint == null) {
            Object markerOriginalObject = markerItems.get(marker);
            MapMarker item = markerOriginalObject != null ? (MapMarker)markerOriginalObject : null;

            if (item != null && item.getId() > 0) {
                if (this.activeState == MarkersDisplayingType.MAIN_SCREEN_CREWS
                        || this.activeState == MarkersDisplayingType.PRE_SCREEN_CREWS) {
                    float rotation = item.getRotation() != 0.0f ? item.getRotation() : BitmapUtils.getDefaultRotation();

                    updateMarkerIcon(marker, rotation);
                }
            }

            return;
        }

        Object itemObject = markerItems.get(marker);
        final MapMarker item = itemObject != null ? (MapMarker)itemObject : null;

        if (item == null) {
            return;
        }

        final Queue keyPointQueue = item.getKeyPoints();

        if (keyPointQueue.isEmpty()) {
            return;
        }

        KeyPoint nextKeyPoint = (KeyPoint)keyPointQueue.peek();

        if (nextKeyPoint != null && nextKeyPoint.withCoordinates()) {
            // Rotation comes from the key points when valid (-1 means none), otherwise from the
            // bearing between the two positions.
            float rotation = keyPoint.getValidRotation(nextKeyPoint);

            if (rotation == -1.0f) {
                rotation = new GeoUtils().getBearing(keyPoint.getLatLng(), nextKeyPoint.getLatLng());
            }

            if (item.getId() > 0) {
                updateMarkerIcon(marker, rotation);
            }

            // A resumed leg uses the time left from its cancellation; otherwise it uses the
            // planned duration, never below 0.
            long duration = Math.max(0, (keyPoint.getActualDuration() != 0 ? keyPoint.getActualDuration() : keyPoint.getDuration()));
            final long animationDuration = duration;

            ValueAnimator valueAnimator = ValueAnimator.ofObject(new GeoUtils.LatLngEvaluator(), new Object[]{
                    keyPoint.getLatLng()
                    , nextKeyPoint.getLatLng()
            });

            if (keyPoint.sameCoordinates(nextKeyPoint)) {
                keyPointQueue.poll();

                scheduleMarkerUpdate(marker, duration);
                if (item.getId() == 1) {
                    ErrorLogger.getInstance().logDebug(
                            GoogleMapView.class,
                            "MARKERS_ANIM",
                            String.format(Locale.US, "static1 %1$s in %2$d ms", keyPoint.getLatLng().toString(), duration)
                    );
                }
            } else {
                if (item.getId() == 1) {
                    ErrorLogger.getInstance().logDebug(
                            GoogleMapView.class,
                            "MARKERS_ANIM",
                            String.format(
                                    Locale.US
                                    , "dynamic %1$s -> %2$s rotation %3$.2f in %4$d ms %5$d point in queue"
                                    , keyPoint.getLatLng().toString()
                                    , nextKeyPoint.getLatLng().toString()
                                    , rotation
                                    , duration
                                    , keyPointQueue.size()
                            )
                    );
                }

                valueAnimator.setDuration(animationDuration);
                valueAnimator.setInterpolator(MARKER_INTERPOLATOR);
                valueAnimator.addUpdateListener(createMarkerUpdateListener(marker, keyPoint, item));
                valueAnimator.addListener(createMarkerAnimatorListener(marker, keyPoint, nextKeyPoint, animationDuration, valueAnimator, item, keyPointQueue));
                // Registered in animators; the listener removes it when the leg ends.
                animators.add(valueAnimator);
                valueAnimator.start();
            }
        }
    }

    /**
     * Returns the start point of the next leg for markers with id ≥ 0, or null. At least two
     * queued points are needed, one start and one target. A current key point with coordinates,
     * left by a cancelled or running leg, is reused instead of polling the queue.
     */
    private KeyPoint pollNextKeyPoint(Marker marker) {
        if (marker == null) {
            return null;
        } else {
            MapMarker mapMarker = (MapMarker) markerItems.get(marker);
            if (mapMarker == null) {
                return null;
            } else if (mapMarker.getId() != null && mapMarker.getId().intValue() >= 0) {
                Queue keyPointQueue = mapMarker.getKeyPoints();
                if (keyPointQueue.size() <= 1) {
                    return null;
                } else {
                    KeyPoint pendingTargetPoint = mapMarker.getCurrentKeyPoint();
                    return pendingTargetPoint != null && pendingTargetPoint.withCoordinates() ? pendingTargetPoint : (KeyPoint) keyPointQueue.poll();
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Runs animateMarkerAlongRoute for marker after delay ms on the main thread; the timer waits
     * on the io scheduler, and the subscription is added to animations.
     */
    private void scheduleMarkerUpdate(Marker marker, long delay) {
        Disposable subscription = Completable.timer(delay, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> animateMarkerDelayed(marker),
                        ErrorLogger.getInstance()::logException);
        animations.add(subscription);
    }

    private void animateMarkerDelayed(final Marker marker) {
        animateMarkerAlongRoute(marker);
    }

    /**
     * Writes each interpolated position into the key point itself, so a cancellation leaves the
     * key point where the marker is. It also reports the position as the assigned crew's location
     * before moving the marker.
     */
    private void onMarkerAnimationUpdate(KeyPoint keyPoint, MapMarker item, Marker marker, ValueAnimator animation) {
        if (animation.getAnimatedValue() instanceof LatLng) {
            LatLng animatedPosition = (LatLng) animation.getAnimatedValue();

            if (animatedPosition != null) {
                if (keyPoint != null) {
                    keyPoint.setLatLng(animatedPosition);
                }

                if (item != null) {
                    item.setCurrentKeyPoint(keyPoint);
                }

                setAssignedCrewLocation(animatedPosition.latitude, animatedPosition.longitude);

                setMarkerPosition(marker, animatedPosition);
            }
        }
    }

    private void setMarkerPosition(Marker marker, LatLng pos) {
        if (marker != null && pos != null) {
            marker.setPosition(pos);
        }
    }

    /**
     * The stored MapMarker stays the value in markerItems; only the new key-point queue and
     * animation state are copied into it, and the running animation chain reads them from there.
     */
    private void updateMarkerItem(Marker marker, MapMarker updatedItem) {
        Object itemObject = markerItems.get(marker);

        MapMarker sourceItem = itemObject != null ? (MapMarker)itemObject : null;
        if ((sourceItem != null) && (sourceItem != updatedItem)) {
            sourceItem.setKeyPoints(updatedItem.getKeyPoints());
            sourceItem.setAnimationState(updatedItem.getAnimationState());
        }
    }

    @Override
    protected void showDestinationMarker(MapGeoPosition point) {

    }

    /**
     * Returns false when any argument is null or the active flag changed. For position-dependent
     * items, the marker position and the new item position must match after NumberUtils.round to
     * five places. A new position with a latitude or longitude of 0 or below always counts as
     * changed. Other items count as unchanged.
     */
    private boolean isSameMarkerState(Marker marker, MapMarker newItem, MapMarker oldItem) {
        if (marker != null && newItem != null && oldItem != null) {
            if (newItem.isActive() && !oldItem.isActive() || !newItem.isActive() && oldItem.isActive()) {
                return false;
            }

            if (newItem.isPositionDependent()) {
                LatLng markerPosition = new LatLng(NumberUtils.round(marker.getPosition().latitude, 5),
                        NumberUtils.round(marker.getPosition().longitude, 5));

                if (newItem.getLatLng() != null && newItem.getLatLng().latitude > 0.0 && newItem.getLatLng().longitude > 0.0) {
                    return new LatLng(NumberUtils.round(newItem.getLatLng().latitude, 5),
                            NumberUtils.round(newItem.getLatLng().longitude, 5)).equals(markerPosition);
                }

                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Removes markers of outdated or changed items
     */
    private void filterMarkers(List mapMarkerList) {
        // Markers are collected first and removed after the loop, because removing from
        // markerItems while iterating its key set would throw ConcurrentModificationException.
        List<Marker> markersForRemoving = new ArrayList<>();
        Set<Marker> markers = markerItems.keySet();

        for (Marker marker : markers) {
            if (marker == null){
                continue;
            }

            MapMarker item = (MapMarker) markerItems.get(marker);

            if ( item == null || item.getId() == null ){
                continue;
            }

            MapMarker matchingItem = findMatchingItem(item, mapMarkerList);

            // Any marker whose id is no longer in the list is removed first, whatever its kind.
            if ( !containsCrewWithSameId(mapMarkerList, item) ){
                markersForRemoving.add(marker);
                continue;
            }

            // Markers with id ≥ 0 are removed when their state changed. Crews with id > 0 are also
            // removed when their detail state differs from selectedCrewGroup, so they are rebuilt
            // with the right view.
            if ( item.getId() >= 0 ) {
                if ( !containsCrewWithSameId(mapMarkerList, item) || !isSameMarkerState(marker, matchingItem, item)) {
                    markersForRemoving.add(marker);
                    continue;
                } else
                if (item.getId() > 0) {
                    boolean isOrdersDetailMarker = isOrdersDetailMarker(item);

                    if (this.selectedCrewGroup != isOrdersDetailMarker){
                        markersForRemoving.add(marker);
                    }

                    continue;
                }


            }

            // Negative ids are fixed marker kinds. Custom markers are removed on any state change;
            // after that, each kind is kept only on the screens listed for it.
            if ( item.getId() < 0 ) {
                if ( isCustomMarker(item) && ( !isSameMarkerState(marker, matchingItem, item) || isDifferentState(item, matchingItem)) ){
                    markersForRemoving.add(marker);
                    continue;
                }

                switch ( item.getId() ) {
                    case -99:
                        if ( this.activeState != MarkersDisplayingType.CHAT || !containsCrewWithSameId(mapMarkerList, item) ) {
                            markersForRemoving.add(marker);
                        }
                        break;
                    // Id -100 is removed when the crew-in-work marker is hidden, its selection
                    // changed, it differs from the new item, or its tag id changed on the main
                    // crews screen. It is also removed on any screen not listed below.
                    case -100:
                        if (this.activeState == MarkersDisplayingType.SPECIAL_TRANSPORT_CREW_IN_WORK && !isCrewInWorkVisible()) {
                            markersForRemoving.add(marker);
                        } else if (matchingItem != null && item.isSelected() != matchingItem.isSelected() ){
                            markersForRemoving.add(marker);
                        } else if (!isSameMarker(item, matchingItem)) {
                            markersForRemoving.add(marker);
                        } else if ( this.activeState == MarkersDisplayingType.MAIN_SCREEN_CREWS) {
                            Integer matchingItemId = getMarkerTagId(matchingItem);
                            Integer itemId = getMarkerTagId(item);

                            if ( matchingItemId != null && itemId != null && matchingItemId.equals(itemId) ){

                            } else {
                                markersForRemoving.add(marker);
                            }
                        } else if ( this.activeState != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                && this.activeState != MarkersDisplayingType.RIPPLE_ANIMATION
                                && this.activeState != MarkersDisplayingType.SPECIAL_TRANSPORT_RIPPLE_ANIMATION
                                && this.activeState != MarkersDisplayingType.SPECIAL_TRANSPORT_CREW_ASSIGNED
                                && this.activeState != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                && this.activeState != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                            markersForRemoving.add(marker);
                        } else {
                            if (!isSameMarker(item, matchingItem)) {
                              markersForRemoving.add(marker);
                            }

                            boolean isOrdersDetailMarker = isOrdersDetailMarker(item);

                            if (this.selectedCrewGroup != isOrdersDetailMarker){
                                markersForRemoving.add(marker);
                            }
                        }
                        break;
                    case -101:
                        if (this.activeState == MarkersDisplayingType.MAIN_SCREEN_CREWS) {
                            if (!isSameMarker(item, matchingItem)) {
                                markersForRemoving.add(marker);
                            }
                        } else if (this.activeState == MarkersDisplayingType.PRE_SCREEN_CREWS) {
                                markersForRemoving.add(marker);
                        } else if ( this.activeState != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                && this.activeState != MarkersDisplayingType.RIPPLE_ANIMATION
                                && this.activeState != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                && this.activeState != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                            markersForRemoving.add(marker);
                        } else {
                            if (!isSameMarker(item, matchingItem)) {
                                markersForRemoving.add(marker);
                            }

                            boolean isOrdersDetailMarker = isOrdersDetailMarker(item);

                            if (this.selectedCrewGroup != isOrdersDetailMarker){
                                markersForRemoving.add(marker);
                            }
                        }
                        break;
                    // Id -102 is removed when its position changed.
                    case -102:
                        if ( !containsCrewWithSameId(mapMarkerList, item) ) {
                            markersForRemoving.add(marker);
                        } else {
                            if ( matchingItem != null && !GeoUtils.isSamePosition(matchingItem.getLatLng(), item.getLatLng()) ){
                                markersForRemoving.add(marker);
                            }
                        }
                        break;
                    case -103:
                        if ( this.activeState != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                && this.activeState != MarkersDisplayingType.MAIN_SCREEN_CREWS
                                && this.activeState != MarkersDisplayingType.RIPPLE_ANIMATION
                                && this.activeState != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                && this.activeState != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                            markersForRemoving.add(marker);
                        } else {
                            if (!isSameMarker(item, matchingItem)) {
                              markersForRemoving.add(marker);
                            }

                            boolean isOrdersDetailMarker = isOrdersDetailMarker(item);

                            if (this.selectedCrewGroup != isOrdersDetailMarker){
                                markersForRemoving.add(marker);
                            }
                        }
                        break;
                    // Id -105 is removed outside its working hours or when the debug refresh flag
                    // is set; the first such marker resets the flag.
                    case -105:
                        if (DebugSettings.getInstance().isRefreshRequired() || !isWithinWorkingHours(item.getWorkStart(), item.getWorkEnd())){
                            DebugSettings.getInstance().setRefreshRequired(false);
                            markersForRemoving.add(marker);
                        }
                        break;
                    case -108:
                        if ( this.activeState != MarkersDisplayingType.STOPS_BUSES_ADDRESSES || !containsCrewWithSameId(mapMarkerList, item) ){
                            markersForRemoving.add(marker);
                        }
                        break;
                    case -110:
                        if ( this.activeState != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                && this.activeState != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                && this.activeState != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                            markersForRemoving.add(marker);
                        } else {
                            if (!isSameMarker(item, matchingItem)) {
                              markersForRemoving.add(marker);
                            }
                        }
                        break;
                }
            }
        }

        for (Marker marker : markersForRemoving) {
            markerItems.remove(marker);
            marker.remove();
        }
    }

    /**
     * Returns the first list item with the same id, or null. List items must have a non-null id,
     * because it is dereferenced.
     */
    private MapMarker findMatchingItem(MapMarker item, List list) {
        if (list != null && !list.isEmpty() && item != null) {
            Iterator iteratorList = list.iterator();

            while (true) {
                while (iteratorList.hasNext()) {
                    MapMarker mapMarkerItem = (MapMarker) iteratorList.next();

                    if (mapMarkerItem.getId().equals(item.getId())) {
                        return mapMarkerItem;
                    }
                }

                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Removes route polylines that no longer fit the current order or screen, so dispatchTrackDraw
     * can draw them again from the new descriptors. The chat and driver-location screens drop
     * every route. On other screens, each route kind is checked against the current order's tracks
     * with OrderFacade.isTrackChanged.
     */
    private void updateRoutes() {
        if (googleMap != null) {
            if (this.activeState == MarkersDisplayingType.CHAT || this.activeState == MarkersDisplayingType.DRIVER_LOCATION) {
                cancelOrderTrackTask();
                clearRoutePolylines(true);
                removeCurrentTrack();
                routeTrack = null;

                if (releasePointRoutePolyline != null) {
                    releasePointRoutePolyline.remove();
                    releasePointTrack = null;
                    releasePointRoutePolyline = null;
                }

                if (sourceAddressRoutePolyline != null) {
                    sourceAddressRoutePolyline.remove();
                    sourceAddressTrack = null;
                    sourceAddressRoutePolyline = null;
                }

                if (orderTrackPolyline != null) {
                    orderTrackPolyline.remove();
                    orderTrackPolyline = null;
                }

                crewTrack = null;

                removeStopsBusesRoute();

                removeCombinedRoute();
                removeArrivalRoute();
            } else {
                OrderFacade orderFacade = OrderFacade.getInstance();
                CreatedOrder createdOrder = orderFacade.getCurrentOrder();
                MapGeoPosition[] trackArray = createdOrder != null ? createdOrder.getTrack() : orderFacade.getPreliminaryTrack();

                boolean replaceArrivalAddress = createdOrder != null && createdOrder.isAddressesChanged();
                // && binds tighter than ||. The order track is therefore torn down when it exists
                // and its track changed, emptied or was replaced, or the orders filter can be
                // shown. It is also torn down, regardless of routeTrack, when a bus, truck or
                // special-transport type is selected, the order has a route to the source address,
                // or the screen is PRE_SCREEN_CREWS or ORDER_EDIT.
                boolean update = ((routeTrack != null)
                        && (trackArray == null || trackArray.length == 0
                        || (orderFacade.isTrackChanged(routeTrack.getPositions(), trackArray)
                        || replaceArrivalAddress || canShowOrdersFilter()))
                        || CrewTypeRepository.getInstance().isBusesSelected()
                        || CrewTypeRepository.getInstance().isTrucksSelected()
                        || CrewTypeRepository.getInstance().isJaldaToSelected())
                        || (createdOrder != null
                        && createdOrder.getRouteToSourceAddress() != null
                        && createdOrder.getRouteToSourceAddress().length > 0)
                        || (this.activeState == MarkersDisplayingType.PRE_SCREEN_CREWS)
                        || (this.activeState == MarkersDisplayingType.ORDER_EDIT);

                if (update) {
                    // cancelOrderTrackTask re-arms orderTrackPending, so the route animates again
                    // when it is next dispatched.
                    cancelOrderTrackTask();
                    clearRoutePolylines(true);
                    removeCurrentTrack();
                    routeTrack = null;
                }

                MapGeoPosition[] routeToReleasePoint = createdOrder != null ? createdOrder.getRouteToReleasePoint(false) : null;
                // The same variable now holds whether the release point changed.
                replaceArrivalAddress = createdOrder != null && createdOrder.isReleasePointChanged();

                if ( (releasePointTrack != null && releasePointRoutePolyline != null)
                    && ( routeToReleasePoint == null || routeToReleasePoint.length == 0 || replaceArrivalAddress || orderFacade.isTrackChanged(releasePointTrack.getPositions(), routeToReleasePoint))
                    ) {
                    releasePointRoutePolyline.remove();
                    releasePointTrack = null;
                    releasePointRoutePolyline = null;
                }

                MapGeoPosition[] routeToSourceAddress = createdOrder != null ? createdOrder.getRouteToSourceAddress() : null;

                if ((sourceAddressTrack  != null && sourceAddressRoutePolyline != null)
                        && (routeToSourceAddress == null || routeToSourceAddress.length == 0
                        || orderFacade.isTrackChanged(sourceAddressTrack.getPositions(), routeToSourceAddress)
                        || this.activeState == MarkersDisplayingType.ORDER_EDIT
                        || this.activeState == MarkersDisplayingType.CHAT)) {
                    sourceAddressRoutePolyline.remove();
                    sourceAddressTrack = null;
                    sourceAddressRoutePolyline = null;
                }

                // With an order, the crew track is removed when crew tracking is off, the route to
                // the source is missing, or that route changed. Without an order, it is removed
                // when the preliminary track is empty or changed.
                boolean replaceCrewTrack = createdOrder != null
                        && (!(orderFacade.isCrewTrackEnabled() && createdOrder.getRouteToSourceAddress() != null && createdOrder.getRouteToSourceAddress().length != 0)
                        || (crewTrack != null && orderFacade.isTrackChanged(crewTrack.getPositions(), createdOrder.getRouteToSourceAddress())));
                boolean assignCrewTrack = createdOrder == null && (crewTrack != null)
                        && (trackArray == null || trackArray.length == 0 || orderFacade.isTrackChanged(crewTrack.getPositions(), trackArray));

                if (replaceCrewTrack || assignCrewTrack) {
                    cancelCreatedTrackTask();
                    clearAnimTrackPolylines();

                    if (orderTrackPolyline != null) {
                        orderTrackPolyline.remove();
                        orderTrackPolyline = null;
                    }

                    crewTrack = null;
                }

                if (stopsBusesTrack != null && stopsBusesPolyline != null) {
                    long routeId = 0;
                    Route route = RouteManager.getInstance().getCurrentRoute();

                    if (route != null) {
                        routeId = route.getId();
                    }

                    // The bus route is removed when route mode is off, the stops screen is left,
                    // or another route is current.
                    update = stopsBusesTrack != null && (!RouteManager.getInstance().isRouteModeEnabled()
                            || this.activeState != MarkersDisplayingType.STOPS_BUSES_ADDRESSES
                            || routeId != stopsBusesRouteId);
                    if (update) {
                        removeStopsBusesRoute();
                    }
                }

                // The combined route is removed when the order is combined and either the screen
                // is not ORDERED_CREW_AND_DEPARTURE_ADDRESS or the combined track changed. It is
                // also removed when the order can be combined but is not yet, or when that screen
                // is left.
                boolean removeCombinedComboRoute = combinedRouteTrack != null && combinedRoutePolyline != null && createdOrder != null
                        && createdOrder.isPartOfCombined()
                        && (this.activeState != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                        || orderFacade.isTrackChanged(combinedRouteTrack.getPositions(), createdOrder.getRouteToCombinedComboTrack()));
                boolean updatedCombinedComboRoute = combinedRouteTrack != null && combinedRoutePolyline != null && createdOrder != null
                        && (createdOrder.isCanBeCombined() && !createdOrder.isPartOfCombined()
                        || this.activeState != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);

                if (removeCombinedComboRoute || updatedCombinedComboRoute) {
                    removeCombinedRoute();
                }

                // Both flags lead to the same removal: the arrival slot is cleared whenever the
                // screen is not ORDERED_CREW_AND_ARRIVAL_ADDRESS or the destination track changed.
                boolean removeArrivalRoute = arrivalTrack != null && arrivalRoutePolyline != null && createdOrder != null
                        && (this.activeState != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS
                        || orderFacade.isTrackChanged(arrivalTrack.getPositions(), createdOrder.getRouteToDestAddress()));
                boolean updateArrivalRoute = arrivalTrack != null && arrivalRoutePolyline != null && createdOrder != null
                        && (this.activeState != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS);

                if (removeArrivalRoute) {
                    removeArrivalRoute();
                } else if(updateArrivalRoute){
                    removeArrivalRoute();
                }
            }
        }
    }

    /**
     * Removes every route and track overlay and stops both track animations; with enabled true all
     * markers are removed too. The flag is not passed on to the map.
     */
    @Override
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled) {
            clearMarkers();
        }

        clearAnimTrackPolylines();

        cancelCreatedTrackTask();
        cancelOrderTrackTask();
        clearRouteAndTrack();
        removeCurrentTrack();
        removeStopsBusesRoute();
        removeReleasePointRoute();
        removeSourceAddressRoute();
        removeOrderTrack();
        removeCombinedRoute();
        removeArrivalRoute();
    }

    /**
     * Installs single-finger gesture handling on cameraState: stepwise scale zoom, and a double
     * tap that zooms to the pin or to the tapped point. cameraState must already be set when
     * onMapReady calls this.
     */
    private void initCameraListener() {
        cameraState.setCameraGestureListener(new TouchHandler.CameraGestureListener() {
            @Override
            public void onScaleEnd() {
                touchStartZoom = -1;
            }

            @Override
            public void onScale(RotationDetector.RotationEvent event) {
                // Marks a user zoom, which stops gestureDetector from receiving touches, and
                // cancels the crew animation and pending updates so they do not fight the zoom.
                trackLoaded = true;
                cancelCrewAnimation();
                cancelDelayedUpdate();

                if (touchStartZoom == -1)
                    touchStartZoom = event.getSpan();
                else {
                    if (event.getTime() - lastGestureTime < 75)
                        return; // игнорируем зум, если с последнего сигнала прошло маленькое время

                    // Uses the same stepwise scheme as the rotation detector, with 75 ms spacing
                    // and 50 ms animations instead of instant moves.
                    lastGestureTime = event.getTime();

                    LatLng pinLatLng = getAddressLatLng(false);

                    if(pinLatLng != null ){
                        pinLatLng = getAddressLatLng(false);
                    }else{
                        pinLatLng = getMapCurrentPoint();
                    }

                    if (pinLatLng != null && googleMap != null) {
                        Point guidePinPosition = googleMap.getProjection().toScreenLocation(pinLatLng);
                        float zoomValue = computeZoomDelta(event.getSpan(), touchStartZoom);

                        if (isZoomAllowed(zoomValue)
                                && (zoomValue > 0.01f || zoomValue < -0.01f)) { // когда сдвигаем карту по одному, получаем очень маленькое значение
                            // With autoCenter false, moveCameraTo does not recentre the camera
                            // during a user zoom.
                            autoCenter = false;

                            CameraUpdate cameraUpdate = CameraUpdateFactory.zoomBy(zoomValue, guidePinPosition);

                            if (googleMap != null)
                                googleMap.animateCamera(cameraUpdate, 50, new GoogleMap.CancelableCallback() {
                                    @Override
                                    public void onCancel() {
                                        // Both outcomes schedule the delayed and initial updates,
                                        // so a zoom step interrupted by the next one still
                                        // triggers them.
                                        scheduleDelayedUpdate();
                                        scheduleInitialUpdate();
                                    }

                                    @Override
                                    public void onFinish() {
                                        scheduleDelayedUpdate();
                                        scheduleInitialUpdate();
                                    }
                                });
                        }
                    } else if (googleMap != null) {
                        float zoomValue = computeZoomDelta(event.getSpan(), touchStartZoom);

                        if (isZoomAllowed(zoomValue)
                                && (zoomValue > 0.01f || zoomValue < -0.01f)) { // когда сдвигаем карту по одному, получаем очень маленькое значение
                            autoCenter = false;

                            CameraUpdate cameraUpdate = CameraUpdateFactory.zoomBy(zoomValue);

                            if (googleMap != null)
                                googleMap.animateCamera(cameraUpdate, 50, new GoogleMap.CancelableCallback() {
                                    @Override
                                    public void onCancel() {
                                        scheduleDelayedUpdate();
                                        scheduleInitialUpdate();
                                    }

                                    @Override
                                    public void onFinish() {
                                        scheduleDelayedUpdate();
                                        scheduleInitialUpdate();
                                    }
                                });
                        }
                    }

                    touchStartZoom = event.getSpan();
                }
            }

            // Zooms to the max zoom around the pin, or, without a pin, around the tapped point,
            // and is ignored while another camera move holds autoCenter. The bottom padding is
            // bottomPadding for a tapped point and the computed map height for the pin, capped at
            // the view height. Scrolling stays off until zoomToPointStep ends.
            @Override
            public void onDoubleTap() {
                if (googleMap == null || !autoCenter) return;

                GpsSettings gpsSettings = GpsSettings.getInstance();
                float zoom = gpsSettings.isZoomLimited() ? gpsSettings.getMaxZoom() : googleMap.getMaxZoomLevel();
                boolean mapVisible = false;
                LatLng pinLatLng = getAddressLatLng(false);

                if(pinLatLng == null){
                    pinLatLng = getClickPoint();
                    mapVisible = true;
                }

                if (pinLatLng != null) {
                    autoCenter = false;

                    disableCameraGestures();

                    int paddingBottom = mapVisible ? bottomPadding : computeMapHeight();
                    googleMap.setPadding(0, 0, 0, clampToHeight(paddingBottom));

                    scheduleZoomToPoint(pinLatLng, (int) zoom);
                    active = false;
                }
            }
        });
    }

    /**
     * Projects the x and y of the last dispatched touch onto the map; returns null without a touch
     * or a map.
     */
    private LatLng getClickPoint() {
        if(touchEvent != null){
            Point point = new Point();
            point.x = (int) touchEvent.getX();
            point.y = (int) touchEvent.getY();

            if(googleMap != null){
                return googleMap.getProjection().fromScreenLocation(point);
            }
        }

        return null;
    }

    /**
     * Screen height less the status bar and twice the pin's top margin; for example, 2340 − 80 − 2
     * × 300 = 1660 px.
     */
    private int computeMapHeight() {
        int topMargin = getPinViewTopMarginPx();
        int bottomMargin = ScreenUtils.getStatusBarHeight(getContext());

        return (ScreenUtils.getScreenHeight() - bottomMargin - (topMargin * 2));
    }

    /**
     * With a step of 3 or 10 levels and the snap rule below, a target within one step is reached
     * in a single animation. Example: from 12 toward 16 with delta 10, the computed 22 is 6 away,
     * so 16 is used. A step that finds googleMap unset (after onPause) ends the zoom and restores
     * autoCenter. When already at the target, autoCenter is restored and one more animation is
     * still issued at the target zoom.
     */
    private void zoomToPointStepWithPosition(MapGeoPosition position, float maxZoom, float deltaZoom, int animDuration, Long aLong){
        if (googleMap == null) {
            pinAnimation.dispose();
            autoCenter = true;
            return;
        }

        CameraUpdate cameraUpdate;
        MapGeoPosition newPosition = adjustForPin(position, googleMap.getCameraPosition().zoom, false);
        LatLng cameraPosition = new LatLng(newPosition.getLatitude(), newPosition.getLongitude());

        float newZoom = googleMap.getCameraPosition().zoom;

        // Descending works the same way: from 20 toward 16 with delta 3, the computed 17 is within
        // 3 of the target, so 16 is used.
        if (newZoom > maxZoom) {
            newZoom = newZoom - deltaZoom;
        } else if (newZoom < maxZoom) {
            newZoom = newZoom + deltaZoom;
        } else {
            pinAnimation.dispose();
            autoCenter = true;
        }

        // проверяю с дельтой
        float zoomLevel = Math.abs(maxZoom - newZoom) <= deltaZoom ? maxZoom : newZoom;

        cameraUpdate = CameraUpdateFactory.newLatLngZoom(cameraPosition, zoomLevel);
        // Each step's animation lasts one tick period.
        googleMap.animateCamera(cameraUpdate, animDuration, new ZoomStepCallback(this));
    }

    /**
     * Grows the circle radius from minRadius to maxRadius over 7 s. The animator is not kept
     * anywhere, so only its own end stops it.
     */
    public void animateCircleRadius(Circle circle, double maxRadius, double minRadius) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(new float[]{(float) minRadius, (float) maxRadius});
        valueAnimator.addUpdateListener(animation -> onCircleRadiusAnimated(circle, animation));
        valueAnimator.setDuration(7000);
        valueAnimator.start();
    }

    /**
     * Animates the fill colour from circleFillColor to circleStrokeColor over 5.5 s with
     * colorEvaluator. When the fade ends or is cancelled, the circle is removed from the map and
     * from accuracyCircles.
     */
    public void fadeOutCircle(final Circle circle) {
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setIntValues(circleFillColor, circleStrokeColor);
        valueAnimator.setEvaluator(colorEvaluator);
        valueAnimator.addUpdateListener(animation -> onCircleFillAnimated(circle, animation));
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                accuracyCircles.remove(circle);

                circle.remove();

                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (circle != null) {
                    accuracyCircles.remove(circle);

                    circle.remove();
                }

                super.onAnimationEnd(animation);
            }
        });

        valueAnimator.setDuration(5500);
        valueAnimator.start();
    }


    /**
     * A zoom change runs the same ripple threshold check as a camera move.
     */
    @Override
    public void onZoomChanged() {
        onCameraMoved();
    }

    private boolean isGeocodingAllowed() {
        return canGeocode();
    }

    /** The accuracy ripple around the departure is drawn again. */
    private void restartRippleAnimation() {
        refreshOverlays();
    }

    /** The current track is drawn only while no animated track is being drawn. */
    private boolean isRouteReadyWrapper() {
        return !isUpdateAllowed();
    }

    /** True while the animated created track is being drawn; routes wait for it. */
    @Override
    protected boolean canUpdateTrack() {
        return createdTrackTask != null && !createdTrackTask.isDisposed();
    }

    @Override
    protected void clearRouteLines() {
        clearRouteAndTrack();
    }

    /**
     * Sets the bearing back to north without animation and keeps the target, zoom and tilt;
     * adjustForPin's latitude-only shift depends on a zero bearing.
     */
    @Override
    public void resetRotation() {
        super.resetRotation();
        if (googleMap != null) {
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                    new com.google.android.gms.maps.model.CameraPosition.Builder(googleMap.getCameraPosition()).bearing(0).build()));
        }
    }
}
