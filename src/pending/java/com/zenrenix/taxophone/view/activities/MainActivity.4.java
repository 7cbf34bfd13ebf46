package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Pair;
import android.view.View;
import android.widget.ProgressBar;

import app.client.ClientInfoRepository;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderDraft;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreatingByCoordinate;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import crews.CrewRepository;

import app.settings.CrewTypeRepository;

import app.dialogs2.CrewSelectionListeners;
import app.dialogs2.DrawerListeners;
import app.dialogs2.InvoiceRequestDialog;
import dialogs.SelectBusDialog;
import app.dialogs2.SelectCrewDialog;

import fragments.BaseDialogFragment;

import app.geo.FeatureFlags;

import gps.GpsSettings;

import java.util.ArrayList;
import java.util.List;

import java.util.concurrent.TimeUnit;

import location.LocationProvider;

import logging.ErrorLogger;

import app.favorite.model.AnimationSession;
import app.favorite.model.FavoriteScreenState;
import app.favorite.model.MapMarkerItem;
import app.favorite.model.OrderStep;
import app.favorite.model.RoutePointFocus;

import app.order.OrderFacade;

import app.payments.PaymentManager;

import preferences.AppPreferences;

import push.PushMessageHandler;

import rating.AppRatingManager;

import requirements.RequirementsManager;

import ri.n_2;

import routes.RouteManager;

import screens.InitialView;

import app.melmeza.JaldaToOrderManager;

import vtm.VtmInfoRepositoryHolder;

