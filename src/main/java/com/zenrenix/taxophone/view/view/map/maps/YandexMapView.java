/*
 * Implements the map widget on MapKit: it owns the MapView and a stack of object collections. It
 * turns MapMarker lists into placemarks that glide along queued key points, and draws order, crew,
 * stops, arrival and combined routes as polylines. updateMarkers is the main entry: it prunes
 * stale placemarks, clears routes that no longer match the current order, then adds or animates
 * each marker and hands route descriptors to dispatchOrderTrack by id. Camera moves come from
 * moveCameraTo, centerOnPosition2, animateCameraTo and double tap, which share the autoCenter and
 * geocodingLocked flags, and finished camera updates feed geocodeSubject. initMapSubscriptions
 * must run before anything that reads mapView or the collections, and onPause nulls mapView so
 * later calls fall through their null checks.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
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
import com.zenrenix.taxophone.view.view.MarkerCustomViewLayout;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.ScreenRect;
import com.yandex.mapkit.geometry.BoundingBoxHelper;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.LinearRing;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polygon;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.CircleMapObject;
import com.yandex.mapkit.map.GestureFocusPointMode;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.MapWindow;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolygonMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import crews.CrewRepository;
import app.settings.CrewTypeRepository;
import debug.DebugSettings;
import app.theme.DirectionProvider;
import app.geo.FeatureFlags;
import gps.GpsSettings;
import logging.ErrorLogger;
import markers.MapMarker;
import app.favorite.model.MapRouteDescriptor;
import app.favorite.model.MarkersDisplayingType;
import app.order.OrderFacade;
import io.reactivex.rxjava3.core.Flowable;
import routes.RouteManager;
import app.melmeza.JaldaToOrderManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Map view on top of Yandex MapKit. Lines, circles and markers live in separate
 * MapObjectCollections stacked by z-index. placemarkData maps each placemark to the
 * MapMarker it was built from.
 */
public class YandexMapView extends AbstractMapView {

    // The descriptors of the single routes drawn; each also marks its route as drawn.
    private MapRouteDescriptor sourceTrack;
    /**
     * Set by both drawArrivalRoute and drawDestinationRoute, which draw into the same
     * arrivalCollection. Once either has drawn, both return early until clearArrivalRoute nulls
     * this field.
     */
    private MapRouteDescriptor destinationTrack;
    /**
     * Guards drawCrewRoute, which draws into crewTrackCollection; updateMapRoutes nulls it
     * together with clearCrewRoute when the order's route to the release point changes, empties or
     * disappears.
     */
    private MapRouteDescriptor releaseTrack;
    /**
     * Guards drawCombinedRoute; clearCombinedRoute nulls it before emptying combinedCollection.
     */
    private MapRouteDescriptor combinedTrack;
    /**
     * Route id recorded by drawStopsRoute. updateMapRoutes clears the stops route when the
     * selected route's id differs from it, and a missing selected route counts as id 0.
     */
    private long lastRouteId;
    /** While set, the next track update rebuilds the animated tracks. */
    private boolean needsRedraw = true;
    /**
     * drawOrderTrack starts a new order-track animation only while this is true; cancelTrackTask
     * and startTrackLoad set it back to true.
     */
    private boolean tracksReady = true;
    /** Detail state of the last placemark drawn; a marker whose state differs is rebuilt. */
    private boolean lastDetailState;
    /**
     * Handler and task of the 100 ms gesture reset posted on ACTION_DOWN; disableMapGestures
     * cancels the task and nulls both when a second finger lands before it fires.
     */
    private Handler gestureHandler;
    private Runnable gestureResetTask;
    /**
     * Read on ACTION_MOVE: while true, each move updates the gesture focus point.
     * enableMapGestures and ACTION_UP/ACTION_CANCEL set it to true.
     */
    private boolean scrollGestureEnabled = true;
    /**
     * Interval subscription started by centerOnPosition2 to step the zoom; a new call disposes the
     * previous one, and moveCameraStep disposes it when the target zoom is reached or the map
     * window is gone.
     */
    private io.reactivex.rxjava3.disposables.Disposable currentPositionTask;
    private float initialZoom;
    /** The accuracy circle starts with the fill colour and fades out to the fade colour. */
    private final int fillColor = 0x401E88E5;
    /**
     * Same RGB as fillColor, with alpha 0x00 instead of 0x40, so the fade animator only changes
     * transparency.
     */
    private final int fadeColor = 0x001E88E5;

    /**
     * Center and initial geometry shared by every ripple circle that refreshOverlays adds. They
     * come from the first departure address seen and stay until onTrackRefreshed nulls them, so
     * later ripples start at the same point even if the address moves.
     */
    private Point circleCenter;
    private Circle circleGeometry;
    /**
     * Null until initMapSubscriptions finds it in the inflated layout, and null again after
     * onPause; nearly every method checks it before touching the map.
     */
    private MapView mapView;
    /**
     * All collections are created by initMapCollections with z-index 1 (overlay) up to 12
     * (circles). A higher z-index draws on top, so ripple circles cover placemarks and placemarks
     * cover every route line.
     */
    private MapObjectCollection overlayCollection;
    private MapObjectCollection routeCollection;
    private MapObjectCollection secondaryTrackCollection;
    private MapObjectCollection circleCollection;
    private MapObjectCollection placemarkCollection;
    private MapObjectCollection crewTrackCollection;
    private MapObjectCollection crewRouteCollection;
    private MapObjectCollection balancedTrackCollection;
    private MapObjectCollection activeTrackCollection;
    private MapObjectCollection stopsCollection;
    private MapObjectCollection combinedCollection;
    private MapObjectCollection arrivalCollection;

    /**
     * Keeps drawBalancedTrack to one background polyline per track; clearBalancedTrack resets it.
     */
    private boolean balancedTrackDrawn;

    /**
     * Target of the last moveCameraToPosition; updateMapView jumps back to it while geocoding is
     * still locked.
     */
    private Point lastPoint;

    /**
     * Starts with the entries of the crew repository's marker cache; the HashMap copy constructor
     * takes the mappings, so later puts and removes here do not change that cache map.
     */
    private HashMap placemarkData = new HashMap<>(CrewRepository.getInstance().getMarkersCache());

    /**
     * A copy-on-write list, so onTrackRefreshed and the fade listener can remove circles while
     * another loop walks it.
     */
    private final CopyOnWriteArrayList animatedCircles = new CopyOnWriteArrayList();

    /**
     * Maps each tap listener to the session it reports. It is created in initCameraListener, so
     * addMarker must not run before that. removeStaleMarkers looks listeners up here by session id
     * to drop them.
     */
    private HashMap tapListeners;

    /**
     * Kept as a field so stopMapView can remove the exact instance that initCameraListener added.
     */
    private CameraListener cameraListener;

    /**
     * The loading overlay polygon while shown; null when hidden, which lets setLoadingState build
     * it only once.
     */
    private PolygonMapObject overlayPolygon;

    private final LinearInterpolator linearInterpolator = new LinearInterpolator();

    private final static Animation crewsAnimation = new Animation(Animation.Type.SMOOTH, 0.0005f);
    /**
     * Two-second linear camera animation used by moveCameraToPosition and repeated by
     * onCameraMoveFinished.
     */
    private final Animation linearAnimation = new Animation(Animation.Type.LINEAR, 2f);

    private final static Animation defaultAnimation = new Animation(Animation.Type.SMOOTH, 0.0075f);

    public YandexMapView(Context context) {
        super(context);
    }

    @Override
    protected void setLoadingState(boolean isShow) {
        // The ring spans ±89.3 latitude and just under ±180 longitude with no holes, so the
        // semi-transparent fill covers nearly the whole map. The polygon is built once and reused
        // until the hidden state removes it.
        if (isShow) {
            if (overlayPolygon == null) {
                final List<Point> pointList = new ArrayList<>();
                pointList.add(new Point(-89.3, 179.9999));
                pointList.add(new Point(89.3, 179.9999));
                pointList.add(new Point(89.3, -179.9999));
                pointList.add(new Point(-89.3, -179.9999));

                LinearRing ring = new LinearRing(pointList);
                List<LinearRing> holes = new ArrayList<>();
                Polygon polygon = new Polygon(ring, holes);
                overlayPolygon = overlayCollection.addPolygon(polygon);
                overlayPolygon.setStrokeWidth(0.0f);
                overlayPolygon.setFillColor(ContextCompat.getColor(getContext(), R.color.yandex_map_semi_transparent_layer));
            }
        } else {
            // Only a still valid polygon is removed; the field is then nulled so the next show
            // builds a new one.
            if ((overlayPolygon != null) && (overlayPolygon.isValid())) {
                overlayCollection.remove(overlayPolygon);
                overlayPolygon = null;
            }
        }
    }

    @Override
    public void onPause() {
        // Teardown order: ripple circles, animated and balanced tracks with their stream, stops
        // route, the order-track stream and segments. Only then are the camera listener and map
        // view stopped.
        onTrackRefreshed();

        clearActiveTrack();

        clearBalancedTrack();

        cancelRouteTask();

        clearStopsRoute();

        cancelTrackTask();

        clearTrackState();

        stopMapView();

        MapKitFactory.getInstance().onStop();
        // setMyLocationEnabled(true) also removes every placemark and tap listener and clears the
        // remaining route collections and track references.
        setMyLocationEnabled(true);

        resetTrackRefs();

        clearArrivalRoute();
        clearCombinedRoute();

        super.onPause();

        // With mapView null, every method that checks it does nothing until initMapSubscriptions
        // inflates and finds a map view again.
        this.mapView = null;
    }

    protected void initCameraListener() {
        tapListeners = new HashMap();

        // The lambda only forwards to onCameraPosition; it lives in a field so the same instance
        // can be removed later.
        cameraListener = (map, cameraPosition, cameraUpdateReason, finished) ->
                onCameraPosition(map, cameraPosition, cameraUpdateReason, finished);

        if (mapView != null) {
            mapView.getMapWindow().getMap().addCameraListener(cameraListener);
        }

        // Collections are created here, after the listener, so callers of initCameraListener also
        // get fresh collections. tapListeners was reset above, so any listeners kept from earlier
        // placemarks are forgotten.
        initMapCollections();
    }

    /**
     * Moves without animation to the initial position at the default zoom, with azimuth and tilt
     * 0; nothing happens until an initial position and a map view exist.
     */
    protected void moveToInitialPosition() {
        if ((mapInitialPosition != null) && (mapView != null)) {
            initialZoom = GpsSettings.getInstance().getDefaultZoom();

            CameraPosition cameraPosition = new CameraPosition(mapInitialPosition.getPoint(), GpsSettings.getInstance().getDefaultZoom(), 0.0f, 0.0f);
            mapView.getMapWindow().getMap().move(cameraPosition);
        }
    }

    /**
     * Syncs placemarks and routes with a new list of markers and route descriptors. Stale
     * placemarks and routes go first, then each placemark is reused or created and its animation
     * started, and each descriptor is drawn through dispatchOrderTrack.
     */
    @Override
    protected void updateMarkers(List list, boolean clear) {

        // A null list or the clear flag removes every placemark first; with a null list nothing
        // else happens.
        if ((list == null) || (clear)) {
            clearAllMarkers();
        }

        if (mapView != null && list != null) {

            // Stale placemarks are removed before routes are checked and before the loop, so
            // findMarkerFor below only finds placemarks that may be reused.
            removeStaleMarkers(list);

            updateMapRoutes();

            // The caller's list is sorted in place with the comparator from DirectionProvider, so
            // its order changes.
            Collections.sort(list, DirectionProvider.getMarkersComparator());

            // Holds the time of the first queued key point of the previous newly added marker.
            // Each new marker's start is delayed by the gap to it: first points at t and t + 1500
            // ms give delays 0 and 1500 ms, and an earlier time gives 0.
            Calendar lastAnimTime = null;

            for (Object object: list) {
                if (object == null) {
                    continue;
                }

                // Every non-null element is cast to MapMarker here, before the route check below,
                // so route descriptors in the list must also be MapMarker instances.
                if (((MapMarker) object).isPlacemark()) {
                    LatLng point = ((MapMarker) object).getPosition();

                    MapMarker animationSession = (MapMarker) object;

                    PlacemarkMapObject marker = findMarkerFor(animationSession);

                    // Opacity is refreshed only for crew markers (positive id), also when the
                    // placemark is reused.
                    if (marker != null) {
                        if (animationSession.getId() > 0) {
                            marker.setOpacity(getMarkerOpacity(animationSession));
                        }
                    }

                    // Overwritten for each placemark, so after the loop it holds the detail state
                    // of the last one; the next removeStaleMarkers compares against that value.
                    lastDetailState = isOrderHistoryDetailMarker(animationSession);

                    if ((marker == null)) {
                        marker = addMarker(animationSession, new Point(point.latitude, point.longitude));

                        if (animationSession.getId() > 0) {
                            marker.setOpacity(getMarkerOpacity(animationSession));
                        }

                        // The first new marker starts at once and its first key point time becomes
                        // the reference. If its queue is empty, the reference stays null and the
                        // next new marker also starts at once.
                        if (lastAnimTime == null) {
                            scheduleMarkerAnimation(marker, 0L);
                            KeyPoint first = (KeyPoint) animationSession.getPointsQueue().peek();
                            if (first != null) {
                                lastAnimTime = first.getTimeInCalendarFormat();
                            }
                        }
                        else {
                            KeyPoint first = (KeyPoint) animationSession.getPointsQueue().peek();
                            if (first != null) {
                                Calendar currentAnimTime = first.getTimeInCalendarFormat();
                                scheduleMarkerAnimation(marker, Math.max(currentAnimTime.getTimeInMillis() - lastAnimTime.getTimeInMillis(), 0L));
                                lastAnimTime = currentAnimTime;
                            }
                        }
                    }
                    else {
                        // When the icon set has changed, a reused placemark gets a new icon and
                        // anchor built from the new session; the old session must still be
                        // registered for this to happen.
                        if (OrderFacade.getInstance().isMarkerIconsChanged()) {
                            MapMarker oldAnimationSession = (MapMarker) placemarkData.get(marker);

                            if (oldAnimationSession != null) {
                                final MarkerCustomViewLayout customView;
                                if (animationSession.getId() > 0) {
                                    customView = createScaledCrewView(animationSession, getMapScale(animationSession));
                                } else {
                                    customView = createMarkerView(animationSession, isOrderHistoryDetailMarker(animationSession));
                                }

                                if (customView != null) {
                                    marker.setIcon(toImageProvider(customView));

                                    if (isCustomMarker(animationSession)) {
                                        if (animationSession.isCompact()) {
                                            marker.setIconStyle(new IconStyle().setAnchor(new PointF(0.502f, 0.1f)));
                                        } else {
                                            marker.setIconStyle(new IconStyle().setAnchor(new PointF(0.502f, 0.25f)));
                                        }
                                    }
                                }
                            }
                        }

                        // Animated markers (non-zero id) keep their old session object, which
                        // takes the new queue in copyMarkerData before the animation restarts; id
                        // 0 just jumps to the new position.
                        if (animationSession.getId() != 0) {
                            copyMarkerData(marker, animationSession);
                            updateMarkerAnimation(marker);
                        } else {
                            updateMarkerGeometry(marker, new Point(point.latitude, point.longitude));
                        }
                    }

                    if (animationSession.getId() == 1) {
                        ErrorLogger.getInstance().logDebug(YandexMapView.class, "MARKERS_ANIM", animationSession.getPointsQueue().toString());
                    }
                }
                else if (object instanceof MapRouteDescriptor) {
                    final MapRouteDescriptor track = (MapRouteDescriptor) object;

                    // Route descriptors are dispatched in list order, after the sort, so their
                    // drawing interleaves with the placemark updates.
                    dispatchOrderTrack(track);
                }
            }
        }
    }

