package com.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.GeoUtils;
import com.zenrenix.taxophone.utils.NumberUtils;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.StringCodec;
import com.zenrenix.taxophone.utils.ThemeUtils;
import com.zenrenix.taxophone.view.view.MarkerCustomViewLayout;
import com.zenrenix.taxophone.view.view.base.RotationDetector;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.io.File;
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

import crews.CrewRepository;
import app.theme.DirectionProvider;
import app.settings.CrewTypeRepository;
import debug.DebugSettings;
import geomath.GeoMath;
import logging.ErrorLogger;
import gps.GpsSettings;
import markers.MapMarker;
import app.favorite.model.MapRouteDescriptor;
import app.favorite.model.MarkersDisplayingType;
import app.order.OrderFacade;
import routes.RouteManager;
import app.melmeza.JaldaToOrderManager;
import app.geo.FeatureFlags;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.mylocation.DirectedLocationOverlay;

public class OsmMapView extends AbstractMapView {

    // The descriptors of the single routes drawn; each also marks its route as drawn.
    private MapRouteDescriptor arrivalTrack;
    private MapRouteDescriptor releaseTrack;
    private MapRouteDescriptor sourceTrack;
    private MapRouteDescriptor combinedTrack;
    /**
     * Set by showBusRouteTrack together with shownRouteId and cleared by removeRouteLine; while it
     * is non-null the bus route line is not drawn again.
     */
    private MapRouteDescriptor routeToSourceTrack;
    /**
     * Route id of the bus route line on the map; updateOverlays removes the line once the selected
     * route's id differs from it.
     */
    private long shownRouteId;
    /** While set, the next track update builds the animated track again. */
    private boolean trackDirty = true;
    /**
     * False while the repeating animated crew track runs, so showOldTrack does not start a second
     * loop; clearAnimatedSubscription sets it back to true.
     */
    private boolean animatedNeedsRedraw = true;
    /**
     * Subscription of the one-shot order track animation from showRouteTrack; clearOrderAnimation
     * disposes it.
     */
    private Disposable pendingActions;
    /**
     * Subscription of the repeating animation from showAnimatedTrack; restartAnimatedTrack
     * replaces it on each round and clearAnimatedSubscription disposes it.
     */
    private Disposable animatedSubscription;
    /** Finger span at the start of a pinch; -1 between gestures. */
    private float startZoom = -1.0F;
    /**
     * Event time of the last pinch step that was applied; steps that arrive less than 20 ms later
     * are ignored.
     */
    private long lastTickTime;
    /**
     * Map zoom when the zoom loop started; finishZoomAnimation compares it with the final zoom to
     * see whether level 14 was crossed.
     */
    private float previousZoom;
    private boolean zoomThresholdCrossed;
    /**
     * Cleared whenever a track fit ends, whether the track already fitted in drawRoute or the zoom
     * loop finished.
     */
    private boolean zoomToBoundsPending;
    /**
     * True while the zoom loop or the follow-scroll runnable drives the camera;
     * finishZoomAnimation, the last follow pass and updateMapView reset it.
     */
    private boolean cameraAnimating;
    /** Set while the zoom loop of startZoomLoop runs. */
    private boolean zoomLoopRunning;
    /** The north, south, east and west points of the track the zoom loop fits. */
    private LatLng[] trackBounds;
    /** Detail state of the last marker drawn; a marker whose state differs is rebuilt. */
    private boolean previousOrderHistory;
    /**
     * Color evaluator that animatePinDrop uses to blend the pulsing pin from selectedCrewGroup to
     * routeStyle.
     */
    private final android.animation.ArgbEvaluator pulseEvaluator = argbEvaluator;

    /**
     * Null until initMapView runs, which happens 500 ms after initMapSubscriptions; the methods
     * below check it before touching the map.
     */
    protected MapView mapView;

    /**
     * Zoom level shared by the zoom loop (startZoomLoop, applyZoomCenter) and the follow scroll
     * (scheduleScrollToPosition); each of them overwrites it when it starts.
     */
    private double currentZoom;
    /**
     * Running zoom target of a pinch: it is set from the map at the start of a gesture and each
     * step's delta is added to it; zoomCrossesThreshold also reloads it from the map.
     */
    private float lastMapZoom;
    /**
     * Ground width measured once by refreshOverlays; 0 means not measured yet.
     */
    private int screenWidthMeters;
    /**
     * Center of the last track passed to drawRoute; the zoom loop, applyZoomCenter and
     * centerMapOnTrack center the camera on it.
     */
    private LatLng trackCenter;
    /**
     * Geographic anchor of the current pinch, either the address pin or the point under the
     * fingers, fixed on the first step and cleared by resetZoomTarget.
     */
    private LatLng pendingCenter;
    /**
     * Map zoom when the double-tap animation began; stepZoomToPoint stops once the zoom passes
     * 1.125 times this value.
     */
    private double zoomAtAnimationStart;

    /**
     * Each line below is the overlay of one kind of track; it is inserted into the overlay manager
     * by its show method and removed and set to null by updateOverlays, setMyLocationEnabled or
     * its remove method.
     */
    private Polyline orderTrackLine;
    private Polyline releaseTrackLine;
    private Polyline sourceTrackLine;
    /**
     * Background line under the animated crew track, painted with getAnimTrackBackgroundColor and
     * removed by removeBalancedLine.
     */
    private Polyline balancedTrackLine;
    private Polyline routeTrackLine;
    private Polyline combinedTrackLine;
    private Polyline arrivalTrackLine;

    /**
     * Kept so that releaseMap can remove the same listener that initMapListener registered.
     */
    private org.osmdroid.events.MapListener mapEventListener;

    /**
     * Pinch detector whose listener turns span changes into zoom steps around a fixed anchor.
     */
    private RotationDetector zoomTicker;

    /**
     * Pins added by refreshOverlays. A pin removes itself when its pulse ends, and
     * onTrackRefreshed clears the rest; because the list is copy-on-write, removing pins while
     * onTrackRefreshed iterates does not throw ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList pinOverlays = new CopyOnWriteArrayList();

    /**
     * The four translucent polygons shown while loading; setLoadingState adds them only while this
     * list is empty and clears it when it removes them.
     */
    private final List gisLayers = new ArrayList();

    /**
     * Segments added one by one by the repeating animation of showAnimatedTrack;
     * clearOldTrackLines removes them from the map.
     */
    private final List oldTrackLines = new ArrayList();

    /**
     * Segments added one by one by the order track animation of showRouteTrack; clearAnimatedTrack
     * and removeAnimatedTrackLines remove them.
     */
    private final List animatedTrackLines = new ArrayList();

    /**
     * Maps each osmdroid Marker overlay to the MapMarker whose data drives it; the initial
     * capacity is the crew count at construction. A marker absent from this map is not animated
     * and gets no rebuilt icon.
     */
    private final HashMap markerPoints;

    /**
     * Handler and runnable of the follow-scroll loop; scheduleScrollToPosition replaces them and
     * hideMapOverlays cancels them.
     */
    private Handler scrollHandler;

    /**
     * Flow of the double-tap zoom animation; animateToPoint, stepZoomToPoint and refreshMap
     * dispose it.
     */
    private Disposable zoomSubscription;

    private Runnable scrollRunnable;

    /**
     * While true, drawRoute does not fit the camera, the zoom loop stops, and the follow scroll
     * stops zooming out.
     */
    private boolean userInteracted;

    /**
     * The global osmdroid configuration is set at construction, well before initMapView inflates
     * the MapView that reads it.
     */
    public OsmMapView(Context context) {
        super(context);
        this.markerPoints = new HashMap(CrewRepository
                .getInstance().getCrewCount());
        this.initOsmdroid();
    }

    /**
     * Writes to the process-wide osmdroid Configuration singleton, so these settings hold for
     * every MapView in the app.
     */
    private void initOsmdroid() {

        // osmdroid sends the user agent value with its tile requests; here the value is produced
        // by StringCodec at run time.
        String key = StringCodec.decode(NumberUtils.random(3, 5));
        Configuration.getInstance()
                .setUserAgentValue(key);
        Configuration.getInstance()
                .setAnimationSpeedDefault(500);
        Configuration.getInstance()
                .setAnimationSpeedShort(500);

        // The tile cache location is replaced only when getOsmCacheDir returns a directory; on
        // null, Configuration keeps its own setting.
        File tempOsmCacheDir = this.getOsmCacheDir();

        if (tempOsmCacheDir != null) {
            Configuration.getInstance()
                    .setOsmdroidTileCache(tempOsmCacheDir);
        }
    }

    /**
     * From API 29 the cache goes into getCacheDir()/osmdroid, created when missing. If mkdir fails
     * the result is null. Older versions use the path from Configuration.getInstance().getOsmdroidTileCache().
     */
    private File getOsmCacheDir() {

        File result;

        if (Build.VERSION.SDK_INT >= 29) {

            // On Android 10+ the tile cache lives in the app's own cache directory
            File cacheDir = new File(this.getContext().getCacheDir(), "osmdroid");
            if (!cacheDir.exists()) {
                result = cacheDir.mkdir() ? cacheDir : null;
            } else {
                result = cacheDir;
            }
        } else {
            result = Configuration.getInstance()
                    .getOsmdroidTileCache();
        }

        return result;
    }

    /**
     * Runs once on the Handler posted by initMapSubscriptions. The order matters: the placeholder
     * overlays must exist before anything is inserted at a fixed index, and the base subscriptions
     * and onMapReady come last, once the map is fully configured.
     */
    private void initMapView() {

        // The layout is attached to this view (attachToRoot true), so findViewById on the next
        // line can find the MapView.
        LayoutInflater.from(this.getContext()).inflate(R.layout.layout_map_view_osm, this, true);

        this.mapView = this.findViewById(R.id.osm_map_view);

        this.mapView.setMultiTouchControls(true);
        // The built-in zoom buttons stay hidden; zoom changes only through gestures and the code
        // in this class.
        this.mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);

        // The six placeholders let later inserts at indices 1, 3, 4 and 5 succeed; List.add at
        // index n throws unless the list already holds at least n elements.
        this.addDefaultOverlays();
        this.centerOnInitialPoint();
        // Sets the tile source and theme filter and resets the tile cache before the zoom limits
        // and the default zoom are applied.
        this.configureMapView(this.mapView);
        this.configureZoomLimits();
        this.initMapListener();

        this.initZoomTicker();
        this.initGestureDetector();

        this.setupMapControls();
        // The base initMapSubscriptions runs only here, because the override in this class just
        // posts initMapView; calling it earlier would mean subscribing before mapView exists.
        super.initMapSubscriptions();

