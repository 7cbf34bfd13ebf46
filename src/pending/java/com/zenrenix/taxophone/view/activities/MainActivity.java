package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import auth.AuthManager;
import basedialog.BaseDialogFragment;
import bundle.BundleRequest;
import client.ClientsRepository;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderDraft;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.ui.auth.AuthActivity;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.BottomPanelView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import crews.CrewRepository;
import app.settings.CrewTypeRepository;
import app.dialogs2.CrewSelectionListeners;
import app.dialogs2.DrawerListeners;
import app.dialogs2.InvoiceRequestDialog;
import app.dialogs2.SelectCrewDialog;
import geo.FeatureFlags;
import location.LocationProvider;
import logging.ErrorLogger;
import app.order.OrderFacade;
import app.payments.PaymentManager;
import prefs.AppPreferences;
import rating.AppRatingManager;
import requirements.RequirementsManager;
import route.RouteManager;
import screens.InitialView;
import app.melmeza.JaldaToOrderManager;
import app.favorite.model.OrderStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MainActivity extends OrderChecksActivity
        implements
        BottomPanelView.BottomPanelListener,
        AbstractMapView.MapViewListener,
        MapViewTouchableLayer.MapTouchListener,
        DrawerListeners.DrawerListener,
        CrewSelectionListeners.CrewSelectionListener,
        InitialView,
        SelectCrewDialog.SelectCrewListener,
        InvoiceRequestDialog.InvoiceRequestListener,
        GpsStateChangeReceiver.GpsStateListener,
        CrewTypesSwitch.Listener,
        PinView.PinViewListener {

    private static final String SELECT_CREW_DIALOG_TAG = "SELECT_CREW_DIALOG_TAG";

    // Set by the static launch methods before starting the activity.
    private static boolean needResetOnNewIntent;
    private static RouteInfo pendingRouteInfo;
    private boolean mapReady;
    private boolean bonusesShown;
    private boolean mapInitialized;
    private float touchStartX;
    private ui.b_2 cityDisposable;
    private float touchStartY;
    private ui.b_2 crewTypesDisposable;
    private ui.b_2 bonusesDisposable;
    private boolean pinDragging;
    private ui.b_2 routeDisposable;
    private boolean cameraMoving;
    private Handler pinHandler;
    private Drawable paymentDrawable;
    private Runnable pinRunnable;
    private Drawable bonusDrawable;
    private ui.b_2 costSubscription;
    private Drawable cashDrawable;
    private boolean crewTypesLoaded;
    private Drawable cardDrawable;
    private boolean crewTypesLoading;
    private Drawable cashlessDrawable;
    private Handler cameraHandler;
    private Drawable googlePayDrawable;
    private Runnable cameraRunnable;
    private Handler switchHandler;
    private Handler menuHandler;
    private Runnable switchRunnable;
    private Runnable menuShowRunnable;
    private Runnable menuHideRunnable;
    private Handler gpsHandler;
    private Runnable gpsRunnable;
    private boolean orderCreating;
    private ui.b_2 ordersDisposable;
    private ui.b_2 addressChangesSubscription;
    private Handler bonusHandler;
    private Runnable bonusRunnable;
    private int mapPaddingTop;
    private int mapPaddingBottom;
    private boolean centerOnCityPending;
    private boolean mIsCityCircleOriginated;
    private CityInfo currentCity;
    private View routeTransportView;
    private boolean routeTransportShown;
    private AbstractMapView mapView;
    private View overlayView;
    private MapViewTouchableLayer touchableLayer;
    private ProgressBar progressBar;
    private BottomPanelView bottomPanel;
    private TextView statusTextView;
    private FrameLayout mapContainer;
    private TextView costTextView;
    private View splashView;
    private CrewTypesSwitch mCrewTypesSwitch;
    private TextView addressTextView;
    private ConstraintLayout bonusesContainer;
    private View addressView;
    private View bonusesProgressContainer;
    private TextView entranceTextView;
    private ProgressBar bonusesProgressBar;
    private ConstraintLayout addressContainer;
    private CrewType selectedCrewType;
    private ConstraintLayout bottomContainer;
    private Handler orderHandler;
    private PinView pinView;
    private Runnable orderRunnable;
    private Button orderButton;
    private boolean attrErrorShown;
    private View myLocationButton;
    private boolean isAddressLoading;
    private View menuButton;
    private boolean paymentChecked;
    private ImageView menuIcon;
    private GpsStateChangeReceiver mGpsStateChangeReceiver;
    private ImageView locationIcon;
    private ConstraintLayout splashLayout;
    private Handler delayHandler;
    private boolean gpsReceiverRegistered;
    private Runnable sleepRunnable;
    private boolean menuExpanded;
    private boolean paused;
    private ui.b_2 addressCreatingSubscription;
    private final ui.a_2 disposables = new ui.a_2();
    private boolean mIsDeferredLoad = false;
    private boolean mIsLocationPermissionNeedToBeRequested = true;
    private final rj.b_2 mLatLngRelay = rj.b_2.s0();
    private boolean mIsReceiverRegistered = false;
    private float minSwipeDistance = 50.0F;

    public static void onOrderCreated(MainActivity activity, OrderForCreatingResponse response)
            throws OrderForCreatingResponse.DriverBusyException, OrderForCreatingResponse.IncorrectAttrException,
            OrderForCreatingResponse.InsufficientFundsException {
        activity.checkOrderResponse(response);
    }

    public static void onPaymentMethodsLoaded(MainActivity activity, Map map) {
        activity.applyPaymentMethods(map);
    }

    public static ri.n_2 mapToOrderStatusSource(MainActivity activity, List list) {
        return activity.toOrderStatusSource(list);
    }

    public static void onReferralCodeChecked(MainActivity activity, AuthManager authManager, String code,
                                             CodeResponse response) {
        activity.handleReferralCode(authManager, code, response);
    }

    private void applyStoredRefCode() {
        ClientInfo client = ClientsRepository.getInstance().getCurrentClient();
        if (client == null) {
            return;
        }

        String storedRefCode = AppRatingManager.getInstance().getStoredRefCode();
        String refCodeFromBackend = client.getRefCodeFromUsers();

        if ((refCodeFromBackend == null || refCodeFromBackend.isEmpty()) &&
                storedRefCode != null && !storedRefCode.isEmpty()) {
            AppRatingManager.getInstance().clearStoredRefCode();
        }
    }

    private CrewType getHiddenCrewType() {
        if (bottomPanel != null) {
            return bottomPanel.getSingleHiddenCrewType();
        }
        return null;
    }

    private boolean checkAuthorization(Boolean currentState) {
        boolean isLogged = AuthManager.getInstance().hasPhone();

        if (isAuthRequired()) {
            boolean isPinRequired = AuthManager.getInstance().hasPhoneAndPin();

            if (!isLogged || isPinRequired) {
                AuthActivity.launch(this, true);
                setScreenActive(false);
            }

            return isLogged && !isPinRequired;
        }

        return isLogged;
    }

    private void resetCrewPanel() {
        if (bottomPanel != null) {
            bottomPanel.setupLayoutListeners();
        }
    }

    private void clearOrderBusy() {
        attrErrorShown = false;
    }

    private ri.t_2 loadAddressSuggestions(String query) {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager.isSearchAvailable() && query != null && !query.isEmpty()) {
            return paymentManager.search(query, true);
        }
        return ri.t_2.q(new ArrayList<>());
    }

    private void loadCrewTypes() {
        ui.b_2 d = observeBundleRequests()
                .i0(qj.a_2.b())
                .a0(ti.a_2.a())
                .f0(request -> handleBundleRequest(this, (BundleRequest) request), ErrorLogger.getInstance()::log);

        disposables.c(d);
    }

    private void updateFromGeoPosition(GeoPosition geoPos) {
        FeatureFlags.getInstance().setSearching(true);
        dismissProgressAnimation();
        onMapPositionChanged(new MapGeoPosition(geoPos.getLatitude(), geoPos.getLongitude()));

        ui.b_2 d = FeatureFlags.getInstance().findAddresses(geoPos)
                .r(points -> buildAddressList(this, geoPos, (ArrayList) points))
                .D(qj.a_2.b())
                .u(ti.a_2.a())
                .r(addresses -> createAddressBeforeCreating(geoPos, (List) addresses))
                .r(addr -> resolveAddressCreating(this, geoPos, (AddressBeforeCreating) addr))
                .B(addr -> applyAddressCreating(this, (AddressBeforeCreating) addr),
                        err -> logGeocodeError((Throwable) err));

        disposables.c(d);
    }

    private void subscribeClientInfo() {
        ClientInfo clientInfo = ClientsRepository.getInstance().getCurrentClient();
        if (clientInfo != null) {
            ui.b_2 d = ClientsRepository.getInstance().loadEmployeePage(clientInfo.getId())
                    .D(qj.a_2.b())
                    .u(ti.a_2.a())
                    .B(list -> applyEmployeeList(this, (List) list), ErrorLogger.getInstance()::log);
            disposables.c(d);
        }
    }

    public static void handleOrderStatusError(MainActivity activity, Throwable error) {
        activity.onOrderStatusError(error);
    }

    private void checkRouteTransport() {
        if (AuthManager.getInstance().hasPhone()) {
            ClientInfo clientInfo = ClientsRepository.getInstance().getCurrentClient();
            if (clientInfo == null || !clientInfo.isUseRouteTransport()) {
                closeRouteTransport();
                showErrorById(R.string.route_transport_load_error);
            }

            RouteManager rm = RouteManager.getInstance();
            List stops = rm.getStops();
            List routes = rm.getRoutes();

            if ((stops == null || stops.isEmpty()) && (routes == null || routes.isEmpty())) {
                closeRouteTransport();
                showErrorById(R.string.route_transport_load_error);
            }
        }
    }

    private void resetOrderPanel() {
        hideOverlayViews(false);
    }

    private static ri.n_2 createOrderStatusObservable(Boolean dummy) {
        return OrderFacade.getInstance()
                .orderChanges()
                .L(Boolean.TRUE)
                .F();
    }

    private void updateCrewTypeFromSettings() {
        selectCrewType(CrewTypeRepository.getInstance().getSelected());
    }

    private void resetOrderBusy() {
        attrErrorShown = false;
    }

    private ri.t_2 getPaymentMethods() {
        if (JaldaToOrderManager.getInstance().isEnabled()) {
            return JaldaToOrderManager.getInstance().loadAvailability();
        }

        return ri.t_2.q(new HashMap<>());
    }

    private void requestPreliminaryInfo() {
        boolean isLogged = AuthManager.getInstance().hasPhone();
        if (!isLogged) {
            return;
        }

        if (JaldaToOrderManager.getInstance().isActive() ||
                RouteManager.getInstance().isRouteTransportMode() ||
                CrewTypeRepository.getInstance().isPending()) {
            return;
        }

        if (bottomPanel != null && !JaldaToOrderManager.getInstance().isActive()) {
            bottomPanel.setIndeterminateCostState(true);
            bottomPanel.refreshAllPanels();
        }

        String cardId = PaymentManager.getInstance().getSelectedCardId();
        ui.b_2 d = OrderFacade.getInstance().calculatePreliminaryCost(cardId)
                .D(qj.a_2.b())
                .u(ti.a_2.a())
                .B(
                        info -> applyOrderPreliminary(this, (OrderPreliminaryInfo) info),
                        err -> handleOrderPrelimError(this, (Throwable) err)
                );

        disposables.c(d);
    }

    public static void launch(Context ctx) {
        Intent intent = new Intent(ctx, MainActivity.class);

        needResetOnNewIntent = true;
        ctx.startActivity(intent);
    }

    // Returns false when the route transport crew type was selected.
    private boolean handleCrewTypeSelection(int crewTypeId) {
        RouteManager rm = RouteManager.getInstance();
        boolean isRouteTransport = crewTypeId == rm.getRouteTransportCrewTypeId();

        if (isRouteTransport) {
            clearMapRoute();
            rm.enterRouteMode();
            applyPendingRoute();

            if (rm.getSelectedRoute() == null) {
                rm.selectDefaultRoute();
            }

            hideOrderInfoViews();
            checkRouteTransport();
            refreshMenuItems();
            restoreStopsMarkers();

            if (bottomPanel != null) {
                bottomPanel.setCrewTypesEnabled(!CollectionUtils.isEmpty(rm.getRoutes()));
                bottomPanel.setBottomBarDragging(false);
            }
        }

        rm.setRouteTransportMode(isRouteTransport);
        return !isRouteTransport;
    }

    private void hideOrderInfoViews() {
        overlayView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        statusTextView.setVisibility(View.GONE);
        costTextView.setVisibility(View.GONE);
    }

    private void updateShortcuts(
            List<ShortcutInfo> newShortcuts,
            ShortcutManager manager,
            List<HistoryAddress> addresses) {

        if (addresses == null || addresses.isEmpty()) {
            manager.removeAllDynamicShortcuts();
            return;
        }

        CityInfo city = LocationProvider.getInstance().getCurrentCity();
        List<HistoryAddress> filteredAddresses =
                SavedAddressesProvider.getInstance().filterByCity(addresses, city);

        addresses.clear();
        addresses.addAll(filteredAddresses);
        Collections.sort(addresses, new HistoryAddress.AddressComparator());

        for (HistoryAddress address : addresses) {

            String label = address.getName();
            if (label == null || label.isEmpty()) {
                continue;
            }

            if (newShortcuts.size() < 5) {

                ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(this, "" + address.getId())
                        .setShortLabel(label)
                        .setIcon(Icon.createWithResource(this, R.drawable.ic_bookmark))
                        .setIntent(createEditIntent(address.getId().intValue()))
                        .build();
                newShortcuts.add(shortcutInfo);
            }
        }

        manager.removeAllDynamicShortcuts(); // Remove old shortcut
        manager.setDynamicShortcuts(newShortcuts); // Reinstall the final shortcut list
    }

    private void resetPinView() {
        pinView.reset();
    }

    private void refreshBottomPanel() {
        bottomPanel.refresh();
    }

    private void handleDeepLink(Intent data) {
        if (data == null) {
            return;
        }

        Uri deepData = data.getData();
        if (deepData == null) {
            return;
        }

        ui.b_2 disposable = OrderFacade.getInstance()
                .parseDeepLink(deepData)
                .D(qj.a_2.b())
                .u(ti.a_2.a())
                .B(promoCode -> handleDeepLinkCode(this, (String) promoCode), ErrorLogger.getInstance()::log);

        disposables.c(disposable);
    }

    private void subscribeToOrderCost(long orderId) {
        String cardId = PaymentManager.getInstance().getSelectedCardId();

        costSubscription = loadPaymentRequest()
                .E()
                .H(list -> buildCostRequest(orderId, cardId, (List) list))
                .l0(flowable -> retryCostRequest(this, (ri.f_2) flowable))
                .e0()
                .t0(qj.a_2.b())
                .a0(ti.a_2.a())
                .p0(info -> handlePreliminaryInfoWithDelay(this, (OrderPreliminaryInfo) info),
                        err -> handleCostError(this, (Throwable) err));

        disposables.c(costSubscription);
    }

    public static void launchWithRoute(Context ctx, RouteInfo route) {
        pendingRouteInfo = route;
        needResetOnNewIntent = true;
        ctx.startActivity(new Intent(ctx, MainActivity.class));
    }

    public static void onLaunchTypeError(MainActivity activity, int type) {
        activity.showLaunchTypeError(type);
    }

    private void checkPendingOrderStatus() {
        if (CrewRepository.getInstance().getState() == 1) {
            if (mapView != null) {
                mapView.clearAnimations();
            }

            CrewRepository.getInstance().resetState();
            CrewTypeRepository.getInstance().setResetRequired(true);
        }
    }

    private void initSleepHandler() {
        delayHandler = new Handler();
        sleepRunnable = this::sleep;
    }

    private void resetMainScreen() {
        collapseBottomSheet();
        resetOrderPanel();
    }

    private void schedulePinReset() {
        if (isPinEditable() && OrderFacade.getInstance().hasHistoryAddress()
                && OrderFacade.getInstance().getHistoryAddress() != null) {
            pinView.showPinAnimated(this::resetPinView);
        }
    }

    private void clearAddressLoading() {
        isAddressLoading = false;
    }

    private void loadLastHistoryAddress() {
        long id = SavedAddressesProvider.getInstance().getPendingAddressId();

        SavedAddressesProvider.getInstance().clearPendingAddressId();

        boolean allowLoad = OrderFacade.getInstance().canLoadLastAddress();

        allowLoad = allowLoad && !JaldaToOrderManager.getInstance().isActive();

        if (id > 0 && allowLoad) {
            ui.b_2 disposable = SavedAddressesProvider.getInstance()
                    .loadAddress(id)
                    .D(qj.a_2.b())
                    .f(1000, TimeUnit.MILLISECONDS)
                    .u(ti.a_2.a())
                    .B(
                            address -> onLastHistoryAddressLoaded(this, (HistoryAddress) address),
                            ErrorLogger.getInstance()::log
                    );

            disposables.c(disposable);
        }

    }

    private void applyOrderDraft(OrderDraft draft) {
        if (draft == null) {
            return;
        }
        if (draft.isEmpty()) {
            return;
        }

        String expectedCity = LocationProvider.getInstance().getCurrentCityId();
        if (expectedCity != null && !expectedCity.equals(draft.getCityId())) {
            // City changed, clear the stored draft.
            OrderFacade.getInstance().clearDraft();
            return;
        }

        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();

        if (draft.getAddresses() != null && !draft.getAddresses().isEmpty()) {
            order.setAddresses(draft.getAddresses());
        }

        if (draft.getCrewTypeId() != 0) {
            CrewType crewType = CrewTypeRepository.getInstance().getCrewType(draft.getCrewTypeId());
            if (crewType != null) {
                CrewTypeRepository.getInstance().setSelectedCrewType(crewType);
            }
        }

        if (draft.getComment() != null && !draft.getComment().isEmpty()) {
            order.setComment(draft.getComment());
        }

        if (draft.getPhoneToDial() != null && !draft.getPhoneToDial().isEmpty()) {
            order.setPhoneToDial(draft.getPhoneToDial());
        }

        if (draft.getFlightNumber() != null && !draft.getFlightNumber().isEmpty()) {
            order.setFlightNumber(draft.getFlightNumber());
        }

        if (draft.getRequirements() != null && !draft.getRequirements().isEmpty() && draft.getCrewTypeId() != 0) {
            CrewType crewType = CrewTypeRepository.getInstance().getCrewType(draft.getCrewTypeId());
            RequirementsManager.getInstance().setRequirements(crewType, draft.getRequirements());
        }

        if (draft.getDepartureTime() != null) {
            order.setDepartureTime(draft.getDepartureTime());
        }

        // Restore payment options.
        options.setUseBonus(draft.isUseBonus());

        if (draft.isUseCash()) {
            options.setUseCash();
        } else if (draft.isUseCashless()) {
            options.setUseCashless();
        } else if (draft.isUseCard() && draft.getCardId() != null && !draft.getCardId().isEmpty()) {
            options.setUseCard(draft.getCardId());
        }

        OrderFacade.getInstance().clearDraft();
    }

    private void scheduleDelayedRefresh() {
        Handler delayHandler = new Handler(Looper.getMainLooper());
        delayHandler.postDelayed(this::refreshRouteAndBonuses, 1000);
    }

    public static hm.a_2 buildCostRequest(long orderId, String cardId, List list) {
        return createCostRequest(orderId, cardId, list);
    }

    private void cancelPendingAddressCreationRequest() {
        if (addressCreatingSubscription != null) {
            addressCreatingSubscription.f();
            addressCreatingSubscription = null;
        }
    }

    private void initBonusesButton() {
        bonusesContainer = findViewById(R.id.bonuses_button);
        ((ImageView) bonusesContainer.findViewById(R.id.bonus_icon)).setImageDrawable(getBonusDrawable());
        TextView bonusesTextView = bonusesContainer.findViewById(R.id.bonuses_sup_title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            bonusesTextView.setFirstBaselineToTopHeight(0);
        }
        bonusesTextView.setText(R.string.select_payment_options_bonus);
    }

    private void hidePinIfNeeded() {
        if (pinView != null && !pinView.isHidden()) {
            pinView.hidePin(false);
        }
    }

    private void handleDeliveryCrew(CrewType crew) {
        if (!crew.isDeliveryType() || !RequirementsManager.getInstance().isDeliveryRequirementsEnabled()) {
            showOrderPanel();
            return;
        }

        showRequirementsMode();
    }

    private void onPaymentOptionsClick(View v) {
        if (bottomPanel != null) {
            bottomPanel.onRequestSelected(OrderStep.SELECTING_PAYMENT_OPTIONS);
        }
    }

    private void hideMap() {
        if (mapView != null) {
            mapView.setMapVisible(false);
        }
    }

    private void openCrewSelection() {
        removeAllDialogs();

        OrderFacade orderFacade = OrderFacade.getInstance();

        if (isPreScreenAllowed() && (orderFacade.isOrderReady())) {
            createOrderDirectly();

        } else {
            BaseDialogFragment.dismissByTag(getSupportFragmentManager(), SELECT_CREW_DIALOG_TAG);

            if (mapView != null) {
                mapView.setMyLocationEnabled(true);
            }
            if (bottomPanel != null) {
                bottomPanel.onPaymentCancel();
            }

            OrderFacade.getInstance().reportCrewSelection();
            trackCreateOrderClick();

            //Переходим на крин выбора машин
            SelectCrewActivity.launchWithCallbacks(this, this::enableInteraction, this::refreshMainMenu, false);

            new Handler().postDelayed(this::hideCrewTypes, 1000);

            scheduleCheck();
        }
    }

    private void subscribeToCostUpdates() {
        boolean isPhoneVerified = AuthManager.getInstance().hasPhone();
        if (!isPhoneVerified) {
            return;
        }

        boolean canShowMenu = CrewRepository.getInstance().hasCrews()
                || CrewTypeRepository.getInstance().isPending();

        if (!canShowMenu) {
            return;
        }

        boolean isJaldaTo = JaldaToOrderManager.getInstance().isActive()
                && !isJaldaToAvailable();

        if (isJaldaTo) {
            return;
        }

        if (addressChangesSubscription != null) {
            return;
        }

        refreshCrewAvailability();

        addressChangesSubscription = AuthManager.getInstance()
                .observeSession()
                .V()
                .E(qj.a_2.b())
                .v(ti.a_2.a())
                .C(this::onAuthRefreshed, err -> logAuthRefreshError((Throwable) err));

        disposables.c(addressChangesSubscription);
    }

    public static void onRequestError(Throwable error) {
        logRequestError(error);
    }

    public static boolean checkLoadError(MainActivity activity, Throwable error) {
        return isLoadError(activity, error);
    }

    public static void onLoadError(MainActivity activity, Throwable error) {
        activity.handleLoadError(error);
    }

    private void initCrewTypesSwitch() {
        mCrewTypesSwitch = findViewById(R.id.crew_types_switch);
        mCrewTypesSwitch.setListener(this);
    }

    private static ri.p_2 requestRefCode(AppRatingManager manager, String code, Long ignored) {
        return manager.activateRefCode(code).G();
    }

    private void unlockPager() {
        if (bottomPanel != null) {
            bottomPanel.setLockPager(false);
        }
    }

    private static ri.v_2 checkGpayTransaction(String paymentId, GpayTransaction transaction) {
        return PaymentManager.getInstance().checkPayment(paymentId);
    }

    // Moves the camera to the centre of the current city's circle when needed.
    private void centerOnCity() {
        CityInfo city = LocationProvider.getInstance().getCurrentCity();
        if (city != null) {
            CityInfo.CityCircle cityCircle = city.getCityCircle();
            if (cityCircle != null && cityCircle.centerExists()) {
                MapGeoPosition position = new MapGeoPosition(cityCircle.getLatitude(), cityCircle.getLongitude());
                if (centerOnCityPending || shouldCenterOnCity()) {
                    mIsCityCircleOriginated = true;
                    AppPreferences.getInstance().setAutoCentering(false);
                    moveCameraTo(position);
                }
            }
        }
    }
}