    @Override
    public void refreshOverlays() {
        if (mapView != null) {
            CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
            JaldaToOrder2 jaldaToOrder2 = JaldaToOrderManager.getInstance().getCurrentOrder();

            // The created order wins over the special-transport order; both branches do the same
            // work for their departure address.
            if (createdOrder != null) {
                AddressAfterCreating departureAddress = createdOrder.getDepartureAddress();

                if (departureAddress != null) {
                    // An address without coordinates is not filled in place: a new
                    // AddressAfterCreating built from it gets the coordinates, and nothing is
                    // drawn if it still has none.
                    if (!departureAddress.withCoordinates()) {
                        departureAddress = new AddressAfterCreating(departureAddress);
                        fillCoordinates(departureAddress);
                    }

                    if (departureAddress.withCoordinates()) {
                        currentPosition = new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude());

                        // The end radius is the ground distance across 380 px on the top screen
                        // row, so the ripple grows wider when zoomed out.
                        final float endRadius = getScreenWidthInMeters(); //Максимальный радиус

                        if (circleCenter == null) {
                            circleCenter = new Point(departureAddress.getLatitude(), departureAddress.getLongitude());
                        }

                        if (circleGeometry == null) {
                            circleGeometry = new Circle(circleCenter, 0f);
                        }

                        // Each call adds a new circle of radius 0 at the shared center. The radius
                        // grows for 7000 ms while the fill fades for 5500 ms, and the end of the
                        // fade removes the circle, so the last 1500 ms of radius frames find an
                        // invalid object and are skipped.
                        final CircleMapObject circleMapObject = circleCollection.addCircle(circleGeometry);

                        circleMapObject.setStrokeWidth(0f);
                        circleMapObject.setFillColor(fillColor);

                        // Only valid circles are tracked, so onTrackRefreshed can remove them
                        // before their fade ends.
                        if (circleMapObject.isValid()) {
                            animatedCircles.add(circleMapObject);
                        }

                        animateCircleRadius(circleCenter, circleMapObject, endRadius, 0);
                        animateCircleFade(circleMapObject);
                    }
                }
            }
            else if (jaldaToOrder2 != null) {
                AddressAfterCreating departureAddress = jaldaToOrder2.getDepartureAddress();

                if (departureAddress != null) {
                    if (!departureAddress.withCoordinates()) {
                        departureAddress = new AddressAfterCreating(departureAddress);
                        fillCoordinates(departureAddress);
                    }

                    if (departureAddress.withCoordinates()) {
                        currentPosition = new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude());

                        final float endRadius = getScreenWidthInMeters();//Максимальный радиус

                        if (circleCenter == null) {
                            circleCenter = new Point(departureAddress.getLatitude(), departureAddress.getLongitude());
                        }

                        if (circleGeometry == null) {
                            circleGeometry = new Circle(circleCenter, 0f);
                        }

                        final CircleMapObject circleMapObject = circleCollection.addCircle(circleGeometry);

                        circleMapObject.setStrokeWidth(0f);
                        circleMapObject.setFillColor(fillColor);

                        if (circleMapObject.isValid()) {
                            animatedCircles.add(circleMapObject);
                        }

                        animateCircleRadius(circleCenter, circleMapObject, endRadius, 0);
                        animateCircleFade(circleMapObject);
                    }
                }
            }
        }
    }

    @Override
    protected boolean canUpdateTrack() {
        return true;
    }

    @Override
    protected void showCrewsOnMap(MapGeoPosition mapGeoPosition, List list) {
        // In route mode without camera permission, and while the user is touching the map, the
        // camera is left alone.
        if (RouteManager.getInstance().isRouteMode() && !RouteManager.getInstance().isCameraMovementAllowed()) {
            return;
        }

        if (mapView != null && !isTouchedByUserActive() && mapView.getMapWindow() != null) {
            final List<Point> pointList = new ArrayList<>();
            for (MapGeoPosition position: (List<MapGeoPosition>)list) {
                pointList.add(new Point(position.getLatitude(), position.getLongitude()));
            }

            final Polyline polyline = new Polyline(pointList);
            // The camera that fits the bounding box of all positions is computed, then its zoom is
            // lowered by 0.8 while its target, azimuth and tilt are kept, so the outermost crews
            // sit inside the screen edge. The list must not be null, since it is iterated
            // directly.
            final Geometry geometry = Geometry.fromBoundingBox(BoundingBoxHelper.getBounds(polyline));

            final CameraPosition currentPosition = mapView.getMapWindow().getMap().cameraPosition(geometry);

            CameraPosition newPosition = new CameraPosition(currentPosition.getTarget(), currentPosition.getZoom() - 0.8f, currentPosition.getAzimuth(), currentPosition.getTilt());
            mapView.getMapWindow().getMap().move(newPosition, new Animation(Animation.Type.SMOOTH, 0.35f), null);
        }
    }

    @Override
    public void refreshIfReady() {
        // MapKit is started before the view and before the base class refresh, so the map renders
        // when the base class continues.
        MapKitFactory.getInstance().onStart();
        if (mapView != null) {
            mapView.onStart();
        }

        super.refreshIfReady();
    }

    @Override
    protected void onTrackRefreshed() {
        // animatedCircles is a CopyOnWriteArrayList, so the loop walks a snapshot and may remove
        // from the list. Circles already invalid, for example after their fade ended, are skipped
        // in both steps.
        for (Object object: animatedCircles) {
            if ((object != null) && (((CircleMapObject)object).isValid())) {
                animatedCircles.remove(object);
            }

            if ((object != null) && (((CircleMapObject)object).isValid())) {
                circleCollection.remove((CircleMapObject)object);
            }
        }

        // Nulling the shared center and geometry makes the next refreshOverlays take them from the
        // current departure address.
        this.circleGeometry = null;
        this.circleCenter = null;
    }

    /**
     * True only for ids -100, -101 and -103 while the order-history detail state is active; any
     * other id or state, and a null session, give false.
     */
    protected boolean isOrderHistoryDetailMarker(MapMarker animationSession) {
        boolean result = false;
        if (animationSession != null) {
            if ((animationSession.getId().intValue() == -100)
                    || (animationSession.getId().intValue() == -103)
                    || (animationSession.getId().intValue() == -101)) {
                result = (activeState == MarkersDisplayingType.ORDERS_HISTORY_DETAIL);
            }
        }
        return result;
    }

    @Override
    public void onZoomChanged() {
        // Jumps without animation to the detail zoom from GpsSettings, keeping the target and
        // resetting azimuth and tilt to 0.
        if ((mapView != null) && (mapView.getMapWindow() != null)) {
            CameraPosition currentPosition = new CameraPosition(mapView.getMapWindow().getMap().getCameraPosition().getTarget(), GpsSettings.getInstance().getDetailZoom(), 0f, 0f);
            mapView.getMapWindow().getMap().move(currentPosition);
        }
    }

    @Override
    public void setZoom(float zoom) {
        // Out-of-range values are ignored, not clamped: with camera bounds 2 to 21, setZoom(22)
        // leaves the camera as it is. Target, azimuth and tilt are kept.
        if ((mapView != null) && (mapView.getMapWindow() != null)) {
            final float maxZoom = mapView.getMapWindow().getMap().getCameraBounds().getMaxZoom();
            final float minZoom = mapView.getMapWindow().getMap().getCameraBounds().getMinZoom();

            if ((zoom <= maxZoom) && (zoom >= minZoom)) {
                CameraPosition currentPosition = new CameraPosition(mapView.getMapWindow().getMap().getCameraPosition().getTarget(), zoom, mapView.getMapWindow().getMap().getCameraPosition().getAzimuth(), mapView.getMapWindow().getMap().getCameraPosition().getTilt());
                mapView.getMapWindow().getMap().move(currentPosition);
            }
        }
    }

    @Override
    public float getCurrentMapZoom() {
        // Falls back to the default zoom when there is no map, while getCurrentZoom returns -1 in
        // that case.
        if ((mapView != null) && (mapView.getMap() != null)) {
            return mapView.getMap().getCameraPosition().getZoom();
        }
        return GpsSettings.getInstance().getDefaultZoom();
    }

    @Override
    public MapGeoPosition createMapPosition(double x, double y) {
        // The road event offset is subtracted from y before conversion, truncated to whole pixels,
        // and a negative result is clamped to 0, so touches near the top map to the top edge. Null
        // comes back without a map window or when no world point is found.
        y -= (int) getContext().getResources().getDimension(R.dimen.map_road_event_offset);

        if (mapView != null) {
            MapWindow mapWindow = mapView.getMapWindow();
            if (mapWindow == null) {
                return null;
            }
            final Point screenPoint = mapWindow.screenToWorld(new ScreenPoint((float) x, (float) Math.max(y, 0)));

            if (screenPoint != null) {
                return new MapGeoPosition(screenPoint.getLatitude(), screenPoint.getLongitude());
            }
        }
        return null;
    }

    @Override
    public MapGeoPosition getCurrentPosition() {
        if (mapView != null) {
            // In address selection the position returned is the pin-adjusted point (up true),
            // because the pin sits at the pin view's top margin rather than over the camera
            // target.
            final CameraPosition cameraPosition = mapView.getMapWindow().getMap().getCameraPosition();

            final MapGeoPosition geoPosition = new MapGeoPosition();

            if (addressSelectionActive) {
                geoPosition.setLatitude(cameraPosition.getTarget().getLatitude());
                geoPosition.setLongitude(cameraPosition.getTarget().getLongitude());
                return getPinAdjustedPosition(geoPosition, cameraPosition.getZoom(), true);
            } else {
                geoPosition.setLatitude(cameraPosition.getTarget().getLatitude());
                geoPosition.setLongitude(cameraPosition.getTarget().getLongitude());
                return geoPosition;
            }
        }
        return null;
    }

    @Override
    public void initMapSubscriptions() {
        // MapKit needs its API key before initialize; the GpsSettings flag makes the key be set
        // only once.
        if (!GpsSettings.getInstance().isApiKeySet()) {
            MapKitFactory.setApiKey(getContext().getString(R.string.yandex_map_key));
            GpsSettings.getInstance().setApiKeySet(true);
        }

        MapKitFactory.initialize(getContext());

        // The layout is attached to this view (attachToRoot true), so findViewById can find the
        // MapView right after inflating.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_yandex, this, true);

        mapView = (MapView) findViewById(R.id.yandex_map_view);

        if (mapView != null) {
            // Rotation and tilt gestures are off, and most camera moves here use azimuth and tilt
            // 0, so the map keeps a flat view in its default orientation.
            mapView.getMapWindow().getMap().setRotateGesturesEnabled(false);
            mapView.getMapWindow().getMap().setTiltGesturesEnabled(false);
            mapView.getMapWindow().getMap().setZoomGesturesEnabled(true);

            mapView.getMapWindow().getMap().setNightModeEnabled(ThemeUtils.isNightMode());

            // Order matters: the camera listener and collections must exist before the initial
            // move and before listener.onMapReady lets callers add objects.
            initCameraListener();
            moveToInitialPosition();

            initGestureDetector();

            if (listener != null) {
                listener.onMapReady();
            }
        }
        
        super.initMapSubscriptions();
    }

    public void refreshMapStyles() {
    }

    @Override
    public void centerOnPosition2(MapGeoPosition geoPosition) {
        if ((mapView == null) || (mapView.getMapWindow() == null)) {
            return;
        }

        // The focus rect is widened to the whole view first, undoing the bottom-padding rect that
        // drawRoute sets.
        setFocusRectFull();

        // autoCenter stays false while the zoom steps run, which keeps moveCameraTo from moving
        // the camera; moveCameraStep sets it back.
        autoCenter = false;

        final float zoom = GpsSettings.getInstance().getDefaultZoom();
        // The tick period is 100 / max(1, |current - target|) ms, truncated: zoom 10 to 16 gives
        // 16 ms, and a gap of 1 or less gives 100 ms.
        final long delayMillis = calcAnimationDurationForZoom(mapView.getMapWindow().getMap().getCameraPosition().getZoom(), zoom);

        float duration = (delayMillis / 1000f);

        // At the target zoom the gap rule gives 100 ms, which would be a 0.1 s move; the pan is
        // given 0.55 s instead.
        if (zoom == mapView.getMapWindow().getMap().getCameraPosition().getZoom()) {
            duration = 0.55f;
        }

        final Animation animation = new Animation(Animation.Type.SMOOTH, duration);
        // zoomStep = 100 / period * 0.25, so a 16 ms period gives 1.5625 zoom levels per tick and
        // a 100 ms period gives 0.25.
        final float zoomStep = calcZoomStep(delayMillis);

        if (currentPositionTask != null) {
            currentPositionTask.dispose();
        }

        // The first tick fires at once (initial delay 0), and ticks the main thread cannot take
        // are dropped.
        currentPositionTask = Flowable.interval(0L, delayMillis, TimeUnit.MILLISECONDS)
                                      .onBackpressureDrop()
                                      .observeOn(AndroidSchedulers.mainThread())
                                      .subscribe(aLong -> moveCameraStep(geoPosition, zoom, zoomStep, animation, (Long) aLong));
    }

    // Плавно приближает камеру к заданному зуму, шаг за шагом
    private void moveCameraStep(MapGeoPosition geoPosition, float targetZoom, float zoomStep, Animation animation, Long step) {
        // If the map went away, the task stops and autoCenter is released so moveCameraTo works
        // again.
        if ((mapView == null) || (mapView.getMapWindow() == null)) {
            currentPositionTask.dispose();
            autoCenter = true;
            return;
        }

        // The target is pin-adjusted downward (up false) with the current map, so that after the
        // move the pin, which is above the camera target, sits over geoPosition.
        MapGeoPosition adjustedPosition = getPinAdjustedPosition(geoPosition, mapView.getMapWindow().getMap().getCameraPosition().getZoom(), false);
        Point point = new Point(adjustedPosition.getLatitude(), adjustedPosition.getLongitude());

        float zoom = mapView.getMapWindow().getMap().getCameraPosition().getZoom();

        // From 10 toward 16 with step 1.5625, assuming each short move lands before the next tick:
        // 11.5625, 13.125, 14.6875, then 16.25, which is within one step and snaps to 16. The next
        // tick sees 16, disposes the task and still issues one final move at 16.
        if (zoom > targetZoom) {
            zoom -= zoomStep;
        } else if (zoom < targetZoom) {
            zoom += zoomStep;
        } else {
            // Once the target is reached, this disposes currentPositionTask and sets autoCenter
            // back to true. Until the zoom equals the target, moveCameraTo stays disabled.
            currentPositionTask.dispose();
            autoCenter = true;
        }

        // Snapping to the target when within one step keeps the zoom from swinging back and forth
        // around it.
        float newZoom = !(Math.abs(targetZoom - zoom) <= zoomStep) ? zoom : targetZoom;

        CameraPosition cameraPosition = new CameraPosition(point, newZoom, 0.0f, 0.0f);
        mapView.getMapWindow().getMap().move(cameraPosition, animation, null);
    }

    private long calcAnimationDurationForZoom(float currentZoom, float targetZoom) {
        return (long) Math.max(0.0f, 100.0f / Math.max(1.0f, Math.abs(currentZoom - targetZoom)));
    }

    private float calcZoomStep(long duration) {
        return Math.max(0.0f, 100.0f / duration * 0.25f);
    }

    @Override
    public void setMyLocationEnabled(boolean myLocationEnabled) {
        // Every call cancels the order-track and route streams and clears all track and route
        // collections and references; only true also removes all placemarks.
        if (myLocationEnabled) {
            clearAllMarkers();
        }

        cancelTrackTask();

        clearTrackState();

        clearActiveTrack();

        clearStopsRoute();

        cancelRouteTask();

        clearSecondaryTrack();

        clearCrewRoute();

        clearBalancedTrack();

        clearCrewTrack();

        resetTrackRefs();

        clearArrivalRoute();
        clearCombinedRoute();
    }

    @Override
    public void animateCameraTo(MapGeoPosition mapPosition, boolean min) {
        if (mapView != null) {
            // min picks the default zoom, otherwise the current zoom is kept. At zoom 13 or below
            // nothing happens; otherwise geocodingLocked stays set until onCameraMoveFinished or
            // updateMapView clears it.
            final float zoom = min ? GpsSettings.getInstance().getDefaultZoom() : mapView.getMapWindow().getMap().getCameraPosition().getZoom();

            if (zoom > 13) {
                geocodingLocked = true;
                moveCameraToPosition(mapPosition, zoom);
            }
        }
    }

    private void moveCameraToPosition(MapGeoPosition geoPosition, float zoom) {
        // lastPoint is recorded before the map check, so updateMapView can jump to it even when no
        // move was started here.
        lastPoint = new Point(geoPosition.getLatitude(), geoPosition.getLongitude());

        final CameraPosition cameraPosition = new CameraPosition(lastPoint, zoom, 0.0f, 0.0f);
        if ((mapView != null) && (mapView.getMapWindow() != null)) {
            mapView.getMapWindow().getMap().move(cameraPosition, linearAnimation, (completed) -> onCameraMoveFinished(zoom, geoPosition, completed));
        }
    }

    @Override
    public void onRouteChanged() {
        if (mapView != null) {
            // Restarts the view and MapKit that onCameraStopped stopped.
            mapView.onStart();
        }
        MapKitFactory.getInstance().onStart();
    }

    @Override
    public void onCameraStopped() {
        // Stops rendering of the view and of MapKit; onRouteChanged and refreshIfReady start both
        // again.
        if (mapView != null) {
            mapView.onStop();
        }
        MapKitFactory.getInstance().onStop();
    }

    @Override
    public void updateMapView() {
        // If an animateCameraTo move still holds the geocoding lock, the camera jumps without
        // animation to lastPoint at zoom 13. The lock is cleared in every case.
        if (lastPoint != null && geocodingLocked && mapView != null) {
            final CameraPosition cameraPosition = new CameraPosition(lastPoint, 13.0f, 0.0f, 0.0f);
            mapView.getMapWindow().getMap().move(cameraPosition);
        }
        geocodingLocked = false;
    }

    @Override
    public float getCurrentZoom() {
        if (mapView != null) {
            return mapView.getMapWindow().getMap().getCameraPosition().getZoom();
        }
        return -1.0f;
    }

    /**
     * Without an assigned crew on the active order every marker is opaque. With one, the
     * assigned-crew marker under the orders filter dims to 0.35 only when other crews are dimmed;
     * any other marker dims to 0.35 unless its id is the assigned crew's or it is highlighted.
     */
    protected float getMarkerOpacity(MapMarker animationSession) {
        float opacity = 1;

        if (hasAssignedCrew()) {
            if (canShowOrdersFilter() && (isAssignedCrewMarker(animationSession))) {
                if (OrderFacade.getInstance().isOtherCrewsDimmed()) {
                    opacity = 0.35f;
                }
            }
            else {
                if ((!isAssignedCrewId(animationSession.getId().intValue())) && (!animationSession.isHighlighted())) {
                    opacity = 0.35f;
                }
            }
        }

        return opacity;
    }

    @Override
    protected void showDestinationMarker(MapGeoPosition geoPosition) {
        if ((mapView == null) || (mapView.getMapWindow() == null)) {
            return;
        }

        MapWindow mapWindow = mapView.getMapWindow();

        if (mapWindow == null) {
            return;
        }

        // The sampled y is h - (h - bottomPadding) / 2. Example: height 2000 and padding 600 give
        // 1000 + (1000 - 1400) + 700 = 1300, the middle of a 1400 px strip that ends at the bottom
        // edge.
        int half_height = getHeight() / 2;
        int visible_height = getHeight() - bottomPadding;
        int screen_center_y = half_height + (half_height - visible_height) + (visible_height / 2);
        int screen_center_x = getWidth() / 2;

        ScreenPoint screenPoint = new ScreenPoint(screen_center_x, screen_center_y);
        Point centerPosition = mapWindow.screenToWorld(screenPoint);

        if (centerPosition != null) {
            Point mapCenterPoint = mapView.getMapWindow().getMap().getCameraPosition().getTarget();

            //Разница широт точки экрана и центра карты
            double lat_dif = Math.abs(centerPosition.getLatitude() - mapCenterPoint.getLatitude());

            // The latitude gap between that screen point and the camera target is subtracted from
            // geoPosition in place; the caller's object changes and nothing is returned.
            geoPosition.setLatitude(geoPosition.getLatitude() - lat_dif);
        }
    }

    @Override
    public void moveCameraTo(MapGeoPosition geoPosition, boolean needAnimate) {
        if (RouteManager.getInstance().isRouteMode() && !RouteManager.getInstance().isCameraMovementAllowed()) {
            return;
        }

        // autoCenter works as a busy flag: nothing moves while an earlier animated move or a
        // centerOnPosition2 run holds it false.
        if ((autoCenter) && (mapView != null) && (mapView.getMapWindow() != null) && (geoPosition != null) && (geoPosition.withCoordinates())) {
            setFocusRectFull();

            // While creating an order, animation also needs followingEnabled; otherwise the camera
            // jumps.
            if (mode == AbstractMapView.MapMode.CREATE_ORDER) {
                needAnimate = needAnimate && followingEnabled;
            }

            autoCenter = false;

            CameraPosition currentPosition;

            // Outside the ripple and available-crews states, address selection moves the camera so
            // the pin, not the camera target, lands on the position; the current zoom is kept in
            // both cases.
            if ((addressSelectionActive) &&
                (activeState != MarkersDisplayingType.RIPPLE_ANIMATION) &&
                (activeState != MarkersDisplayingType.SPECIAL_TRANSPORT_RIPPLE_ANIMATION) &&
                (activeState != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS)) {
                MapGeoPosition adjustedPosition = getPinAdjustedPosition(geoPosition, mapView.getMapWindow().getMap().getCameraPosition().getZoom(), false);
                currentPosition = new CameraPosition(new Point(adjustedPosition.getLatitude(), adjustedPosition.getLongitude()), mapView.getMapWindow().getMap().getCameraPosition().getZoom(), 0f, 0f);
            } else {
                currentPosition = new CameraPosition(new Point(geoPosition.getLatitude(), geoPosition.getLongitude()), mapView.getMapWindow().getMap().getCameraPosition().getZoom(), 0f, 0f);
            }

            // With animation the flag is released by moveToPositionIfReady after the 0.35 s move,
            // which may start centerOnPosition2 and keep it held; without animation it is released
            // right away.
            if (needAnimate) {
                mapView.getMapWindow().getMap().move(currentPosition, new Animation(Animation.Type.SMOOTH, 0.35f), (completed) -> moveToPositionIfReady(geoPosition, completed));
            } else {
                mapView.getMapWindow().getMap().move(currentPosition);
                autoCenter = true;
            }
        }
    }

    @Override
    public void setCameraPosition(MapGeoPosition geoPosition, boolean animate) {
        this.moveCameraTo(geoPosition, animate);
    }

    /**
     * Runs at the end of each drawTrackAnimated pass: it marks the module as the crew track, wipes
     * the active segments and starts the next pass. The animation therefore repeats until
     * cancelRouteTask disposes routeSubscription. Balanced positions are rebuilt first when the
     * route has none.
     */
    private void showTrackAfterLoad(MapRouteDescriptor module, Long seq) {
        this.crewTrack = module;

        clearActiveTrack();

        MapGeoPosition[] routePositions = getRoutePositions(module);

        if ((routePositions == null) || (routePositions.length == 0)) {
            setBalancedTrack(module);
        }

        drawTrackAnimated(module);
    }

    public void dispatchOrderTrack(MapRouteDescriptor module) {
        if (module == null) {
            return;
        }

        // Routes each descriptor by id; unknown ids are ignored. Id -104 is drawn statically in
        // the three history states and as an animated order track otherwise, and -107 goes through
        // handleTrackUpdate.
        switch (module.getId()) {
            case -113:
                drawDestinationRoute(module);
                break;
            case -112:
                drawArrivalRoute(module);
                break;
            case -111:
                drawCombinedRoute(module);
                break;
            case -109:
                drawStopsRoute(module);
                break;
            case -107:
                handleTrackUpdate(module);
                break;
            case -106:
                drawCrewRoute(module);
                break;
            case -104:
                if ((activeState == MarkersDisplayingType.SPECIAL_TRANSPORT_HISTORY) ||
                    (activeState == MarkersDisplayingType.ORDERS_HISTORY) ||
                    (activeState == MarkersDisplayingType.ORDERS_HISTORY_DETAIL)) {
                    drawSecondaryTrack(module);
                }
                else {
                    drawOrderTrack(module);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void drawRoute(MapGeoPosition geoPosition, MapGeoPosition[] routePositions) {
        // Like showCrewsOnMap, but the focus rect first excludes the bottom padding so the fitted
        // bounds land above it, and the move is linear over 0.175 s. routePositions must not be
        // null, since it is iterated directly.
        if (RouteManager.getInstance().isRouteMode() && !RouteManager.getInstance().isCameraMovementAllowed()) {
            return;
        }

        if ((mapView != null) && !isTouchedByUserActive() && (mapView.getMapWindow() != null)) {
            setFocusRectTop();

            final List<Point> pointList = new ArrayList<>();
            for (MapGeoPosition _position: routePositions) {
                pointList.add(new Point(_position.getLatitude(), _position.getLongitude()));
            }

            final Polyline polyline = new Polyline(pointList);
            final Geometry geometry = Geometry.fromBoundingBox(BoundingBoxHelper.getBounds(polyline));

            final CameraPosition currentPosition = mapView.getMapWindow().getMap().cameraPosition(geometry);

            CameraPosition newPosition = new CameraPosition(currentPosition.getTarget(), currentPosition.getZoom() - 0.8f, currentPosition.getAzimuth(), currentPosition.getTilt());
            mapView.getMapWindow().getMap().move(newPosition, new Animation(Animation.Type.LINEAR, 0.175f), null);
        }
    }

    @Override
    protected LatLng getMapCurrentPoint() {
        // Converts the middle point of the current touch to world coordinates; null without a
        // touch, a map window or a matching world point.
        android.graphics.Point touchEventMiddlePoint = getTouchEventMiddlePoint();

        if ((mapView != null) && (touchEventMiddlePoint != null)) {
            MapWindow mapWindow = mapView.getMapWindow();
            if (mapWindow == null) {
                return null;
            }

            final Point mapPosition = mapWindow.screenToWorld(new ScreenPoint((float)touchEventMiddlePoint.x, (float)touchEventMiddlePoint.y));

            if (mapPosition != null) {
                return new LatLng(mapPosition.getLatitude(), mapPosition.getLongitude());
            }
        }
        return null;
    }

    @Override
    protected MapGeoPosition getPinPosition() {
        // Returns the world point under the pin, the camera target shifted by the pin offset.
        // Without a map an empty MapGeoPosition comes back, not null.
        if ((mapView != null) && (mapView.getMapWindow() != null)) {

            return getPinAdjustedPosition(new MapGeoPosition(mapView.getMapWindow().getMap().getCameraPosition().getTarget().getLatitude(),
                                          mapView.getMapWindow().getMap().getCameraPosition().getTarget().getLongitude()),
                                          mapView.getMapWindow().getMap().getCameraPosition().getZoom(), true);
        }

        return new MapGeoPosition();
    }

    // Смещает позицию по широте на расстояние между пином и центром карты
    protected MapGeoPosition getPinAdjustedPosition(MapGeoPosition geoPosition, double zoom, boolean up) {
        if (mapView != null) {
            if (mapView.getMapWindow() == null) {
                return geoPosition;
            }

            // The pin's screen point is (screen width / 2, pin view top margin). Its latitude gap
            // to the camera target is taken as an absolute value and up picks the sign: target
            // 40.0000 and pin point 40.0040 give 0.0040, so up turns 40.0000 into 40.0040 and down
            // into 39.9960.
            int pinViewTopMarginPx = getPinViewTopMarginPx();
            int screenCenterX = ScreenUtils.getScreenWidth() / 2;

            final Point pinPoint = mapView.getMapWindow().screenToWorld(new ScreenPoint(screenCenterX, pinViewTopMarginPx));

            if (pinPoint == null) {
                return geoPosition;
            }

            Point target = mapView.getMapWindow().getMap().getCameraPosition().getTarget();
            double lat_dif = Math.abs(pinPoint.getLatitude() - target.getLatitude());

            MapGeoPosition result = new MapGeoPosition();
            // Longitude is kept and a new object is returned, so the caller's position is not
            // modified here.
            result.setLongitude(geoPosition.getLongitude());
            result.setLatitude(geoPosition.getLatitude() - (up ? -lat_dif : lat_dif));
            return result;
        }
        return geoPosition;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The event is stored so getClickPoint and the touch middle point can read it later.
        this.touchEvent = event;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The reset fires after 100 ms and leaves one-finger panning (scroll on, zoom
                // off). It is only scheduled while cameraMoved is false; ACTION_UP and
                // disableMapGestures both set it to true.
                if (!cameraMoved) {
                    scheduleGestureReset();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (scrollGestureEnabled || cameraMoved) {
                    // Each move shifts the gesture focus so zooming keeps centering on the address
                    // or the touch.
                    updateGestureFocus();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger cancels the pending reset and turns scroll off and zoom on, so a
                // pinch zooms around the focus point without panning.
                disableMapGestures();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release both gestures are enabled again, before onMapTouchEnded runs and the
                // flags are set.
                if (mapView != null) {
                    mapView.getMapWindow().getMap().setScrollGesturesEnabled(true);
                    mapView.getMapWindow().getMap().setZoomGesturesEnabled(true);
                }
                onMapTouchEnded();
                scrollGestureEnabled = true;
                cameraMoved = true;
                break;
            default:
                break;
        }

        // Every event still reaches the gesture detector, which handles double taps, and then the
        // normal dispatch, so no event is swallowed here.
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    private void updateMarkerGeometry(PlacemarkMapObject marker, Point position) {
        // Placemarks removed from their collection become invalid; setting geometry on them is
        // skipped.
        if ((marker == null) || (!marker.isValid()) || (position == null)) {
            return;
        }
        marker.setGeometry(position);
    }

    private boolean isSamePlacemarkPosition(PlacemarkMapObject placemarkMapObject, MapMarker newSession, MapMarker oldSession) {
        // False when an argument is missing, the placemark is invalid, or the active flag changed
        // between sessions.
        if ((placemarkMapObject == null) || (!placemarkMapObject.isValid()) || (newSession == null) || (oldSession == null)) {
            return false;
        }

        if (((newSession.isActive()) && (!oldSession.isActive()))
                || ((!newSession.isActive()) && (oldSession.isActive()))) {
            return false;
        }

        // Unlocked markers count as in place. Locked ones compare coordinates rounded to 5
        // decimals, so 40.123454 and 40.123451 match, and a new latitude or longitude of 0 or
        // below counts as moved.
        if (newSession.isPositionLocked()) {
            LatLng point = new LatLng(NumberUtils.round(placemarkMapObject.getGeometry().getLatitude(), 5), NumberUtils.round(placemarkMapObject.getGeometry().getLongitude(), 5));
            if ((newSession.getPosition() == null) || (newSession.getPosition().latitude <= 0) || (newSession.getPosition().longitude <= 0)) {
                return false;
            }
            else {
                LatLng newPoint = new LatLng(NumberUtils.round(newSession.getPosition().latitude, 5), NumberUtils.round(newSession.getPosition().longitude, 5));
                return newPoint.equals(point);
            }
        } else {
            return true;
        }
    }

    private MapObjectTapListener createTapListener(MapMarker animationSession) {
        // The listener closes over this session, so a tap reports the session the placemark was
        // created from.
        MapObjectTapListener eventListener = (mapObject, point) -> onMarkerTap(animationSession, mapObject, point);
        return eventListener;
    }

    private boolean onMarkerTap(MapMarker animationSession, MapObject object, Point point) {
        // The session is pushed to eventSubject, and returning true reports the tap as handled to
        // MapKit.
        eventSubject.onNext(animationSession);
        return true;
    }

    private PlacemarkMapObject addMarker(MapMarker animationSession, Point point) {
        final MarkerCustomViewLayout customView;
        final PlacemarkMapObject marker;

        // When the session has a current key point with coordinates, the placemark starts there
        // instead of at the given point.
        if (animationSession.getCurrentPoint() != null) {
            if (animationSession.getCurrentPoint().getLatLng() != null) {
                point = new Point(animationSession.getCurrentPoint().getLatLng().latitude, animationSession.getCurrentPoint().getLatLng().longitude);
            }
        }

        // Crew markers (positive id) get a view scaled for the current zoom; other markers get the
        // plain view, with the detail-state look when isOrderHistoryDetailMarker says so.
        if (animationSession.getId() > 0) {
            customView = createScaledCrewView(animationSession, getMapScale(animationSession));
        }
        else {
            customView = createMarkerView(animationSession, isOrderHistoryDetailMarker(animationSession));
        }

        marker = placemarkCollection.addPlacemark();

        marker.setGeometry(point);
        marker.setIcon(toImageProvider(customView));

        // Anchors are fractions of the icon size: (0.5, 1) puts the bottom center of address pins
        // on the point, (0.5, 0.5) centers the icon, and custom markers hang from near their top.
        if (isCustomMarker(animationSession)) {
            if (animationSession.isCompact()) {
                marker.setIconStyle(new IconStyle().setAnchor(new PointF(0.502f, 0.1f)));
            }
            else {
                marker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 0.25f)));
            }
        }
        else {
            if (isAddressMarker(animationSession)) {
                marker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 1f)));
            }
            else if (isCurrentLocationCrew(animationSession)) {
                marker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 0.75f)));
            }
            else {
                if (!isStopMarker(animationSession)) {
                    marker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 0.5f)));
                }
                else {
                    marker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 0.75f)));
                }
            }
        }

        // Markers with a null id, id -102 or disabled taps get no tap listener.
        if ((animationSession.getId() != null)
                && (animationSession.getId().intValue() != -102)
                && (!animationSession.isTapDisabled())) {
            MapObjectTapListener tapListener = createTapListener(animationSession);
            tapListeners.put(tapListener, animationSession);
            marker.addTapListener(tapListener);
        }

        // Registration comes last, so placemarkData maps only fully set-up placemarks to their
        // sessions.
        registerMarker(marker, animationSession);

        return marker;
    }

    private void registerMarker(PlacemarkMapObject marker, MapMarker animationSession) {
        if (marker == null) {
            return;
        }

        // The map is created again if it is null; existing mappings for the same placemark are
        // replaced.
        if (placemarkData == null) {
            placemarkData = new HashMap<>();
        }

        placemarkData.put(marker, animationSession);
    }

    private AbstractMapView.MapScale getMapScale(MapMarker animationSession) {
        if ((mapView != null) && (animationSession != null) && (animationSession.getId().intValue() > 0)) {
            // Only crew markers scale with zoom, using the zoom truncated to an int, so 15.9 uses
            // the scale for 15; everything else uses SCALE_100.
            return super.getScaleForZoom((int) mapView.getMapWindow().getMap().getCameraPosition().getZoom());
        }
        return AbstractMapView.MapScale.SCALE_100;
    }

    private Animator.AnimatorListener createMarkerAnimatorListener(PlacemarkMapObject marker, KeyPoint fromPoint, KeyPoint toPoint, long duration, ValueAnimator animator, MapMarker animationSession, Queue markerQueue) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // A new run starts uncancelled; onAnimationCancel sets the flag that
                // onAnimationEnd reads.
                animationSession.setAnimationCanceled(false);

                if (animationSession.getId().intValue() == 1) {
                    ErrorLogger.getInstance().logDebug(YandexMapView.class, "MARKERS_ANIM", "animation start");
                }

                // The start time and a zero remainder are stored on fromPoint, so a cancel can
                // work out how much of the segment is left.
                fromPoint.setStartTimestamp(System.currentTimeMillis());
                fromPoint.setActualDuration(0L);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    // Android calls onAnimationEnd after onAnimationCancel as well, so this flag
                    // tells the two endings apart.
                    if (animationSession.isAnimationCanceled()) {
                        if (animationSession.getId().intValue() == 1) {
                            ErrorLogger.getInstance().logDebug(YandexMapView.class, "MARKERS_ANIM", "animation canceled");
                        }

                        // A 3000 ms segment cancelled after 1200 ms stores 1800 ms. The next
                        // updateMarkerAnimation uses that remainder instead of the full duration,
                        // starting from where the marker stopped, since the update listener kept
                        // moving fromPoint.
                        long elapsedTime = System.currentTimeMillis() - fromPoint.getStartTimestamp();
                        final long actualDuration = Math.max(duration - elapsedTime, 0L);
                        fromPoint.setActualDuration(actualDuration);
                        animationSession.setCurrentPoint(fromPoint);
                    } else {
                        if (animationSession.getId().intValue() == 1) {
                            ErrorLogger.getInstance().logDebug(YandexMapView.class, "MARKERS_ANIM", "animation finished");
                        }
                        // toPoint was only peeked, so with the current point cleared,
                        // findKeyPointForMarker polls it as the next start. With queue A, B, C: A
                        // is polled and animated to B, then B is polled and animated to C, and
                        // when only C remains the size check ends the chain.
                        if (!markerQueue.isEmpty()) {
                            animationSession.setCurrentPoint(null);
                            updateMarkerAnimation(marker);
                        } else {
                            animationSession.setCurrentPoint(toPoint);
                        }
                    }
                    // The finished animator leaves the animators list in both endings; errors here
                    // are logged, not thrown.
                    if (animator != null) {
                        animators.remove(animator);
                    }
                }
                catch (Exception e) {
                    ErrorLogger.getInstance().logError(e);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animationSession.setAnimationCanceled(true);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}
        };
    }

    private ValueAnimator.AnimatorUpdateListener createMarkerUpdateListener(PlacemarkMapObject marker, KeyPoint fromPoint, MapMarker animationSession) {
        return animation -> onMarkerAnimationUpdate(fromPoint, animationSession, marker, animation);
    }

    /**
     * The wait runs on an io-scheduler timer and the animation starts on the main thread, where
     * placemarks and animators are used; the disposable joins animations with the others.
     */
    private void scheduleMarkerAnimation(PlacemarkMapObject marker, long timeout) {
        final Completable delayed = Completable
                .timer(timeout, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        animations.add(delayed.subscribe(() -> startMarkerAnimation(marker), throwable -> ErrorLogger.getInstance().logError(throwable)));
    }

    // Запускает анимацию метки к следующей точке очереди.
    // Если следующая точка совпадает с текущей, метка стоит на месте в течение длительности точки
    private void updateMarkerAnimation(PlacemarkMapObject marker) {
        // fromPoint is the session's current point or the polled queue head; null when the
        // placemark is invalid, unregistered, not animated (negative id) or its queue has fewer
        // than two points.
        KeyPoint fromPoint = findKeyPointForMarker(marker);
        if (fromPoint == null) {
            return;
        }

        MapMarker animationSession = (MapMarker) placemarkData.get(marker);
        if (animationSession == null) {
            return;
        }

        Queue markerQueue = animationSession.getPointsQueue();
        if (markerQueue.isEmpty()) {
            return;
        }

        KeyPoint toPoint = (KeyPoint) markerQueue.peek();

        if ((toPoint != null) && (toPoint.withCoordinates())) {
            // A rotation of -1 means the key point gives none, so the bearing between the two
            // points is used.
            float rotation = fromPoint.getValidRotation(toPoint);
            if (rotation == -1.0f) {
                GeoUtils geoUtils = new GeoUtils();
                rotation = geoUtils.getBearing(fromPoint.getLatLng(), toPoint.getLatLng());
            }

            Bitmap markerBitmap = getMarkerBitmap(DirectionProvider.getIconSet(), rotation, animationSession);

            if (isSelectedCrew(animationSession)) { //Накладываем подсветку на изображение машины
                // Only crew markers (positive id) get the selection overlay.
                if (animationSession.getId().intValue() > 0) {
                    Bitmap selection = getSelectionBitmap();
                    if (selection != null) {
                        markerBitmap = BitmapUtils.overlay(markerBitmap, selection);
                    }
                }
            }

            MapMarker updatedSession = applyMarkerBitmap(animationSession, markerBitmap);

            MarkerCustomViewLayout customView = createScaledCrewView(updatedSession, getMapScale(updatedSession));

            if (customView != null) {
                // The icon is rebuilt for each segment with a fresh random image id, so every
                // rotation gets its own image instead of sharing an id with an earlier one.
                marker.setIcon(ImageProvider.fromBitmap(BitmapUtils.fromView(customView), false, UUID.randomUUID().toString()));
            }

            // A remainder stored by a cancelled run wins over the point's full duration; negative
            // values become 0.
            final long duration = Math.max(0L, (fromPoint.getActualDuration() != 0L) ? fromPoint.getActualDuration() : fromPoint.getDuration());
            final ValueAnimator animator = ValueAnimator.ofObject(new GeoUtils.LatLngEvaluator(), fromPoint.getLatLng(), toPoint.getLatLng());

            if (fromPoint.sameCoordinates(toPoint)) { //если две точки равны
                // The duplicate point leaves the queue and the marker waits for the duration
                // without an animator; the next attempt then starts from the session's current
                // point or the next queue head.
                markerQueue.poll();

                scheduleMarkerAnimation(marker, duration);
                if (updatedSession.getId().intValue() == 1) {
                    ErrorLogger.getInstance().logDebug(YandexMapView.class, "MARKERS_ANIM", String.format(Locale.US, "static1 %1$s in %2$d ms", fromPoint.getLatLng().toString(), duration));
                }
                return;
            }

            if (updatedSession.getId().intValue() == 1) {
                ErrorLogger.getInstance().logDebug(YandexMapView.class, "MARKERS_ANIM", String.format(Locale.US, "dynamic %1$s -> %2$s rotation %3$.2f in %4$d ms %5$d point in queue", fromPoint.getLatLng().toString(), toPoint.getLatLng().toString(), rotation, duration, markerQueue.size()));
            }

            animator.setDuration(duration);
            // The linear interpolator keeps the marker at constant speed along the segment.
            animator.setInterpolator(AbstractMapView.LINEAR_INTERPOLATOR);

            animator.addUpdateListener(createMarkerUpdateListener(marker, fromPoint, updatedSession));
            animator.addListener(createMarkerAnimatorListener(marker, fromPoint, toPoint, duration, animator, updatedSession, markerQueue));

            // Kept in animators while running; the end handler removes it.
            animators.add(animator);
            animator.start();
        }
    }

    private ImageProvider toImageProvider(MarkerCustomViewLayout layout) {
        return ImageProvider.fromBitmap(BitmapUtils.fromView(layout));
    }

    private LatLng getClickPoint()  {
        if (touchEvent != null)
        {
            final android.graphics.Point point = new android.graphics.Point();

            // Raw touch coordinates are converted to a world point; null without a stored touch,
            // map window or world point.
            point.x = (int) touchEvent.getX();
            point.y = (int) touchEvent.getY();

            if (mapView != null) {
                MapWindow mapWindow = mapView.getMapWindow();
                if (mapWindow == null) {
                    return null;
                }
                final Point screenPoint = mapWindow.screenToWorld(new ScreenPoint(point.x, point.y));

                if (screenPoint != null) {
                    return new LatLng(screenPoint.getLatitude(), screenPoint.getLongitude());
                }
            }
        }
        return null;
    }

    private Animation getCurrentAnimation() {
        Animation animation = defaultAnimation;

        if (activeState != null) {
            switch (activeState) {
                case MAIN_SCREEN_CREWS:
                case PRE_SCREEN_CREWS:
                case ORDERS_HISTORY:
                case ORDERS_HISTORY_DETAIL:
                case RIPPLE_ANIMATION:
                    animation = crewsAnimation;
                    break;
                default:
                    break;
            }
        }
        else {
            animation = crewsAnimation;
        }

        return animation;
    }

    private float getScreenWidthInMeters() {
        if (mapView != null) {
            // Measures the ground distance in meters between points 190 px left and right of the
            // screen center on the top row, 380 px in all, not the full width. At 2 m per pixel
            // this gives 760 m; without a map window or a world point for either side it gives 0.
            final ScreenPoint screenPoint1 = new ScreenPoint(ScreenUtils.getScreenWidth() / 2.0f - 190.0f, 0.0f);
            final ScreenPoint screenPoint2 = new ScreenPoint(ScreenUtils.getScreenWidth() / 2.0f + 190.0f, 0.0f);

            MapWindow mapWindow = mapView.getMapWindow();
            if (mapWindow == null) {
                return 0f;
            }

            final Point mapPosition1 = mapWindow.screenToWorld(screenPoint1);
            final Point mapPosition2 = mapWindow.screenToWorld(screenPoint2);

            float[] result = new float[1];
            if ((mapPosition1 != null) && (mapPosition2 != null)) {
                Location.distanceBetween(mapPosition1.getLatitude(), mapPosition1.getLongitude(), mapPosition2.getLatitude(), mapPosition2.getLongitude(), result);
                return result[0];
            }
        }
        return 0f;
    }

    //Ищет текущую точку анимации для заданной метки
    private KeyPoint findKeyPointForMarker(PlacemarkMapObject marker) {
        if ((marker == null) || (!marker.isValid())) {
            return null;
        }

        MapMarker animationSession = (MapMarker) placemarkData.get(marker);

        if (animationSession == null) {
            return null;
        }

        // Negative and null ids are never animated.
        boolean isAnimated = (animationSession.getId() != null) && (animationSession.getId() >= 0);
        if (!isAnimated) {
            return null;
        }

        Queue markerQueue = animationSession.getPointsQueue();

        // A queue of one point or none returns null even when the session already has a current
        // point.
        if (markerQueue.size() <= 1) {
            return null;
        }

        KeyPoint animationPoint = animationSession.getCurrentPoint();

        // A current point without coordinates is dropped in favour of the queue head, which is
        // removed from the queue by poll.
        if ((animationPoint != null) && (!animationPoint.withCoordinates())) {
            animationPoint = null;
        }

        if (animationPoint == null) {
            animationPoint = (KeyPoint) markerQueue.poll();
        }

        return animationPoint;
    }

    private void copyMarkerData(PlacemarkMapObject marker, MapMarker newAnimationSession) {
        // The old session stays the value in placemarkData and in tapListeners, so fields are
        // copied into it rather than swapping in the new object.
        MapMarker oldAnimationSession = (MapMarker) placemarkData.get(marker);

        if (oldAnimationSession != null) {
            // The queue is compared by reference, so repeating the same update does not reset a
            // running animation. Only a new queue object replaces position, queue, animation data,
            // timestamp, compact flag and marker key.
            if (oldAnimationSession.getPointsQueue() != newAnimationSession.getPointsQueue()) {
                oldAnimationSession.setPosition(newAnimationSession.getPosition());
                oldAnimationSession.setPointsQueue(newAnimationSession.getPointsQueue());
                oldAnimationSession.setAnimationData(newAnimationSession.getAnimationData());
                oldAnimationSession.setQueueTimestamp(newAnimationSession.getQueueTimestamp());
                oldAnimationSession.setCompact(newAnimationSession.isCompact());
                oldAnimationSession.setMarkerKey(newAnimationSession.getMarkerKey());
            }
        }
    }

    // Удаляет с карты метки, которые нужно убрать или пересоздать
    private void removeStaleMarkers(List updatedMarkers) {
        // Placemarks are only collected here and removed after the loop, because removing keys
        // from placemarkData while iterating its keySet would throw
        // ConcurrentModificationException.
        final List markersToDelete = new ArrayList();

        for (Object object: placemarkData.keySet()) {
            if (object == null) {
                continue;
            }

            MapMarker oldSession = (MapMarker) placemarkData.get(object);

            if (oldSession == null) {
                continue;
            }

            MapMarker newSession;

            // Custom markers are matched by marker key, others by id; newSession is null when
            // nothing matches.
            if (isCustomMarker(oldSession)) {
                newSession = findMarkerByKey(oldSession.getMarkerKey(), updatedMarkers);
            }
            else {
                newSession = findMarkerById(oldSession.getId(), updatedMarkers);
            }

            if (oldSession.getId() == null) {
                continue;
            }

            // Markers with id 0 and up are removed when their id is gone from the new list or
            // isSamePlacemarkPosition reports a change, which includes a missing new session. The
            // detail-state check can add the same placemark twice; the validity checks in the
            // final loop make the repeat a no-op.
            if ((oldSession.getId() >= 0) && (!isAtLeastLimitMarker(updatedMarkers, oldSession) || !isSamePlacemarkPosition((PlacemarkMapObject) object, newSession, oldSession))) {
                boolean isDetail = isOrderHistoryDetailMarker(oldSession);
                if (lastDetailState != isDetail) {
                    markersToDelete.add(object);

                    MapObjectTapListener tapListener = findTapListener(oldSession);
                    if (tapListener != null) {
                        tapListeners.remove(tapListener);
                    }
                }

                markersToDelete.add(object);

                MapObjectTapListener tapListener = findTapListener(oldSession);
                if (tapListener != null) {
                    tapListeners.remove(tapListener);
                }
                continue;
            }

            // Custom markers that moved or changed state are removed at once; the other negative
            // markers then go through the per-id rules below.
            if (oldSession.getId() < 0) {
                if (isCustomMarker(oldSession) && (!isSamePlacemarkPosition((PlacemarkMapObject) object, newSession, oldSession) || isDifferentState(oldSession, newSession))) {
                    markersToDelete.add(object);
                    continue;
                }

                switch (oldSession.getId()) {
                    case -110: {
                        // Kept only in the available-crews and ordered-crew departure or arrival
                        // states, and there only while isSpecialCrewMarker accepts the new
                        // session.
                        if ((activeState != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) &&
                                (activeState != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS) &&
                                (activeState != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS)) {
                            markersToDelete.add(object);

                            MapObjectTapListener tapListener = findTapListener(oldSession);
                            if (tapListener != null) {
                                tapListeners.remove(tapListener);
                            }
                        } else if (!isSpecialCrewMarker(oldSession, newSession)) {
                            markersToDelete.add(object);

                            MapObjectTapListener tapListener = findTapListener(oldSession);
                            if (tapListener != null) {
                                tapListeners.remove(tapListener);
                            }
                        }
                        break;
                    }
                    case -108: {
                        // Kept only in the stops state and only while still listed.
                        if ((activeState != MarkersDisplayingType.STOPS_BUSES_ADDRESSES) || !isAtLeastLimitMarker(updatedMarkers, oldSession)) {
                            markersToDelete.add(object);
                        }
                        break;
                    }
                    case -105: {
                        // Removed when its road event is no longer in the shown list or a forced
                        // refresh is set; the flag is cleared when it applies here.
                        if (DebugSettings.getInstance().isForceRefresh() || !isRoadEventVisible(oldSession.getEventId(), oldSession.getEventType())) {
                            DebugSettings.getInstance().setForceRefresh(false);
                            markersToDelete.add(object);

                            MapObjectTapListener tapListener = findTapListener(oldSession);
                            if (tapListener != null) {
                                tapListeners.remove(tapListener);
                            }
                        }
                        break;
                    }
                    case -103: {
                        // Outside the five listed states it is removed; inside them it must pass
                        // isSpecialCrewMarker, and a change of detail state also rebuilds it.
                        if ((activeState != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) &&
                                (activeState != MarkersDisplayingType.MAIN_SCREEN_CREWS) &&
                                (activeState != MarkersDisplayingType.RIPPLE_ANIMATION) &&
                                (activeState != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS) &&
                                (activeState != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS)) {
                            markersToDelete.add(object);

                            MapObjectTapListener tapListener = findTapListener(oldSession);
                            if (tapListener != null) {
                                tapListeners.remove(tapListener);
                            }
                        } else if (!isSpecialCrewMarker(oldSession, newSession)) {
                            markersToDelete.add(object);

                            MapObjectTapListener tapListener = findTapListener(oldSession);
                            if (tapListener != null) {
                                tapListeners.remove(tapListener);
                            }
                        }

                        boolean isDetail = isOrderHistoryDetailMarker(oldSession);
                        if (lastDetailState != isDetail) {
                            markersToDelete.add(object);

                            MapObjectTapListener tapListener = findTapListener(oldSession);
                            if (tapListener != null) {
                                tapListeners.remove(tapListener);
                            }
                        }
                        break;
                    }
                    case -102: {
                        // Kept while listed and, when a new session is found, while its position
                        // is the same.
                        if (!isAtLeastLimitMarker(updatedMarkers, oldSession)) {
                            markersToDelete.add(object);

                            MapObjectTapListener tapListener = findTapListener(oldSession);
                            if (tapListener != null) {
                                tapListeners.remove(tapListener);
                            }
                        } else if ((newSession != null) && !GeoUtils.isSamePosition(newSession.getPosition(), oldSession.getPosition())) {
                            markersToDelete.add(object);

                            MapObjectTapListener tapListener = findTapListener(oldSession);
                            if (tapListener != null) {
                                tapListeners.remove(tapListener);
                            }
                        }
                        break;
                    }
                    case -101: {
                        // On the main screen it is kept while isSpecialCrewMarker accepts it; on
                        // the pre-screen it is always rebuilt; outside the allowed states it is
                        // removed; inside them both the special-crew and detail-state checks
                        // apply.
                        if (activeState == MarkersDisplayingType.MAIN_SCREEN_CREWS) {
                            if (!isSpecialCrewMarker(oldSession, newSession)) {
                                markersToDelete.add(object);

                                MapObjectTapListener tapListener = findTapListener(oldSession);
                                if (tapListener != null) {
                                    tapListeners.remove(tapListener);
                                }
                            }
                        }
                        else if (activeState == MarkersDisplayingType.PRE_SCREEN_CREWS) {
                            markersToDelete.add(object);

                            MapObjectTapListener tapListener = findTapListener(oldSession);
                            if (tapListener != null) {
                                tapListeners.remove(tapListener);
                            }
                        }
                        else if ((activeState != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) &&
                                (activeState != MarkersDisplayingType.RIPPLE_ANIMATION) &&
                                (activeState != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS) &&
                                (activeState != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS)) {
                            markersToDelete.add(object);

                            MapObjectTapListener tapListener = findTapListener(oldSession);
                            if (tapListener != null) {
                                tapListeners.remove(tapListener);
                            }
                        }
                        else {
                            if (!isSpecialCrewMarker(oldSession, newSession)) {
                                markersToDelete.add(object);

                                MapObjectTapListener tapListener = findTapListener(oldSession);
                                if (tapListener != null) {
                                    tapListeners.remove(tapListener);
                                }
                            }

                            boolean isDetail = isOrderHistoryDetailMarker(oldSession);
                            if (lastDetailState != isDetail) {
                                markersToDelete.add(object);

                                MapObjectTapListener tapListener = findTapListener(oldSession);
                                if (tapListener != null) {
                                    tapListeners.remove(tapListener);
                                }
                            }
                        }
                        break;
                    }
                    case -100: {
                        // Checked in this order: crew-in-work state without crews-only display, a
                        // changed state value, a failed special-crew match, then the
                        // screen-specific rules below.
                        if ((activeState == MarkersDisplayingType.SPECIAL_TRANSPORT_CREW_IN_WORK) && !shouldShowCrewsOnly()) {
                            markersToDelete.add(object);

                            MapObjectTapListener tapListener = findTapListener(oldSession);
                            if (tapListener != null) {
                                tapListeners.remove(tapListener);
                            }
                        }
                        else if ((newSession != null) && (oldSession.getState() != newSession.getState())) {
                            markersToDelete.add(object);

                            MapObjectTapListener tapListener = findTapListener(oldSession);
                            if (tapListener != null) {
                                tapListeners.remove(tapListener);
                            }
                        }
                        else if (!isSpecialCrewMarker(oldSession, newSession)) {
                            markersToDelete.add(object);

                            MapObjectTapListener tapListener = findTapListener(oldSession);
                            if (tapListener != null) {
                                tapListeners.remove(tapListener);
                            }
                        }
                        else if (activeState == MarkersDisplayingType.MAIN_SCREEN_CREWS) {
                            // Both tag ids must be present and equal; a null on either side
                            // rebuilds the marker.
                            Integer newTag = getMarkerTagId(newSession);
                            Integer oldTag = getMarkerTagId(oldSession);

                            if (!((newTag != null) && (oldTag != null) && (newTag.equals(oldTag)))) {
                                markersToDelete.add(object);

                                MapObjectTapListener tapListener = findTapListener(oldSession);
                                if (tapListener != null) {
                                    tapListeners.remove(tapListener);
                                }
                            }
                        }
                        else if ((activeState != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) &&
                                (activeState != MarkersDisplayingType.RIPPLE_ANIMATION) &&
                                (activeState != MarkersDisplayingType.SPECIAL_TRANSPORT_RIPPLE_ANIMATION) &&
                                (activeState != MarkersDisplayingType.SPECIAL_TRANSPORT_CREW_ASSIGNED) &&
                                (activeState != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS) &&
                                (activeState != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS)) {
                            // Outside the listed states a -100 marker is rebuilt only on the
                            // pre-screen and kept elsewhere.
                            if (activeState == MarkersDisplayingType.PRE_SCREEN_CREWS) {
                                markersToDelete.add(object);

                                MapObjectTapListener tapListener = findTapListener(oldSession);
                                if (tapListener != null) {
                                    tapListeners.remove(tapListener);
                                }
                            }
                        }
                        else {
                            if (!isSpecialCrewMarker(oldSession, newSession)) {
                                markersToDelete.add(object);

                                MapObjectTapListener tapListener = findTapListener(oldSession);
                                if (tapListener != null) {
                                    tapListeners.remove(tapListener);
                                }
                            }

                            boolean isDetail = isOrderHistoryDetailMarker(oldSession);
                            if (lastDetailState != isDetail) {
                                markersToDelete.add(object);

                                MapObjectTapListener tapListener = findTapListener(oldSession);
                                if (tapListener != null) {
                                    tapListeners.remove(tapListener);
                                }
                            }
                        }
                        break;
                    }
                    case -99: {
                        // Kept only in the chat state and only while still listed.
                        if ((activeState != MarkersDisplayingType.CHAT) || !isAtLeastLimitMarker(updatedMarkers, oldSession)) {
                            markersToDelete.add(object);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        // The first validity check drops the mapping and the second removes the placemark, which
        // makes it invalid, so a repeated entry is skipped on both checks. Removal errors are
        // logged and the loop goes on.
        for (Object object: markersToDelete) {
            if ((object != null) && (((PlacemarkMapObject)object).isValid())) {
                placemarkData.remove(object);
            }

            if ((object != null) && (((PlacemarkMapObject)object).isValid())) {
                try {
                    placemarkCollection.remove((PlacemarkMapObject) object);
                }
                catch (Throwable e) {
                    ErrorLogger.getInstance().logError(e);
                }
            }
        }
    }

    /**
     * Linear scan returning the first listener whose session has the same id, in HashMap iteration
     * order; null when the session is null or nothing matches.
     */
    private MapObjectTapListener findTapListener(MapMarker animationSession) {
        if (animationSession != null) {
            for (Object object : tapListeners.keySet()) {
                if (object == null) {
                    continue;
                }

                MapMarker listenerSession = (MapMarker) tapListeners.get(object);
                if ((listenerSession != null) &&
                        (listenerSession.getId() != null) &&
                        (listenerSession.getId().equals(animationSession.getId()))) {
                    return (MapObjectTapListener) object;
                }
            }
        }
        return null;
    }

    /**
     * Scans all placemarks without stopping at a hit, so with several matches the last in HashMap
     * iteration order is returned. Stored ids 0 and up match by id, as do all ids when the
     * incoming session is a stop marker; other negative ids match by position via
     * GeoUtils.isSamePosition.
     */
    private PlacemarkMapObject findMarkerFor(MapMarker animationSession) {
        PlacemarkMapObject marker = null;

        if ((animationSession != null) && (animationSession.isPlacemark())) {
            for (Object object : placemarkData.keySet()) {
                MapMarker _animationSession = (MapMarker) placemarkData.get(object);

                if (_animationSession != null) {
                    Integer id = _animationSession.getId();
                    _animationSession.getMarkerKey();

                    if (id >= 0) {
                        if ((animationSession.getId() != null) && (animationSession.getId().equals(id))) {
                            //все нормально
                        }
                        else {
                            continue;
                        }
                    }
                    else if (isStopMarker(animationSession)) {
                        if ((animationSession.getId() != null) && (animationSession.getId().equals(id))) {
                            //все нормально
                        }
                        else {
                            continue;
                        }
                    }
                    else if (id == -102) {
                        if (GeoUtils.isSamePosition(animationSession.getPosition(), _animationSession.getPosition())) {
                            //все нормально
                        }
                        else {
                            continue;
                        }
                    }
                    else if (GeoUtils.isSamePosition(animationSession.getPosition(), _animationSession.getPosition())) {
                        //все нормально
                    } else {
                        continue;
                    }

                    marker = (PlacemarkMapObject) object;
                }
            }
        }

        return marker;
    }

    private void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            private void unlockGeocoding(boolean completed) {
                geocodingLocked = false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                // Double tap zooms toward the address focus point when there is one, otherwise
                // toward the tapped world point.
                LatLng clickPoint = getFocusPoint(true) != null ? getFocusPoint(true) : getClickPoint();

                if (clickPoint != null) {
                    if (mapView != null) {
                        final Point point = new Point(clickPoint.latitude, clickPoint.longitude);
                        final ScreenPoint screenPoint = mapView.getMapWindow().worldToScreen(point);

                        mapView.getMapWindow().setGestureFocusPoint(screenPoint);
                        mapView.getMapWindow().setGestureFocusPointMode(GestureFocusPointMode.AFFECTS_ALL_GESTURES);

                        // The zoom doubles, so 7 becomes 14, while azimuth and tilt are kept.
                        CameraPosition cameraPosition = new CameraPosition(point,
                                                        mapView.getMapWindow().getMap().getCameraPosition().getZoom() * 2,
                                                        mapView.getMapWindow().getMap().getCameraPosition().getAzimuth(),
                                                        mapView.getMapWindow().getMap().getCameraPosition().getTilt());

                        // Geocoding stays locked during the 0.35 s move; unlockGeocoding releases
                        // it whether or not the move completed.
                        geocodingLocked = true;

                        mapView.getMapWindow().getMap().move(cameraPosition, new Animation(Animation.Type.SMOOTH, 0.35f), (completed) -> unlockGeocoding(completed));
                        active = false;
                    }
                }
                return true;
            }
        });
    }

    private void initMapCollections() {
        if (mapView != null) {
            MapWindow mapWindow = mapView.getMapWindow();
            if (mapWindow == null) {
                return;
            }

            mapWindow.getMap().getMapObjects().addPlacemark();
            // Collections are stacked by z-index from 1 to 12: overlay, stops, combined, arrival,
            // route, secondary track, crew route, crew track, balanced background, active animated
            // track, placemarks, and circles on top.
            overlayCollection = mapWindow.getMap().getMapObjects().addCollection();
            overlayCollection.setZIndex(1);

            stopsCollection = mapWindow.getMap().getMapObjects().addCollection();
            stopsCollection.setZIndex(2);

            combinedCollection = mapWindow.getMap().getMapObjects().addCollection();
            combinedCollection.setZIndex(3);

            arrivalCollection = mapWindow.getMap().getMapObjects().addCollection();
            arrivalCollection.setZIndex(4);

            routeCollection = mapWindow.getMap().getMapObjects().addCollection();
            routeCollection.setZIndex(5);

            secondaryTrackCollection = mapWindow.getMap().getMapObjects().addCollection();
            secondaryTrackCollection.setZIndex(6);

            crewRouteCollection = mapWindow.getMap().getMapObjects().addCollection();
            crewRouteCollection.setZIndex(7);

            crewTrackCollection = mapWindow.getMap().getMapObjects().addCollection();
            crewTrackCollection.setZIndex(8);

            balancedTrackCollection = mapWindow.getMap().getMapObjects().addCollection();
            balancedTrackCollection.setZIndex(9);

            activeTrackCollection = mapWindow.getMap().getMapObjects().addCollection();
            activeTrackCollection.setZIndex(10);

            placemarkCollection = mapWindow.getMap().getMapObjects().addCollection();
            placemarkCollection.setZIndex(11);

            circleCollection = mapWindow.getMap().getMapObjects().addCollection();
            circleCollection.setZIndex(12);
        }
    }

    private void moveToPositionIfReady(MapGeoPosition geoPosition, boolean completed) {
        // Runs when an animated moveCameraTo ends, whether or not the move completed. When
        // geocoding is possible, centerOnPosition2 takes over and keeps autoCenter held until its
        // zoom steps end; otherwise autoCenter is released here.
        if (isGeocodingAvailable()) {
            centerOnPosition2(geoPosition);
        }
        else {
            autoCenter = true;
        }
    }

    /**
     * finished is the flag of the camera update, so intermediate positions while the camera
     * moves are ignored.
     */
    private void onCameraPosition(Map map, CameraPosition cameraPosition, CameraUpdateReason cameraUpdateReason, boolean finished) {
        if (!finished) {
            return;
        }

        // Any finished camera update clears active, even when no geocoding follows.
        active = false;

        // Geocoding is requested only while map gestures are usable and the feature flag allows it
        // for the unadjusted camera target. The same time stamp goes to lastUserActionTime and to
        // the position sent.
        if (canUseMapGestures()) {
            final MapGeoPosition mapPosition = new MapGeoPosition();

            mapPosition.setLatitude(cameraPosition.getTarget().getLatitude());
            mapPosition.setLongitude(cameraPosition.getTarget().getLongitude());

            if (this.addressSelectionActive) {
                final MapGeoPosition adjustedPosition = getPinAdjustedPosition(mapPosition, cameraPosition.getZoom(), true);

                LatLng start = new LatLng(mapPosition.getLatitude(), mapPosition.getLongitude());
                if (FeatureFlags.getInstance().isGeocodingAllowed(start)) {
                    lastUserActionTime = System.currentTimeMillis();
                    adjustedPosition.setGeocodeStartTime(lastUserActionTime);
                    geocodeSubject.onNext(adjustedPosition);
                }
            }
            else {
                LatLng start = new LatLng(mapPosition.getLatitude(), mapPosition.getLongitude());
                if (FeatureFlags.getInstance().isGeocodingAllowed(start)) {
                    lastUserActionTime = System.currentTimeMillis();
                    mapPosition.setGeocodeStartTime(lastUserActionTime);
                    geocodeSubject.onNext(mapPosition);
                }
            }
        }
    }

    private void onCameraMoveFinished(float zoom, MapGeoPosition geoPosition, boolean completed) {
        // Cancelled moves end here without releasing geocodingLocked.
        if (!completed) {
            return;
        }

        // A finished move above zoom 13 with the camera idle is repeated 0.04 lower until the zoom
        // is 13 or less or the camera is not idle. From 13.1 it moves at 13.06, 13.02 and 12.98,
        // and the callback for 12.98 clears the lock.
        if (zoom > 13 && isCameraStopped()) {
            moveCameraToPosition(geoPosition, zoom - 0.04f);
        } else {
            geocodingLocked = false;
        }
    }

    private void startMarkerAnimation(PlacemarkMapObject marker) {
        updateMarkerAnimation(marker);
    }

    private void onMarkerAnimationUpdate(KeyPoint fromPoint, MapMarker animationSession, PlacemarkMapObject marker, ValueAnimator animation) {
        // fromPoint itself moves to each animated LatLng and becomes the session's current point,
        // so after a cancel the next animation starts where the marker stopped.
        if (animation.getAnimatedValue() instanceof LatLng) {
            LatLng animatedValue = (LatLng) animation.getAnimatedValue();

            if (animatedValue != null) {
                if (fromPoint != null) {
                    fromPoint.setLatLng(animatedValue);
                }

                if (animationSession != null) {
                    animationSession.setCurrentPoint(fromPoint);
                }

                // The position goes to setAssignedCrewLocation before the placemark is moved.
                onMarkerMoved(animatedValue.latitude, animatedValue.longitude);
                updateMarkerGeometry(marker, new Point(animatedValue.latitude, animatedValue.longitude));
            }
        }
    }

    private void setFocusRectTop() {
        // Limits camera focusing to the area above bottomPadding, so bounds fitted by drawRoute
        // stay out of the padding. It is skipped while the user is touching, and MapKit errors are
        // logged instead of thrown.
        if ((mapView == null) || (isTouchedByUserActive()) || (mapView.getMapWindow() == null)) {
            return;
        }

        int x1 = 0;
        int x2 = getWidth();
        int y1 = 0;
        int y2 = getHeight() - bottomPadding;
        ScreenRect rect = new ScreenRect(new ScreenPoint(x1, y1), new ScreenPoint(x2, y2));
        try {
            mapView.getMapWindow().setFocusRect(rect);
        }
        catch (Throwable e) {
            ErrorLogger.getInstance().logError(e);
        }
    }

    private void setFocusRectFull() {
        // Restores the full view as the focus area, with the same touch and error rules as
        // setFocusRectTop.
        if (((mapView == null) || isTouchedByUserActive()) || (mapView.getMapWindow() == null)) {
            return;
        }

        int x1 = 0;
        int x2 = getWidth();
        int y1 = 0;
        int y2 = getHeight();
        ScreenRect rect = new ScreenRect(new ScreenPoint(x1, y1), new ScreenPoint(x2, y2));
        try {
            mapView.getMapWindow().setFocusRect(rect);
        }
        catch (Throwable e) {
            ErrorLogger.getInstance().logError(e);
        }
    }

    public void animateCircleRadius(Point point, CircleMapObject object, double endRadius, double startRadius) {
        // Grows the radius in whole meters over 7000 ms at constant speed; the int conversion
        // truncates, so an 812.9 m end radius stops at 812.
        ValueAnimator radiusAnimator = ValueAnimator.ofInt((int) startRadius, (int) endRadius);
        radiusAnimator.setInterpolator(linearInterpolator);
        radiusAnimator.addUpdateListener(animation -> updateCircleRadius(object, point, animation));
        radiusAnimator.setDuration(7000L);
        radiusAnimator.start();
    }

    public void animateCircleFade(CircleMapObject object) {
        ValueAnimator alphaAnimator = new ValueAnimator();
        // Animates the fill over 5500 ms with the shared colorEvaluator; when it ends or is
        // cancelled, the circle leaves animatedCircles and circleCollection.
        alphaAnimator.setIntValues(fillColor, fadeColor);
        alphaAnimator.setEvaluator(colorEvaluator);
        alphaAnimator.addUpdateListener(animation -> updateCircleColor(object, animation));
        alphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator reply) {
                if ((object != null) && (object.isValid())) {
                    animatedCircles.remove(object);
                }

                if ((object != null) && (object.isValid())) {
                    circleCollection.remove(object);
                }
                super.onAnimationCancel(reply);
            }

            @Override
            public void onAnimationEnd(Animator reply) {
                // Each removal has its own try, so a failure in the first still lets the second
                // run.
                try {
                    if ((object != null) && (object.isValid())) {
                        animatedCircles.remove(object);
                    }
                }
                catch (Throwable e) {
                    ErrorLogger.getInstance().logError(e);
                }

                try {
                    if ((object != null) && (object.isValid())) {
                        circleCollection.remove(object);
                    }
                }
                catch (Throwable e) {
                    ErrorLogger.getInstance().logError(e);
                }
                super.onAnimationEnd(reply);
            }
        });
        alphaAnimator.setDuration(5500L).start();
    }

    private static void updateCircleColor(CircleMapObject object, ValueAnimator animation) {
        if ((object != null) && (object.isValid())) {
            object.setFillColor((int)animation.getAnimatedValue());
        }
    }

    /**
     * Replaces the geometry with a new Circle on each frame; once the fade has removed the circle,
     * isValid fails and the frame is ignored.
     */
    private static void updateCircleRadius(CircleMapObject object, Point center, ValueAnimator animation) {
        final int radius = (int) animation.getAnimatedValue();

        if ((object != null) && (object.isValid())) {
            object.setGeometry(new Circle(center, radius));
        }
    }

    private void disableMapGestures() {
        // A pending one-finger reset is cancelled so it cannot turn zoom off during a pinch.
        if ((gestureHandler != null) && (gestureResetTask != null)) {
            gestureHandler.removeCallbacks(gestureResetTask);
            gestureHandler = null;
            gestureResetTask = null;
        }

        cameraMoved = true;

        if (mapView != null) {
            mapView.getMapWindow().getMap().setScrollGesturesEnabled(false);
            mapView.getMapWindow().getMap().setZoomGesturesEnabled(true);
        }
    }

    private void drawCrewRoute(MapRouteDescriptor module) {
        // Draws the route in crewTrackCollection only once. releaseTrack is set whenever positions
        // exist, even if every entry was null and nothing was drawn, so it blocks redraws until
        // updateMapRoutes clears it.
        if ((mapView == null) || (releaseTrack != null)) {
            return;
        }

        final MapGeoPosition[] positions = module.getPositions();

        if ((positions != null) && (positions.length > 0) && (mapView != null)) {
            List<Point> pointList = new ArrayList<>(positions.length);
            for (MapGeoPosition position: positions) {
                if (position == null) {
                    continue;
                }
                pointList.add(new Point(position.getLatitude(), position.getLongitude()));
            }

            if (!pointList.isEmpty()) {
                PolylineMapObject polyline = crewTrackCollection.addPolyline(new Polyline(pointList));
                polyline.setStrokeColor(module.getColor(getContext()));
                polyline.setStrokeWidth(module.getStrokeWidth());
            }
            releaseTrack = module;
        }
    }

    private void drawArrivalRoute(MapRouteDescriptor module) {
        // Draws into arrivalCollection with the arrival colour. Screens of 320 dpi and up use the
        // descriptor's stroke width, lower densities twice its base width.
        if ((mapView == null) || (destinationTrack != null)) {
            return;
        }

        final MapGeoPosition[] positions = module.getPositions();

        if ((positions != null) && (positions.length > 0) && (mapView != null)) {
            List<Point> pointList = new ArrayList<>(positions.length);
            for (MapGeoPosition position: positions) {
                if (position == null) {
                    continue;
                }
                pointList.add(new Point(position.getLatitude(), position.getLongitude()));
            }

            if (!pointList.isEmpty()) {
                PolylineMapObject polyline = arrivalCollection.addPolyline(new Polyline(pointList));
                polyline.setStrokeColor(module.getArrivalColor(getContext()));
                if (ScreenUtils.getDensityDpi() >= 320f) {
                    polyline.setStrokeWidth(module.getStrokeWidth());
                } else {
                    polyline.setStrokeWidth(module.getBaseWidth() * 2.0f);
                }
            }
            this.destinationTrack = module;
        }
    }

    private void drawDestinationRoute(MapRouteDescriptor module) {
        // Same as drawArrivalRoute but with the descriptor's main colour; both share
        // destinationTrack and arrivalCollection, so only the first of the two to arrive is drawn
        // until clearArrivalRoute.
        if ((mapView == null) || (destinationTrack != null)) {
            return;
        }

        final MapGeoPosition[] positions = module.getPositions();

        if ((positions != null) && (positions.length > 0) && (mapView != null)) {
            List<Point> pointList = new ArrayList<>(positions.length);
            for (MapGeoPosition position: positions) {
                if (position == null) {
                    continue;
                }
                pointList.add(new Point(position.getLatitude(), position.getLongitude()));
            }

            if (!pointList.isEmpty()) {
                PolylineMapObject polyline = arrivalCollection.addPolyline(new Polyline(pointList));
                polyline.setStrokeColor(module.getColor(getContext()));
                if (ScreenUtils.getDensityDpi() >= 320f) {
                    polyline.setStrokeWidth(module.getStrokeWidth());
                } else {
                    polyline.setStrokeWidth(module.getBaseWidth() * 2.0f);
                }
            }
            this.destinationTrack = module;
        }
    }

    private void drawCombinedRoute(MapRouteDescriptor module) {
        // Draws into combinedCollection with the combined colour and the same density rule, once
        // per combinedTrack.
        if ((mapView == null) || (combinedTrack != null)) {
            return;
        }

        final MapGeoPosition[] positions = module.getPositions();

        if ((positions != null) && (positions.length > 0) && (mapView != null)) {
            List<Point> pointList = new ArrayList<>(positions.length);
            for (MapGeoPosition position: positions) {
                if (position == null) {
                    continue;
                }
                pointList.add(new Point(position.getLatitude(), position.getLongitude()));
            }

            if (!pointList.isEmpty()) {
                PolylineMapObject polyline = combinedCollection.addPolyline(new Polyline(pointList));
                polyline.setStrokeColor(module.getCombinedColor(getContext()));
                if (ScreenUtils.getDensityDpi() >= 320f) {
                    polyline.setStrokeWidth(module.getStrokeWidth());
                } else {
                    polyline.setStrokeWidth(module.getBaseWidth() * 2.0f);
                }
            }
            this.combinedTrack = module;
        }
    }

    private void clearBalancedTrack() {
        // The drawn flag is reset only when the collection is still valid.
        if ((balancedTrackCollection != null) && (balancedTrackCollection.isValid())) {
            balancedTrackCollection.clear();
            balancedTrackDrawn = false;
        }
    }

    private void clearCrewTrack() {
        // Empties crewRouteCollection, the collection drawCrewTrack fills; callers null
        // sourceTrack themselves.
        if ((crewRouteCollection != null) && (crewRouteCollection.isValid())) {
            crewRouteCollection.clear();
        }
    }

    private void clearCrewRoute() {
        // Empties crewTrackCollection, the collection drawCrewRoute fills; callers null
        // releaseTrack themselves.
        if ((crewTrackCollection != null) && (crewTrackCollection.isValid())) {
            crewTrackCollection.clear();
        }
    }

    private void drawStopsRoute(MapRouteDescriptor module) {
        // mapController holds the drawn stops route and blocks redraws; the route id goes to
        // lastRouteId for updateMapRoutes. Colour and density rules match the other routes.
        if ((mapView == null) || (mapController != null)) {
            return;
        }

        final MapGeoPosition[] positions = module.getPositions();

        if ((positions != null) && (positions.length > 0) && (mapView != null)) {
            List<Point> pointList = new ArrayList<>(positions.length);
            for (MapGeoPosition position: positions) {
                if (position == null) {
                    continue;
                }
                pointList.add(new Point(position.getLatitude(), position.getLongitude()));
            }

            if (!pointList.isEmpty()) {
                PolylineMapObject polyline = stopsCollection.addPolyline(new Polyline(pointList));
                polyline.setStrokeColor(module.getRouteColor());
                if (ScreenUtils.getDensityDpi() >= 320f) {
                    polyline.setStrokeWidth(module.getStrokeWidth());
                } else {
                    polyline.setStrokeWidth(module.getBaseWidth() * 2.0f);
                }
            }
            this.mapController = module;
            lastRouteId = module.getRouteId();
        }
    }

    private void updateGestureFocus() {
        // Moves the gesture focus to the address focus point, or else to the middle of the current
        // touch, and makes it affect all gestures so a pinch zooms around it.
        LatLng clickPoint = getFocusPoint(true) != null ? getFocusPoint(true) : getMapCurrentPoint();

        if ((clickPoint != null)) {
            if (mapView == null) {
                return;
            }

            MapWindow mapWindow = mapView.getMapWindow();
            if (mapWindow == null) {
                return;
            }
            final Point point = new Point(clickPoint.latitude, clickPoint.longitude);
            final ScreenPoint screenPoint = mapWindow.worldToScreen(point);

            mapView.getMapWindow().setGestureFocusPoint(screenPoint);
            mapView.getMapWindow().setGestureFocusPointMode(GestureFocusPointMode.AFFECTS_ALL_GESTURES);
            active = false;
        }
    }

    private void handleTrackUpdate(MapRouteDescriptor module) {
        // Animated descriptors restart the animation only while needsRedraw is set.
        // drawTrackAnimated clears it, and cancelRouteTask, clearRouteTrack or clearTrackState set
        // it again, so repeated updates do not restart a running pass; non-animated ones are drawn
        // once as a static line.
        if (module.isAnimated()) {
            if(needsRedraw) {
                clearActiveTrack();
                cancelRouteTask();
                setBalancedTrack(module);
                drawBalancedTrack(module);
                drawTrackAnimated(module);
            }
        } else {
            drawCrewTrack(module);
        }
    }

    private void drawCrewTrack(MapRouteDescriptor module) {
        // Draws once into crewRouteCollection with the route colour; sourceTrack blocks redraws
        // until updateMapRoutes clears it.
        if ((mapView == null) || (sourceTrack != null)) {
            return;
        }

        final MapGeoPosition[] positions = module.getPositions();

        if ((positions != null) && (positions.length > 0) && (mapView != null)) {
            List<Point> pointList = new ArrayList<>(positions.length);
            for (MapGeoPosition position: positions) {
                if (position == null) {
                    continue;
                }
                pointList.add(new Point(position.getLatitude(), position.getLongitude()));
            }

            if (!pointList.isEmpty()) {
                PolylineMapObject polyline = crewRouteCollection.addPolyline(new Polyline(pointList));
                polyline.setStrokeColor(module.getRouteColor());
                polyline.setStrokeWidth(module.getStrokeWidth());
            }
            this.sourceTrack = module;
        }
    }

    private void clearArrivalRoute() {
        // The guard is nulled before clearing, so the next arrival or destination descriptor is
        // drawn even when the collection is already invalid.
        this.destinationTrack = null;

        if ((arrivalCollection != null) && (arrivalCollection.isValid())) {
            arrivalCollection.clear();
        }
    }

    private void clearCombinedRoute() {
        this.combinedTrack = null;

        if ((combinedCollection != null) && (combinedCollection.isValid())) {
            combinedCollection.clear();
        }
    }

    private void clearStopsRoute() {
        this.mapController = null;

        if ((stopsCollection != null) && (stopsCollection.isValid())) {
            stopsCollection.clear();
        }
    }

    // Убирает с карты треки и маршруты, которые больше не соответствуют текущему заказу
    private void updateMapRoutes() {
        if (mapView == null) {
            return;
        }

        // In chat and driver-location states every track, route and stream is cleared.
        if ((activeState == MarkersDisplayingType.CHAT) ||
            (activeState == MarkersDisplayingType.DRIVER_LOCATION)) {
            cancelTrackTask();
            clearRouteTrack();
            clearSecondaryTrack();
            routeTrack = null;
            clearCrewRoute();
            releaseTrack = null;
            clearCrewTrack();
            sourceTrack = null;
            clearActiveTrack();
            cancelRouteTask();
            clearBalancedTrack();
            crewTrack = null;
            clearStopsRoute();
            clearCombinedRoute();
            clearArrivalRoute();
        }
        else {
            OrderFacade orderFacade = OrderFacade.getInstance();

            final CreatedOrder order = orderFacade.getCreatedOrder();

            MapGeoPosition[] newRoute;

            // The reference route is the created order's track, or the preliminary track when
            // there is no order.
            if (order != null) {
                newRoute = order.getTrack();
            }
            else {
                newRoute = orderFacade.getPreliminaryTrack();
            }

            final boolean needRefresh = ((order != null) && (order.isAddressesChanged()));

            //Маршрут по адресам
            if ((routeTrack != null) &&
                ((newRoute == null) || (newRoute.length == 0) ||
                        (orderFacade.routesDiffer(routeTrack.getPositions(), newRoute)) || (needRefresh)
                        || isNormalOrDeliveryGroup()) ||
                CrewTypeRepository.getInstance().isTrackingDisabled() ||
                CrewTypeRepository.getInstance().isRouteDisplayDisabled() ||
                CrewTypeRepository.getInstance().isOrderTrackDisabled() ||
                ((order != null) && (order.getRouteToSourceAddress() != null) && (order.getRouteToSourceAddress().length > 0))) {
                // Because && binds tighter than ||, the drawn-track check covers only the route
                // comparison; the three disabled flags and an existing route to the source address
                // clear the route track even when none is drawn.
                cancelTrackTask();
                clearRouteTrack();
                clearSecondaryTrack();
                routeTrack = null;
            }

            if ((activeState == MarkersDisplayingType.PRE_SCREEN_CREWS) ||
                (activeState == MarkersDisplayingType.ORDER_EDIT)) {
                // The pre-screen and order-edit states never show the order track.
                cancelTrackTask();
                clearRouteTrack();
                clearSecondaryTrack();
                routeTrack = null;
            }

            MapGeoPosition[] releaseRoute = null;

            if (order != null) {
                releaseRoute = order.getRouteToReleasePoint(false);
            }

            final boolean releasePointChanged = ((order != null) && (order.isReleasePointChanged()));

            // The release route track goes when the order's route to the release point is missing,
            // empty, changed or its release point changed.
            if ((releaseTrack != null) &&
                ((releaseRoute == null) || (releaseRoute.length == 0) ||
                        (releasePointChanged) || (orderFacade.routesDiffer(releaseTrack.getPositions(), releaseRoute)))) {
                clearCrewRoute();
                releaseTrack = null;
            }

            MapGeoPosition[] sourceRoute = null;

            if (order != null) {
                sourceRoute = order.getRouteToSourceAddress();
            }

            //Маршрут к адресу подачи
            if (sourceTrack != null) {
                // The source route track goes when the order's route to the source is missing,
                // empty or different, and also in the edit and chat states.
                if ((sourceRoute == null) || (sourceRoute.length == 0) || (orderFacade.routesDiffer(sourceTrack.getPositions(), sourceRoute))) {
                    clearCrewTrack();
                    sourceTrack = null;
                }
                else if ((activeState == MarkersDisplayingType.ORDER_EDIT)||(activeState == MarkersDisplayingType.CHAT)) {
                    clearCrewTrack();
                    sourceTrack = null;
                }
            }

            if (order != null) {
                // With an order, the animated crew track survives only while the crew is on route,
                // a route to the source exists, and either no crew track is set or it matches that
                // route.
                final boolean keepCrewTrack = orderFacade.isCrewOnRoute() && (order.getRouteToSourceAddress() != null) &&
                        (order.getRouteToSourceAddress().length != 0) &&
                        ((crewTrack == null) || !orderFacade.routesDiffer(crewTrack.getPositions(), order.getRouteToSourceAddress()));

                if (!keepCrewTrack) {
                    clearActiveTrack();
                    cancelRouteTask();
                    clearBalancedTrack();
                    crewTrack = null;
                }
            } else if ((crewTrack != null) &&
                    ((newRoute == null) || (newRoute.length == 0) ||
                    orderFacade.routesDiffer(crewTrack.getPositions(), newRoute))) {
                // Without an order the crew track is compared with the preliminary track instead.
                clearActiveTrack();
                cancelRouteTask();
                clearBalancedTrack();
                crewTrack = null;
            }

            if (mapController != null) {
                final Route route = RouteManager.getInstance().getSelectedRoute();
                long routeId = (route != null) ? route.getId() : 0L;

                // The stops route is cleared outside route mode, outside the stops state, or when
                // the selected route's id differs from lastRouteId.
                if ((mapController != null) && (!RouteManager.getInstance().isRouteMode() || activeState != MarkersDisplayingType.STOPS_BUSES_ADDRESSES || routeId != lastRouteId)) {
                    clearStopsRoute();
                }
            }

            if ((combinedTrack != null) && (order != null) && (order.isPartOfCombined()) && ((activeState != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS) ||
                    (orderFacade.routesDiffer(combinedTrack.getPositions(), order.getRouteToCombinedComboTrack())))) {
                // A combined track is cleared when the order is part of a combined trip and either
                // the state is not ordered-crew departure or the combined route changed; it is
                // also cleared when the order can be combined but is not part of one.
                clearCombinedRoute();
            }
            else if ((combinedTrack != null) && (order != null) &&
                    ((order.isCanBeCombined()) && (!order.isPartOfCombined()) ||
                    (activeState != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS))) {
                clearCombinedRoute();
            }

            if ((destinationTrack != null) && (order != null) &&
                    ((activeState != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) ||
                            (orderFacade.routesDiffer(destinationTrack.getPositions(), order.getRouteToDestAddress())))) {
                // The destination track is cleared outside the ordered-crew arrival state or when
                // the order's route to the destination changed.
                clearArrivalRoute();
            }
            else if ((destinationTrack != null) && (order != null) &&
                    ((activeState != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS))) {
                clearArrivalRoute();
            }
        }
    }

    private void clearAllMarkers() {
        // Each valid placemark is removed, the whole collection is cleared, and both maps are
        // emptied, so no session or listener stays behind without its placemark.
        for (Object object: placemarkData.keySet()) {
            if ((object != null) && (((PlacemarkMapObject)object).isValid())) {
                placemarkCollection.remove((PlacemarkMapObject)object);
            }
        }

        if ((placemarkCollection != null) && (placemarkCollection.isValid())) {
            placemarkCollection.clear();
        }

        if (tapListeners != null) {
            tapListeners.clear();
        }

        if (placemarkData != null) {
            placemarkData.clear();
        }
    }

    private void clearRouteTrack() {
        if ((routeCollection != null) && (routeCollection.isValid())) {
            routeCollection.clear();
        }
        // Arms needsRedraw so the next animated track update draws again.
        needsRedraw = true;
    }

    private void clearSecondaryTrack() {
        if ((secondaryTrackCollection != null) && (secondaryTrackCollection.isValid())) {
            secondaryTrackCollection.clear();
        }
    }

    private void clearActiveTrack() {
        if ((activeTrackCollection != null) && (activeTrackCollection.isValid())) {
            activeTrackCollection.clear();
        }
    }

    private void scheduleGestureReset() {
        // Handler() binds to the calling thread's looper, here the one delivering touch events.
        // After 100 ms without a second finger, enableMapGestures switches to one-finger panning.
        gestureHandler = new Handler();
        gestureResetTask = () -> enableMapGestures();
        gestureHandler.postDelayed(gestureResetTask, 100L);
    }

    private void scheduleDelayedClear() {
        // Runs through the view's message queue 250 ms later, removing the animated order track
        // after startTrackLoad has drawn the static copy.
        postDelayed(() -> {
            clearRouteTrack();
        }, 250L);
    }

    private void cancelTrackTask() {
        // mapOverlay holds the order-track stream started by drawOrderTrack; disposing it stops
        // further segments.
        if (mapOverlay != null) {
            mapOverlay.dispose();
            mapOverlay = null;
        }

        tracksReady = true;
    }

    private void cancelRouteTask() {
        // routeSubscription holds the repeating crew-track stream of drawTrackAnimated.
        if (routeSubscription != null) {
            routeSubscription.dispose();
            routeSubscription = null;
        }

        needsRedraw = true;
    }

    private void resetTrackRefs() {
        // Only references are nulled; collections are left to the clear methods.
        routeTrack = null;
        releaseTrack = null;
        sourceTrack = null;
        crewTrack = null;
    }

    private void drawActiveSegment(Polyline polyline, int strokeWidth, int color) {
        // Segments of the repeating crew animation go to activeTrackCollection; null slots in the
        // polyline array are skipped here.
        if ((mapView == null) || (polyline == null)) {
            return;
        }

        PolylineMapObject track = activeTrackCollection.addPolyline(polyline);
        track.setStrokeColor(color);
        track.setStrokeWidth(strokeWidth);
    }

    private void drawSegment(Polyline polyline, int strokeWidth, int color) {
        // Segments of the one-shot order animation go to routeCollection; null slots are skipped.
        if ((mapView == null) || (polyline == null)) {
            return;
        }

        PolylineMapObject track = routeCollection.addPolyline(polyline);
        track.setStrokeColor(color);
        track.setStrokeWidth(strokeWidth);
    }

    // Отрезки рисуются с конца массива: номер шага 1..length соответствует индексу length - шаг
    private void drawAnimatedSegment(int length, Polyline[] polylines, MapRouteDescriptor module, Long step) {
        // With length 5 the steps 1 to 5 draw slots 4, 3, 2, 1 and 0, so the line grows from the
        // end of the route toward its start.
        drawSegment(polylines[length - step.intValue()], module.getStrokeWidth(), module.getColor(getContext()));
    }

    private void drawAnimatedActiveSegment(int length, Polyline[] polylines, MapRouteDescriptor module, Long step) {
        drawActiveSegment(polylines[length - step.intValue()], module.getStrokeWidth(), module.getColor(getContext()));
    }

    private void stopMapView() {
        if (mapView != null) {
            if (mapView.getMapWindow() != null) {
                // The listener is removed before the view stops, using the instance kept in
                // cameraListener.
                mapView.getMapWindow().getMap().removeCameraListener(cameraListener);
                mapView.onStop();
            }
        }
    }

    private void enableMapGestures() {
        if (mapView != null) {
            scrollGestureEnabled = true;
            // One-finger mode: scroll on, zoom off; disableMapGestures flips both when a second
            // finger lands.
            mapView.getMapWindow().getMap().setScrollGesturesEnabled(true);
            mapView.getMapWindow().getMap().setZoomGesturesEnabled(false);
        }
    }

    private void drawTrackAnimated(MapRouteDescriptor module) {
        if (module == null) {
            return;
        }

        if (module.getBalancedPositions() == null) {
            setBalancedTrack(module);
        }

        final MapGeoPosition[] positions = getRoutePositions(module);

        if ((positions != null) && (positions.length > 0) && (mapView != null)) {
            // Clearing needsRedraw keeps handleTrackUpdate from restarting this pass.
            needsRedraw = false;

            // Routes over 100 points are split into about 100 segments: step = length / 100, so
            // 250 points give step 2 and 350 give step 3.
            int step = 1;
            int length = positions.length;

            if (length > 100) {
                step = Math.max(1, length / 100);
            }

            // Slots are indexed by segment start i and only multiples of step are filled, so the
            // rest of the array stays null.
            Polyline[] polylines = new Polyline[length * step];

            for (int i = 0; i < length; i = (i + step)) {
                // Each segment takes step + 1 points and shares its last point with the next one.
                // Past the end, copyOfRange pads with nulls, which are skipped: with length 250
                // and step 2, i = 248 copies points 248, 249 and one null.
                MapGeoPosition[] coords = Arrays.copyOfRange(positions, i, i + step + 1);

                if (coords.length > 0) {
                    List<Point> pointList = new ArrayList<>(coords.length);
                    for (MapGeoPosition coord : coords) {
                        if (coord == null) {
                            continue;
                        }
                        pointList.add(new Point(coord.getLatitude(), coord.getLongitude()));
                    }

                    if (!pointList.isEmpty()) {
                        polylines[i] = new Polyline(pointList);
                    }
                }
            }

            if (polylines.length > 0) {
                // Ticks come every delay ms from calcAnimationDurationForTrack; take and the +1
                // give steps 1 to length, each drawing slot length - step. Only the final step
                // passes the filter, and after a 1 s pause showTrackAfterLoad starts the next
                // pass.
                final long delay = calcAnimationDurationForTrack(positions.length, false);
                routeSubscription = Flowable.interval(delay, TimeUnit.MILLISECONDS)
                    .take(length)
                    .map(aLong -> aLong + 1L)
                    .onBackpressureDrop()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(aLong -> drawAnimatedActiveSegment(length, polylines, module, aLong))
                    .filter(aLong -> aLong >= length)
                    .delay(1000L, TimeUnit.MILLISECONDS) // Перед скрытием трека делаем паузу
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(aLong -> showTrackAfterLoad(module, aLong))
                    .subscribe(aLong -> { }, throwable -> ErrorLogger.getInstance().logError(throwable));
            }
        }
    }

    private void drawOrderTrack(MapRouteDescriptor module) {
        // No positions, disabled tracking, a hidden track or a disabled order track clears the
        // order track, its stream and both references.
        if ((module == null) || (module.getPositions() == null) || ((module.getPositions() != null) && (module.getPositions().length == 0)) || (CrewTypeRepository.getInstance().isTrackingDisabled()) || (OrderFacade.getInstance().isTrackHidden()) || (CrewTypeRepository.getInstance().isOrderTrackDisabled())) {
            cancelTrackTask();
            clearTrackState();
            clearSecondaryTrack();
            routeTrack = null;
            this.crewTrack = null;
            return;
        }

        // Drawn only when no order-track stream is pending and no crew track is set; both
        // references are set at once, so later calls do nothing until something clears crewTrack.
        if ((tracksReady) && (mapView != null) && (this.crewTrack == null)) {
            this.crewTrack = module;
            routeTrack = module;

            if (module.getBalancedPositions() == null) {
                setBalancedOrderTrack(module);
            }
            final MapGeoPosition[] positions = getOrderRoutePositions(module);

            // Positions are reversed when isTrackInDepartureArea says so, which flips the end the
            // animation grows from.
            if (isTrackInDepartureArea(positions)) {
                CollectionUtils.reverse(positions);
            }

            // At least two points are needed to draw a segment.
            if ((positions != null) && (positions.length > 1)) {
                int step = 1;
                int length = positions.length;

                if (length > 100) {
                    step = Math.max(1, length / 100);
                }
                Polyline[] polylines = new Polyline[length * step];

                for (int i = 0; i < length; i = (i + step)) {
                    MapGeoPosition[] coords = Arrays.copyOfRange(positions, i, i + step + 1);

                    if (coords.length > 0) {
                        List<Point> pointList = new ArrayList<>(coords.length);
                        for (MapGeoPosition coord : coords) {
                            if (coord == null) {
                                continue;
                            }
                            pointList.add(new Point(coord.getLatitude(), coord.getLongitude()));
                        }

                        if (!pointList.isEmpty()) {
                            polylines[i] = new Polyline(pointList);
                        }
                    }
                }

                if (polylines.length > 0) {
                    // The static secondary track is cleared first because startTrackLoad draws it
                    // again when the animation ends.
                    clearSecondaryTrack();
                    needsRedraw = false;
                    final long delay = calcAnimationDurationForTrack(positions.length, true);
                    // After the last segment and a 1 s pause, ensureTrackPresent fills missing
                    // balanced positions and startTrackLoad replaces the animated line with the
                    // static secondary track.
                    mapOverlay = Flowable.interval(delay, TimeUnit.MILLISECONDS)
                        .take(length)
                        .map(aLong -> aLong + 1L)
                        .onBackpressureDrop()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(aLong -> drawAnimatedSegment(length, polylines, module, aLong))
                        .filter(aLong -> aLong >= length)
                        .delay(1000L, TimeUnit.MILLISECONDS) // Перед скрытием трека делаем паузу
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(aLong -> ensureTrackPresent(module, aLong))
                        .subscribe(aLong -> startTrackLoad(module, aLong), throwable -> ErrorLogger.getInstance().logError(throwable));
                } else {
                    this.crewTrack = null;
                    routeTrack = null;
                }
            }
        }
    }

    private void ensureTrackPresent(MapRouteDescriptor module, Long step) {
        // Computes balanced positions when getRoutePositions finds none.
        MapGeoPosition[] routePositions = getRoutePositions(module);

        if ((routePositions == null) || (routePositions.length == 0)) {
            setBalancedTrack(module);
        }
    }

    private void drawBalancedTrack(MapRouteDescriptor module) {
        // Draws the whole route once in the background colour beneath the animated segments, with
        // turn radius 0.
        if ((module == null) || (mapView == null) || (balancedTrackDrawn)) {
            return;
        }

        if (module.getBalancedPositions() == null) {
            setBalancedTrack(module);
        }

        final MapGeoPosition[] positions = getRoutePositions(module);

        if ((positions != null) && (positions.length > 0)) {
            List<Point> pointList = new ArrayList<>(positions.length);
            for (MapGeoPosition position: positions) {
                if (position == null) {
                    continue;
                }
                pointList.add(new Point(position.getLatitude(), position.getLongitude()));
            }

            if (!pointList.isEmpty()) {
                PolylineMapObject track = balancedTrackCollection.addPolyline(new Polyline(pointList));
                track.setTurnRadius(0);
                track.setStrokeColor(getAnimTrackBackgroundColor());
                track.setStrokeWidth(module.getStrokeWidth());
                balancedTrackDrawn = true;
            }
        }
    }

    private void clearTrackState() {
        // Clears the order-track segments and crewTrack and arms needsRedraw; routeTrack and the
        // stream are left to callers.
        if ((routeCollection != null) && (routeCollection.isValid())) {
            routeCollection.clear();
        }

        crewTrack = null;
        needsRedraw = true;
    }

    private void drawSecondaryTrack(MapRouteDescriptor module) {
        // Draws only when no route track is recorded and the release and source routes exist.
        // routeTrack is set before drawing, so it also marks a track whose points were all null.
        if ((mapView == null) || (routeTrack != null) || (!isSpecialTrackVisible())) {
            return;
        }

        final MapGeoPosition[] positions = module.getPositions();

        if ((positions != null) && (positions.length > 0) && (mapView != null)) {
            routeTrack = module;
            List<Point> pointList = new ArrayList<>(positions.length);
            for (MapGeoPosition position: positions) {
                if (position == null) {
                    continue;
                }
                pointList.add(new Point(position.getLatitude(), position.getLongitude()));
            }

            if (!pointList.isEmpty()) {
                PolylineMapObject track = secondaryTrackCollection.addPolyline(new Polyline(pointList));
                track.setStrokeColor(module.getColor(getContext()));
                track.setStrokeWidth(module.getStrokeWidth());
            }
        }
    }

    private void startTrackLoad(MapRouteDescriptor module, Long step) {
        // routeTrack is nulled just long enough for the guard in drawSecondaryTrack to pass, then
        // set again so updateMapRoutes keeps comparing it. tracksReady lets the next
        // drawOrderTrack run.
        tracksReady = true;
        routeTrack = null;

        drawSecondaryTrack(module);

        //Убираем анимированный трек с задержкой
        scheduleDelayedClear();

        routeTrack = module;
    }

    /** Takes the semi-transparent loading layer off the map. */
    @Override
    public void hideMapOverlays() {
        setLoadingState(false);
    }

    private boolean hasAssignedCrew() {
        // True when the active order exists and has an assigned crew.
        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
        return activeOrder != null && activeOrder.getAssignedCrew() != null;
    }

    /** Address markers have ids from -1 down to -99 (the current location has -99). */
    private boolean isAddressMarker(MapMarker marker) {
        // By crew id only -1 through -98 qualify: the check is id > -99, so -99 itself is
        // excluded.
        Integer id = marker == null ? null : marker.getCrewId();
        return id != null && id < 0 && id > -99;
    }

    private MapMarker applyMarkerBitmap(MapMarker marker, Bitmap bitmap) {
        return addBitmapView(marker, bitmap);
    }

    private MapMarker findMarkerByKey(String key, List markers) {
        // Returns the first MapMarker with an equal marker key; other items are passed over, and a
        // null key or list gives null.
        if (key == null || markers == null) {
            return null;
        }
        for (Object item : markers) {
            if (item instanceof MapMarker && key.equals(((MapMarker) item).getMarkerKey())) {
                return (MapMarker) item;
            }
        }
        return null;
    }

    private MapMarker findMarkerById(Integer id, List markers) {
        return findCrewByNumber(id, markers);
    }

    /** The marker is still in the new list. */
    private boolean isAtLeastLimitMarker(List markers, MapMarker marker) {
        return containsCrewWithSameId(markers, marker);
    }

    /** The road event is still among those shown. */
    private boolean isRoadEventVisible(long eventId, String eventType) {
        // Matches on event id only.
        for (Object event : DebugSettings.getInstance().getRoadEvents()) {
            if (event instanceof com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent
                    && ((com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent) event).getId() == eventId) {
                return true;
            }
        }
        return false;
    }

    private boolean shouldShowCrewsOnly() {
        return isCrewInWorkVisible();
    }

    private LatLng getFocusPoint(boolean isFavoriteMode) {
        return getAddressLatLng(isFavoriteMode);
    }

    private boolean isGeocodingAvailable() {
        return canGeocode();
    }

    private boolean isCameraStopped() {
        return cameraIdle;
    }

    private void onMarkerMoved(double latitude, double longitude) {
        setAssignedCrewLocation(latitude, longitude);
    }

    private boolean isNormalOrDeliveryGroup() {
        return CrewTypeRepository.getInstance().isNormalOrDeliveryGroup();
    }

    private boolean isSpecialTrackVisible() {
        return hasRouteToReleaseAndSource();
    }

    @Override
    protected void clearMarkers() {
        // Base-class state is cleared first, then every placemark, session and tap listener.
        super.clearMarkers();
        clearAllMarkers();
    }

    @Override
    protected void clearRouteLines() {
        // Clears only the order track, secondary track and active segments; streams keep running,
        // and clearRouteTrack arms needsRedraw.
        clearRouteTrack();
        clearSecondaryTrack();
        clearActiveTrack();
    }
}