public class MainActivity extends OrderChecksActivity
        implements MainMenuView.OrderMenuCallbacks, AbstractMapView.MapListener,
        MapViewTouchableLayer.MapTouchListener, DrawerListeners.DrawerListener,
        CrewSelectionListeners.CrewSelectionListener, InitialView, SelectCrewDialog.SelectCrewListener,
        InvoiceRequestDialog.InvoiceRequestListener, GpsStateChangeReceiver.Listener,
        CrewTypesSwitch.Listener, PinView.PinViewListener {

    private static final String SELECT_CREW_DIALOG_TAG = "SELECT_CREW_DIALOG_TAG";
    private static final String SELECT_BUS_DIALOG_TAG = "SELECT_BUS_DIALOG_TAG";

    private CrewTypesSwitch crewTypesSwitch;

    private ui.b_2 locationSubscription;
    private AbstractMapView mapView;
    private MainMenuView mainMenuView;

    private PinView pinView;
    private Drawable markerDrawable;

    private ProgressBar loadProgress;
    private View mapOverlayView;
    private View overlayView;
    private GpsStateChangeReceiver gpsReceiver;
    private final ui.a_2 disposables4 = new ui.a_2();
    private boolean draftRestored;
    private boolean firstMoveDone = false;
    private boolean allowAutoSelect = true;
    private boolean gpsReceiverRegistered;

    /**
     * Static, so both values are shared by all instances and outlive recreation of the activity.
     */
    private static boolean needResetOnNewIntent;
    private static RouteInfo pendingRouteInfo;

    /**
     * Nothing is shown for a non-positive id or an unknown crew. When getRoutes() is true, the
     * crew must also pass isSpecialCrewAvailable; otherwise the call does nothing without any
     * feedback.
     */
    private void showSelectCrewDialog(final int crewId) {
        if (crewId > 0) {
            SelectCrewDialog dialog = new SelectCrewDialog();
            dialog.setMode(v4() ? SelectCrewDialog.DialogMode.SPECIAL_ORDERS : SelectCrewDialog.DialogMode.SIMPLE_ORDERS);
            dialog.setListener(this);
            CrewInfo crew = CrewRepository.getInstance().findCrewById(crewId);

            if (JaldaToOrderManager.getInstance().getRoutes()) {
                if (crew != null && isSpecialCrewAvailable(crewId, crew.getCrewGroupId())) {
                    dialog.setCrew(crew);
                    dialog.showDialog(getSupportFragmentManager(), SELECT_CREW_DIALOG_TAG);
                }
            } else {
                if (crew != null) {
                    dialog.setCrew(crew);
                    dialog.showDialog(getSupportFragmentManager(), SELECT_CREW_DIALOG_TAG);
                }
            }
        }
    }

    /**
     * Acts only while the pin is hidden. The selection refresh runs at once, not after the
     * animation.
     */
    private void showPinThenRefresh() {
        if (pinView != null && pinView.isHidden()) {
            pinView.showPinAnimated(MainActivity.this::resetPinView2);
            refreshSelectionView();
        }
    }

    /**
     * Kept in the static field so the suggested route survives this instance.
     */
    private void applyIncorrectAttrRoute(OrderForCreatingResponse.IncorrectAttrException e) {
        pendingRouteInfo = e.getData().getRouteInfo();
        crewTypesSwitch.collapse();
    }

    /**
     * Order matters here: the menu gets a current bonus of 0.0 while useBonus is true. Only then
     * are bonus use, max use and the bonus sum cleared, before the menu refreshes and redraws.
     */
    private void resetBonusState() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options != null && mainMenuView != null) {
            options.setUseBonus(true);
            mainMenuView.setBonusCurrent(0.0);
            options.setUseBonus(false);
            options.setUseBonusMax(false);
            options.setBonusSum(0.0);
            mainMenuView.onRefreshRequested();
            mainMenuView.refreshViews2();
        }
    }

    /**
     * Same map and pin reset as setDepartureSelection. Only the displayed state differs.
     */
    private void clearDisplayingSelection() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
        }

        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
            mapView.moveToOrderAddress(RoutePointFocus.DEPARTURE);
        }

        if (pinView != null) {
            pinView.setPoint(0);
        }
    }

    /**
     * Despite its name, locationSubscription holds the menu height subscription. Errors are logged
     * and not rethrown.
     */
    private void subscribeHeightChanges() {
        ErrorLogger logger = ErrorLogger.getInstance();
        locationSubscription = mainMenuView.getHeightMeasureSubject()
                .p(500L, TimeUnit.MILLISECONDS)
                .a0(ti.a_2.a())
                .f0(height -> onViewHeightChanged(this, (Integer) height),
                        error -> logger.log((Throwable) error));
        disposables4.c(locationSubscription);
    }

    /**
     * Static entry point that only forwards to the instance handler. The same holds for the other
     * dispatch methods.
     */
    public static void dispatchSubscriptionError(MainActivity activity, Throwable throwable) {
        activity.onSubscriptionError(throwable);
    }

    public static void dispatchRequestError(MainActivity activity, Throwable throwable) {
        activity.onRequestError(throwable);
    }

    public static void dispatchCrewTypesChanged(MainActivity activity, Pair pair) {
        activity.onCrewTypesChanged(pair);
    }

    /**
     * Both geocoding sources stay off until clearPendingFlag runs 1500 ms later. The Handler is
     * built on the calling thread's Looper, so call this from the main thread. The method
     * reference is static, so the delayed task does not hold this activity. Nothing at all happens
     * when mapView is null.
     */
    private void disableGeocodingTemporarily() {
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
            FeatureFlags.getInstance().setFlagE(true);
            FeatureFlags.getInstance().cancelReverse();

            new Handler().postDelayed(MainActivity::clearPendingFlag, 1500L);
        }

    }

    /**
     * True only when crewTypeId is positive and a raw crew type with that id is special transport.
     * The crew from getCrewById must also not be busy. The caller passes the crew's group id here.
     * The first matching type decides the result, and a busy crew returns false at once.
     */
    private boolean isSpecialCrewAvailable(int crewId, int crewTypeId) {
        boolean canBeSelected = false;
        if (crewTypeId > 0) {
            CrewInfo sameCrew = CrewRepository.getInstance().getCrewById(crewId);
            List<CrewType> crewTypes = CrewTypeRepository.getInstance().getRawCrewTypes(true);
            if (!CollectionUtils.isEmpty(crewTypes)) {
                for (CrewType crewType : crewTypes) {
                    if (crewType == null || crewType.getCrewTypeId() != crewTypeId || !crewType.isJaldaTo()) {
                        continue;
                    }

                    //already taken
                    if (sameCrew != null && sameCrew.isBusy()) {
                        return false;
                    }
                    canBeSelected = true;
                    break;
                }
            }
        }
        return canBeSelected;
    }

    /**
     * Auto-select is switched off and pending position, route and search work cancelled before the
     * new position is applied. The cached destination is dropped, and focus returns to departure.
     */
    private void onLocationReceived(Location location) {
        allowAutoSelect = false;
        cancelPositionSubscriptions();
        cancelRouteSubscription();
        FeatureFlags.getInstance().cancelSearch();
        FeatureFlags.getInstance().setFlagC(true);
        if (mapView != null) {
            mapView.markUserInteraction();
            mapView.updateMapMarkers(location);
        }
        OrderFacade.getInstance().setCachedDestinationAddress(null);
        AppPreferences.getInstance().clearLocationFlags();
        GeoPosition position = new GeoPosition(location.getLatitude(), location.getLongitude());
        SavedAddressesProvider.getInstance().setSelectedFocus(RoutePointFocus.DEPARTURE);
        if (mapView != null) {
            mapView.setNeedToAnimateAfterGeocoding(false);
            // The update is scheduled before geocoding starts, and both run only when mapView
            // exists.
            scheduleTimedUpdate();
            updateFromGeoPosition(position);
        }
    }

    private void refreshBottomOffset() {
        if (mainMenuView != null) {
            getLastBottomOffset(mainMenuView);
        }
    }

    /**
     * Used as the retry callback from the route suggestion dialog. Creating state is reset and
     * submit unlocked before startOrderCreation.
     */
    private void startCreateOrder() {
        showProgress(true,
                getString(R.string.progress_dialog_create_order));
        OrderFacade.getInstance().resetCreatingState();
        OrderFacade.getInstance().setSubmitLocked(false);
        startOrderCreation();
    }

    /**
     * The active state is set before BundlesStatusActivity starts. The cleared flag is reset only
     * after it.
     */
    private void openOrderBundles() {
        OrderFacade.getInstance().setOrderBundleFlag(true);
        resetDepartureSelection();

        trackCreateOrderClick();
        JaldaToOrderManager.getInstance().setActiveState(true);
        BundlesStatusActivity.start3(this);
        JaldaToOrderManager.getInstance().setCleared(false);

        if (mapView != null) {
            mapView.setMyLocationEnabled(true);
        }
    }

    private void setDepartureSelection() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(FavoriteScreenState.SELECTING_DEPARTURE_ADDRESS);
        }
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
            mapView.moveToOrderAddress(RoutePointFocus.DEPARTURE);
        }

        if (pinView != null) {
            pinView.setPoint(0);
        }
    }

    /**
     * Emitted values must be MapGeoPosition arrays. Errors are only logged.
     */
    private void subscribeOrderSubject() {
        ErrorLogger logger = ErrorLogger.getInstance();
        ui.b_2 disposable = OrderFacade.getInstance()
                .getOrderSubject()
                .p(1500L, TimeUnit.MILLISECONDS)
                .i0(qj.a_2.b())
                .a0(ti.a_2.a())
                .f0(positions -> onOrderPositionsChanged(this, (MapGeoPosition[]) positions),
                        error -> logger.log((Throwable) error));
        disposables4.c(disposable);
    }

    /**
     * The vibration mark is stored even when no vibrator service exists. A visible pin is hidden
     * with animation and then refreshPinAndMap runs. A hidden pin shows time progress and reloads
     * from the order.
     */
    private void onPinLongPressDeparture() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        AppPreferences.getInstance().markVibrated();

        if (vibrator != null) {
            vibrator.vibrate(25L);
        }

        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);
        }

        requestLocationWithCallback(createLocationListener(), true);
        if (pinView != null) {
            if (!pinView.isHidden()) {
                pinView.hidePinAnimated(true, MainActivity.this::refreshPinAndMap);
            } else {
                pinView.showTimeProgress();
                pinView.refreshFromOrder();
            }
        }

        setGpsBlockEnabled(false);
        if (mainMenuView != null) {
            mainMenuView.scheduleCrewSelectionUpdate(true);
        }
    }

    /**
     * False for a missing client and for an uncreated user.
     */
    private boolean isClientRegistered() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        return clientInfo != null && !clientInfo.isUncreatedUser();
    }

    /**
     * The displayed state follows whether buses are selected. The delayed reset runs 500 ms later,
     * whether or not the menu exists.
     */
    private void resetMainMenu() {
        if (mainMenuView != null) {
            if (CrewTypeRepository.getInstance().isBusesSelected()) {
                mainMenuView.setDisplayingType(FavoriteScreenState.BUS_SELECTED);
            } else {
                mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
            }
            mainMenuView.refreshViews2();
        }

        if ((pinView != null) && !pinView.isHidden()) {
            pinView.hidePin(false);
        }
        scheduleDelayedReset(500L);

        loadTileProvider();
    }

    private void onMapPositionChanged(MapGeoPosition position) {
        requestGeocodeAt(position);
    }

    /**
     * The crew dialog is dismissed first, whatever the error. An incorrect-attribute error that
     * carries route suggestions opens the suggestion dialog: accepting stores the route, and
     * retrying starts creation again from reset state. Without suggestions, the attribute dialog
     * allows cancel only when a draft exists and permits it. Every error is logged last.
     */
    private void onCreateOrderError(final Throwable throwable) {
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), SELECT_CREW_DIALOG_TAG);
        boolean unauthorized = throwable instanceof AuthErrors.UnauthorizedException;
        if (unauthorized) {
            onHide();
        }
        if (throwable instanceof OrderForCreatingResponse.IncorrectAttrException) {
            OrderForCreatingResponse.IncorrectAttrException e = (OrderForCreatingResponse.IncorrectAttrException) throwable;
            if (e.getData() != null && e.getData().getRouteInfo() != null
                    && !CollectionUtils.isEmpty(e.getData().getRouteInfo().getRouteSuggests())) {
                showRouteSuggestionDialog(e.getData(),
                        () -> applyIncorrectAttrRoute(e),
                        MainActivity.this::startCreateOrder,
                        null);
            } else {
                final OrderDraft draft = OrderFacade.getInstance().getOrderCache();
                showAttrErrorDialog(throwable.getMessage(), draft != null && draft.isCancelAllowed(), false, createOrderListener());
            }
        } else {
            if (unauthorized) {
                onHide();
            }
        }
        ErrorLogger.getInstance().log(throwable);
    }

    /**
     * The route name is null when no route is current.
     */
    private void showSelectBusDialog(final int busId) {
        if (busId > 0) {
            CrewInfo bus = CrewRepository.getInstance().findCrewById(busId);
            Route route = RouteManager.getInstance().getRoute();
            if (bus != null) {
                SelectBusDialog dialog = new SelectBusDialog();
                dialog.setCrewInfo(bus);
                dialog.setRouteName(route != null ? route.getName() : null);
                dialog.showDialog(getSupportFragmentManager(), SELECT_BUS_DIALOG_TAG);
            }
        }
    }

    /**
     * Special orders always win. The pre-screen reset needs every listed condition, including no
     * pending reset from a new intent and a pending order payment. Anything else resets the pin to
     * departure.
     */
    private void routeToScreen() {
        if (CrewTypeRepository.getInstance().isSpecialOrderEnabled()) {
            setBusSelectedMode();
        } else if (!needResetOnNewIntent && !AppRatingManager.getInstance().isRatedOrDeclined()
                && !AppRatingManager.getInstance().shouldShowRating() && OrderFacade.getInstance().isOrderPaymentPending()
                && !AppRatingManager.getInstance().isRatedOrDeclined() && !CrewTypeRepository.getInstance().hasCrewTypeGroups()
                && !CrewTypeRepository.getInstance().isNonSpecialOrderOnly() && !JaldaToOrderManager.getInstance().isActive()) {
            resetToPreScreen();
        } else {
            resetPinToDeparture();
        }
    }

    private void subscribeVtmInfo() {
        ErrorLogger logger = ErrorLogger.getInstance();
        ui.b_2 disposable = LocationProvider.getInstance()
                .getVtmInfoObservable()
                .i0(qj.a_2.b())
                .a0(ti.a_2.a())
                .f0(info -> onVtmInfo(this, (com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo) info),
                        error -> logger.log((Throwable) error));
        disposables4.c(disposable);
    }

    public static n_2 dispatchCreateRouteSingle(RouteManager routeManager, List list) {
        return createRouteSingle(routeManager, list);
    }

    public static n_2 dispatchCreateFlagSingle(Boolean flag) {
        return createFlagSingle(flag);
    }

    /**
     * Unlike the departure long press, this stores no vibration mark and hides the pin at once.
     */
    private void onDestinationPinTapped() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(25L);
        }

        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);
        }

        requestLocationWithCallback(createDestinationLocationListener(), true);
        if ((pinView != null) && !pinView.isHidden()) {
            pinView.hidePin(true);
        }
        setGpsBlockEnabled(false);
        if (mainMenuView != null) {
            mainMenuView.scheduleCrewSelectionUpdate(true);
        }
    }

    /**
     * The timeout is turned from seconds into milliseconds: 30 s becomes 30000.
     */
    private boolean isAddressValidForOrder() {
        return VtmInfoRepositoryHolder.getInstance().checkAddressForOrder(
                OrderFacade.getInstance().getDepartureAddress(),
                LocationProvider.getInstance().getLastPosition(),
                GpsSettings.getInstance().getAccuracy(),
                GpsSettings.getInstance().getTimeoutSeconds() * 1000);
    }

    /**
     * Clearing firstMoveDone makes the next map move count as the first again.
     */
    private void resetMoveState() {
        mainMenuView.expandDragAnimator();
        setBottomPanelVisible(true);
        firstMoveDone = false;
    }

    private static void ignoreList(List list) {
        //to ignore outcoming parameter
    }

    private List getNearbyAddresses(GeoPosition position, ArrayList lists3) {
        return filterByDistance(lists3, position);
    }

    /**
     * Only MapMarkerItem sessions select a stop. Other session types fail the cast and are logged
     * and ignored, as are null sessions and unknown stop ids.
     */
    private void onMapItemSelected(AnimationSession animationSession) {
        if (animationSession != null) {
            try {
                MapMarkerItem markerItem = (MapMarkerItem) animationSession;
                Stop stop = RouteManager.getInstance().findStopById(markerItem.getId());
                if (stop != null) {
                    RouteManager.getInstance().selectStop(stop);
                    if (mainMenuView != null) {
                        mainMenuView.onRequestSelected(OrderStep.SHOW_STOPS_LIST);
                    }
                }
            } catch (ClassCastException exc) {
                ErrorLogger.getInstance().log(exc);
            }
        }
    }

    /**
     * Zero or negative counts hide the overlay. mapOverlayView is not null-checked, so it must
     * already be set.
     */
    private void updateOverlayVisibility(final int suggestsCount) {
        if (suggestsCount > 0) {
            mapOverlayView.setVisibility(View.VISIBLE);
        } else {
            mapOverlayView.setVisibility(View.GONE);
        }
    }

    /**
     * showMapView runs from the callback built with a 1000 ms argument. Errors are logged.
     */
    private void scheduleTimedUpdate() {
        ErrorLogger logger = ErrorLogger.getInstance();
        ui.b_2 d = ri.b_2.F(1000L, TimeUnit.MILLISECONDS)
                .E(qj.a_2.b())
                .v(ti.a_2.a())
                .C(() -> showMapView(), error -> logger.log((Throwable) error));
        disposables4.c(d);
    }

    public static boolean dispatchShouldRetry(MainActivity activity, Throwable throwable) {
        return shouldRetry(activity, throwable);
    }

    public static void dispatchLoadError(MainActivity activity, Throwable throwable) {
        activity.onLoadError(throwable);
    }

    /**
     * draftRestored is set only when the menu exists. Branches are tried in this order:
     * requirements, pre-order, idle, payment, address, arrival. A payment-step draft is honoured
     * only with multiple clients; otherwise it falls through to the later checks. A requirements
     * step with no requirements opens nothing. The updated draft cache is cleared after any
     * branch.
     */
    private void applyDraftDisplay(final OrderDraft draft) {
        if (mainMenuView != null) {
            draftRestored = true;
            applyOrderDraft(draft);
            if (draft.isRequirementsStep()) {
                CrewType crewType = CrewTypeRepository.getInstance().getCrewTypeById(draft.getCrewTypeId());
                List requirements = RequirementsManager.getInstance().getRequirements(crewType);
                if (requirements != null && !requirements.isEmpty()) {
                    if (mainMenuView != null) {
                        mainMenuView.onRequestSelected(OrderStep.SELECTING_REQUIREMENTS);
                    }
                }
            } else if (draft.isPreOrderStep()) {
                boolean available = OrderFacade.getInstance().isPreOrderAvailable();
                if (available) {
                    if (mainMenuView != null) {
                        mainMenuView.setNeedToOpenPreOrderView(true);
                        mainMenuView.onRequestSelected(OrderStep.SELECTING_PRE_ORDER_TIME);
                    }
                } else {
                    if (mainMenuView != null) {
                        mainMenuView.onRequestSelected(OrderStep.NOTHING_SELECTED);
                    }
                }
            } else if (draft.isIdleStep()) {
                if (mainMenuView != null) {
                    mainMenuView.onRequestSelected(OrderStep.NOTHING_SELECTED);
                }
            } else if (draft.isPaymentStep() && ClientInfoRepository.getInstance().hasMultipleClients()) {
                if (mainMenuView != null) {
                    mainMenuView.onRequestSelected(OrderStep.SELECTING_PAYMENT_OPTIONS);
                }
            } else if (draft.isAddressStep()) {
                if (mainMenuView != null) {
                    mainMenuView.showDepartureAddressSelection();
                }
            } else {
                if (draft.isArrivalStep()) {
                    if (OrderFacade.getInstance().isArrivalAllowed()) {
                        if (mainMenuView != null) {
                            mainMenuView.onArrivalFromSuggestedRequested();
                        }
                    }
                }
            }
            OrderFacade.getInstance().clearUpdatedOrderCache();
        }
    }

    private void onOrdersClick(View view) {
        refreshOrderScreen();
    }

    private static void logError(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
    }

    /**
     * Only the first suggestion is used. When it has no coordinates, it takes them from position.
     * An empty list or a null first entry gives a coordinate-only address. The list itself must
     * not be null.
     */
    private static AddressBeforeCreating buildAddressBeforeCreating(final GeoPosition position,
                                                             final List addresses) {
        if (!addresses.isEmpty() && addresses.get(0) != null) {
            SuggestedAddress address = (SuggestedAddress) addresses.get(0);
            if (address != null && !address.withCoordinates()) {
                address.setLatitude(position.getLatitude());
                address.setLongitude(position.getLongitude());
            }
        }

        AddressBeforeCreating addressBeforeCreating;
        if (!addresses.isEmpty() && addresses.get(0) != null) {
            SuggestedAddress address = (SuggestedAddress) addresses.get(0);
            if (address != null && !address.withCoordinates()) {
                address.setLatitude(position.getLatitude());
                address.setLongitude(position.getLongitude());
            }
        }

        if (!addresses.isEmpty() && addresses.get(0) != null) {
            // The "map" source tag is what applyGeocodedAddress checks before overwriting
            // coordinates.
            addressBeforeCreating = new AddressBeforeCreating((SuggestedAddress) addresses.get(0), "map");
        } else {
            addressBeforeCreating = new AddressBeforeCreatingByCoordinate(
                    new MapGeoPosition(position.getLatitude(), position.getLongitude()));
        }

        addressBeforeCreating.setGeocodeStartTime(position.getGeocodeStartTime());
        // City is copied only from a suggestion. A coordinate-only address never gets one.
        if (!addresses.isEmpty() && addresses.get(0) != null) {
            addressBeforeCreating.setCity(((SuggestedAddress) addresses.get(0)).getCity());
        }
        return addressBeforeCreating;
    }

    /**
     * Ignored for a null pair or while RouteManager is busy. A second value of -100 selects the
     * client's special transport type instead of a lookup by id. Order creation is reset only when
     * switching from a bus type to a non-bus type.
     */
    private void onCrewTypesChanged(Pair<Integer, Integer> crewTypePair) {
        if (crewTypePair != null && !RouteManager.getInstance().isBusy()) {
            ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
            CrewType originalCrewType = CrewTypeRepository.getInstance().getCrewTypeById(crewTypePair.first);
            CrewType currentCrewType;
            if (crewTypePair.second == -100) { //hard-coded
                currentCrewType = CrewTypeRepository.getInstance().getJaldaToType(clientInfo);
            } else {
                currentCrewType = CrewTypeRepository.getInstance().getCrewTypeById(crewTypePair.second);
            }

            if (originalCrewType != null && currentCrewType != null && originalCrewType.isBusType() && !currentCrewType.isBusType()) {
                OrderFacade.getInstance().resetOrderCreation();
                updatePinVisibility();
                if (mainMenuView != null) {
                    mainMenuView.refreshViews2();
                }
            }
        }
    }

    /**
     * Overlay and progress bar always share one visibility.
     */
    private void setOverlayVisibility(final boolean visible) {
        if (overlayView != null) {
            overlayView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (loadProgress != null) {
            loadProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The flag prevents a second unregister. An IllegalArgumentException from unregistering is
     * ignored, and the flag is cleared either way.
     */
    private void unregisterGpsReceiver() {
        if (gpsReceiver != null && gpsReceiverRegistered) {
            try {
                unregisterReceiver(gpsReceiver);
            } catch (IllegalArgumentException e) {
                //ignore
            }
            gpsReceiverRegistered = false;
        }
    }

    public static hm.a_2 dispatchCrewsTimeout(MainActivity activity, ri.f_2 flowable) {
        return activity.subscribeCrewsTimeout(flowable);
    }

    /**
     * An open-payment-methods request wins over a draft. Its push data and type are cleared before
     * the screen opens. A missing or cleared draft falls back to promo or referral codes.
     */
    private void onDraftUpdated() {
        OrderDraft draft = OrderFacade.getInstance().getOrderCache();
        if (shouldOpenPaymentMethods()) {
            PushMessageHandler.getInstance().setData(null);
            PushMessageHandler.getInstance().setType(null);
            onPaymentMethodsOpened();
        } else if (draft != null && !draft.isCleared()) {
            applyDraftDisplay(draft);
        } else {
            applyPromoOrReferralCode();
        }
    }

    /**
     * Needs the feature flag, an uncreated order and at least one entrance point.
     */
    private boolean hasEntrancePoints() {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        return FeatureFlags.getInstance().isEntrancePointsSupported()
                && uncreatedOrder != null
                && !CollectionUtils.isEmpty(uncreatedOrder.getEntrancePoints());
    }

    /**
     * Inverted: enabled=true is passed on as false.
     */
    private void applyBottomPanelVisibility(boolean enabled) {
        updateMenuVisibility(!enabled);
    }

    private void showPaymentStep() {
        if (mainMenuView != null) {
            mainMenuView.onRequestSelected(OrderStep.SELECTING_PAYMENT_OPTIONS);
        }
    }

    /**
     * Only addresses obtained from "map" are moved to pos; others keep their coordinates.
     * getObtainedFrom must not be null, since equals is called on it. The same object is returned,
     * changed in place.
     */
    private AddressBeforeCreating applyGeocodedAddress(GeoPosition pos, AddressBeforeCreating address) {
        if (address.getObtainedFrom().equals("map")) {
            address.setLatitude(pos.getLatitude());
            address.setLongitude(pos.getLongitude());
        }
        OrderFacade.getInstance().setAddressCheckPending(false);
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
        }
        onLocationRequested();
        return address;
    }

}
