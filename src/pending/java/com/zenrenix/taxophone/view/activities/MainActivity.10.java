package com.zenrenix.taxophone.view.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import auth.AuthManager;
import client.ClientsRepository;
import com.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.ui.bundle_simple_state.BundleSimpleStateActivity;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.animation_utils.PinViewAnimations;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.BottomPanelView;
import com.zenrenix.taxophone.view.view.main_menu.CrewGroupDetailInfoPagerView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import crews.CrewRepository;
import app.settings.CrewTypeRepository;
import debug.DebugSettings;
import app.dialogs2.CrewSelectionListeners;
import app.dialogs2.DrawerListeners;
import app.dialogs2.InvoiceRequestDialog;
import app.dialogs2.SelectCrewDialog;
import geo.FeatureFlags;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import logging.ErrorLogger;
import app.favorite.model.FavoriteScreenState;
import app.favorite.model.MarkersDisplayingType;
import app.favorite.model.OrderStep;
import app.favorite.model.RoutePointFocus;
import app.order.OrderFacade;
import app.payments.PaymentManager;
import preferences.AppPreferences;
import route.RouteManager;
import screens.InitialView;
import app.melmeza.JaldaToOrderManager;
import tiles.TileLoader;

public class MainActivity extends OrderChecksActivity
        implements BottomPanelView.BottomPanelListener,
        AbstractMapView.MapListener,
        MapViewTouchableLayer.MapTouchListener,
        DrawerListeners.DrawerListener,
        CrewSelectionListeners.CrewSelectionListener,
        InitialView,
        SelectCrewDialog.SelectCrewListener,
        InvoiceRequestDialog.InvoiceRequestListener,
        GpsStateChangeReceiver.Listener,
        CrewTypesSwitch.CrewTypeSelectListener,
        PinView.PinViewListener {

    // === UI components ===
    private Button confirmButton;
    private View bottomPanel;
    private BottomPanelView mainMenuView; // Bottom dock
    private AbstractMapView mapView;
    private PinView pinView;
    private TextView statusTextView;
    private CrewTypesSwitch crewTypesSwitch;
    private ConstraintLayout bottomPanel2;
    private ConstraintLayout bonusesLayout;
    private View additionalView;
    private Drawable markerDrawable;

    private final ui.a_2 disposables4 = new ui.a_2();

    private final rj.b_2 pendingSubject = rj.b_2.s0();

    // === Runtime flags / bookkeeping ===
    private boolean departureAddressMissing;
    private CrewType currentCrewType;
    private ui.b_2 costSubscription;
    private ui.b_2 addressDisposable;
    private ui.b_2 addressSubscription;
    private ui.b_2 addressSubscription2;
    private boolean autoCenterPending;
    private boolean deferredLoad;
    private boolean cityCenterApplied;
    private boolean pendingUpdate;
    private Handler handler;
    private Handler delayHandler;
    private Handler uiHandler;
    private Handler geocodeHandler;
    private Handler geocodeHandler2;
    private Runnable pendingAction;
    private Runnable hideRunnable;
    private Runnable deferredRunnable;
    private Runnable refreshRunnable;
    private float mapPadding2 = 50f;

    /**
     * The multi-order flag set here is read and cleared in onLoadFinished.
     */
    @Override
    public void onBack() {
        resetRouteState();
        OrderFacade.getInstance().setMultiOrder(true);
    }

    @Override
    public void onStartDeparture() {
        startDepartureSelection();
    }

    @Override
    public void onDepartureConfirmed() {
        autoCenterPending = true;
        OrderFacade.getInstance().clearDraft();

        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        if (order != null) {
            order.setDepartureTimeNow(true);
            order.setDepartureTime(new java.util.Date());
            OrderFacade.getInstance().setUncreatedOrder(order);
        }

        // Обнуляем маршрут
        RouteManager.getInstance().setRoute(null);
        RouteManager.getInstance().setRouteEnabled(false);
        RouteManager.getInstance().clear();
        RouteManager.getInstance().setTracking(false);
        OrderFacade.getInstance().setDepartureConfirmed(true);
        // The departure time is stamped again after the confirmed flag is set, so the draft
        // returned by getUncreatedOrder ends with departure set to now.
        OrderFacade.getInstance().getUncreatedOrder().setDepartureTimeNow(true);
        OrderFacade.getInstance().getUncreatedOrder().setDepartureTime(new Date());
        ListCrewTypes crewTypesList = getFilteredCrewTypes();
        List<CrewType> crewTypes = crewTypesList != null ? crewTypesList.getCrewTypes() : null;

        // The first entry of the filtered list becomes the selected crew type. On a null or empty
        // list the selection stays as it was, and special transport is not reset.
        if (crewTypes != null && !crewTypes.isEmpty()) {
            CrewType firstCrew = crewTypes.get(0);
            if (firstCrew != null && mainMenuView != null) {
                mainMenuView.resetCrewTypeList();
                CrewTypeRepository.getInstance().selectCrewType(firstCrew);
                refreshMenuItems();

                // 🔹 Сброс спецавто
                JaldaToOrderManager.getInstance().setActiveState(false);

                // 🔹 Синхронизация UI и состояния
                mainMenuView.onCrewTypeChanged(firstCrew);
                mainMenuView.setCrewGroupDetailInfoPagerWorkMode(CrewGroupDetailInfoPagerView.WorkMode.USUAL);
            }
        }


        if (mapView != null) {
            // With two or more addresses already in the order, the map keeps its current focus;
            // only a missing order or one with at most one address switches drag selection back to
            // departure.
            if (order == null || order.getAddresses().size() <= 1) {
                mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
            }

            CrewTypeRepository.getInstance().setCrewTypeSelected(true);
            mapView.setMarkersDisplayingType(MarkersDisplayingType.MAIN_SCREEN_CREWS);

            mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);

            mapView.setTouchedByUser(false);
            mapView.refreshIfReady();

        }

        if (pinView != null) {
            // While crew selection is visible the pin is hidden. Otherwise it is shown only if the
            // address is editable and the pin is currently hidden, so a visible pin is not
            // animated twice.
            if (isCrewSelectionVisible()) {
                // 🔸 На экране выбора экипажа убираем пин
                if (!pinView.isHidden()) {
                    pinView.hidePin(false);
                }
            } else {
                if (isPinEditable() && pinView.isHidden()) {
                    pinView.showPinAnimated(null);
                }
            }
        }

        if (OrderFacade.getInstance().isAddressSet() && !CrewTypeRepository.getInstance().isBusesSelected()) {
            PinViewAnimations.setVisibleAnimated(pinView, true, null);
        }
        // 🔹 Проверяем стоимость заказа, если пользователь авторизован
        if (costSubscription == null && AuthManager.getInstance().hasPhone()) {
            subscribeToOrderCost(60);
        }
        updateBonusesPanel();

        JaldaToOrderManager.getInstance().setDraftCount(0);
        JaldaToOrderManager.getInstance().setCrewInfo(null);
        // new Handler() binds to the current thread's looper, so resetCrewPanel runs 150 ms after
        // this method returns, after the synchronous updates above.
        new Handler().postDelayed(this::resetCrewPanel, 150);

        scheduleDelayedUpdate();

    }

    @Override
    protected void onConnected() {
        if (isOnline()) {
            reloadData();
        }
    }

    @Override
    public void onResetTariff() {
        // The map calls sit under the mainMenuView check, not a mapView check.
        if (mainMenuView != null) {
            OrderFacade.getInstance().clearPinState();
            mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
            mapView.refreshIfReady();
        }

        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
            mainMenuView.refreshViews2();
        }
        if (pinView != null) {
            // Point 0 resets the pin to its first point.
            pinView.setPoint(0);
        }
        updateAddressMarkers(RoutePointFocus.DEPARTURE);
        updatePinVisibility();
        updateBottomPanelVisibility();

        refreshMapState();
    }

    @Override
    public void onCancel3() {
        deferredLoad = true;
        // cityCenterApplied makes this a one-shot per activity instance, and it is skipped while
        // an order is active. deferredLoad is set even when nothing else happens.
        if (!cityCenterApplied && !OrderFacade.getInstance().hasActiveOrder()) {
            AppPreferences appPreferences = AppPreferences.getInstance();
            if (appPreferences.hasLocation()) {
                appPreferences.setLocationRequested(false);
                Location location = appPreferences.getLastLocation();
                if (location != null) {
                    MapGeoPosition center = new MapGeoPosition(location.getLatitude(),
                            location.getLongitude());
                    cityCenterApplied = true;
                    appPreferences.setLocationRequested(false);

                    // On the Yandex map the geocode request waits 500 ms; other maps request it
                    // immediately.
                    if (isYandexMap()) {
                        new Handler().postDelayed(() -> requestGeocodeDelayed(center), 500);
                    } else {
                        requestGeocodeAt(center);
                    }
                }
            }
        }
    }

    @Override
    public void onMapPositionChanged(MapGeoPosition position) {
        // The GPS block is disabled only while bottomPanel2 is visible.
        if (bottomPanel2.getVisibility() == View.VISIBLE) {
            setGpsBlockEnabled(false);

        }

        if (mainMenuView != null) {
            mainMenuView.scheduleCrewSelectionUpdate(false);
        }
    }

    @Override
    public void onCloseDetails() {
        confirmButton.setVisibility(View.GONE);
    }

    @Override
    protected void onBecomeDriver() {
        if (mainMenuView != null) mainMenuView.onRequestSelected(OrderStep.BECOME_DRIVER);
    }

    protected void loadTileProvider() {
        // Tile loading reports success through emptyAction and sends errors to ErrorLogger; the
        // subscription is registered in disposables4.
        ri.b_2 tileProviderLoader = TileLoader.getInstance().loadTiles()
                .E(qj.a_2.b())
                .e(CacheableTileProvider.getTileProvider())
                .E(qj.a_2.b())
                .v(qj.a_2.b())
        ;
        ui.b_2 disposable = tileProviderLoader
                .C(MainActivity::emptyAction, ErrorLogger.getInstance()::log);
        disposables4.c(disposable);
    }

    @Override
    public void showNext() {
        if (mapView == null) {
            return;
        }

        if (mainMenuView == null) {
            return;
        }

        // The map's bottom padding equals the height of the menu's child views. With children 300
        // px tall, the padding becomes 300.
        mapView.setBottomPadding(mainMenuView.getChildViewsHeight());
        mapView.refreshIfReady();
    }

    @Override
    protected void onDrawerClosed() {
        if (OrderFacade.getInstance().hasPendingAddress() && isPinEditable()) {
            AddressBeforeCreating da = OrderFacade.getInstance().getDepartureAddress();
            // The pin comes back only if it is hidden and the departure address has coordinates.
            if (pinView.isHidden() && da != null && da.withCoordinates()) {
                pinView.showPinAnimated(this::refreshPinView);
            }
        }
        if (mainMenuView != null && mainMenuView.isPanelReady()) {
            geocodeHandler2.postDelayed(deferredRunnable, 500);
        }
    }

    @Override
    public void hideNext() {
        // Загружаем список транспорта по маршруту
        if (AuthManager.getInstance().hasPhone()) {
            ClientInfo currentClient = ClientsRepository.getInstance().getCurrentClient();
            if (currentClient != null && currentClient.isUseRouteTransport()) {
                RouteManager route = RouteManager.getInstance();
                showRouteTransportLoading();
                // Position subscriptions are cancelled before the route transport load starts.
                cancelPositionSubscriptions();

                CrewRepository.getInstance().refresh();

                // The number of crews on the route reaches shouldContinueRouteTransport before any
                // route transport is requested. The loaded transport or the error ends up in the
                // two handlers at the end, and the subscription is registered in disposables4.
                ui.b_2 disposable = CrewRepository.getInstance().loadCrews(Boolean.FALSE)
                        .m(crews -> countRouteCrews(route, (List) crews))
                        .D(qj.a_2.b())
                        .f(500L, TimeUnit.MILLISECONDS)
                        .u(ti.a_2.a())
                        .l(count -> shouldContinueRouteTransport(this, (Integer) count))
                        .A(qj.a_2.b())
                        .j(count -> requestRouteTransport(route, (Integer) count))
                        .j(transport -> prepareRouteTransport(route, (List) transport))
                        .j(transport -> completeRouteTransport(route, (List) transport))
                        .s(ti.a_2.a())
                        .x(transport -> handleRouteTransportLoaded(this, route, (List) transport),
                                throwable -> handleRouteTransportError(this, (Throwable) throwable));

                disposables4.c(disposable);
            }
        }
    }

    @Override
    public boolean isReady() {
        // Zoom 16 counts as ready, so the threshold includes 16. A missing map is never ready.
        return mapView != null && mapView.getCurrentMapZoom() >= 16;
    }

    @Override
    protected void onDrawerOpened() {
        if (!pinView.isHidden()) {
            pinView.hidePin(false);
        }
    }

    public void refreshMainMenu() {
        if (mainMenuView != null) {
            mainMenuView.resetCrewTypes();
        }
    }

    @Override
    public void onLocationRequested() {
        if (mainMenuView != null) {
            mainMenuView.scheduleCrewSelectionUpdate(false);
            geocodeHandler = new Handler();
            hideRunnable = this::hidePinIfNeeded2;
            // hidePinIfNeeded2 runs 2 s after the request, on a handler created on each call.
            geocodeHandler.postDelayed(hideRunnable, 2000);
        }

    }

    @Override
    public void showMessage(String exchangeId) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // Cards load only when payment is available and no discount is cached for this exchangeId,
        // so repeated calls for a cached id do nothing.
        if (paymentManager.isPaymentAvailable() && paymentManager.getCachedDiscount(exchangeId) == null) {
            ui.b_2 disposable = paymentManager.loadCardsByIdSingle(exchangeId, false)
                    .u(qj.a_2.b())
                    .D(qj.a_2.b())
                    .B(cardsList -> onDiscountCardsLoaded((List) cardsList),
                            throwable -> onDiscountCardsError((Throwable) throwable));
            disposables4.c(disposable);
        }

    }

    @Override
    public void showTitle(String title) {
        FeatureFlags service = FeatureFlags.getInstance();
        if (service.needsAddressCheck() && service.isSearchAvailable()) {
            AddressBeforeCreating departure = OrderFacade.getInstance().getDepartureAddress();
            // The method returns before the cached address is cleared if the departure has no
            // coordinates.
            if (departure == null || !departure.withCoordinates()) return;

            OrderFacade.getInstance().clearCachedAddress(null);
            if (mapView != null) {
                mapView.refreshIfReady();
            }

            // The search uses the given title together with the departure coordinates. Results and
            // errors go to the two handlers.
            ui.b_2 disposable = service.searchByCoordinates(title,
                    departure.getLatitude(), departure.getLongitude())
                    .D(qj.a_2.b())
                    .u(ti.a_2.a())
                    .B(addresses -> handleAddressSearchResult(this, (List) addresses),
                            throwable -> handleAddressSearchError((Throwable) throwable));
            disposables4.c(disposable);
        }
    }

    @Override
    protected void onResolutionRequired() {
        // GPS block changes happen only while the activity is resumed. pendingSubject receives
        // TRUE only when buses are selected.
        if (isResumed()) {
            setGpsBlockEnabled(true);
            if (CrewTypeRepository.getInstance().isBusesSelected()) pendingSubject.b(Boolean.TRUE);

        }
    }

    @Override
    public void onCommentCleared() {
        PinViewAnimations.setBottomMargin(bottomPanel2, getCrewTypeOffset());
        updateAvailableCrewsButtonMargin(getCrewTypeOffset());
        hideOverlayViews(true);
    }

    public void refreshMenuItems() {
        if (mainMenuView != null) {
            mainMenuView.closeCrewTypes();
        }
    }

    @Override
    public void onDismissed() {
        if (mapView != null) {
            mapView.refreshIfReady();
        }
    }

    @Override
    public void onClose() {

    }

    @Override
    public void onStart2() {
        if (mapView != null) {
            mapView.markUserInteraction();
        }

        FeatureFlags.getInstance().cancelReverse();
        FeatureFlags.getInstance().cancelSearch();
        stopLocationUpdates();
        setGpsBlockEnabled(true);
    }

    @Override
    public void onStop2() {
        stopTracking();
    }

    @Override
    public void onAddressSelected(RoutePointFocus type, String address) {
        // Only a non-departure point with empty text sets the flag. A departure point always
        // clears it, whatever the text.
        departureAddressMissing = type != RoutePointFocus.DEPARTURE && TextUtils.isEmpty(address);
    }

    @Override
    public void onRequirementsChanged() {
        if (pinView != null && AuthManager.getInstance().hasPhone()) {
            // Inside this hasPhone check the argument is always false.
            pinView.refreshPoint(!AuthManager.getInstance().hasPhone());
        }

        if (mainMenuView != null) {
            mainMenuView.resetSearchPanel();
            mainMenuView.refreshAll();
        }

        if (mapView != null) {
            CrewTypeRepository.getInstance().setCrewTypeSelected(true);
            mapView.refreshIfReady();

            if (RouteManager.getInstance().isRouteActive()) {
                mapView.setTouchedByUser(false);
            }
        }

        CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        CrewType defaultType = CrewTypeRepository.getInstance().getDefaultCrewType();
        boolean wasDelivery = defaultType != null && defaultType.isDeliveryType();
        OrderFacade orderFacade = OrderFacade.getInstance();

        if (crewType != null && (crewType.isDeliveryType() || crewType.isPartnerType())) {
            if (pinView != null) {

                // wasDelivery was read from the default type before setDefaultCrewType below
                // overwrites it, so it describes the previous selection. restorePinAfterAnimation
                // runs only when a departure confirmation is pending and the previous type was not
                // delivery.
                if (autoCenterPending && !wasDelivery) {
                    PinViewAnimations.setVisibleAnimated(pinView, true, this::restorePinAfterAnimation);
                } else {
                    PinViewAnimations.setVisibleAnimated(pinView, true, () -> handleDeliveryCrew(crewType));
                }
            }
            if (bottomPanel2 != null) {
                PinViewAnimations.setVisibleAnimated(bottomPanel2, true, null);
            }
            orderFacade.clearPinState();
            if (mapView != null) {
                mapView.refreshIfReady();
            }

        }

        // autoCenterPending is set by onDepartureConfirmed and consumed here, after the delivery
        // branch, whatever the crew type.
        autoCenterPending = false;

        if (crewType != null && crewType.isBusType()) {
            subscribeToCostUpdates();
            PinViewAnimations.setVisibleAnimated(bonusesLayout, false, null);
        } else {
            cancelPositionSubscriptions();
            if (isBonusAvailable2()) {
                PinViewAnimations.setVisibleAnimated(bonusesLayout, true, null);
            }
        }
        // When special transport is available, crew availability is recomputed after the timer and
        // subscriptions are cancelled.
        if (isJaldaToAvailable()) {
            cancelTimer();
            cancelPositionSubscriptions();

            refreshCrewAvailability();
        }

        if (mapView != null) {
            mapView.refreshIfReady();
        }

        // Special transport that is active but no longer available gets a full reset: the extra
        // view is hidden, the pin and bottom panel are shown, timers and subscriptions are
        // cancelled, and auction mode is cleared with a cost of 0.
        if (JaldaToOrderManager.getInstance().isActive() &&
                !JaldaToOrderManager.getInstance().isJaldaToAvailable()) {

            PinViewAnimations.setVisibleAnimated(additionalView, false, null);

            orderFacade.clearPinState();
            if (pinView != null) {
                PinViewAnimations.setVisibleAnimated(pinView, true, this::restorePinAfterAnimation);

            }
            if (bottomPanel2 != null) {
                PinViewAnimations.setVisibleAnimated(bottomPanel2, true, null);
            }
            cancelPositionSubscriptions();
            cancelTimer();

            if (mapView != null) {
                mapView.refreshIfReady();
            }
            PaymentManager.getInstance().setAuction(false);
            PaymentManager.getInstance().setAuctionCost(0);
            if (mainMenuView != null) {
                mainMenuView.onPaymentCancel();
            }
        } else {
            if (crewType != null && (crewType.isDeliveryType() || crewType.isPartnerType())) {
                PinViewAnimations.setVisibleAnimated(additionalView, false, null);
            } else if (isPreScreenAllowed() && !isAuctionAvailable() && !JaldaToOrderManager.getInstance().isActive() && !isAuctionAvailableForCrew() && crewType != null && !crewType.isBusType() && !crewType.isJaldaTo()) {
                PinViewAnimations.setVisibleAnimated(additionalView, true, null);
            } else if (isBonusAvailable()) {
                PinViewAnimations.setVisibleAnimated(additionalView, true, null);
            } else {
                PinViewAnimations.setVisibleAnimated(additionalView, false, null);
            }

            // Outside special transport, pending order status is checked before crew availability
            // is refreshed.
            if (!isJaldaToAvailable()) {
                cancelPositionSubscriptions();
                cancelTimer();
                checkPendingOrderStatus();
                refreshCrewAvailability();
            }

            // Сбрасываем признак аукциона, если тип экипажа не поддерживает аукционные заказы
            if (crewType == null || !crewType.canUseAuctionOrders()) {
                PaymentManager.getInstance().setAuction(false);
                PaymentManager.getInstance().setAuctionCost(0);
                if (mainMenuView != null) {
                    mainMenuView.onPaymentCancel();
                }
            }
        }

        updateShortcuts2();

        currentCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();

        // Crew group selection is tracked only when the main screen is ready.
        if (mainMenuView != null && mainMenuView.isMainScreenReady()) {
            trackCrewGroupSelect();
        }

        // The switch is updated only for non-bus types while it is visible.
        if (crewTypesSwitch != null && crewType != null
                && !crewType.isBusType() && crewTypesSwitch.getVisibility() == View.VISIBLE) {
            updateCrewTypesSwitch();
        }

        // The current type becomes the default, which the next call reads as wasDelivery.
        CrewTypeRepository.getInstance().setDefaultCrewType(crewType);
        // runWhenReady receives both the button update and the departure reset; this method does
        // not fix when either runs.
        runWhenReady(this::updateOrderButtonState, () -> setDepartureNow(orderFacade));
    }

    @Override
    public void setCashless(boolean isCashless) {
        // With bonuses, or with the pre-screen outside special transport, the extra view is
        // visible only when payment is cashless and order mode is active. In every other case it
        // is gone.
        if (isBonusAvailable() || (isPreScreenAllowed() && !JaldaToOrderManager.getInstance().isActive())) {
            if (additionalView != null) {
                additionalView.setVisibility(isCashless && isOrderModeActive() ? View.VISIBLE : View.GONE);
            }
        } else {
            if (additionalView != null) additionalView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        DebugSettings debugSettings = DebugSettings.getInstance();
        // Long press opens the road-event dialog only when road events are enabled, the user has a
        // phone, and the event list is non-null and non-empty.
        if (debugSettings.isRoadEventsEnabled() && AuthManager.getInstance().hasPhone()
                && debugSettings.getRoadEvents() != null && debugSettings.getRoadEvents().size() > 0) {
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            // Screen coordinates of the press are turned into a map position for the dialog.
            MapGeoPosition position = mapView.createMapPosition(x, y);
            DrawerListeners creationDialog = new DrawerListeners();
            creationDialog.setListener(this);
            creationDialog.setPosition(position);
            creationDialog.show(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    @Override
    public void onPreOrderTimeSelected() {
        // The view follows order mode only when special transport is not shown; otherwise it is
        // left as is.
        if (additionalView != null && !isJaldaToShown()) {
            additionalView.setVisibility(isOrderModeActive() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onTariffSelected(MarkersDisplayingType displayingType) {
        if (mapView != null) {
            // A null type keeps the current markers, but the map is still refreshed.
            if (displayingType != null) {
                mapView.setMarkersDisplayingType(displayingType);
            }

            mapView.refreshIfReady();
        }
    }

    @Override
    public void onRefresh() {
        BundleSimpleStateActivity.open(this, null);
        scheduleCheck();
    }

    @Override
    public void onCameraMoved() {
        mainMenuView.refreshViews2();
    }

    @Override
    public void onSelectingArrival() {
        mainMenuView.setDisplayingType(FavoriteScreenState.SELECTING_ARRIVAL_ADDRESS);
        mainMenuView.refreshViews2();
    }

    public boolean isMainMenuIdle() {
        return mainMenuView == null || !mainMenuView.isDetailsVisible();
    }

    @Override
    public void onUpdate() {
        if (SavedAddressesProvider.getInstance().getFocus() == RoutePointFocus.DEPARTURE) {
            loadSavedDeparture();
        }
    }

    @Override
    public void onUpdateDone(){
        onEntranceRequestedCore();
    }

    @Override
    public void onLoadFinished() {
        if (mainMenuView != null) {
            mainMenuView.setNeedToLoadRouteTransport(false);
            mainMenuView.scheduleCrewSelectionUpdate(false);
            if (AuthManager.getInstance().hasPhone()) {
                mainMenuView.refreshAll();
            }
        }

        if (pinView != null) {
            pinView.refreshPoint(!AuthManager.getInstance().hasPhone());
            pinView.setGeocodeInProgress(false);
        }

        // A hidden pin reappears, with the pencil only when the address is editable, if the menu
        // shows no details. In every other case clearPinView runs 200 ms later.
        if (pinView != null && (isPinEditable() || isJaldaToShown())) {
            if (pinView.isHidden() && isMainMenuIdle()) {
                pinView.setShowPencil(isPinEditable());
                pinView.showPinAnimated(this::resetPinView3);
            } else {
                new Handler().postDelayed(this::clearPinView, 200);
            }
        }

        if (SavedAddressesProvider.getInstance().getFocus() == RoutePointFocus.DEPARTURE) {
            loadSavedDeparture();
        }
        // Earlier subscriptions and the timer are cancelled before cost updates subscribe again,
        // so only one set stays active.
        cancelPositionSubscriptions();
        cancelTimer();
        subscribeToCostUpdates();

        updatePinVisibility();
        updateBottomPanelVisibility();

        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(false);
        }

        confirmButton.setEnabled(true);
        // The GPS block is enabled again only when bottomPanel2 is visible.
        if (bottomPanel2.getVisibility() == View.VISIBLE) {
            setGpsBlockEnabled(true);
        }

        // Проверяем добавление новой точки
        if (mainMenuView != null) {
            // With the multi-order flag set and a suggested stop being chosen, two or more pending
            // addresses return to the main screen, and exactly one opens arrival selection. The
            // flag is cleared whenever mainMenuView exists, even if nothing else changed.
            if (OrderFacade.getInstance().isMultiOrderFlag()) {
                List afterLoad = OrderFacade.getInstance().getPendingAddresses();
                if (!CollectionUtils.isEmpty(afterLoad) && mainMenuView.isSelectingSuggestedStop()) {
                    if (afterLoad.size() >= 2) {
                        // Возврат на основной экран
                        mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
                        mainMenuView.refreshViews2();
                    } else {
                        mainMenuView.showArrivalAddress();
                    }
                }
            }
            OrderFacade.getInstance().setMultiOrder(false);
        }

    }

    public boolean isCrewSelectionVisible() {
        return mainMenuView != null && mainMenuView.isSelectionVisible();
    }

    @Override
    public void onCloseRequested() {
        closeCurrentScreen();
    }

    public boolean isPinEditable() {
        return mainMenuView != null && mainMenuView.isAddressEditing();
    }

    @Override
    public boolean isInvoiceAvailable() {
        // Without destination text, every call shows a NO_MAIL_ERROR dialog and returns false.
        if (hasDestinationText()) return true;

        InvoiceRequestDialog dialog;
        dialog = new InvoiceRequestDialog(InvoiceRequestDialog.InvoiceRequestState.NO_MAIL_ERROR);
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), null, this);
        return false;
    }

    @Override
    public boolean canSelectAddress() {
        // Both fine and coarse location permissions must be granted; coarse alone returns false.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }


}