        if (this.listener != null) {
            this.listener.onMapReady();
        }
        // Runs after onMapReady, so the listener has already been told that the map exists.
        refreshIfReady();
    }

    /**
     * Six DirectedLocationOverlay overlays fill indices 0 to 5. updateMarkers adds markers at index 5, which
     * List.add accepts only while at least five overlays are present.
     */
    private void addDefaultOverlays() {

        if (this.mapView != null) {

            List overlays = this.mapView.getOverlayManager();

            if (overlays != null) {

                Context context = this.getContext();
                overlays.add(0, new DirectedLocationOverlay(context));
                overlays.add(1, new DirectedLocationOverlay(context));
                overlays.add(2, new DirectedLocationOverlay(context));
                overlays.add(3, new DirectedLocationOverlay(context));
                overlays.add(4, new DirectedLocationOverlay(context));
                overlays.add(5, new DirectedLocationOverlay(context));
            }
        }
    }

    /**
     * Without an initial position the map keeps osmdroid's default center; configureZoomLimits
     * sets the zoom afterwards in either case.
     */
    private void centerOnInitialPoint() {
        if (this.mapInitialPosition != null && this.mapView != null) {
            GeoPoint geoPoint = new GeoPoint(this.mapInitialPosition.getLatitude(), this.mapInitialPosition.getLongitude());
            this.mapView.getController().setCenter(geoPoint);
        }
    }

    /**
     * Double tap zooms smoothly toward the address pin, or toward the tapped point when there is
     * no pin. autoCenter stays false until stepZoomToPoint ends, so moveCameraTo calls made
     * meanwhile do nothing.
     */
    private void initGestureDetector() {

        this.gestureDetector = new GestureDetector(this.getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                // Null when there is no address pin, which switches the animation to
                // touch-anchored mode (byTouch true).
                LatLng clickPoint = findPinLatLng(false);
                LatLng initialPoint = getClickPoint();
                // This is only the upper bound: stepZoomToPoint also stops at 1.125 times the
                // starting zoom, so from zoom 12 the tap reaches at most 13.5 even if the maximum
                // is 18.
                int zoomLvl = GpsSettings.getInstance().getMaxZoom();
                OsmMapView.this.autoCenter = false;
                animateToPoint(clickPoint != null ? clickPoint : initialPoint, zoomLvl, clickPoint == null);
                OsmMapView.this.needCheckAllPointVisible = false;
                return true;
            }
        });
    }

    /**
     * Pinch zoom is applied by hand, step by step, so the anchor (pin or finger midpoint) stays
     * still on screen; onGestureEnd resets the anchor and the starting span for the next gesture.
     */
    private void initZoomTicker() {

        this.zoomTicker = new RotationDetector(new RotationDetector.RotationListener() {

            @Override
            public void onGestureEnd() {
                resetZoomTarget();
                OsmMapView.this.onZoomGestureEnd();
            }

            @Override
            public void onGesture(RotationDetector.RotationEvent re) {

                if (mapView != null) {
                    try {

                        // Throttles steps to at most one per 20 ms of event time; a skipped event
                        // does not reset startZoom, so its span change is counted on the next
                        // applied step.
                        if (re.getTime() - lastTickTime >= 20L) {
                            // -1 marks the first step of a gesture: the span and the map zoom are
                            // recorded as the starting values.
                            if (startZoom == -1.0F) {
                                startZoom = re.getSpan();
                                lastMapZoom = (float) mapView.getZoomLevelDouble();
                            }
                            lastTickTime = re.getTime();
                            LatLng center = OsmMapView.this.findPinLatLng(true);
                            LatLng point = getMapCurrentPoint();
                            // Zoom change for the span change since the last applied step, in
                            // logarithm base π; because startZoom is reset to the current span
                            // below, each delta covers only this step.
                            float delta = logBaseOf(re.getSpan(), startZoom);
                            // The delta is added to the running target before the limit check, so
                            // lastMapZoom keeps moving even when a step is not applied.
                            OsmMapView.this.lastMapZoom += delta;
                            // With an address pin, the pin's point is the anchor, and
                            // offsetPositionForPin with drawTrack false turns it into the map
                            // center that keeps the point under the pin at the new zoom.
                            if (center != null) {
                                if (pendingCenter == null) {
                                    pendingCenter = center;
                                }
                                if (pendingCenter != null) {
                                    MapGeoPosition mapGeoPosition = new MapGeoPosition();
                                    mapGeoPosition.setLatitude(pendingCenter.latitude);
                                    mapGeoPosition.setLongitude(pendingCenter.longitude);
                                    MapGeoPosition mapPosition = OsmMapView.this.offsetPositionForPin(mapGeoPosition, OsmMapView.this.lastMapZoom - 0.0027F, false);
                                    GeoPoint geoPoint = new GeoPoint(mapPosition.getLatitude(), mapPosition.getLongitude());
                                    // A step is applied only if it keeps the zoom within the
                                    // limits and changes it by more than 0.01, which filters out
                                    // jitter of the fingers.
                                    if (OsmMapView.this.mapView != null && canZoomBy(delta) && (delta > 0.01f || delta < -0.01f)) {
                                        OsmMapView.this.mapView.getController().setCenter(geoPoint);
                                        OsmMapView.this.mapView.getController().setZoom(OsmMapView.this.lastMapZoom);
                                    }
                                }
                            } else if (OsmMapView.this.mapView != null) {
                                if (pendingCenter == null && point != null) {
                                    pendingCenter = point;
                                }
                                if (pendingCenter != null) {
                                    MapGeoPosition mapGeoPosition = new MapGeoPosition();
                                    mapGeoPosition.setLatitude(pendingCenter.latitude);
                                    mapGeoPosition.setLongitude(pendingCenter.longitude);
                                    MapGeoPosition mapPosition = OsmMapView.this.offsetPositionByTouch(mapGeoPosition, OsmMapView.this.lastMapZoom - 0.0027F);
                                    GeoPoint geoPoint = new GeoPoint(mapPosition.getLatitude(), mapPosition.getLongitude());
                                    if (canZoomBy(delta) && (delta > 0.01f || delta < -0.01f)) {
                                        OsmMapView.this.mapView.getController().setCenter(geoPoint);
                                        OsmMapView.this.mapView.getController().setZoom(OsmMapView.this.lastMapZoom);
                                    }
                                }
                            }
                            needCheckAllPointVisible = false;
                            // The current span becomes the base of the next step, which makes the
                            // zoom steps incremental.
                            startZoom = re.getSpan();
                        }
                    } catch (Throwable t) {
                        // Any failure in a step is logged, and the gesture goes on with the next
                        // event.
                        ErrorLogger.getInstance().logError(t);
                    }
                }
            }
        });
    }

    /**
     * MAPNIK tiles are used, and in the dark theme the tile colors are inverted instead of loading
     * a dark tile set.
     */
    protected void configureMapView(MapView map) {

        map.setTileSource(TileSourceFactory.MAPNIK);

        if (ThemeUtils.isDarkTheme()) {
            map.getOverlayManager().getTilesOverlay().setColorFilter(TilesOverlay.INVERT_COLORS);
        }

        this.configureTiles();

    }

    /**
     * The limits come from getMinZoomLevel and getMaxZoomLevel (the custom range, or 4 to 21), and
     * the start zoom is the default from GpsSettings.
     */
    protected void configureZoomLimits() {

        if (this.mapView != null) {

            this.mapView.setMinZoomLevel(this.getMinZoomLevel());
            this.mapView.setMaxZoomLevel(this.getMaxZoomLevel());
            this.mapView.getController().setZoom(GpsSettings.getInstance().getDefaultZoom());

        }
    }

    /**
     * Tiles are drawn at their native pixel size rather than scaled to the screen density. The
     * in-memory tile cache is emptied, along with its protected tile computers, and is set not to
     * enlarge its capacity on its own.
     */
    protected void configureTiles() {

        if (this.mapView != null) {

            this.mapView.setTilesScaledToDpi(false);

            this.mapView.getTileProvider().getTileCache().getProtectedTileComputers()
                    .clear();

            this.mapView.getTileProvider().clearTileCache();

            this.mapView.getTileProvider().getTileCache().setAutoEnsureCapacity(false);
            this.mapView.getTileProvider().getTileCache().setStressedMemory(true);
        }
    }

    /**
     * Only schedules initMapView on a Handler of the calling thread's Looper 500 ms later; until
     * then mapView is null and map calls return early.
     */
    @Override
    public void initMapSubscriptions() {

        new Handler().postDelayed(this::initMapView, 500L);
    }

    /**
     * Converts a screen pixel into a geographic position, first moving y up by the
     * map_road_event_offset dimension and clamping it at the top edge: with y 30 and an offset of
     * 48 px the pixel row used is 0. Returns null before the map exists.
     */
    @Override
    public MapGeoPosition createMapPosition(double x, double y) {

        if (this.mapView != null) {

            y -= ((int) this.getContext().getResources().getDimension(R.dimen.map_road_event_offset));

            if (this.mapView != null) {

                IGeoPoint projection = this.mapView.getProjection().fromPixels((int) x, (int) Math.max(y, 0.0));
                return new MapGeoPosition(projection.getLatitude(), projection.getLongitude());
            }
        }

        return null;
    }

    /**
     * onScroll sends the point under the address pin to geocodeSubject whenever the map moves, but
     * only while address selection is allowed and the point lies inside the service zone. Both
     * callbacks return false, so osmdroid keeps passing the event to other listeners.
     */
    protected void initMapListener() {

        this.mapEventListener = new org.osmdroid.events.MapListener() {
            @Override
            public boolean onZoom(ZoomEvent event) {
                return false;
            }

            @Override
            public boolean onScroll(ScrollEvent event) {

                if (mapView != null) {

                    MapGeoPosition pinPosition = new MapGeoPosition();
                    pinPosition.setLatitude(mapView.getMapCenter().getLatitude());
                    pinPosition.setLongitude(mapView.getMapCenter().getLongitude());

                    // While the address pin is shown, the geocoded point is the one under the pin,
                    // north of the map center, not the center itself.
                    if (addressSelectionActive) {
                        pinPosition = offsetPositionForPin(pinPosition, mapView.getZoomLevelDouble(), true);
                    }

                    if (isAddressSelectionEnabled() && pinPosition != null) {

                        LatLng latLng = new LatLng(pinPosition.getLatitude(), pinPosition.getLongitude());

                        if (FeatureFlags.getInstance().isInsideServiceZone(latLng)) {

                            // The same timestamp is stored in lastUserActionTime and on the
                            // position pushed to geocodeSubject.
                            lastUserActionTime = System.currentTimeMillis();
                            pinPosition.setGeocodeStartTime(lastUserActionTime);
                            geocodeSubject.onNext(pinPosition);
                        }
                    }
                }
                return false;
            }
        };

        if (this.mapView != null) {
            this.mapView.addMapListener(this.mapEventListener);
        }
    }

    /**
     * Shifts a latitude by the pixel distance between the screen center and the pin line,
     * getHeight()/2 minus the pin's top margin; a height of 1600 and a margin of 500 give 300 px.
     * Ground resolution at the given zoom turns pixels into meters, truncated to whole meters, and
     * GeoMath turns meters into degrees. drawTrack true moves north (map center to pin point);
     * false moves south (pin point to the center that puts it under the pin).
     */
    protected MapGeoPosition offsetPositionForPin(MapGeoPosition pos, double zoom, boolean drawTrack) {

        double latRad = TileSystem.GroundResolution(pos.getLatitude(), zoom);
        int topMargin = this.getPinViewTopMarginPx();
        int offsetPx = this.getHeight() / 2 - topMargin;
        double latOffset = GeoMath.metersToDegrees((int) (latRad * (double) offsetPx), pos.getLatitude());
        MapGeoPosition mapPosition = new MapGeoPosition();
        mapPosition.setLongitude(pos.getLongitude());
        mapPosition.setLatitude(pos.getLatitude() - (drawTrack ? -latOffset : latOffset));
        return mapPosition;
    }

    /**
     * Returns the map center that keeps pos under the current touch midpoint. A touch left of
     * center moves the center east, and a touch above center moves it south. The ground resolution
     * at pos's latitude is used for both axes. Without a touch midpoint, pos is returned
     * unchanged.
     */
    protected MapGeoPosition offsetPositionByTouch(MapGeoPosition pos, float zoom) {

        Point pivot = this.getTouchEventMiddlePoint();
        if (pivot != null) {
            double latRad = TileSystem.GroundResolution(pos.getLatitude(), zoom);
            int offsetY = pivot.y;
            int offsetX = pivot.x;
            int centerY = this.getHeight() / 2;
            int centerX = this.getWidth() / 2;
            double latOffset = GeoMath.metersToDegrees((int) (latRad * (double) (centerY - offsetY)), pos.getLatitude());
            double lonOffset = GeoMath.metersToLongitudeDegrees((int) (latRad * (double) (centerX - offsetX)), pos.getLatitude());
            MapGeoPosition mapPosition = new MapGeoPosition();
            mapPosition.setLongitude(pos.getLongitude() + lonOffset);
            mapPosition.setLatitude(pos.getLatitude() - latOffset);
            return mapPosition;
        }
        return pos;
    }

    /**
     * Animates to trackCenter after moving it south for the bottom padding, so trackCenter must be
     * set before this is called.
     */
    private void centerMapOnTrack() {

        if (mapView != null) {

            MapGeoPosition position = new MapGeoPosition(this.trackCenter.latitude, this.trackCenter.longitude);

            this.showDestinationMarker(position);

            GeoPoint geoPoint = new GeoPoint(position.getLatitude(), position.getLongitude());
            this.mapView.getController().animateTo(geoPoint);
        }
    }

    /**
     * If the map center has drifted from trackCenter, moves the camera back.
     * addressSelectionActive is cleared for the call, so moveCameraTo uses the raw position
     * without the pin offset, and restored right after; moveCameraTo still does nothing while
     * autoCenter is false.
     */
    private void syncCenterFromMap() {

        if (this.mapView != null) {

            MapGeoPosition currentPosition = new MapGeoPosition();
            MapGeoPosition savedPosition = new MapGeoPosition(this.trackCenter.latitude, this.trackCenter.longitude);
            currentPosition.setLatitude(this.mapView.getMapCenter().getLatitude());
            currentPosition.setLongitude(this.mapView.getMapCenter().getLongitude());

            if (!currentPosition.approximatelyEquals(savedPosition)) {

                boolean addressSelectionTemp = this.addressSelectionActive;
                this.addressSelectionActive = false;
                this.moveCameraTo(savedPosition, true);
                this.addressSelectionActive = addressSelectionTemp;
            }
        }
    }

    /**
     * With true, adds four translucent polygons at index 0, so they come first in the overlay
     * list; they are added only once while gisLayers is empty. With false, removes them. While
     * they are present they take indices 0 to 3, so other inserts at fixed indices land among or
     * right after them.
     */
    @Override
    protected void setLoadingState(boolean enably) {

        if (this.mapView != null) {

            if (enably) {

                if (this.gisLayers.isEmpty()) {

                    // The four boxes are built from the equator, the prime meridian, latitude 85
                    // or -85, and longitude 180 or -180.
                    this.mapView.getOverlayManager()
                            .add(0, this.addGisLayer(
                                    new BoundingBox(
                                            85.0,
                                            0.0,
                                            0.0,
                                            180.0)));

                    this.mapView.getOverlayManager()
                            .add(0, this.addGisLayer(
                                    new BoundingBox(
                                            0.0,
                                            0.0,
                                            -85.0,
                                            180.0)));

                    this.mapView.getOverlayManager()
                            .add(0, this.addGisLayer(
                                    new BoundingBox(
                                            85.0,
                                            -180.0,
                                            0.0,
                                            0.0)));

                    this.mapView.getOverlayManager()
                            .add(0, this.addGisLayer(
                                    new BoundingBox(
                                            0.0,
                                            -180.0,
                                            -85.0,
                                            0.0)));

                    this.mapView.invalidate();
                }

            } else {

                if (!this.gisLayers.isEmpty()) {

                    List overlays = this.mapView.getOverlays();

                    if (overlays != null) {

                        Iterator layers = this.gisLayers.iterator();

                        while (layers.hasNext()) {
                            Polygon currentLayer = (Polygon) layers.next();
                            if (currentLayer != null) {
                                overlays.remove(currentLayer);
                            }
                        }

                        this.gisLayers.clear();
                    }
                }
            }
        }
    }

    /**
     * Builds one polygon from the box's corner points, with the gis_transparent_layer fill color,
     * no outline and no info window, and records it in gisLayers. Returns null when there is no
     * map or building the polygon throws.
     */
    private Polygon addGisLayer(BoundingBox box) {
        if (this.mapView != null) {
            try {
                List corners = Polygon.pointsAsRect(box);
                List geoPoints = new ArrayList();
                for (IGeoPoint corner : (List<IGeoPoint>) corners) {
                    geoPoints.add(new GeoPoint(corner.getLatitude(), corner.getLongitude()));
                }
                Polygon layer = new Polygon(this.mapView);
                layer.setPoints(geoPoints);
                layer.getFillPaint().setColor(ContextCompat.getColor(this.getContext(), R.color.gis_transparent_layer));
                layer.getOutlinePaint().setStrokeWidth(0.0F);
                layer.setInfoWindow(null);
                this.gisLayers.add(layer);
                return layer;
            } catch (Exception e) {
                ErrorLogger.getInstance().logError(e);
                return null;
            }
        }
        return null;
    }

    /**
     * True only for ids -100, -103 and -101, and only while the state is ORDERS_HISTORY_DETAIL;
     * the marker's id must not be null.
     */
    protected boolean isOrderHistoryMarker(MapMarker marker) {
        return marker != null &&
                this.mapView != null &&
                (
                        marker.getId().intValue() == -100 ||
                                marker.getId().intValue() == -103 ||
                                marker.getId().intValue() == -101
                )
                && this.activeState == MarkersDisplayingType.ORDERS_HISTORY_DETAIL;
    }

    /**
     * Without an assigned crew every marker is opaque. While crews are searched, the assigned
     * crew's marker is 0.5 (Google) or 0.65 (other providers) during an active search and 1
     * otherwise. Any other marker is dimmed the same way unless it is the assigned crew or
     * highlighted.
     */
    protected float getMarkerAlphaValue(MapMarker marker) {

        if (!isAlphaModeEnabled()) {
            return 1.0F;
        }

        if (isSearchingCrew()) {
            if (isAssignedCrewMarker(marker)) {
                if (OrderFacade.getInstance().isCrewSearchActive()) {

                    return mapType == GpsSettings.MapProviderType.GOOGLE ? 0.5F : 0.65F;

                } else {

                    return 1.0F;
                }
            }
        }
        return !isAssignedCrewId(
                marker.getId().intValue())
                && !marker.isHighlighted() ? (
                mapType == GpsSettings.MapProviderType.GOOGLE ? 0.5F : 0.65F) : 1.0F;
    }

    /**
     * The geographic point under the current touch midpoint, or null when there is no touch or no
     * map.
     */
    @Override
    protected LatLng getMapCurrentPoint() {

        Point point = this.getTouchEventMiddlePoint();

        if (this.mapView != null && point != null) {
            IGeoPoint geoPoint = this.mapView.getProjection().fromPixels(point.x, point.y);

            if (geoPoint != null) {
                return new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
            }
        }

        return null;
    }

    /**
     * The point under the address pin: the map center moved north by the pin offset at the current
     * zoom.
     */
    @Override
    protected MapGeoPosition getPinPosition() {

        if (this.mapView != null) {

            IGeoPoint geoPoint = this.mapView.getMapCenter();
            MapGeoPosition mapPosition = new MapGeoPosition(geoPoint.getLatitude(), geoPoint.getLongitude());
            return this.offsetPositionForPin(mapPosition, this.mapView.getZoomLevelDouble(), true);
        }

        return null;
    }

    /**
     * Nothing happens while a hidden route is in route mode or the user is touching the map.
     * Otherwise the track's extreme points are measured, and a track that does not fit starts the
     * zoom loop.
     */
    @Override
    protected void drawRoute(MapGeoPosition currentPosition, MapGeoPosition[] points) {

        if (RouteManager.getInstance().isRouteMode() && !RouteManager.getInstance().isRouteVisible()) {
            return;
        }

        if (this.isTouchedByUserActive()) {
            return;
        }

        // trackCenter is updated even when the fit below is skipped, so the next centering or zoom
        // loop uses the newest track.
        this.trackCenter = GeoUtils.getCenter(points);

        if (this.mapView != null && currentPosition != null && !this.userInteracted) {

            LatLng northPoint = GeoUtils.getExtremePoint(points, GeoUtils.CompassDirection.NORTH);
            LatLng southPoint = GeoUtils.getExtremePoint(points, GeoUtils.CompassDirection.SOUTH);
            LatLng eastPoint = GeoUtils.getExtremePoint(points, GeoUtils.CompassDirection.EAST);
            LatLng westPoint = GeoUtils.getExtremePoint(points, GeoUtils.CompassDirection.WEST);

            if (northPoint != null && southPoint != null && eastPoint != null && westPoint != null) {

                // The stamp tells the zoom loop what to do: -1 zooms in, 1 zooms out, 0 means the
                // track fits.
                this.savedStamp = this.computeZoomForBounds(northPoint, southPoint, eastPoint, westPoint);
                this.currentStamp = this.savedStamp;

                // Stamp 0 means the track already fits at this zoom, so only centring is needed. A loop already
                // running fits the new track itself (its trackCenter and bounds): a second one would fight it over the zoom.
                if (this.savedStamp != 0) {
                    if (this.zoomLoopRunning) {
                        this.trackBounds = new LatLng[] {northPoint, southPoint, eastPoint, westPoint};
                        return;
                    }

                    this.startZoomLoop(northPoint, southPoint, eastPoint, westPoint);

                } else {

                    if (this.trackCenter != null) {

                        MapGeoPosition position = new MapGeoPosition(this.trackCenter.latitude, this.trackCenter.longitude);
                        this.showDestinationMarker(position);
                        GeoPoint geoPoint = new GeoPoint(position.getLatitude(), position.getLongitude());
                        this.mapView.getController().setCenter(geoPoint);
                    }

                    ErrorLogger.getInstance().logEvent(OsmMapView.class, "MAP_ZOOM", "zoom ok");
                    this.zoomToBoundsPending = false;
                }
            }
        }
    }

    /**
     * Projects the extreme points to pixels at the current zoom and hands the track's pixel height
     * and width to compareBounds, together with the available area and the larger area beside the
     * pin. With a height of 1600, bottomPadding 400 and LONG_MAP_PADDING_PX 80, the available
     * height is 1040 and the pin-track height 1020. A missing point or map gives 0, which callers
     * treat as fitting.
     */
    private int computeZoomForBounds(LatLng northPoint, LatLng southPoint, LatLng eastPoint, LatLng westPoint) {

        if (northPoint != null
                && southPoint != null
                && eastPoint != null
                && westPoint != null
                && this.mapView != null) {

            GeoPoint northGeoPoint = new GeoPoint(northPoint.latitude, northPoint.longitude);
            GeoPoint southGeoPoint = new GeoPoint(southPoint.latitude, southPoint.longitude);
            GeoPoint eastGeoPoint = new GeoPoint(eastPoint.latitude, eastPoint.longitude);
            GeoPoint westGeoPoint = new GeoPoint(westPoint.latitude, westPoint.longitude);

            Point topPoint = new Point();
            Point bottomPoint = new Point();
            Point leftPoint = new Point();
            Point rightPoint = new Point();

            Projection projection = this.mapView.getProjection();
            projection.toPixels(northGeoPoint, topPoint);
            projection.toPixels(southGeoPoint, bottomPoint);
            projection.toPixels(westGeoPoint, leftPoint);
            projection.toPixels(eastGeoPoint, rightPoint);

            double availableHeight = Math.max(this.getHeight() - (this.bottomPadding + LONG_MAP_PADDING_PX * 2), 0.0);
            double availableWidth = Math.max(this.getWidth() - SHORT_MAP_PADDING_PX * 2, 0.0);

            double pinTrackHeight = Math.max(this.getHeight() - (this.bottomPadding + LONG_MAP_PADDING_PX + 100), 0.0);
            double pinTrackWidth = Math.max(this.getWidth() - SHORT_MAP_PADDING_PX, 0);

            // Negative extents, possible if the projection puts north below south, are clamped to
            // 0.
            double trackHeight = Math.max(bottomPoint.y - topPoint.y, 0.0);
            double trackWidth = Math.max(rightPoint.x - leftPoint.x, 0.0);

            return this.compareBounds(pinTrackHeight, availableHeight, pinTrackWidth, availableWidth, trackHeight, trackWidth);
        }

        return 0;
    }

    /**
     * Moves the given position south in place by getCorrectedRouteCenter pixels, so a camera
     * centered on it shows the original point in the middle of the area above the bottom padding.
     */
    @Override
    protected void showDestinationMarker(MapGeoPosition position) {

        double latOffset = this.computeOffsetLat(position, this.getCorrectedRouteCenter());
        position.setLatitude(position.getLatitude() - latOffset);
    }

    /**
     * Converts a pixel offset into degrees of latitude at the current zoom; returns 0 without a
     * map, without a position, or for a zero offset.
     */
    private double computeOffsetLat(MapGeoPosition position, int offsetPx) {

        double latOffset = 0;
        if (this.mapView != null && position != null && offsetPx != 0) {
            double omsAngle = TileSystem.GroundResolution(position.getLatitude(), this.mapView.getZoomLevelDouble());
            int metersOffset = (int) (offsetPx * omsAngle);
            latOffset = GeoMath.metersToDegrees(metersOffset, position.getLatitude());
        }
        return latOffset;
    }

    /**
     * Half the bottom padding, as the gap between the screen middle and the middle of the area
     * above the padding: height 1600 and bottomPadding 400 give 800 - 600 = 200 px.
     */
    protected int getCorrectedRouteCenter() {

        int mapHeight = this.getHeight();
        int screenMid = mapHeight / 2;
        int availableHeight = mapHeight - this.bottomPadding;
        int availableMid = availableHeight / 2;
        return screenMid - availableMid;
    }

    /**
     * Expects mapView to exist, since it is used without a check. autoCenter stays false during
     * the 750 ms animation to the default zoom, which puts the point under the pin, so follow
     * updates cannot interrupt it; the posted enableCenterFlag turns autoCenter back on at the
     * same time as the animation ends.
     */
    @Override
    public void centerOnPosition2(MapGeoPosition position) {

        if (position != null) {

            this.autoCenter = false;
            this.mapView.getController().stopAnimation(false);
            double zoomLevel = (float) GpsSettings.getInstance().getDefaultZoom();
            MapGeoPosition offsetPosition = this.offsetPositionForPin(position, zoomLevel, false);
            GeoPoint geoPoint = new GeoPoint(offsetPosition.getLatitude(), offsetPosition.getLongitude());
            this.mapView.getController().animateTo(geoPoint, zoomLevel, 750L);
            new Handler().postDelayed(this::enableCenterFlag, 750L);
        }
    }

    private void enableCenterFlag() {
        this.autoCenter = true;
    }

    @Override
    public void onRouteChanged() {

    }

    /**
     * With true, also removes every marker overlay and empties markerPoints. In every case it
     * removes the order, release and source lines, clears their descriptors, the animated segments
     * and flows, and the route, combined and arrival lines. onPause and updateMarkers use it to
     * wipe the map.
     */
    @Override
    public void setMyLocationEnabled(boolean enabled) {
        if (this.mapView != null) {
            List overlays = this.mapView.getOverlays();
            if (enabled) {
                for (Marker marker : (Set<Marker>) this.markerPoints.keySet()) {
                    if (overlays != null && marker != null) {
                        overlays.remove(marker);
                    }
                }
                this.markerPoints.clear();
            }
            if (overlays != null) {
                if (this.orderTrackLine != null) {
                    overlays.remove(this.orderTrackLine);
                    this.orderTrackLine = null;
                }
                if (this.releaseTrackLine != null) {
                    overlays.remove(this.releaseTrackLine);
                    this.releaseTrackLine = null;
                }
                if (this.sourceTrackLine != null) {
                    overlays.remove(this.sourceTrackLine);
                    this.sourceTrackLine = null;
                }
            }
            this.routeTrack = null;
            this.releaseTrack = null;
            this.sourceTrack = null;
            clearOldTrackLines();
            clearAnimatedSubscription();
            this.removeRouteLine();
            this.removeCombinedLine();
            removeArrivalLine();
            this.mapView.invalidate();
            ErrorLogger.getInstance().logEvent(OsmMapView.class, "MARKERS", "All markers removed");
        }
    }

    /**
     * Removes every pulsing pin at once, including pins whose animation has not ended.
     */
    @Override
    protected void onTrackRefreshed() {
        if (this.mapView != null && !this.pinOverlays.isEmpty()) {
            Iterator pins = this.pinOverlays.iterator();
            while (pins.hasNext()) {
                Marker stateOverlay = (Marker) pins.next();
                if (stateOverlay != null && this.mapView.getOverlayManager() != null) {
                    this.mapView.getOverlayManager().remove(stateOverlay);
                }
            }
        }
        this.pinOverlays.clear();
    }

    @Override
    public void onCameraStopped() {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A finger on the map: the address it brings skips one view update (onCreatingChanged), so the camera stays put.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) cameraMoved = false;
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Track updates are accepted only once the MapView exists.
     */
    @Override
    protected boolean canUpdateTrack() {
        return this.mapView != null;
    }

    /**
     * Moves only while autoCenter is on and the position has coordinates. In CREATE_ORDER mode,
     * animation also needs followingEnabled. During address selection, except in the two ripple
     * states and the departure-with-crews state, the target is moved so the position lands under
     * the pin.
     */
    @Override
    public void moveCameraTo(MapGeoPosition position, boolean animate) {
        if (RouteManager.getInstance().isRouteMode() && !RouteManager.getInstance().isRouteVisible()) {
            return;
        }
        if (this.autoCenter && this.mapView != null && position != null && position.withCoordinates()) {
            MapGeoPosition offsetPosition;
            GeoPoint geoPoint;
            if (this.mode == AbstractMapView.MapMode.CREATE_ORDER) {
                animate = animate && this.followingEnabled;
            }
            if (this.addressSelectionActive && this.activeState != MarkersDisplayingType.RIPPLE_ANIMATION
                    && this.activeState != MarkersDisplayingType.SPECIAL_TRANSPORT_RIPPLE_ANIMATION
                    && this.activeState != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
                offsetPosition = this.offsetPositionForPin(position, this.mapView.getZoomLevelDouble(), false);
                geoPoint = new GeoPoint(offsetPosition.getLatitude(), offsetPosition.getLongitude());
            } else {
                geoPoint = new GeoPoint(position.getLatitude(), position.getLongitude());
            }
            if (animate) {
                this.mapView.getController().animateTo(geoPoint);
                // After an animated move, if the camera had been moved, the position is centered
                // again 750 ms later at the default zoom through centerOnPosition2.
                if (this.isCameraMoved()) {
                    new Handler().postDelayed(() -> centerOnPosition3(position), 750L);
                }
            } else {
                this.mapView.getController().setCenter(geoPoint);
            }
        }
    }

    /**
     * Unlike moveCameraTo, ignores autoCenter and route mode and always animates for 100 ms at the
     * current zoom. SPECIAL_TRANSPORT_RIPPLE_ANIMATION is not among the states without the pin
     * offset here.
     */
    @Override
    public void setCameraPosition(MapGeoPosition position, boolean animate) {
        if (this.mapView != null && position != null && position.withCoordinates()) {
            GeoPoint geoPoint;
            if (this.addressSelectionActive && this.activeState != MarkersDisplayingType.RIPPLE_ANIMATION
                    && this.activeState != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
                MapGeoPosition offsetPosition = this.offsetPositionForPin(position, this.mapView.getZoomLevelDouble(), false);
                geoPoint = new GeoPoint(offsetPosition.getLatitude(), offsetPosition.getLongitude());
            } else {
                geoPoint = new GeoPoint(position.getLatitude(), position.getLongitude());
            }
            this.mapView.getController().animateTo(geoPoint, this.mapView.getZoomLevelDouble(), 100L);
        }
    }

    private void centerOnPosition3(MapGeoPosition position) {
        this.centerOnPosition2(position);
    }

    /**
     * Returns the configured default zoom while the map does not exist yet.
     */
    @Override
    public float getCurrentMapZoom() {
        return this.mapView != null ? (float) this.mapView.getZoomLevelDouble() : GpsSettings.getInstance().getDefaultZoom();
    }

    /**
     * isOnline starts from the default zoom, otherwise from the map's zoom. Above 13 the camera
     * follows the position through the slow zoom-out loop, but only while autoCenter is on; at 13
     * or below it is simply animated there. At zoom 15 the loop is scheduled; at 12 the camera
     * moves at once.
     */
    @Override
    public void animateCameraTo(MapGeoPosition position, boolean isOnline) {
        if (this.mapView != null) {
            if (isOnline) {
                this.currentZoom = GpsSettings.getInstance().getDefaultZoom();
            } else {
                this.currentZoom = (float) this.mapView.getZoomLevelDouble();
            }
            if (this.currentZoom > 13.0D) {
                if (isCameraFollowAllowed()) {
                    this.cameraAnimating = true;
                    scheduleScrollToPosition(position);
                }
            } else {
                this.moveCameraTo(position, true);
            }
        }
    }

    /**
     * Every 2000 ms, animates to the same captured position over 250 ms and lowers currentZoom by
     * 0.01 while it is above 13 and the user has not touched the map. Going from 15 to 13 takes
     * 200 passes, about 400 seconds. A pass made while following is not allowed does nothing and
     * schedules no further pass.
     */
    private void scheduleScrollToPosition(MapGeoPosition position) {
        if (this.scrollHandler != null && this.scrollRunnable != null) {
            // Any earlier follow loop is cancelled first, so only one runs at a time.
            this.scrollHandler.removeCallbacks(this.scrollRunnable);
        }
        this.scrollHandler = new Handler();
        this.scrollRunnable = new Runnable() {
            @Override
            public void run() {
                if (mapView != null && isCameraFollowAllowed()) {
                    GeoPoint geoPoint = new GeoPoint(position.getLatitude(), position.getLongitude());
                    mapView.getController().animateTo(geoPoint, currentZoom, 250L);
                    if (currentZoom > 13.0D && isZoomOutAllowed()) {
                        currentZoom -= 0.01F;
                        if (scrollHandler != null) {
                            scrollHandler.postDelayed(this, 2000L);
                        }
                    } else if (scrollHandler != null) {
                        scrollHandler.removeCallbacks(this);
                        cameraAnimating = false;
                    }
                }
            }
        };
        this.scrollHandler.postDelayed(this.scrollRunnable, 2000L);
    }

    /**
     * Returns -1 before the map exists, unlike getCurrentMapZoom, which falls back to the default
     * zoom.
     */
    @Override
    public float getCurrentZoom() {
        return this.mapView != null ? (float) this.mapView.getZoomLevelDouble() : -1.0F;
    }

    /**
     * Ground distance in meters between two pixels 380 px apart, centered on the middle of the top
     * pixel row; it does not measure the full screen width. Returns 0 without a map.
     */
    private float getScreenWidthInMeters() {
        if (this.mapView != null) {
            int leftX = ScreenUtils.getScreenWidth() / 2 - 190;
            int rightX = ScreenUtils.getScreenWidth() / 2 + 190;
            Point leftPoint = new Point(leftX, 0);
            Point rightPoint = new Point(rightX, 0);
            Projection projection = this.mapView.getProjection();
            IGeoPoint leftGeo = projection.fromPixels(leftPoint.x, leftPoint.y);
            IGeoPoint rightGeo = projection.fromPixels(rightPoint.x, rightPoint.y);
            float[] distance = new float[1];
            Location.distanceBetween(leftGeo.getLatitude(), leftGeo.getLongitude(), rightGeo.getLatitude(), rightGeo.getLongitude(), distance);
            return distance[0];
        }

        return 0;
    }

    @Override
    public void setUserInteracted(boolean userInteracted) {
        this.userInteracted = userInteracted;
    }

    /**
     * A zoom outside the GpsSettings range is ignored rather than clamped: with a maximum of 18,
     * setZoom(19) leaves the zoom as it is.
     */
    @Override
    public void setZoom(float zoom) {

        float min = GpsSettings.getInstance().getMinZoom();
        float max = GpsSettings.getInstance().getMaxZoom();

        if (this.mapView != null && zoom <= max && zoom >= min) {
            this.mapView.getController().setZoom(zoom);
        }
    }

    /**
     * The point under the pin during address selection, otherwise the map center, as a new object;
     * null before the map exists.
     */
    @Override
    public MapGeoPosition getCurrentPosition() {

        MapGeoPosition pinPosition = new MapGeoPosition();

        if (this.mapView != null) {

            if (this.addressSelectionActive) {
                pinPosition.setLatitude(this.mapView.getMapCenter().getLatitude());
                pinPosition.setLongitude(this.mapView.getMapCenter().getLongitude());
                return this.offsetPositionForPin(pinPosition, this.mapView.getZoomLevelDouble(), true);
            } else {
                pinPosition.setLatitude(this.mapView.getMapCenter().getLatitude());
                pinPosition.setLongitude(this.mapView.getMapCenter().getLongitude());
                return pinPosition;
            }
        }

        return null;
    }

    /**
     * Changes the zoom by 0.1 per pass, re-centres on trackCenter, re-measures the fit and reposts
     * itself after 2 ms. Going from zoom 12 to 15 takes 30 passes. The loop ends at a zoom limit,
     * once the track fits (stamp 0, after its centring pass), on a null trackCenter, or when auto
     * zoom is disallowed or the user interacted.
     */
    public void startZoomLoop(LatLng northPoint, LatLng southPoint, LatLng eastPoint, LatLng westPoint) {

        this.cameraAnimating = true;
        this.zoomLoopRunning = true;
        if (this.mapView != null) {
            // Kept so that finishZoomAnimation can tell whether the loop crossed zoom 14.
            this.previousZoom = (float) this.mapView.getZoomLevelDouble();
        }
        // drawRoute may replace these bounds while the loop runs; every pass measures the newest
        // track.
        this.trackBounds = new LatLng[] {northPoint, southPoint, eastPoint, westPoint};
        // Created on the calling thread's Looper; the loop runs there, one pass per post.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isAutoZoomAllowed() && !userInteracted) {
                    if (mapView != null) {
                        // The zoom is read back from the map on every pass, so a zoom change made
                        // elsewhere during the loop is taken into account.
                        currentZoom = mapView.getZoomLevelDouble();
                        double maxZoom = getMaxZoomLevel();
                        double minZoom = getMinZoomLevel();
                        if (savedStamp == -1 && currentZoom < maxZoom) {
                            currentZoom = currentZoom + 0.1F;
                        } else if (savedStamp == 1 && currentZoom > minZoom) {
                            currentZoom = currentZoom - 0.1F;
                        }
                        if (trackCenter != null) {
                            applyZoomCenter();
                            // Reaching either limit or a fitting zoom ends the loop without another post.
                            if (currentZoom >= maxZoom || currentZoom <= minZoom || savedStamp == 0) {
                                finishZoomAnimation(handler, this, true);
                                return;
                            } else {
                                savedStamp = computeZoomForBounds(trackBounds[0], trackBounds[1], trackBounds[2], trackBounds[3]);
                                handler.postDelayed(this, 2L);
                                return;
                            }
                        }
                        finishZoomAnimation(handler, this, false);
                        return;
                    }
                }
                // Reached when auto zoom is not allowed or the user has interacted: the loop ends
                // and the camera animates to the track center at the current zoom.
                if (mapView != null) {
                    finishZoomAnimation(handler, this, true);
                    centerMapOnTrack();
                }
            }
        });
    }

    /**
     * Ends the zoom loop and clears its flags. Only in ORDERS_HISTORY is the camera pulled back to
     * trackCenter. When the zoom crossed level 14, the markers are rebuilt for their new size.
     */
    private void finishZoomAnimation(Handler handler, Runnable runnable, boolean recenter) {
        handler.removeCallbacksAndMessages(runnable);
        this.cameraAnimating = false;
        this.zoomLoopRunning = false;
        this.zoomToBoundsPending = false;
        if (recenter && this.trackCenter != null && this.activeState == MarkersDisplayingType.ORDERS_HISTORY) {
            this.syncCenterFromMap();
        }
        ErrorLogger.getInstance().logEvent(OsmMapView.class, "MAP_ZOOM", "zoom ok");
        if (this.zoomCrossesThreshold()) {
            this.zoomThresholdCrossed = true;
            this.refreshMarkersForZoom();
        }
    }

    /**
     * The custom minimum from GpsSettings when custom zoom is on, otherwise 4.
     */
    private double getMinZoomLevel() {
        if (GpsSettings.getInstance().isCustomZoomEnabled()) {
            return GpsSettings.getInstance().getMinZoom();
        } else {
            return 4.0D;
        }
    }

    /**
     * The custom maximum from GpsSettings when custom zoom is on, otherwise 21.
     */
    private double getMaxZoomLevel() {
        if (GpsSettings.getInstance().isCustomZoomEnabled()) {
            return GpsSettings.getInstance().getMaxZoom();
        } else {
            return 21.0D;
        }
    }

    /**
     * Centers the map on position and sets the zoom to the span of the crews' bounding box; the
     * center stays at position, not at the middle of the box. Failures, such as one while building
     * the box, are logged.
     */
    @Override
    protected void showCrewsOnMap(MapGeoPosition position, List points) {

        if (RouteManager.getInstance().isRouteMode() && !RouteManager.getInstance().isRouteVisible()) {
            return;
        }

        if (this.mapView != null && !this.isTouchedByUserActive()) {
            try {

                ArrayList<GeoPoint> geoPoints = new ArrayList<>();

                for (Iterator<MapGeoPosition> pointIterator = points.iterator(); pointIterator.hasNext(); ) {
                    MapGeoPosition point = pointIterator.next();
                    double lat = point.getLatitude();
                    double lng = point.getLongitude();
                    // Only points inside the Web Mercator range (latitude within ±85.0511,
                    // longitude within ±180) go into the bounding box.
                    if (lat >= -85.05112877980658 &&
                            lat <= 85.05112877980658 &&
                            lng <= 180.0 &&
                            lng >= -180.0) {
                        geoPoints.add(point.getOmsGeoPoint());
                    }
                }

                BoundingBox boundingBox = BoundingBox.fromGeoPoints(geoPoints);
                this.mapView.getController().setCenter(position.getOmsGeoPoint());
                this.mapView.getController().zoomToSpan(boundingBox.getLatitudeSpan(), boundingBox.getLongitudeSpan());

            } catch (Exception e) {
                ErrorLogger.getInstance().logError(e);
            }
        }
    }

    /**
     * Removes markers, lines and animations before releaseMap detaches the listener and empties
     * the tile cache, and only then calls the base onPause.
     */
    @Override
    public void onPause() {

        this.setMyLocationEnabled(true);
        this.clearOldTrackLines();
        this.removeRouteLine();
        this.clearAnimatedSubscription();
        this.clearOrderAnimation();
        this.removeAnimatedTrackLines();
        this.releaseMap();

        super.onPause();
    }

    /**
     * Detaches the scroll listener, empties the in-memory tile cache and removes the order line.
     */
    private void releaseMap() {

        if (mapView != null) {

            this.mapView.removeMapListener(this.mapEventListener);
            this.mapView.getTileProvider().clearTileCache();

            if (this.orderTrackLine != null && this.mapView.getOverlayManager() != null) {
                this.mapView.getOverlayManager().remove(this.orderTrackLine);
            }
        }
    }

    /**
     * Stops any double-tap zoom still running, so it does not keep stepping the camera during the
     * base refresh.
     */
    @Override
    public void refreshMap() {

        if (zoomSubscription != null && !zoomSubscription.isDisposed()) {
            zoomSubscription.dispose();
        }

        super.refreshMap();
    }

    /**
     * Dispatches a route descriptor by its id to the method that draws that kind of line. Id -104
     * becomes a static order line in the three history states and an animated route track in any
     * other state. An unknown id draws nothing.
     */
    public void showTrackMarker(MapRouteDescriptor track) {
        if (track != null) {
            switch (track.getId()) {
                case -113:
                    showCreatedTrack(track);
                    break;
                case -112:
                    showArrivalTrack(track);
                    break;
                case -111:
                    showCombinedTrack(track);
                    break;
                case -109:
                    showBusRouteTrack(track);
                    break;
                case -107:
                    showOldTrack(track);
                    break;
                case -106:
                    showReleaseTrack(track);
                    break;
                case -104:
                    if (this.activeState != MarkersDisplayingType.SPECIAL_TRANSPORT_HISTORY
                            && this.activeState != MarkersDisplayingType.ORDERS_HISTORY
                            && this.activeState != MarkersDisplayingType.ORDERS_HISTORY_DETAIL) {
                        showRouteTrack(track);
                        break;
                    }
                    showOrderLine(track);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A missing, empty or hidden track stops the animation and removes the order line. Otherwise
     * the track is built and animated only when trackDirty is set, the map exists and no crew
     * track is shown. mapView is used without a check in the first branch.
     */
    private void showRouteTrack(MapRouteDescriptor track) {

        if (track == null || track.getPositions() == null ||
                track.getPositions().length == 0 ||
                CrewTypeRepository.getInstance().hidesCrewTrack() ||
                OrderFacade.getInstance().isTrackHidden() ||
                CrewTypeRepository.getInstance().hidesOrderTrack()) {

            this.clearOrderAnimation();
            this.removeAnimatedTrackLines();

            mapView.getOverlays().remove(orderTrackLine);
            this.routeTrack = null;
            this.orderTrackLine = null;

        } else if (this.trackDirty && this.mapView != null && this.crewTrack == null) {

            if (track.getBalancedPositions() == null) {
                this.setBalancedOrderTrack(track);
            }

            // A track whose balanced positions are missing is balanced first, so these positions
            // come from the balanced or fallback list.
            MapGeoPosition[] trackPoints = this.getPrimaryOrFallbackPositions(track);

            if (isTrackInDepartureArea(trackPoints)) {
                // A track found in the departure area is reversed in place before the segments are
                // built.
                CollectionUtils.reverse(trackPoints);
            }

            if (trackPoints != null && trackPoints.length > 1) {

                final int totalPoints = trackPoints.length;
                final int linePointCount;
                // Points per segment: one up to 100 points, otherwise total/100. A 450-point track
                // gets 4 points per segment, and the segments start at 0, 4, ..., 448.
                if (totalPoints > 100) {
                    linePointCount = Math.max(1, totalPoints / 100);
                } else {
                    linePointCount = 1;
                }

                // Each segment is stored at the index of its first point, so only every
                // linePointCount-th slot is filled and the rest stay null.
                Polyline[] polylines = new Polyline[totalPoints * linePointCount];

                for (int i = 0, idx; i < totalPoints; i = idx) {

                    idx = i + linePointCount;

                    // The range reaches one point past the segment, so neighboring pieces share a
                    // point and join up. Past the end of the array, copyOfRange pads with nulls,
                    // which the loop below skips.
                    MapGeoPosition[] segment = Arrays.copyOfRange(trackPoints, i, idx + 1);

                    if (segment.length > 0) {

                        List<GeoPoint> geoPoints = new ArrayList<>(segment.length);

                        for (MapGeoPosition point : segment) {
                            if (point != null && point.withCoordinates()) {
                                geoPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                            }
                        }

                        Polyline polyline = new Polyline();
                        polyline.setPoints(geoPoints);
                        polyline.getOutlinePaint().setStrokeWidth(track.getLineWidth());
                        polyline.getOutlinePaint().setColor(track.getColor(getContext()));
                        polyline.setInfoWindow(null);
                        polylines[i] = polyline;
                    }
                }

                if (polylines.length > 0) {

                    // Clearing the flag keeps further calls from starting a second animation of
                    // the same track.
                    this.trackDirty = false;

                    long delay = this.calculateMarkerScaleFactor(trackPoints.length, true);
                    TimeUnit unit = TimeUnit.MILLISECONDS;

                    // Ticks 1 to totalPoints add polylines[totalPoints - i], so the track is drawn
                    // from its last segment back to its first, and empty slots are skipped. Only
                    // the final tick passes the filter. One second later the finished track is
                    // recorded, replaced by a static order line, and its segments are removed.
                    // Ticks dropped under backpressure are not drawn.
                    this.pendingActions = Flowable.interval(delay, unit)
                            .take(totalPoints)
                            .map(OsmMapView::incrementTick)
                            .onBackpressureDrop()
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(i -> addAnimatedTrackSegment(totalPoints, polylines, i))
                            .filter(i -> i >= totalPoints)
                            .delay(1000L, unit)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(i -> onRouteTrackShown(track, i))
                            .subscribe(i -> onRouteTrackFinished(track, i),
                                    ErrorLogger.getInstance()::logError
                            );
                }
            }
        }
    }

    /**
     * Recording crewTrack stops showRouteTrack from animating again until it is cleared. A track
     * without route positions gets its balanced track set.
     */
    private void onRouteTrackShown(MapRouteDescriptor track, Long i) {
        this.crewTrack = track;
        MapGeoPosition[] positions = this.getRoutePositions(track);
        if (positions == null || positions.length == 0) {
            this.setBalancedTrack(track);
        }
    }

    /**
     * Makes the route track rebuildable, draws it as a single static order line, and removes the
     * animated segments, which also clears crewTrack.
     */
    private void onRouteTrackFinished(MapRouteDescriptor track, Long i) {
        this.trackDirty = true;
        this.showOrderLine(track);
        this.clearAnimatedTrack();
    }

    /**
     * The combined and arrival lines are always removed first. An animated track restarts from
     * scratch only when no animation loop is running: its segments, the bus route line and the
     * subscription are cleared, then the background line is drawn and the animation is started. A
     * non-animated track becomes the static source line.
     */
    private void showOldTrack(MapRouteDescriptor track) {
        this.removeCombinedLine();
        this.removeArrivalLine();

        if (track.isAnimated()) {

            if (this.animatedNeedsRedraw) {
                this.clearOldTrackLines();
                this.removeRouteLine();
                this.clearAnimatedSubscription();
                this.setBalancedTrack(track);
                this.showBalancedTrack(track);
                this.showAnimatedTrack(track);
            }

        } else {

            this.showSourceTrack(track);

        }
    }

    /**
     * Like showRouteTrack's animation, but the segments go to oldTrackLines and the animation
     * repeats. One second after the last segment, restartAnimatedTrack clears the segments and
     * runs it again, until clearAnimatedSubscription disposes the flow.
     */
    private void showAnimatedTrack(MapRouteDescriptor track) {

        if (track != null) {

            if (track.getBalancedPositions() == null) {
                this.setBalancedTrack(track);
            }

            MapGeoPosition[] trackPoints = this.getRoutePositions(track);

            if (trackPoints != null && trackPoints.length > 0) {

                if (mapView != null) {

                    // Set before the flow starts, so showOldTrack does not start a second loop
                    // over this one.
                    this.animatedNeedsRedraw = false;

                    final int totalPoints = trackPoints.length;
                    final int linePointCount;
                    if (totalPoints > 100) {
                        linePointCount = Math.max(1, totalPoints / 100);
                    } else {
                        linePointCount = 1;
                    }

                    Polyline[] polylines = new Polyline[totalPoints * linePointCount];

                    for (int i = 0, idx; i < totalPoints; i = idx) {

                        idx = i + linePointCount;

                        MapGeoPosition[] segment = Arrays.copyOfRange(trackPoints, i, idx + 1);

                        if (segment.length > 0) {

                            List<GeoPoint> geoPoints = new ArrayList<>(segment.length);

                            for (MapGeoPosition point : segment) {
                                if (point != null && point.withCoordinates()) {
                                    geoPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                                }
                            }

                            Polyline polyline = new Polyline();
                            polyline.setPoints(geoPoints);
                            polyline.getOutlinePaint().setStrokeWidth(track.getLineWidth());
                            polyline.getOutlinePaint().setColor(track.getColor(getContext()));
                            polyline.setInfoWindow(null);
                            polylines[i] = polyline;
                        }
                    }

                    if (polylines.length > 0) {

                        long delay = this.calculateMarkerScaleFactor(trackPoints.length, false);
                        TimeUnit unit = TimeUnit.MILLISECONDS;

                        this.animatedSubscription = Flowable.interval(delay, unit)
                                .take(totalPoints)
                                .map(OsmMapView::incrementCounter)
                                .onBackpressureDrop()
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnNext(i -> addOldTrackSegment(totalPoints, polylines, i))
                                .filter(i -> i >= totalPoints)
                                .delay(1000L, unit)
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnNext(i -> restartAnimatedTrack(track, i))
                                .subscribe(
                                        OsmMapView::logTick,
                                        ErrorLogger.getInstance()::logError
                                );
                    }
                }
            }
        }
    }

    /**
     * Called on the main thread at the end of each round; it removes the drawn segments and calls
     * showAnimatedTrack again, which replaces animatedSubscription with a new flow.
     */
    private void restartAnimatedTrack(MapRouteDescriptor track, Long i) {
        this.crewTrack = track;
        this.clearOldTrackLines();
        MapGeoPosition[] positions = this.getRoutePositions(track);
        if (positions == null || positions.length == 0) {
            this.setBalancedTrack(track);
        }
        this.showAnimatedTrack(track);
    }

    /**
     * Uses the same line and descriptor slot as showArrivalTrack, so either kind blocks the other
     * while arrivalTrack is set. Colors come from getColor. If the track has no points, nothing is
     * recorded and the next call tries again.
     */
    private void showCreatedTrack(MapRouteDescriptor track) {

        if (mapView != null && this.arrivalTrack == null) {

            MapGeoPosition[] trackPoints = track.getPositions();

            if (trackPoints != null && trackPoints.length > 0 && mapView != null) {

                List<GeoPoint> geoPoints = new ArrayList<>(trackPoints.length);

                for (MapGeoPosition point : trackPoints) {
                    if (point != null) {
                        geoPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                    }
                }

                this.arrivalTrackLine = new Polyline();
                this.arrivalTrackLine.setPoints(geoPoints);
                this.arrivalTrackLine.getOutlinePaint().setStrokeWidth(track.getLineWidth());
                this.arrivalTrackLine.getOutlinePaint().setColor(track.getColor(getContext()));
                this.arrivalTrackLine.setInfoWindow(null);

                try {
                    // A failed insert is ignored, but the track is still recorded below as drawn.
                    mapView.getOverlayManager().add(1, this.arrivalTrackLine);
                } catch (Exception ignored) {
                }

                this.arrivalTrack = track;
            }

            if (mapView != null && mapView.getOverlayManager() != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * Draws once, until removeCombinedLine clears combinedTrack, using the track's combined color
     * at overlay index 1.
     */
    private void showCombinedTrack(MapRouteDescriptor track) {

        if (mapView == null || this.combinedTrack != null) {
            return;
        }

        MapGeoPosition[] trackPoints = track.getPositions();

        if (trackPoints != null && trackPoints.length > 0 && mapView != null) {

            List<GeoPoint> geoPoints = new ArrayList<>(trackPoints.length);

            for (MapGeoPosition point : trackPoints) {
                if (point != null) {
                    geoPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                }
            }

            this.combinedTrackLine = new Polyline();
            this.combinedTrackLine.setPoints(geoPoints);
            this.combinedTrackLine.getOutlinePaint().setStrokeWidth(track.getLineWidth());
            this.combinedTrackLine.getOutlinePaint().setColor(track.getCombinedColor(getContext()));
            this.combinedTrackLine.setInfoWindow(null);

            try {
                mapView.getOverlayManager().add(1, this.combinedTrackLine);
            } catch (Exception ignored) {
            }

            this.combinedTrack = track;
        }

        if (mapView != null && mapView.getOverlayManager() != null) {
            mapView.invalidate();
        }
    }

    /**
     * Same as showCreatedTrack but colored with getArrivalColor.
     */
    private void showArrivalTrack(MapRouteDescriptor track) {
        if (mapView != null && this.arrivalTrack == null) {

            MapGeoPosition[] trackPoints = track.getPositions();

            if (trackPoints != null && trackPoints.length > 0 && mapView != null) {

                List<GeoPoint> geoPoints = new ArrayList<>(trackPoints.length);

                for (MapGeoPosition point : trackPoints) {
                    if (point != null) {
                        geoPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                    }
                }

                this.arrivalTrackLine = new Polyline();
                this.arrivalTrackLine.setPoints(geoPoints);
                this.arrivalTrackLine.getOutlinePaint().setStrokeWidth(track.getLineWidth());
                this.arrivalTrackLine.getOutlinePaint().setColor(track.getArrivalColor(getContext()));
                this.arrivalTrackLine.setInfoWindow(null);

                try {
                    mapView.getOverlayManager().add(1, this.arrivalTrackLine);
                } catch (Exception ignored) {
                }

                this.arrivalTrack = track;
            }

            if (mapView != null && mapView.getOverlayManager() != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * Inserted at index 4 without a try block, and it records the route id so updateOverlays can
     * see when a different route gets selected.
     */
    private void showBusRouteTrack(MapRouteDescriptor track) {
        if (mapView != null && this.routeToSourceTrack == null) {

            MapGeoPosition[] trackPoints = track.getPositions();

            if (trackPoints != null && trackPoints.length > 0 && mapView != null) {

                List<GeoPoint> geoPoints = new ArrayList<>(trackPoints.length);

                for (MapGeoPosition point : trackPoints) {
                    if (point != null) {
                        geoPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                    }
                }

                this.routeTrackLine = new Polyline();
                this.routeTrackLine.setPoints(geoPoints);
                this.routeTrackLine.getOutlinePaint().setStrokeWidth(track.getLineWidth());
                this.routeTrackLine.getOutlinePaint().setColor(track.getRouteColor());
                this.routeTrackLine.setInfoWindow(null);

                mapView.getOverlayManager().add(4, this.routeTrackLine);

                this.routeToSourceTrack = track;
                this.shownRouteId = track.getRouteId();
            }

            if (mapView != null && mapView.getOverlayManager() != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * Draws the full balanced track once in the animated-track background color, under the
     * segments that the animation adds later at index 1.
     */
    private void showBalancedTrack(MapRouteDescriptor track) {

        if (this.balancedTrackLine == null && track != null && mapView != null) {

            if (track.getBalancedPositions() == null) {
                this.setBalancedTrack(track);
            }

            MapGeoPosition[] trackPoints = this.getRoutePositions(track);

            if (trackPoints != null && trackPoints.length > 0) {

                List<GeoPoint> geoPoints = new ArrayList<>(trackPoints.length);

                for (MapGeoPosition point : trackPoints) {
                    if (point != null) {
                        geoPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                    }
                }

                this.balancedTrackLine = new Polyline();
                this.balancedTrackLine.setPoints(geoPoints);
                this.balancedTrackLine.getOutlinePaint().setStrokeWidth(track.getLineWidth());
                this.balancedTrackLine.getOutlinePaint().setColor(this.getAnimTrackBackgroundColor());
                this.balancedTrackLine.setInfoWindow(null);

                try {
                    this.mapView.getOverlayManager().add(1, this.balancedTrackLine);
                } catch (Exception ignored) {
                }
            }

            if (mapView.getOverlayManager() != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * Inserted at index 3. Any failure is logged and leaves releaseTrack null, so the next call
     * tries again.
     */
    private void showReleaseTrack(MapRouteDescriptor track) {
        if (this.mapView != null && this.releaseTrack == null) {

            try {
                MapGeoPosition[] trackPoints = track.getPositions();

                if (trackPoints != null && trackPoints.length > 0 && this.mapView != null) {

                    List<GeoPoint> geoPoints = new ArrayList<>(trackPoints.length);

                    for (MapGeoPosition point : trackPoints) {
                        if (point != null) {
                            geoPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                        }
                    }

                    this.releaseTrackLine = new Polyline();
                    this.releaseTrackLine.setPoints(geoPoints);
                    this.releaseTrackLine.getOutlinePaint().setStrokeWidth(track.getLineWidth());
                    this.releaseTrackLine.getOutlinePaint().setColor(track.getColor(this.getContext()));
                    this.releaseTrackLine.setInfoWindow(null);

                    this.mapView.getOverlayManager().add(3, this.releaseTrackLine);
                    this.releaseTrack = track;
                }

                if (this.mapView != null && this.mapView.getOverlayManager() != null) {
                    this.mapView.invalidate();
                }

            } catch (Exception e) {
                ErrorLogger.getInstance().logError(e);
            }
        }
    }

    /**
     * Static version of the crew track, inserted at index 1; it stays until updateOverlays finds
     * it stale or setMyLocationEnabled wipes the lines.
     */
    private void showSourceTrack(MapRouteDescriptor track) {
        if (mapView != null && sourceTrack == null) {
            try {

                MapGeoPosition[] trackPoints = track.getPositions();

                if (trackPoints != null && trackPoints.length > 0 && mapView != null) {

                    List<GeoPoint> geoPoints = new ArrayList<>(trackPoints.length);

                    for (MapGeoPosition point : trackPoints) {
                        if (point != null) {
                            geoPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                        }
                    }

                    this.sourceTrackLine = new Polyline();
                    this.sourceTrackLine.setPoints(geoPoints);
                    this.sourceTrackLine.getOutlinePaint().setStrokeWidth(track.getLineWidth());
                    this.sourceTrackLine.getOutlinePaint().setColor(track.getColor(this.getContext()));
                    this.sourceTrackLine.setInfoWindow(null);

                    this.mapView.getOverlayManager().add(1, this.sourceTrackLine);
                    this.sourceTrack = track;
                }

                if (mapView != null && mapView.getOverlayManager() != null) {
                    mapView.invalidate();
                }

            } catch (Exception e) {
                ErrorLogger.getInstance().logError(e);
            }
        }
    }

    /**
     * Same steps as removeAnimatedTrackLines. Clearing crewTrack lets showRouteTrack animate
     * again.
     */
    private void clearAnimatedTrack() {
        if (!this.animatedTrackLines.isEmpty() && this.mapView != null) {

            List overlays = this.mapView.getOverlayManager();

            if (overlays != null) {

                Iterator lines = this.animatedTrackLines.iterator();

                while (lines.hasNext()) {
                    Polyline polyline = (Polyline) lines.next();
                    if (polyline != null) {
                        overlays.remove(polyline);
                    }
                }
            }

            this.mapView.invalidate();
        }

        this.animatedTrackLines.clear();
        this.crewTrack = null;
    }

    private void removeAnimatedTrackLines() {
        if (!this.animatedTrackLines.isEmpty() && this.mapView != null) {

            List overlays = this.mapView.getOverlayManager();

            if (overlays != null) {

                Iterator lines = this.animatedTrackLines.iterator();

                while (lines.hasNext()) {
                    Polyline polyline = (Polyline) lines.next();
                    if (polyline != null) {
                        overlays.remove(polyline);
                    }
                }
            }

            this.mapView.invalidate();
        }

        this.animatedTrackLines.clear();
        this.crewTrack = null;
    }

    /**
     * Removes only the drawn segments. The animation flow keeps running and adds segments again
     * unless clearAnimatedSubscription is also called.
     */
    private void clearOldTrackLines() {
        if (!this.oldTrackLines.isEmpty() && this.mapView != null) {

            List overlays = this.mapView.getOverlayManager();

            if (overlays != null) {

                Iterator lines = this.oldTrackLines.iterator();

                while (lines.hasNext()) {
                    Polyline polyline = (Polyline) lines.next();
                    if (polyline != null) {
                        overlays.remove(polyline);
                    }
                }
            }

            this.mapView.invalidate();
        }

        this.oldTrackLines.clear();
    }

    /**
     * The reference is kept when the overlay list is null, so a later call can still remove the
     * line.
     */
    private void removeBalancedLine() {
        if (mapView != null && this.balancedTrackLine != null) {
            List overlays = mapView.getOverlayManager();
            if (overlays != null) {
                overlays.remove(this.balancedTrackLine);
                this.balancedTrackLine = null;
            }
        }
    }

    /**
     * routeToSourceTrack is cleared even when no line exists, which lets showBusRouteTrack draw
     * again.
     */
    private void removeRouteLine() {

        if (mapView != null) {

            List overlays = mapView.getOverlayManager();

            if (overlays != null && this.routeTrackLine != null) {

                overlays.remove(this.routeTrackLine);
                this.routeTrackLine = null;
            }

            this.routeToSourceTrack = null;
        }
    }

    private void removeCombinedLine() {

        if (mapView != null) {

            List overlays = mapView.getOverlayManager();

            if (overlays != null && this.combinedTrackLine != null) {

                overlays.remove(this.combinedTrackLine);
                this.combinedTrackLine = null;
            }

            this.combinedTrack = null;
        }
    }

    private void removeArrivalLine() {

        if (mapView != null) {

            List overlays = mapView.getOverlayManager();

            if (overlays != null && this.arrivalTrackLine != null) {

                overlays.remove(this.arrivalTrackLine);
                this.arrivalTrackLine = null;
            }

            this.arrivalTrack = null;
        }

    }

    /**
     * Setting trackDirty lets the next showRouteTrack build the animation again.
     */
    private void clearOrderAnimation() {

        if (this.pendingActions != null) {
            this.pendingActions.dispose();
            this.pendingActions = null;
        }

        this.trackDirty = true;
    }

    /**
     * Setting animatedNeedsRedraw lets the next showOldTrack restart the animated track.
     */
    private void clearAnimatedSubscription() {

        if (this.animatedSubscription != null) {
            this.animatedSubscription.dispose();
            this.animatedSubscription = null;
        }

        this.animatedNeedsRedraw = true;
    }

    /**
     * -1 makes the next pinch step record a new starting span and zoom, and a null anchor makes it
     * pick a new anchor.
     */
    private void resetZoomTarget() {
        this.startZoom = -1.0F;
        this.pendingCenter = null;
    }

    /**
     * The timer waits on the io scheduler and calls animateMarker on the main thread; even a delay
     * of 0 runs after the current call. The disposable is kept in animations.
     */
    private void scheduleMarkerShow(Marker marker, long delay) {

        Completable timer = Completable.timer(delay, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        Disposable disposable = timer.subscribe(() -> showNextPoint(marker), ErrorLogger.getInstance()::logError);
        this.animations.add(disposable);
    }

    private void showNextPoint(Marker marker) {
        this.animateMarker(marker);
    }

    /**
     * stopAnimation(false) halts the running camera animation where it is instead of jumping to
     * its target.
     */
    @Override
    public void updateMapView() {
        if (this.mapView != null) {
            this.mapView.getController().stopAnimation(false);
            this.cameraAnimating = false;
        }
    }

    /**
     * Cancels the follow-scroll loop. cameraAnimating is left as it is.
     */
    @Override
    public void hideMapOverlays() {
        if (this.scrollHandler != null && this.scrollRunnable != null) {
            this.scrollHandler.removeCallbacks(this.scrollRunnable);
            this.scrollHandler = null;
            this.scrollRunnable = null;
        }
    }

    /**
     * Runs on every animator frame. The interpolated LatLng is written into the key point and the
     * marker data, so an interrupted step resumes from where it stopped. The position is also
     * passed on as the assigned crew's location, and the overlay is moved.
     */
    private void onMarkerAnimated(KeyPoint current, MapMarker markerPoint, Marker gmsMarker, ValueAnimator animation) {

        Object value = animation.getAnimatedValue();

        if (value instanceof LatLng) {

            LatLng latLng = (LatLng) value;

            if (latLng != null) {

                if (current != null) {
                    current.setLatLng(latLng);
                }

                if (markerPoint != null) {

                    markerPoint.setCurrentKeyPoint(current);

                    if (current != null && current.getLatLng() != null) {
                        markerPoint.setLatLng(current.getLatLng());
                    }
                }

                onMarkerMoved(latLng.latitude, latLng.longitude);

                if (this.moveMarkerTo(gmsMarker, new GeoPoint(latLng.latitude, latLng.longitude))) {
                    this.mapView.invalidate();
                }
            }
        }
    }

    /**
     * One step of a marker's movement: from the current key point to the head of the queue, which
     * stays queued until it is reached. The icon is rebuilt on every step with the heading toward
     * the next point. A step whose two points coincide only snaps the marker and removes the point
     * from the queue.
     */
    private void animateMarker(Marker marker) {
        // Get current point
        KeyPoint current = this.nextKeyPoint(marker);
        if (current == null) return;
        // Get map point by Overlay
        MapMarker markerPoint = (MapMarker) this.markerPoints.get(marker);
        if (markerPoint == null) return;
        // Check current points queue
        Queue queue = markerPoint.getKeyPoints();
        if (queue.isEmpty()) return;
        // Get next point
        KeyPoint next = (KeyPoint) queue.peek();
        // Check next point
        if (next == null || !next.withCoordinates()) return;
        // get bearing
        float bearing = current.getValidRotation(next);
        // compute bitmap
        Bitmap bmp = this.createMarkerBitmap(DirectionProvider.getIconSource(), bearing == -1.0F ? (new GeoUtils()).getBearing(
                current.getLatLng(), next.getLatLng()) : bearing, markerPoint);
        if (this.isPinVisible(markerPoint) && markerPoint.getId().intValue() > 0) {
            Bitmap selectionBmp = this.getSelectionBitmap();
            if (selectionBmp != null) {
                bmp = BitmapUtils.mergeBitmaps(bmp, selectionBmp);
            }
        }
        MapMarker pinPoint = this.createPinInfo(markerPoint, bmp);
        // update icon
        MarkerCustomViewLayout markerView = this.createScaledCrewView(pinPoint, this.getMarkerScale(pinPoint));
        if (markerView != null) {
            Bitmap iconBmp = BitmapUtils.viewToBitmap(markerView);
            marker.setIcon(new BitmapDrawable(this.getResources(), iconBmp));
        }
        if (current.sameCoordinates(next)) {
            this.moveMarkerOnce(marker, pinPoint.getLatLng());
            queue.poll();
            return;
        }
        // A resumed step uses its remaining time (actualDuration), a new one its full duration,
        // and negative values become 0; a step stopped with 1200 ms left runs for 1200 ms.
        long duration = Math.max(0L, current.getActualDuration() != 0L ? current.getActualDuration() : current.getDuration());
        ValueAnimator animation = ValueAnimator.ofObject(new GeoUtils.LatLngEvaluator(), current.getLatLng(), next.getLatLng());

        if (current.sameCoordinates(next)) {
            // Static marker animation
            this.moveMarkerOnce(marker, current.getLatLng());
            if (pinPoint.getId().intValue() == 1) {
                ErrorLogger.getInstance().logEvent(OsmMapView.class, "MARKERS_ANIM", String.format(Locale.US, "static1 %1$s in %2$d ms", current.getLatLng().toString(), duration));
            }
            queue.poll();
            this.scheduleMarkerShow(marker, duration);
        } else {
            if (pinPoint.getId().intValue() == 1) {
                ErrorLogger.getInstance()
                        .logEvent(OsmMapView.class, "MARKERS_ANIM", String.format(Locale.US, "dynamic %1$s -> %2$s in %3$d ms %4$d point in queue", current.getLatLng().toString(), next.getLatLng().toString(), duration, queue.size()));
            }
            // The listener chains the next step on completion and saves the remaining time if the
            // step ends early; the animator is kept in animators until it ends.
            animation.setDuration(duration);
            animation.setInterpolator(MARKER_INTERPOLATOR);
            animation.addUpdateListener(this.createMarkerUpdateListener(marker, current, pinPoint));
            animation.addListener(this.createMarkerAnimListener(marker, current, next, duration, animation, pinPoint, queue));
            this.animators.add(animation);
            animation.start();
        }

    }

    /**
     * onAnimationEnd also runs after a cancel, so the elapsed time tells a finished step from a
     * stopped one. With a 3000 ms step that ends after 1000 ms, actualDuration becomes 2000 and
     * the current key point is kept for resuming. A finished step starts the next one if points
     * remain, otherwise the marker parks at next.
     */
    private Animator.AnimatorListener createMarkerAnimListener(Marker marker, KeyPoint current, KeyPoint next, long dur, ValueAnimator animation, MapMarker pinPoint, Queue queue) {
        return new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator va) {
                if (pinPoint.getId().intValue() == 1) {
                    ErrorLogger.getInstance().logEvent(OsmMapView.class, "MARKERS_ANIM", "animation start");
                }
                current.setStartTimestamp(System.currentTimeMillis());
                current.setActualDuration(0L);
            }

            @Override
            public void onAnimationEnd(Animator va) {
                long elapsedTime = System.currentTimeMillis() - current.getStartTimestamp();
                if (elapsedTime < dur) {
                    if (pinPoint.getId().intValue() == 1) {
                        ErrorLogger.getInstance().logEvent(OsmMapView.class, "MARKERS_ANIM", "animation canceled");
                    }
                    current.setActualDuration(Math.max(dur - elapsedTime, 0L));
                    pinPoint.setCurrentKeyPoint(current);
                } else {
                    if (pinPoint.getId().intValue() == 1) {
                        ErrorLogger.getInstance().logEvent(OsmMapView.class, "MARKERS_ANIM", "animation finished");
                    }
                    if (!queue.isEmpty()) {
                        // Clearing the current key point makes nextKeyPoint take the queue's head,
                        // which is the point just reached.
                        pinPoint.setCurrentKeyPoint((KeyPoint) null);
                        animateMarker(marker);
                    } else {
                        pinPoint.setCurrentKeyPoint(next);
                    }
                }

                animators.remove(animation);
            }

            @Override
            public void onAnimationCancel(Animator va) {
            }

            @Override
            public void onAnimationRepeat(Animator va) {
            }
        };
    }

    /**
     * Wipes everything when markers is null or focused is set. Otherwise stale markers and lines
     * are removed first, then each visible marker updates its existing overlay or gets a new one,
     * and each invisible route descriptor is drawn through showTrackMarker. The list is sorted in
     * place by DirectionProvider's comparator before the loop.
     */
    @Override
    protected void updateMarkers(List<MapMarker> markers, boolean focused) {
        ErrorLogger.getInstance().logEvent(OsmMapView.class, "MARKERS", "--------------");
        if (markers == null || focused) {
            this.setMyLocationEnabled(true);
        }
        if (this.mapView != null && markers != null) {
            StringBuilder addedMarkerIds = new StringBuilder();
            StringBuilder updatedMarkerIds = new StringBuilder();
            this.removeStaleMarkers(markers);
            this.updateOverlays();
            Collections.sort(markers, DirectionProvider.getMarkerComparator());
            int addedCount = 0;
            Calendar lastTime = null;
            int updatedCount = 0;

            for (MapMarker newMarker : markers) {
                if (newMarker != null && newMarker.isVisible()) {

                    Marker overlayMarker = this.findMarkerOverlay(newMarker);
                    if (overlayMarker != null && newMarker.getId().intValue() > 0) {
                        overlayMarker.setAlpha(this.getMarkerAlphaValue(newMarker));
                    }

                    if (overlayMarker == null) {
                        Marker marker = this.createMarkerOverlay(newMarker);
                        // A new negative-id marker created at 0,0 is placed at its latLng, or at
                        // its current key point when there is one.
                        if (marker != null && newMarker.getId().intValue() < 0 && marker.getPosition() != null && marker.getPosition()
                                .getLatitude() == 0.0D && marker.getPosition()
                                .getLongitude() == 0.0D && newMarker.getLatLng() != null) {

                            GeoPoint pos = new GeoPoint(newMarker.getLatLng().latitude, newMarker.getLatLng()
                                    .longitude);
                            if (newMarker.getCurrentKeyPoint() != null && newMarker.getCurrentKeyPoint()
                                    .getLatLng() != null) {
                                pos = new GeoPoint(newMarker.getCurrentKeyPoint().getLatLng().latitude,
                                        newMarker.getCurrentKeyPoint().getLatLng().longitude);
                            }
                            marker.setPosition(pos);
                        }

                        if (marker != null) {
                            List overlays = this.mapView.getOverlayManager();
                            if (overlays != null) {
                                // Index 5 requires the overlay list to hold at least five
                                // overlays, which the placeholders from addDefaultOverlays ensure.
                                overlays.add(5, marker);
                            }

                            this.markerPoints.put(marker, newMarker);

                            if (newMarker.getId().intValue() > 0) {
                                marker.setAlpha(this.getMarkerAlphaValue(newMarker));
                            }

                            // The first new marker starts at once. Each later one waits for the
                            // difference between the time of its first key point and that of the
                            // previously started marker, clamped at 0: times 10:00:00, 10:00:03
                            // and 10:00:02 give delays 0, 3000 and 0 ms. A first marker without
                            // key points does not set lastTime, so the next one also starts at
                            // once.
                            if (lastTime == null) {
                                this.scheduleMarkerShow(marker, 0L);
                                if (newMarker.getId().intValue() == 1) {
                                    ErrorLogger.getInstance().logEvent(OsmMapView.class, "MARKERS_ANIM", "launchAnimation 0");
                                }

                                KeyPoint currentPos = (KeyPoint) newMarker.getKeyPoints().peek();
                                if (currentPos != null) {
                                    lastTime = currentPos.getTimeInCalendarFormat();
                                }
                            } else {
                                KeyPoint pos = (KeyPoint) newMarker.getKeyPoints()
                                        .peek();
                                if (pos != null) {
                                    Calendar time = pos.getTimeInCalendarFormat();
                                    long dur = time.getTimeInMillis() - lastTime.getTimeInMillis();
                                    if (newMarker.getId().intValue() == 1) {
                                        ErrorLogger.getInstance().logEvent(OsmMapView.class, "MARKERS_ANIM", "launchAnimation 1");
                                    }
                                    this.scheduleMarkerShow(marker, Math.max(dur, 0L));
                                    lastTime = time;
                                }
                            }

                            addedMarkerIds.append(marker.getId())
                                    .append(",");
                            ++addedCount;
                        }
                        continue;
                    }

                    MarkerCustomViewLayout markerView;
                    // The icon is rebuilt only for overlays tracked in markerPoints: positive ids
                    // get the zoom-scaled crew view, others the plain marker view.
                    if (this.markerPoints.get(overlayMarker) != null) {
                        if (newMarker.getId().intValue() > 0) {
                            markerView = this.createScaledCrewView(newMarker, this.getMarkerScale(newMarker));
                        } else {
                            markerView = this.createMarkerView(newMarker, this.isOrderHistoryMarker(newMarker));
                        }

                        if (markerView != null) {
                            Bitmap iconBmp = BitmapUtils.viewToBitmap(markerView);
                            overlayMarker.setIcon(new BitmapDrawable(this.getResources(), iconBmp));
                        }
                    }

                    // The MapMarker stored for the overlay stays in markerPoints and receives the
                    // new key points and lastUpdate, so the new data drives the existing overlay.
                    this.copyMarkerInfo(overlayMarker, newMarker);
                    if (newMarker.getId().intValue() == 1) {
                        ErrorLogger.getInstance().logEvent(OsmMapView.class, "MARKERS_ANIM", "launchAnimation 2");
                    }
                    this.animateMarker(overlayMarker);

                    updatedMarkerIds.append(overlayMarker.getId())
                            .append(",");
                    ++updatedCount;
                    continue;
                }

                if (newMarker != null && !newMarker.isVisible() && newMarker instanceof MapRouteDescriptor) {
                    this.showTrackMarker((MapRouteDescriptor) newMarker);
                }
            }

            ErrorLogger.getInstance().logEvent(OsmMapView.class, "MARKERS", String.format(Locale.US, "Markers added (%1$d): %2$s", addedCount, MarkerIdLog.trimLastComma(addedMarkerIds.toString())));
            ErrorLogger.getInstance().logEvent(OsmMapView.class, "MARKERS", String.format(Locale.US, "Markers updated (%1$d): %2$s", updatedCount, MarkerIdLog.trimLastComma(updatedMarkerIds.toString())));
            if (this.mapView.getOverlays() != null) {
                ErrorLogger.getInstance().logEvent(OsmMapView.class, "MARKERS", String.format(Locale.US, "Overlay list size %1$d elements", this.mapView.getOverlays().size()));
            }

            // The id list must be collected before the counter is read
            String overlayIds = MarkerIdLog.collectMarkerIds(this.mapView);
            ErrorLogger.getInstance().logEvent(OsmMapView.class, "MARKERS", String.format(Locale.US, "Markers in overlay list (%1$d): %2$s", MarkerIdLog.idCount, overlayIds));
        }
    }

    /**
     * Checks each drawn line against the current order, or the preview track when there is no
     * order, and removes the ones that no longer match so a later showTrackMarker draws them
     * again. In the CHAT and DRIVER_LOCATION states every line is removed.
     */
    private void updateOverlays() {
        if (this.mapView != null && this.mapView.getOverlays() != null) {
            if (this.activeState != MarkersDisplayingType.CHAT && this.activeState != MarkersDisplayingType.DRIVER_LOCATION) {
                OrderFacade orderFacade = OrderFacade.getInstance();
                CreatedOrder order = orderFacade.getCurrentOrder();
                MapGeoPosition[] track;
                if (order != null) {
                    track = order.getTrack();
                } else {
                    track = orderFacade.getPreviewTrack();
                }
                boolean addressesChanged = order != null && order.isAddressesChanged();
                // Because && binds tighter than ||, only the track-change checks need
                // orderTrackLine and routeTrack to be set. The hide settings, a route to the
                // source address, PRE_SCREEN_CREWS and ORDER_EDIT clear the order line state even
                // when it is null.
                if (this.orderTrackLine != null && this.routeTrack != null
                        && (track == null || track.length == 0 || orderFacade.isTrackChanged(this.routeTrack.getPositions(), track)
                        || addressesChanged || isRouteRebuildRequired())
                        || (CrewTypeRepository.getInstance().hidesCrewTrack() || CrewTypeRepository.getInstance().hidesRouteToSource()
                        || CrewTypeRepository.getInstance().hidesOrderTrack() || order != null
                        && order.getRouteToSourceAddress() != null && order.getRouteToSourceAddress().length > 0)
                        || this.activeState == MarkersDisplayingType.PRE_SCREEN_CREWS
                        || this.activeState == MarkersDisplayingType.ORDER_EDIT) {
                    this.clearOrderAnimation();
                    this.clearAnimatedTrack();
                    this.mapView.getOverlays().remove(this.orderTrackLine);
                    this.routeTrack = null;
                    this.orderTrackLine = null;
                }

                MapGeoPosition[] routeToReleasePoint;
                if (order != null) {
                    routeToReleasePoint = order.getRouteToReleasePoint(false);
                } else {
                    routeToReleasePoint = null;
                }
                boolean releasePointChanged = order != null && order.isReleasePointChanged();
                // The release line goes when its route is missing or empty, the release point has
                // changed, or the route's points differ.
                if (this.releaseTrack != null && this.releaseTrackLine != null && (routeToReleasePoint == null
                        || routeToReleasePoint.length == 0 || releasePointChanged
                        || orderFacade.isTrackChanged(this.releaseTrack.getPositions(), routeToReleasePoint))) {
                    this.mapView.getOverlays().remove(this.releaseTrackLine);
                    this.releaseTrack = null;
                    this.releaseTrackLine = null;
                }

                MapGeoPosition[] routeToSourceAddress;
                if (order != null) {
                    routeToSourceAddress = order.getRouteToSourceAddress();
                } else {
                    routeToSourceAddress = null;
                }
                if (this.sourceTrack != null && this.sourceTrackLine != null && (routeToSourceAddress == null
                        || routeToSourceAddress.length == 0
                        || orderFacade.isTrackChanged(this.sourceTrack.getPositions(), routeToSourceAddress)
                        || this.activeState == MarkersDisplayingType.ORDER_EDIT
                        || this.activeState == MarkersDisplayingType.CHAT)) {
                    this.mapView.getOverlays().remove(this.sourceTrackLine);
                    this.sourceTrack = null;
                    this.sourceTrackLine = null;
                }

                if (order != null) {
                    // The crew track stays only while the route to the source address is shown and unchanged
                    boolean keepCrewTrack = OrderFacade.getInstance().isRouteToSourceEnabled()
                            && order.getRouteToSourceAddress() != null
                            && order.getRouteToSourceAddress().length != 0
                            && this.crewTrack != null
                            && !orderFacade.isTrackChanged(this.crewTrack.getPositions(), order.getRouteToSourceAddress());
                    if (!keepCrewTrack) {
                        this.clearOldTrackLines();
                        this.clearAnimatedSubscription();
                        this.removeBalancedLine();
                        this.crewTrack = null;
                    }
                } else if (this.crewTrack != null && (track == null || track.length == 0
                        || orderFacade.isTrackChanged(this.crewTrack.getPositions(), track))) {
                    this.clearOldTrackLines();
                    this.clearAnimatedSubscription();
                    this.removeBalancedLine();
                    this.crewTrack = null;
                }

                if (this.routeToSourceTrack != null && this.routeTrackLine != null) {
                    Route route = RouteManager.getInstance().getSelectedRoute();
                    long routeId = route != null ? route.getId() : 0L;
                    // The bus route line goes when route mode is off, the state is not
                    // STOPS_BUSES_ADDRESSES, or the selected route (id 0 when none) is not the one
                    // drawn.
                    if (this.routeToSourceTrack != null && (!RouteManager.getInstance().isRouteMode()
                            || this.activeState != MarkersDisplayingType.STOPS_BUSES_ADDRESSES
                            || routeId != this.shownRouteId)) {
                        this.removeRouteLine();
                    }
                }

                // For an order that is part of a combined order, the combined line stays only in
                // ORDERED_CREW_AND_DEPARTURE_ADDRESS with an unchanged track. Otherwise it goes
                // when the order can be combined but is not yet, or the state is different.
                if (this.combinedTrack != null && this.combinedTrackLine != null && order != null && order.isPartOfCombined()
                        && (this.activeState != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                        || orderFacade.isTrackChanged(this.combinedTrack.getPositions(), order.getRouteToCombinedComboTrack()))) {
                    this.removeCombinedLine();
                } else if (this.combinedTrack != null && this.combinedTrackLine != null && order != null
                        && (order.isCanBeCombined() && !order.isPartOfCombined()
                        || this.activeState != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS)) {
                    this.removeCombinedLine();
                }

                // The arrival line stays only in ORDERED_CREW_AND_ARRIVAL_ADDRESS with an
                // unchanged route to the destination; the else branch repeats the state test.
                if (this.arrivalTrack != null && this.arrivalTrackLine != null && order != null
                        && (this.activeState != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS
                        || orderFacade.isTrackChanged(this.arrivalTrack.getPositions(), order.getRouteToDestAddress()))) {
                    this.removeArrivalLine();
                } else if (this.arrivalTrack != null && this.arrivalTrackLine != null && order != null
                        && this.activeState != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                    this.removeArrivalLine();
                }
            } else {
                this.clearOrderAnimation();
                this.clearAnimatedTrack();
                this.mapView.getOverlays().remove(this.orderTrackLine);
                this.routeTrack = null;
                this.orderTrackLine = null;
                this.mapView.getOverlays().remove(this.releaseTrackLine);
                this.releaseTrack = null;
                this.releaseTrackLine = null;
                this.mapView.getOverlays().remove(this.sourceTrackLine);
                this.sourceTrack = null;
                this.sourceTrackLine = null;
                this.clearOldTrackLines();
                this.clearAnimatedSubscription();
                this.removeBalancedLine();
                this.crewTrack = null;
                this.removeRouteLine();
                this.removeCombinedLine();
                this.removeArrivalLine();
            }
        }
    }

    /**
     * Drops a pulsing pin on the departure address of the current order, or of the special
     * transport order when there is none. Each call adds one more pin at index 4, and each pin
     * removes itself when its 6-second pulse ends.
     */
    @Override
    protected void refreshOverlays() {
        if (this.mapView != null) {
            CreatedOrder order = OrderFacade.getInstance().getCurrentOrder();
            JaldaToOrder jaldaToOrder = JaldaToOrderManager.getInstance().getOrder();
            if (order != null) {
                AddressAfterCreating address = order.getDepartureAddress();
                // An address without coordinates is resolved on a new AddressAfterCreating built
                // from it, not on the order's own address object.
                if (address != null && !address.withCoordinates()) {
                    address = new AddressAfterCreating(address);
                    this.resolveAddressCoordinates(address);
                }
                if (address != null && address.withCoordinates()) {
                    this.currentPosition = new MapGeoPosition(address.getLatitude(), address.getLongitude());
                    GeoPoint pos = new GeoPoint(address.getLatitude(), address.getLongitude());
                    // The ground width is measured only once; 0 means not measured yet.
                    if (this.screenWidthMeters == 0) {
                        this.screenWidthMeters = (int) this.getScreenWidthInMeters();
                    }

                    MapStateOverlay pinOverlay = this.createPinOverlay(this.createMarkerDrawable(this.selectedCrewGroup, 10), pos);
                    this.pinOverlays.add(pinOverlay);
                    if (this.mapView.getOverlayManager() != null) {
                        this.mapView.getOverlayManager().add(4, pinOverlay);
                    }

                    this.mapView.invalidate();
                    if (pinOverlay != null) {
                        this.animatePinDrop(pinOverlay);
                    }
                }
            } else if (jaldaToOrder != null) {
                AddressAfterCreating from = jaldaToOrder.getDepartureAddress();
                if (from != null && !from.withCoordinates()) {
                    from = new AddressAfterCreating(from);
                    this.resolveAddressCoordinates(from);
                }
                if (from != null && from.withCoordinates()) {
                    this.currentPosition = new MapGeoPosition(from.getLatitude(), from.getLongitude());
                    GeoPoint pos = new GeoPoint(from.getLatitude(), from.getLongitude());
                    if (this.screenWidthMeters == 0) {
                        this.screenWidthMeters = (int) this.getScreenWidthInMeters();
                    }

                    MapStateOverlay pinOverlay = this.createPinOverlay(this.createMarkerDrawable(this.selectedCrewGroup, 10), pos);
                    this.pinOverlays.add(pinOverlay);
                    if (this.mapView.getOverlayManager() != null) {
                        this.mapView.getOverlayManager().add(4, pinOverlay);
                    }

                    this.mapView.invalidate();
                    if (pinOverlay != null) {
                        this.animatePinDrop(pinOverlay);
                    }
                }
            }
        }
    }

    /**
     * A flat pin with no info window, anchored at its center so it grows around the address point.
     */
    private MapStateOverlay createPinOverlay(Drawable drawable, GeoPoint pos) {
        if (this.mapView != null) {
            MapStateOverlay pinOverlay = new MapStateOverlay(this.mapView);
            pinOverlay.setInfoWindow(null);
            pinOverlay.setFlat(true);
            pinOverlay.setIcon(drawable);
            pinOverlay.setPosition(pos);
            pinOverlay.setAnchor(0.5F, 0.5F);

            return pinOverlay;
        }

        return null;
    }

    /**
     * Tints round_marker with the given color and renders it into a size-by-size bitmap. Returns
     * null when the drawable or the tint is missing.
     */
    private Drawable createMarkerDrawable(int color, int size) {
        Drawable drawable = ContextCompat.getDrawable(this.getContext(), R.drawable.round_marker);
        if (drawable != null) {
            drawable = BitmapUtils.tintDrawable(drawable, color);
            if (drawable != null) {
                Bitmap iconBmp = BitmapUtils.drawableToBitmap(drawable, size, size);
                return new BitmapDrawable(this.getResources(), iconBmp);
            }
        }

        return null;
    }

    /**
     * Sets the map to the maximum zoom from GpsSettings.
     */
    @Override
    public void onZoomChanged() {
        if (this.mapView != null) {
            float currentZoom = GpsSettings.getInstance().getMaxZoom();
            this.mapView.getController().setZoom(currentZoom);
        }
    }

    /**
     * Finds the overlay already showing this marker. Positive ids and special crew markers match
     * by id. Any other marker matches any negative-id overlay whose stored data has the same
     * location, whatever that overlay's id. Overlays with an empty or non-numeric id never match.
     */
    private Marker findMarkerOverlay(MapMarker markerPoint) {
        if (markerPoint != null &&
                this.mapView != null &&
                this.mapView.getOverlays() != null) {
            // The unmodifiable wrapper is only a read-only view, and the loop still reads the live
            // overlay list.
            Iterator overlayIterator = Collections.unmodifiableList(this.mapView.getOverlays())
                    .iterator();
            while (overlayIterator.hasNext()) {
                Object overlay = overlayIterator.next();
                if (overlay instanceof Marker) {
                    Marker overlayMarker = (Marker) overlay;
                    if (!TextUtils.isEmpty(overlayMarker.getId())) {
                        try {
                            int id = Integer.parseInt(overlayMarker.getId());
                            MapMarker oldMarkerPoint = (MapMarker) this.markerPoints.get(overlayMarker);
                            if (id > 0) {
                                if (markerPoint.getId() != null && markerPoint.getId()
                                        .equals(id)) {
                                    return overlayMarker;
                                }
                            } else if (id < 0) {
                                if (this.isSpecialCrewMarker(markerPoint)) {
                                    if (markerPoint.getId() != null && markerPoint.getId()
                                            .equals(id)) {
                                        return overlayMarker;
                                    }
                                } else {
                                    if (id == -102) {
                                        if (oldMarkerPoint != null && GeoUtils.sameLocation(markerPoint.getLatLng(),
                                                oldMarkerPoint.getLatLng())) {
                                            return overlayMarker;
                                        }

                                        continue;
                                    }

                                    LatLng pos = markerPoint.getLatLng();
                                    if (oldMarkerPoint != null && GeoUtils.sameLocation(pos, oldMarkerPoint.getLatLng())) {
                                        return overlayMarker;
                                    }
                                }
                            }
                        } catch (NumberFormatException e) {
                            ErrorLogger.getInstance().logError(e);
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns whether the marker was moved, so the caller knows whether to redraw the map.
     */
    private boolean moveMarkerTo(Marker marker, GeoPoint position) {
        if (marker != null && position != null && this.mapView != null) {
            marker.setPosition(position);
            return true;
        } else {
            return false;
        }
    }

    private void moveMarkerOnce(Marker marker, LatLng position) {
        if (marker != null && position != null && this.moveMarkerTo(marker, new GeoPoint(position.latitude, position.longitude))) {
            View map = this.mapView;
            if (map != null) {
                map.invalidate();
            }
        }
    }

    /**
     * Updates the MapMarker stored for the overlay with the new data only when the two are
     * different objects.
     */
    private void copyMarkerInfo(Marker overlayMarker, MapMarker newMkr) {
        MapMarker oldMarker = (MapMarker) this.markerPoints.get(overlayMarker);
        if (oldMarker != null && oldMarker != newMkr) {
            oldMarker.setKeyPoints(newMkr.getKeyPoints());
            oldMarker.setLastUpdate(newMkr.getLastUpdate());
        }

    }

    /**
     * Creates an overlay with no info window and with the marker id as a string, parsed back to
     * int elsewhere, plus a tap handler and an icon. Returns null without a map or repository, or
     * when anything throws.
     */
    private Marker createMarkerOverlay(MapMarker markerPoint) {
        if (markerPoint != null) {
            try {

                if (this.mapView != null &&
                        this.mapView.getRepository() != null) {

                    Marker marker = new Marker(this.mapView);
                    marker.setInfoWindow(null);
                    marker.setFlat(true);

                    if (markerPoint.getId() != null) {
                        marker.setId(markerPoint.getId().toString());
                        marker.setOnMarkerClickListener((tappedMarker, view) -> OsmMapView.this.onMarkerTap(marker, markerPoint, tappedMarker, view));
                    }

                    marker.setIcon(this.createMarkerIcon(markerPoint));

                    // A current-location crew's vertical anchor moves with the zoom through
                    // getRatio: at zoom 16 the ratio is about -0.043, giving 0.457, or 0.157 when
                    // compact. Selected crews hang from the bottom center, stop and special
                    // markers at three quarters, and the rest are centered.
                    if (this.isCurrentLocationCrew(markerPoint)) {
                        if (markerPoint.isCompact()) {
                            marker.setAnchor(0.505F, this.getRatio() + 0.2F);
                        } else {
                            marker.setAnchor(0.505F, this.getRatio() + 0.5F);
                        }
                    } else if (this.isSelectedCrew(markerPoint)) {
                        marker.setAnchor(0.5F, 1.0F);
                    } else if (this.isStopMarker(markerPoint)) {
                        marker.setAnchor(0.5F, 0.75F);
                    } else if (this.isSpecialCrewMarker(markerPoint)) {
                        marker.setAnchor(0.5F, 0.75F);
                    } else {
                        marker.setAnchor(0.5F, 0.5F);
                    }

                    return marker;
                }

            } catch (Throwable err) {
                ErrorLogger.getInstance().logError(err);
            }
        }
        return null;
    }

    /**
     * Positive ids scale with the zoom truncated to a whole level; every other marker stays at
     * SCALE_100.
     */
    private AbstractMapView.MapScale getMarkerScale(MapMarker markerPoint) {
        if (this.mapView != null && markerPoint != null && markerPoint.getId().intValue() > 0) {
            return super.getScaleForZoom((int) this.mapView.getZoomLevelDouble());
        }
        return AbstractMapView.MapScale.SCALE_100;
    }

    /**
     * Positive ids get the zoom-scaled crew view and others the marker view with the order-history
     * flag, rendered into a bitmap drawable.
     */
    private Drawable createMarkerIcon(MapMarker markerPoint) {
        Bitmap iconBmp = BitmapUtils.viewToBitmap(markerPoint.getId().intValue() > 0 ? this.createScaledCrewView(markerPoint, this.getMarkerScale(markerPoint)) : this.createMarkerView(markerPoint, this.isOrderHistoryMarker(markerPoint)));
        return new BitmapDrawable(this.getResources(), iconBmp);
    }

    /**
     * Always returns true. The marker is emitted unless crewMarker.isInfoWindowShown() holds; the
     * markers have no info window, so every tap is emitted.
     */
    private boolean onMarkerTap(Marker crewMarker, MapMarker markerPoint, Marker overlayMarker, MapView view) {
        if (!crewMarker.isInfoWindowShown()) {
            this.eventSubject.onNext(markerPoint);
        }

        return true;
    }

    /**
     * Over 6 seconds the pin's color moves from selectedCrewGroup to routeStyle with an
     * accelerating curve, while its radius grows by 2 px on every frame, so the final size depends
     * on the frame rate. At 60 updates per second it ends near 730 px. End and cancel both remove
     * the pin. A pin without an icon is not animated and stays until onTrackRefreshed.
     */
    public void animatePinDrop(final MapStateOverlay overlay) {
        Drawable drawable = overlay.getIcon();
        overlay.setRadius(10);
        if (drawable != null) {
            final ValueAnimator animator = new ValueAnimator();
            animator.setInterpolator(new AccelerateInterpolator());
            animator.setIntValues(selectedCrewGroup, routeStyle);
            animator.setEvaluator(pulseEvaluator);
            animator.addUpdateListener(animation -> OsmMapView.this.onPinPulse(overlay, animation));
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator pinAnimator) {
                    pinOverlays.remove(overlay);
                    if (mapView != null && mapView.getOverlayManager() != null) {
                        mapView.getOverlayManager().remove(overlay);
                    }

                    OsmMapView.this.invalidate();
                    super.onAnimationCancel(pinAnimator);
                }

                @Override
                public void onAnimationEnd(Animator pinAnimator) {
                    pinOverlays.remove(overlay);
                    if (mapView != null && mapView.getOverlayManager() != null) {
                        mapView.getOverlayManager().remove(overlay);
                    }

                    OsmMapView.this.invalidate();
                    super.onAnimationEnd(pinAnimator);
                }
            });
            animator.setDuration(6000L);
            animator.start();
        }

    }

    /**
     * Redraws the pin bitmap at the new radius and color on every frame, at 0.75 alpha.
     */
    private void onPinPulse(final MapStateOverlay overlay, ValueAnimator animation) {
        int color = (Integer) animation.getAnimatedValue();
        overlay.setRadius(overlay.getRadius() + 2);
        Drawable circleBmp = this.createMarkerDrawable(color, overlay.getRadius());
        overlay.setIcon(circleBmp);
        overlay.setAlpha(0.75F);
        if (this.mapView != null) {
            this.mapView.invalidate();
        }

    }

    /**
     * The geographic point under the last touch event, or null without a touch or a map.
     */
    private LatLng getClickPoint() {
        if (this.touchEvent != null) {
            Point point = new Point();
            point.x = (int) this.touchEvent.getX();
            point.y = (int) this.touchEvent.getY();
            if (this.mapView != null) {
                IGeoPoint geoPoint = this.mapView.getProjection().fromPixels(point.x, point.y);
                if (geoPoint != null) {
                    return new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
                }
            }
        }

        return null;
    }

    /**
     * log10(zoom) multiplied by zoom/450, negated up to zoom 20 and reduced by 10% above it. Zoom
     * 16 gives about -0.043, zoom 21 about 0.056.
     */
    private float getRatio() {
        float ratio = (float) Math.log10(this.getCurrentMapZoom()) * (this.getCurrentMapZoom() / 450.0F);
        if (this.getCurrentMapZoom() > 20.0F) {
            ratio *= 0.9F;
        } else {
            ratio = -ratio;
        }
        return ratio;
    }

    /**
     * One zoom-loop pass: centers on trackCenter, moved for the bottom padding, at currentZoom.
     * The zoom loop calls it only when trackCenter is set.
     */
    private void applyZoomCenter() {
        if (mapView != null) {
            MapGeoPosition position = new MapGeoPosition(this.trackCenter.latitude, this.trackCenter.longitude);
            this.showDestinationMarker(position);
            GeoPoint geoPoint = new GeoPoint(position.getLatitude(), position.getLongitude());
            mapView.getController().setCenter(geoPoint);
            mapView.getController().setZoom(currentZoom);
            ErrorLogger.getInstance().logEvent(OsmMapView.class, "MAP_ZOOM", zoomStatusMessage(this.currentZoom));
        }
    }

    /**
     * Describes the pass for the log: zoom in for stamp -1, zoom out for 1, zoom ok otherwise,
     * with the center to six decimals.
     */
    private String zoomStatusMessage(double currentZoom) {
        if (savedStamp == -1) {
            return String.format(Locale.ENGLISH, "zoom in %1$.2f center lat. %2$.6f center lon. %3$.6f",
                    currentZoom,
                    trackCenter.latitude,
                    trackCenter.longitude);
        } else if (savedStamp == 1) {
            return String.format(
                    Locale.ENGLISH,
                    "zoom out %1$.2f center lat. %2$.6f center lon. %3$.6f",
                    currentZoom,
                    trackCenter.latitude,
                    trackCenter.longitude);
        } else {
            return "zoom ok";
        }
    }

    /**
     * Draws the static order line once, until routeTrack is cleared, and only from API 26. A
     * failed insert is ignored but the track is still recorded.
     */
    private void showOrderLine(MapRouteDescriptor track) {
        if (this.mapView != null && this.routeTrack == null && this.isAtLeastOrderLine()) {
            MapGeoPosition[] trackPoints = track.getPositions();
            if (trackPoints != null && trackPoints.length > 0 && this.mapView != null) {
                List<GeoPoint> trackPointsList = new ArrayList<>(trackPoints.length);
                for (MapGeoPosition trackPoint : trackPoints) {
                    if (trackPoint != null) {
                        trackPointsList.add(new GeoPoint(trackPoint.getLatitude(),
                                trackPoint.getLongitude()));
                    }
                }
                this.orderTrackLine = new Polyline();
                this.orderTrackLine.setPoints(trackPointsList);
                this.orderTrackLine.getOutlinePaint().setStrokeWidth(track.getLineWidth());
                this.orderTrackLine.getOutlinePaint().setColor(track.getColor(this.getContext()));
                this.orderTrackLine.setInfoWindow(null);
                try {
                    this.mapView.getOverlayManager().add(1, this.orderTrackLine);
                } catch (Exception ignored) {
                }
                this.routeTrack = track;
            }
            if (this.mapView != null && this.mapView.getOverlayManager() != null) {
                this.mapView.invalidate();
            }
        }
    }

    /**
     * Subscriber of the repeating track animation; each round's work is done in
     * restartAnimatedTrack.
     */
    private static void logTick(Long i) {
    }

    /**
     * Turns the 0-based interval ticks into 1 to totalPoints, so totalPoints - i runs from the
     * last array index down to 0.
     */
    private static Long incrementTick(Long i) {
        return i + 1L;
    }

    private static Long incrementCounter(Long i) {
        return i + 1L;
    }

    /**
     * Called on every tick. With 450 points and segments of 4, tick 2 adds polylines[448]; the
     * ticks that land on empty slots add nothing. mapView is used without a check.
     */
    private void addOldTrackSegment(int totalPoints, Polyline[] polylines, Long i) {
        Polyline polyline = polylines[totalPoints - i.intValue()];
        if (polyline != null && this.mapView.getOverlayManager() != null) {
            try {
                this.mapView.getOverlayManager().add(1, polyline);
            } catch (Exception ignored) {
            }
            this.mapView.invalidate();
            this.oldTrackLines.add(polyline);
        }
    }

    /**
     * The order-track counterpart of addOldTrackSegment, recording segments in animatedTrackLines
     * instead.
     */
    private void addAnimatedTrackSegment(int totalPoints, Polyline[] polylines, Long i) {
        Polyline polyline = polylines[totalPoints - i.intValue()];
        if (polyline != null && this.mapView.getOverlayManager() != null) {
            try {
                this.mapView.getOverlayManager().add(1, polyline);
            } catch (Exception ignored) {
            }
            this.mapView.invalidate();
            this.animatedTrackLines.add(polyline);
        }
    }

    /**
     * Reloads lastMapZoom and tests whether the zoom moved strictly across 14: 13.5 to 15 counts,
     * 14.0 to 15 does not.
     */
    private boolean zoomCrossesThreshold() {
        this.lastMapZoom = (float) this.mapView.getZoomLevelDouble();
        return this.previousZoom < 14.0F && this.lastMapZoom > 14.0F || this.previousZoom > 14.0F && this.lastMapZoom < 14.0F;
    }

    private ValueAnimator.AnimatorUpdateListener createMarkerUpdateListener(final Marker marker, KeyPoint current, MapMarker markerPoint) {
        return (ValueAnimator animation) -> OsmMapView.this.onMarkerAnimated(current, markerPoint, marker, animation);
    }

    /**
     * Returns the point the next step starts from, or null when the marker should not move.
     * Negative ids are first snapped to their latLng. With more than one queued point, a saved
     * current key point is resumed, otherwise the queue's head is taken. With one or none,
     * positive ids snap to their latLng and no step starts.
     */
    private KeyPoint nextKeyPoint(Marker marker) {
        if (marker == null) return null;
        MapMarker markerPoint = (MapMarker) this.markerPoints.get(marker);
        if (markerPoint == null) return null;
        if (markerPoint.getId() == null) return null;

        if (markerPoint.getId().intValue() < 0) {
            this.moveMarkerOnce(marker, markerPoint.getLatLng());
        }

        Queue currentPoints = markerPoint.getKeyPoints();
        if (currentPoints.size() > 1) {
            KeyPoint point = markerPoint.getCurrentKeyPoint();
            return point != null && point.withCoordinates() ? point : (KeyPoint) currentPoints.poll();
        } else {

            if (markerPoint.getId().intValue() > 0) {
                this.moveMarkerOnce(marker, markerPoint.getLatLng());
                if (markerPoint.getId().intValue() == 1) {
                    ErrorLogger.getInstance()
                            .logEvent(OsmMapView.class, "MARKERS_ANIM", String.format("static0 %s", markerPoint.getLatLng()
                                    .toString()));
                }
            }
        }
        return null;
    }

    /**
     * Collects the marker overlays to remove and removes them only after the loop, so the overlay
     * list is not changed while it is iterated. Positive ids go when their position or busy state
     * no longer matches, or when their order-history flag differs from previousOrderHistory.
     * Negative ids follow the state rules in the switch, and ids not listed there stay.
     */
    private void removeStaleMarkers(List<MapMarker> newMarkers) {
        List markersToRemove = new ArrayList();
        StringBuilder removedMarkers = new StringBuilder();
        if (newMarkers != null) {
            if (this.mapView != null && this.mapView.getOverlays() != null) {
                Iterator overlayIterator =
                        Collections.unmodifiableList(this.mapView.getOverlays())
                                .iterator();

                while (overlayIterator.hasNext()) {
                    Object overlay = overlayIterator.next();
                    if (!(overlay instanceof Marker)) {
                        continue;
                    }
                    Marker gmsMarker = (Marker) overlay;
                    if (TextUtils.isEmpty(gmsMarker.getId())) {
                        continue;
                    }

                    try {
                        MapMarker previousMarkerPoint = (MapMarker) this.markerPoints.get(gmsMarker);
                        int id = Integer.parseInt(gmsMarker.getId());
                        MapMarker markerPoint;
                        // A current-location crew is looked up by its crew id, since its overlay
                        // id is not the crew number.
                        if (previousMarkerPoint != null && this.isCurrentLocationCrew(previousMarkerPoint)) {
                            markerPoint = this.findMarkerByIdOrCoordinates(previousMarkerPoint.getCrewId(), newMarkers);
                        } else {
                            markerPoint = this.findMarkerByIdOrCoordinates(id, newMarkers);
                        }

                        if (id > 0 && !this.isSameMarkerPosition(newMarkers, id, gmsMarker, previousMarkerPoint)) {
                            markersToRemove.add(gmsMarker);
                            continue;
                        }

                        if (id > 0) {
                            boolean isOrderHistory = this.isOrderHistoryMarker(previousMarkerPoint);
                            if (this.previousOrderHistory != isOrderHistory) {
                                markersToRemove.add(gmsMarker);
                            }
                            continue;
                        }

                        if (id < 0) {

                            // A current-location crew's overlay goes when its position no longer
                            // matches, or when isSameMarker holds for the old and new data.
                            if (this.isCurrentLocationCrew(previousMarkerPoint) &&
                                    (!this.isSameMarkerPosition(newMarkers, id, gmsMarker, previousMarkerPoint) ||
                                            this.isSameMarker(previousMarkerPoint, markerPoint))) {

                                markersToRemove.add(gmsMarker);
                                continue;
                            }

                            switch (id) {
                                case -110:
                                    if (this.activeState != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS &&
                                            this.activeState != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS &&
                                            this.activeState != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {

                                        markersToRemove.add(gmsMarker);
                                        continue;
                                    }
                                    if (!isSameStamp(previousMarkerPoint, markerPoint)) {
                                        markersToRemove.add(gmsMarker);
                                    }
                                    continue;
                                case -108:
                                    if (this.activeState == MarkersDisplayingType.STOPS_BUSES_ADDRESSES
                                            && this.containsCrewWithSameId(newMarkers, previousMarkerPoint)) {
                                        continue;
                                    }
                                    markersToRemove.add(gmsMarker);
                                    continue;
                                case -105:
                                    // The debug reset flag is cleared by the first -105 marker it
                                    // removes, so a single request removes one such marker.
                                    if (DebugSettings.getInstance().isMarkersResetRequested()) {
                                        DebugSettings.getInstance().setMarkersResetRequested(false);
                                        markersToRemove.add(gmsMarker);
                                        continue;
                                    }
                                    if (previousMarkerPoint != null && !this.isNotBusCrew(previousMarkerPoint.getStopId(), previousMarkerPoint.getRouteNumber())) {
                                        markersToRemove.add(gmsMarker);
                                    }
                                    continue;
                                case -103: {
                                    if (this.activeState != MarkersDisplayingType.MAIN_SCREEN_CREWS &&
                                            this.activeState != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS &&
                                            this.activeState != MarkersDisplayingType.RIPPLE_ANIMATION &&
                                            this.activeState != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS &&
                                            this.activeState != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {

                                        markersToRemove.add(gmsMarker);
                                        continue;
                                    }
                                    if (!isSameStamp(previousMarkerPoint, markerPoint)) {
                                        markersToRemove.add(gmsMarker);
                                    }
                                    boolean isOrderHistory = this.isOrderHistoryMarker(previousMarkerPoint);
                                    if (this.previousOrderHistory != isOrderHistory) {
                                        markersToRemove.add(gmsMarker);
                                    }
                                    continue;
                                }
                                case -102:
                                    if (!this.containsCrewWithSameId(newMarkers, previousMarkerPoint)) {
                                        markersToRemove.add(gmsMarker);
                                        continue;
                                    }
                                    if (previousMarkerPoint != null && markerPoint != null && !GeoUtils.sameLocation(markerPoint.getLatLng(), previousMarkerPoint.getLatLng())) {
                                        markersToRemove.add(gmsMarker);
                                    }
                                    continue;
                                case -101: {
                                    if (this.activeState == MarkersDisplayingType.MAIN_SCREEN_CREWS) {
                                        if (!this.isSameStamp(previousMarkerPoint, markerPoint)) {
                                            markersToRemove.add(gmsMarker);
                                        }
                                        continue;
                                    }
                                    if (this.activeState == MarkersDisplayingType.PRE_SCREEN_CREWS) {
                                        markersToRemove.add(gmsMarker);
                                        continue;
                                    }
                                    if (this.activeState != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS &&
                                            this.activeState != MarkersDisplayingType.RIPPLE_ANIMATION &&
                                            this.activeState != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS &&
                                            this.activeState != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {

                                        markersToRemove.add(gmsMarker);
                                        continue;
                                    }
                                    if (!isSameStamp(previousMarkerPoint, markerPoint)) {
                                        markersToRemove.add(gmsMarker);
                                    }
                                    boolean isOrderHistory = this.isOrderHistoryMarker(previousMarkerPoint);
                                    if (this.previousOrderHistory != isOrderHistory) {
                                        markersToRemove.add(gmsMarker);
                                    }
                                    continue;
                                }
                                case -100: {
                                    // A -100 marker can be listed twice in this case; the removal
                                    // loop simply finds nothing the second time.
                                    if (this.activeState == MarkersDisplayingType.SPECIAL_TRANSPORT_CREW_IN_WORK && !this.isJaldaToCrewVisible()) {
                                        markersToRemove.add(gmsMarker);
                                    } else if (markerPoint != null &&
                                            previousMarkerPoint != null &&
                                            previousMarkerPoint.getStatus() != markerPoint.getStatus()) {

                                        markersToRemove.add(gmsMarker);
                                    }

                                    if (!isSameStamp(previousMarkerPoint, markerPoint)) {
                                        markersToRemove.add(gmsMarker);
                                        continue;
                                    }
                                    if (this.activeState == MarkersDisplayingType.MAIN_SCREEN_CREWS) {
                                        Integer markerPointTagId = this.getMarkerTagId(markerPoint);
                                        Integer previousMarkerPointTagId = this.getMarkerTagId(previousMarkerPoint);
                                        if (markerPointTagId != null &&
                                                previousMarkerPointTagId != null &&
                                                markerPointTagId.equals(previousMarkerPointTagId)) {
                                            continue;
                                        }
                                        markersToRemove.add(gmsMarker);
                                        continue;
                                    }
                                    // In states outside this list a -100 marker stays after the
                                    // checks above.
                                    if (this.activeState != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS &&
                                            this.activeState != MarkersDisplayingType.RIPPLE_ANIMATION &&
                                            this.activeState != MarkersDisplayingType.SPECIAL_TRANSPORT_RIPPLE_ANIMATION &&
                                            this.activeState != MarkersDisplayingType.SPECIAL_TRANSPORT_CREW_ASSIGNED &&
                                            this.activeState != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS &&
                                            this.activeState != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                        continue;
                                    }
                                    if (!isSameStamp(previousMarkerPoint, markerPoint)) {
                                        markersToRemove.add(gmsMarker);
                                    }
                                    boolean isOrderHistory = this.isOrderHistoryMarker(previousMarkerPoint);
                                    if (this.previousOrderHistory != isOrderHistory) {
                                        markersToRemove.add(gmsMarker);
                                    }
                                    continue;
                                }
                                case -99:
                                    if (this.activeState == MarkersDisplayingType.CHAT && this.containsCrewWithSameId(newMarkers, previousMarkerPoint)) {
                                        continue;
                                    }
                                    markersToRemove.add(gmsMarker);
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    } catch (NumberFormatException e) {
                        ErrorLogger.getInstance().logError(e);
                    }
                }
            }

            // Removed overlays are also dropped from markerPoints, so their animations stop
            // finding their data.
            for (Object markerToRemove : markersToRemove) {
                Marker gmsMarker = (Marker) markerToRemove;
                if (this.mapView.getOverlays() != null) {
                    this.mapView.getOverlays()
                            .remove(gmsMarker);
                    this.markerPoints.remove(gmsMarker);
                    removedMarkers.append(gmsMarker.getId())
                            .append(",");
                }
            }

            ErrorLogger.getInstance().logEvent(OsmMapView.class, "MARKERS", String.format(Locale.US, "Markers removed (%1$d): %2$s", markersToRemove.size(), MarkerIdLog.trimLastComma(removedMarkers.toString())));
        }
    }

    /**
     * Finds the new marker with the same id: no match returns false. With a match, it returns
     * false when the busy state changed, and for tracked markers it compares positions rounded to
     * 5 decimals (55.123456 becomes 55.12346). Both checks run only when the new latitude and
     * longitude are above 0; in every other case the match returns true.
     */
    private boolean isSameMarkerPosition(List markers, int id, Marker marker, MapMarker markerPoint) {
        if (markers != null && marker != null && marker.getPosition() != null && markerPoint != null) {
            LatLng position = new LatLng(NumberUtils.round(marker.getPosition().getLatitude(), 5),
                    NumberUtils.round(marker.getPosition().getLongitude(), 5));
            for (MapMarker candidate : (List<MapMarker>) markers) {
                if (candidate != null && candidate.getId() != null && candidate.getId().equals(id)) {
                    if (candidate.getLatLng() != null && candidate.getLatLng().latitude > 0.0 && candidate.getLatLng().longitude > 0.0) {
                        if (candidate.isBusy() && !markerPoint.isBusy() || !candidate.isBusy() && markerPoint.isBusy()) {
                            return false;
                        }
                        if (candidate.isTracked()) {
                            return new LatLng(NumberUtils.round(candidate.getLatLng().latitude, 5),
                                    NumberUtils.round(candidate.getLatLng().longitude, 5)).equals(position);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tests whether adding delta keeps the zoom within the custom limits, or else within the map's
     * own limits: at 17.95 with a maximum of 18, a delta of 0.1 is refused.
     */
    private boolean canZoomBy(float delta) {
        boolean result = false;
        if (this.mapView != null) {
            if (GpsSettings.getInstance().isCustomZoomEnabled()) {
                float minZoom = GpsSettings.getInstance().getMinZoom();
                float maxZoom = GpsSettings.getInstance().getMaxZoom();
                float targetZoom = (float) this.mapView.getZoomLevelDouble() + delta;
                return targetZoom >= minZoom && targetZoom <= maxZoom;
            }
            float minZoom = (float) this.mapView.getMinZoomLevel();
            float maxZoom = (float) this.mapView.getMaxZoomLevel();
            float targetZoom = (float) this.mapView.getZoomLevelDouble() + delta;
            if (targetZoom >= minZoom && targetZoom <= maxZoom) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Logarithm base π of value/base: a span going from 200 to 220 gives ln 1.1 / ln π ≈ 0.083
     * zoom.
     */
    private float logBaseOf(float value, float base) {
        return (float) (Math.log(value / base) / Math.log(Math.PI));
    }

    /**
     * Replaces any running double-tap zoom with ticks every 5 ms after a 100 ms delay, handled on
     * the main thread. The start zoom is recorded even when point is null, in which case no flow
     * starts and autoCenter stays false.
     */
    private void animateToPoint(LatLng point, float targetZoom, boolean byTouch) {
        if (this.zoomSubscription != null && !this.zoomSubscription.isDisposed()) {
            this.zoomSubscription.dispose();
        }
        if (this.mapView != null) {
            this.zoomAtAnimationStart = this.mapView.getZoomLevelDouble();
        }
        if (point == null) {
            return;
        }
        this.zoomSubscription = Flowable.interval(100L, 5L, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> stepZoomToPoint(targetZoom, point, byTouch, tick));
    }

    /**
     * Each tick raises the zoom by 0.02, capped at the target, and moves the center so the point
     * stays under the finger or the pin; the offset is computed for a zoom 0.01 above the current
     * one. From zoom 12 it stops past 13.5, about 75 ticks or 375 ms. When it stops, the flow is
     * disposed and autoCenter is turned back on.
     */
    private void stepZoomToPoint(float targetZoom, LatLng point, boolean byTouch, Long tick) {
        if (this.mapView != null && this.mapView.getZoomLevelDouble() < this.zoomAtAnimationStart * 1.125) {
            double nextZoom = this.mapView.getZoomLevelDouble() + 0.02F;
            double target = targetZoom;
            if (nextZoom < target) {
                double zoom = (float) this.mapView.getZoomLevelDouble() + 0.01F;
                MapGeoPosition position = new MapGeoPosition();
                position.setLatitude(point.latitude);
                position.setLongitude(point.longitude);
                MapGeoPosition offsetPosition;
                if (byTouch) {
                    offsetPosition = this.offsetPositionByTouch(position, (float) zoom - 0.0027F);
                } else {
                    offsetPosition = this.offsetPositionForPin(position, zoom - 0.0027F, false);
                }
                GeoPoint geoPoint = new GeoPoint(offsetPosition.getLatitude(), offsetPosition.getLongitude());
                double stepZoom = this.mapView.getZoomLevelDouble() + 0.02F;
                this.mapView.getController().setCenter(geoPoint);
                this.mapView.getController().setZoom((float) Math.min(stepZoom, target));
                return;
            }
        }
        if (this.mapView != null) {
            this.zoomSubscription.dispose();
            this.autoCenter = true;
        }
    }

    /**
     * Builds the marker id lists for the MARKERS log. idCount is static and shared, and it is set
     * by the last collectMarkerIds call.
     */
    private abstract static class MarkerIdLog {

        private static int idCount;

        /**
         * Lists every Marker overlay's id, with NO ID for empty ones, and counts only the markers
         * that have an id.
         */
        private static String collectMarkerIds(MapView map) {

            idCount = 0;

            if (map == null) {
                return "";

            } else {

                StringBuilder markerIds = new StringBuilder();

                if (map.getOverlayManager() != null) {

                    Iterator overlayIterator = Collections.unmodifiableList(map.getOverlayManager())
                            .iterator();

                    while (overlayIterator.hasNext()) {
                        Object overlay = overlayIterator.next();
                        if (overlay instanceof Marker) {

                            Marker gmsMarker = (Marker) overlay;

                            if (TextUtils.isEmpty(gmsMarker.getId())) {

                                markerIds.append("NO ID")
                                        .append(",");

                            } else {

                                idCount++;
                                markerIds.append(gmsMarker.getId())
                                        .append(",");
                            }
                        }
                    }

                    return trimLastComma(markerIds.toString());

                } else {

                    return "";
                }
            }
        }

        /**
         * Drops the last character, the trailing comma: "3,5," becomes "3,5".
         */
        private static String trimLastComma(String markers) {
            if (TextUtils.isEmpty(markers)) {
                return "";
            } else {
                return markers.substring(0, markers.length() - 1);
            }
        }
    }

    /** The map is not repeated beside or above itself. */
    private void setupMapControls() {
        if (this.mapView != null) {
            this.mapView.setHorizontalMapRepetitionEnabled(false);
            this.mapView.setVerticalMapRepetitionEnabled(false);
        }
    }

    /**
     * The flag is passed straight to getAddressLatLng; the result is null when there is no address
     * pin.
     */
    private LatLng findPinLatLng(boolean isFavoriteMode) {
        return getAddressLatLng(isFavoriteMode);
    }

    /**
     * Address selection needs a listener that allows it.
     */
    private boolean isAddressSelectionEnabled() {
        return this.listener != null && this.listener.canSelectAddress();
    }

    /** Markers are dimmed only while a crew is assigned. */
    private boolean isAlphaModeEnabled() {
        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
        return activeOrder != null && activeOrder.getAssignedCrew() != null;
    }

    private boolean isSearchingCrew() {
        return canShowOrdersFilter();
    }

    private boolean isCameraMoved() {
        return this.cameraMoved;
    }

    /**
     * Following is allowed only while autoCenter is on; centerOnPosition2 and the double-tap zoom
     * turn it off while they run.
     */
    private boolean isCameraFollowAllowed() {
        return this.autoCenter;
    }

    /**
     * The follow loop stops zooming out once the user has touched the map.
     */
    private boolean isZoomOutAllowed() {
        return !this.userInteracted;
    }

    /**
     * Auto zoom needs the feature flag on and not suppressed.
     */
    private boolean isAutoZoomAllowed() {
        return FeatureFlags.getInstance().isAutoZoomEnabled() && !FeatureFlags.getInstance().isAutoZoomSuppressed();
    }

    /** Crossing zoom 14 changes the marker sizes: the markers are drawn again. */
    private void refreshMarkersForZoom() {
        this.needsFit = true;
        this.updateForScreen();
    }

    /**
     * Each animation frame's position is passed on as the assigned crew's location.
     */
    private void onMarkerMoved(double latitude, double longitude) {
        setAssignedCrewLocation(latitude, longitude);
    }

    /**
     * The selection bitmap is added only for selected crews.
     */
    private boolean isPinVisible(MapMarker marker) {
        return isSelectedCrew(marker);
    }

    private MapMarker createPinInfo(MapMarker marker, Bitmap bitmap) {
        return addBitmapView(marker, bitmap);
    }

    private boolean isRouteRebuildRequired() {
        return canShowOrdersFilter();
    }

    /**
     * The static order line is drawn only from API 26 (Android O).
     */
    private boolean isAtLeastOrderLine() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O;
    }

    private MapMarker findMarkerByIdOrCoordinates(Integer id, List<MapMarker> markers) {
        return findCrewByNumber(id, markers);
    }

    /** A stop marker stays while its stop is still on the routes. */
    private boolean isNotBusCrew(long stopId, String routeNumber) {
        return RouteManager.getInstance().findStopById(stopId) != null;
    }

    private boolean isJaldaToCrewVisible() {
        return isCrewInWorkVisible();
    }

    /**
     * Besides the base reset, the map is turned back to north up.
     */
    @Override
    public void resetRotation() {
        super.resetRotation();
        if (this.mapView != null) {
            this.mapView.setMapOrientation(0);
        }
    }

    /**
     * After the base clear, every overlay tracked in markerPoints is removed from the map and the
     * map is emptied.
     */
    @Override
    protected void clearMarkers() {
        super.clearMarkers();
        if (this.mapView != null) {
            for (Object marker : this.markerPoints.keySet()) {
                this.mapView.getOverlays().remove(marker);
            }
            this.mapView.invalidate();
        }
        this.markerPoints.clear();
    }

    /**
     * Removes only the animated segments of both kinds, which also clears crewTrack; static lines
     * and running animation flows stay.
     */
    @Override
    protected void clearRouteLines() {
        clearOldTrackLines();
        clearAnimatedTrack();
    }
}
