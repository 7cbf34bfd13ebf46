package com.zenrenix.taxophone.view.activities;

import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import auth.AuthManager;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.geocoding_provider.internal.AddressDelimiters;
import com.zenrenix.taxophone.provider.geocoding_provider.internal.GeocodingCache;
import com.zenrenix.taxophone.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderUpdate;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.ui.solrevio.FundsFillingActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.NumberUtils;
import com.zenrenix.taxophone.utils.ThemeUtils;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimations;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.BottomPanelView;
import com.zenrenix.taxophone.view.view.main_menu.CrewGroupDetailInfoPagerView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.map.maps.MapView2;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import app.settings.CrewTypeRepository;

import app.dialogs2.CrewSelectionListeners;
import app.dialogs2.DrawerListeners;
import dialogs.FundsFillingDialog;
import app.dialogs2.InvoiceRequestDialog;
import app.dialogs2.SelectCrewDialog;

import features.FeatureFlags;

import home.HomeScreenListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import logging.ErrorLogger;

import mapmodels.AddressType;
import mapmodels.DisplayingType;
import mapmodels.MarkerInfo;
import app.favorite.model.MarkersDisplayingType;

import app.order.OrderFacade;

import payments.PaymentRepository;

import app.polls.PollsRepository;

import ri.n_2;

import route.RouteManager;

import app.melmeza.JaldaToOrderManager;

public class MainActivity extends OrderChecksActivity implements
        BottomPanelView.Listener,
        MapView2.MapViewListener,
        MapViewTouchableLayer.MapTouchListener,
        DrawerListeners.DrawerListener, CrewSelectionListeners.CrewSelectionListener,
        HomeScreenListener,
        SelectCrewDialog.SelectCrewListener, InvoiceRequestDialog.InvoiceRequestListener,
        GpsStateChangeReceiver.Listener, CrewTypesSwitch.Listener, PinView.PinViewListener {

    private Drawable crewsIconDrawable;
    private Drawable markerDrawable;
    private boolean crewsLoadPending;

    private Handler handler;
    private Runnable deferredInitRunnable;

    private Handler callbackHandler;
    private Runnable callbackRunnable;

    private int extraCount;
    private int ordersCount;

    private MapView2 mapView;
    private BottomPanelView mainMenuView;
    private TextView addressTextView;
    private View crewCounterView;
    private TextView counterTextView;
    private View additionalView;
    private ConstraintLayout bottomPanel2;
    private PinView pinView;
    private boolean autoModeDisabled;

    private final ui.a_2 disposables = new ui.a_2();
    private final rj.b_2 pendingSubject = rj.b_2.s0();

    private void updateCrewCounter() {
        crewCounterView.setVisibility(canShowBonuses() ? View.VISIBLE : View.GONE);
        updateCounterView(getCounterTotal(), counterTextView);
    }

    static void dispatchOrderInfo(MainActivity activity, OrderUpdate update) {
        activity.applyOrderInfo(update);
    }

    private PropertyAnimator.EndListener createAnimationCallback(
            @NonNull View hideView, @NonNull View showView, @Nullable PropertyAnimator.EndListener callback
    ) {
        return () -> applyTransitionClearingViews(callback, showView, hideView);
    }

    private void onLoadError2(Throwable error) {
        ErrorLogger.getInstance().logError(error);
        setLoadingState(false);
    }

    /**
     * Loading is stopped only for a load that was marked pending, and the flag is cleared so it
     * stops only once. The map state is refreshed on every result.
     */
    private void onCrewsLoaded(List crewTypes) {
        if (mainMenuView != null && crewsLoadPending) {
            crewsLoadPending = false;
            mainMenuView.stopCrewsLoading();
        }
        refreshMapState();
    }

    /**
     * An unauthorized error triggers onUnauthorized, but it is still logged and the cost UI is
     * still reset.
     */
    private void onCostError(Throwable error) {
        if (error instanceof AuthErrors.UnauthorizedException) {
            onUnauthorized();
        }
        ErrorLogger.getInstance().logError(error);
        if (mainMenuView != null) {
            mainMenuView.setCostLoading(false);
            mainMenuView.setIndeterminateCostState(false);
            mainMenuView.updateCost();
        }
    }

    /**
     * This method, subscribeWithRetry and subscribeCrewsTimeout differ only in the predicate
     * passed to E. All three pass 3000 ms to p.
     */
    private hm.a_2 subscribeWithTimeout(ri.f_2 flowable) {
        return flowable
                .E(throwable -> checkTimeoutRetry(this, (Throwable) throwable))
                .p(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * The special-transport flag is taken from the selected crew type before the pager mode is
     * chosen. With no selected type, both the flag and the mode keep their previous values.
     */
    private void refreshCrewTypeUi() {
        if (mainMenuView != null) {
            CrewType activeCrew = CrewTypeRepository.getInstance().getSelectedCrewType();
            if (activeCrew != null) {
                JaldaToOrderManager.getInstance().setJaldaToSelected(activeCrew.isJaldaTo());
                if (JaldaToOrderManager.getInstance().isJaldaToSelected()) {
                    mainMenuView.setCrewGroupDetailInfoPagerWorkMode(CrewGroupDetailInfoPagerView.WorkMode.SPECIAL);
                } else {
                    mainMenuView.setCrewGroupDetailInfoPagerWorkMode(CrewGroupDetailInfoPagerView.WorkMode.USUAL);
                }
            }

            mainMenuView.updateCrewGroups();
            mainMenuView.refresh();
            mainMenuView.updateCrewTypes();

            updateCrewTypesSwitch();
            subscribeClientInfo();
        }
    }

    private void resetToPreScreen() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(DisplayingType.PRE_SCREEN);
        }
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapView.centerOnAddress(AddressType.DEPARTURE);
        }
        if (pinView != null) {
            pinView.setPoint(0);
        }
        if (mainMenuView != null) {
            mainMenuView.refresh();
        }
    }

    /**
     * The bus-mode branch hides the pin before the null check below, so pinView must already be
     * set whenever bus mode is on.
     */
    private void updatePinVisibility() {
        if (CrewTypeRepository.getInstance().isBusMode()) {
            pinView.setVisibility(View.GONE);
            return;
        }
        if (pinView != null) {
            pinView.setInactive(!AuthManager.getInstance().isAuthorized());
            if (mainMenuView != null && AuthManager.getInstance().isAuthorized()) {
                mainMenuView.onAuthorized();
            }
            // Special transport mode always shows the pin. Otherwise, with the crew menu open, the
            // pin is shown only if pin selection, the feature flag and non-bus mode all hold, and
            // is hidden if selection is off. With the menu closed it is always shown.
            if (JaldaToOrderManager.getInstance().isJaldaToMode()) {
                ViewAnimations.animateVisibility(pinView, true, null);
            } else {
                if (isCrewMenuVisible()) {
                    if (OrderFacade.getInstance().isPinSelectionEnabled()) {
                        if (pinView.getVisibility() != View.VISIBLE && FeatureFlags.getInstance().isEnabled()
                                && !CrewTypeRepository.getInstance().isBusMode()) {
                            ViewAnimations.animateVisibility(pinView, true, null);
                        }
                    } else {
                        if (pinView.getVisibility() == View.VISIBLE) {
                            ViewAnimations.animateVisibility(pinView, false, null);
                        }
                    }
                } else {
                    ViewAnimations.animateVisibility(pinView, true, null);
                }
            }
        }
    }

    public static void applyPendingState(MainActivity activity, boolean state) {
        activity.onPendingStateChanged(state);
    }

    static void dispatchUiStateUpdate(MainActivity activity) {
        activity.updateUiState();
    }

    /**
     * In bus mode the switch shows AUTO only when auto mode has not been disabled and auto crew
     * types exist. Otherwise it shows BUS. Outside bus mode it is SPECIAL or AUTO.
     */
    private CrewTypesSwitch.Mode getCrewTypesSwitchMode() {
        if (CrewTypeRepository.getInstance().isBusMode()) {
            return !autoModeDisabled && CrewTypeRepository.getInstance().hasAutoCrewTypes()
                    ? CrewTypesSwitch.Mode.AUTO
                    : CrewTypesSwitch.Mode.BUS;
        }

        return JaldaToOrderManager.getInstance().isJaldaToMode()
                ? CrewTypesSwitch.Mode.SPECIAL
                : CrewTypesSwitch.Mode.AUTO;
    }

    private void setupPinView() {
        pinView.reset();
        pinView.setShowPencil(true);
        pinView.showHint();
    }

    /**
     * Crew loading is stopped before the error is classified, so the spinner ends even for
     * unauthorized errors.
     */
    private void onRefreshError(Throwable error) {
        if (mainMenuView != null) {
            mainMenuView.stopCrewsLoading();
        }

        if (error instanceof AuthErrors.UnauthorizedException) {
            onUnauthorized();
        }

        ErrorLogger.getInstance().logError(error);
    }

    private static hm.a_2 requestOrderInfo(long id, String name, List additionalData) {
        return OrderFacade.getInstance().loadOrderInfo(id, name);
    }

    private ri.v_2 loadCrewTypesFlow(List additionalData) {
        return createCrewsRequest().D(qj.a_2.b())
                .y(flowable -> createRetryHandler(this, (ri.f_2) flowable));
    }

    private void showRequirementsMode() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(DisplayingType.SELECTING_REQUIREMENTS);
        }
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapView.centerOnAddress(AddressType.DEPARTURE);
        }
        if (pinView != null) {
            pinView.setPoint(0);
        }
        if (mainMenuView != null) {
            mainMenuView.refresh();
        }
    }

    /**
     * A null VtmInfo is ignored. Route, geocoding cache and address delimiters are reset before
     * the menu re-applies settings, and the pending request is disposed before the new settings
     * are applied.
     */
    private void applyVtmInfo(VtmInfo vtmInfo) {
        if (vtmInfo == null) {
            return;
        }

        initViews();
        setupCrewsButton();
        updateOrdersCounter();

        RouteManager.getInstance().reset();
        GeocodingCache.clear();
        AddressDelimiters.reset();

        if (mainMenuView != null) {
            disposePendingRequest();
            mainMenuView.applyVtmSettings();
            resetPinState();
            mainMenuView.setNeedToMeasureView(true);
            mainMenuView.refresh();
        }

        // The additional view follows isPreScreenAllowed on every settings update.
        if (additionalView != null) {
            if (isPreScreenAllowed()) {
                additionalView.setVisibility(View.VISIBLE);
            } else {
                additionalView.setVisibility(View.GONE);
            }
        }

        if (bottomPanel2 != null) {
            ViewAnimations.animateVisibility(bottomPanel2, true, null);
        }

        finishVtmUpdate();
    }

    public static hm.a_2 createRetryHandler(MainActivity activity, ri.f_2 flowable) {
        return activity.subscribeWithTimeout(flowable);
    }

    public static AddressBeforeCreating resolveAddressBeforeCreating(
            MainActivity activity,
            GeoPosition position,
            AddressBeforeCreating existing
    ) {
        return activity.resolveAddress(position, existing);
    }

    public static void onLoadErrorHandler(MainActivity activity, Throwable error) {
        activity.onLoadError2(error);
    }

    /**
     * With no route positions, the map centers on the given address type. Otherwise it shows the
     * whole route.
     */
    private void updateAddressMarkers(AddressType type) {
        MapGeoPosition[] addressList = OrderFacade.getInstance().getMapPositions();
        if (mapView != null) {
            if (addressList == null || addressList.length <= 0) {
                mapView.centerOnAddress(type);
            } else {
                mapView.showRoutePositions();
            }
        }
    }

    /**
     * The tinted icon is built once and cached. The dark or light color is chosen on the first
     * call and kept for later theme checks.
     */
    private Drawable getCrewIcon() {
        if (crewsIconDrawable == null) {
            int color = ThemeUtils.isDarkTheme(this)
                    ? R.color.map_buttons_color_dark
                    : R.color.map_buttons_color;

            crewsIconDrawable = BitmapUtils.getTintedDrawable(this, R.drawable.ic_crews, color);
        }

        return crewsIconDrawable;
    }

    private void onMapMoved() {
        pinView.animateIn(() -> setupPinView());
    }

    private void onTimeZoneChanged(TaxophoneTimeZone timeZone) {
        if (mainMenuView != null) {
            mainMenuView.updateTime();
        }
    }

    private static boolean isRetryableErrorMain(MainActivity activity, Throwable throwable) {
        return activity.isRetryable(throwable);
    }

    /**
     * A null or empty map counts as 0 orders. Otherwise the count is the number of markers.
     */
    private void updateMapCount(Map markers) {
        if (markers != null && !markers.isEmpty()) {
            ordersCount = markers.size();
        } else {
            ordersCount = 0;
        }
    }

    /**
     * Marks the matching entry in the given list in place and returns that same list. Only the
     * first equal point is marked. An active point without coordinates marks nothing.
     */
    private List markActivePoint(List points, EntrancePoint activePoint) {
        if (CollectionUtils.isEmpty(points)) {
            return points;
        }

        if (activePoint != null && activePoint.withCoordinates()) {
            Iterator iterator = points.iterator();
            while (iterator.hasNext()) {
                EntrancePoint point = (EntrancePoint) iterator.next();
                if (point != null && point.equals(activePoint)) {
                    point.setActive(true);
                    break;
                }
            }
        }

        return points;
    }

    /**
     * Dynamic shortcuts are removed whenever shortcuts are disabled or special transport mode is
     * on. The null checks cover platforms where getSystemService returns no ShortcutManager.
     */
    private void updateShortcuts2() {
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        if (OrderFacade.getInstance().areShortcutsEnabled()
                && !JaldaToOrderManager.getInstance().isJaldaToMode()) {
            if (shortcutManager != null) {
                updateShortcuts();
            }
        } else {
            if (shortcutManager != null) {
                shortcutManager.removeAllDynamicShortcuts();
            }
        }
    }

    public static ri.v_2 toCustomizationRequest(JaldaToOrderManager manager, Map customizations) {
        return createCustomizationRequest(manager, customizations);
    }

    public static boolean checkErrorRetry(MainActivity activity, Throwable throwable) {
        return shouldRetryError(activity, throwable);
    }

    // Applies the pending state only after it has stayed unchanged for 750 ms
    private void scheduleDebouncedUpdate() {
        ui.b_2 disposable = pendingSubject
                .p(750L, TimeUnit.MILLISECONDS)
                .i0(qj.a_2.b())
                .a0(ti.a_2.a())
                .e0(value -> applyPendingState(this, (Boolean) value));
        // The subscription is kept in disposables so it can be released together with the others.
        disposables.c(disposable);
    }

    /**
     * Returns an empty list without a request when card payment is off, options are missing,
     * options do not use cards, or a payment is already selected for the current payer.
     */
    private ri.t_2 loadPaymentRequest() {
        PaymentRepository repository = PaymentRepository.getInstance();
        String payAs = repository.getPayAs();
        String selectedPayment = repository.getSelectedPayment(payAs);
        PaymentOptions options = repository.getPaymentOptions();

        if (!repository.isCardPaymentEnabled() || options == null || !options.useCard() || selectedPayment != null) {
            return ri.t_2.q(new ArrayList<>());
        }

        return repository.loadCards(payAs, true);
    }

    /**
     * Nothing happens unless pre-screen crews are enabled. The camera moves only when the
     * departure address has coordinates.
     */
    private void showPreScreenOrder(View anchor) {
        if (OrderFacade.getInstance().isPreScreenCrewsEnabled()) {
            if (mainMenuView != null) {
                mainMenuView.showPreScreenCrews();
            }

            if (mapView != null) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.PRE_SCREEN_CREWS);
                mapView.refresh();
                AddressBeforeCreating departureAddress = OrderFacade.getInstance().getDepartureAddress();
                if (departureAddress != null && departureAddress.withCoordinates()) {
                    MapGeoPosition center = new MapGeoPosition(
                            departureAddress.getLatitude(),
                            departureAddress.getLongitude()
                    );
                    mapView.moveCamera(center, true);
                }
            }

            // After the pin becomes visible, onMapMoved animates it in and then resets it with the
            // pencil and hint.
            ViewAnimations.animateVisibility(pinView, true, () -> onMapMoved());
        }
    }

    private void onStatusChanged2(String status) {
        if (mainMenuView != null) {
            mainMenuView.refreshInfo();
        }
    }

    private hm.a_2 subscribeWithRetry(ri.f_2 flowable) {
        return flowable
                .E(throwable -> checkRetryCondition(this, (Throwable) throwable))
                .p(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * The counter adds both sources, for example extraCount 2 plus ordersCount 3 shows 5. It is
     * hidden at 0 or below unless the counter is set to be always shown.
     */
    private void updateCrewCount(Map markers) {
        int total = extraCount + ordersCount;
        boolean alwaysShown = JaldaToOrderManager.getInstance().isCounterAlwaysShown();

        if (alwaysShown) {
            crewCounterView.setVisibility(View.VISIBLE);
        } else {
            crewCounterView.setVisibility(total <= 0 ? View.GONE : View.VISIBLE);
        }

        updateCounterView(total, counterTextView);

        if (PollsRepository.getInstance().hasPendingPolls()) {
            showPolls();
        }
    }

    private void resetState() {
        resetAddressMarkers();
        if (mainMenuView != null) {
            mainMenuView.reset();
        }
    }

    /**
     * A latitude or longitude of exactly 0.0 is treated as no position, so such markers never
     * remove an address.
     */
    private void removeMatchingAddress(MarkerInfo marker) {
        if (marker == null || marker.getPosition() == null
                || marker.getPosition().latitude == 0.0
                || marker.getPosition().longitude == 0.0) {
            return;
        }

        // Both sides are rounded to 6 decimal places so the exact double comparison below matches
        // points that differ only past that precision.
        LatLng latLng = new LatLng(
                NumberUtils.round(marker.getPosition().latitude, 6),
                NumberUtils.round(marker.getPosition().longitude, 6)
        );

        List addresses = OrderFacade.getInstance().getAddresses();
        if (addresses == null || addresses.isEmpty()) {
            return;
        }

        int count = addresses.size();
        for (int i = 0; i < count; i++) {
            AddressBeforeCreating address = (AddressBeforeCreating) addresses.get(i);
            if (address == null) {
                continue;
            }

            // Rounding is applied to a new AddressBeforeCreating built from the list entry rather
            // than to the entry itself. Only the first matching address is removed.
            AddressBeforeCreating copy = new AddressBeforeCreating(address);
            copy.setLatitude(NumberUtils.round(copy.getLatitude(), 6));
            copy.setLongitude(NumberUtils.round(copy.getLongitude(), 6));

            if (latLng.longitude == copy.getLongitude() && latLng.latitude == copy.getLatitude()) {
                // The facade's index is one less than the position in this list
                OrderFacade.getInstance().removeAddress(i - 1);
                return;
            }
        }
    }

    public static void onCrewsLoadedHandler(MainActivity activity, List crewTypes) {
        activity.onCrewsLoaded(crewTypes);
    }

    public static ri.v_2 loadCrewTypesHandler(MainActivity activity, List additionalData) {
        return activity.loadCrewTypesFlow(additionalData);
    }

    /**
     * Runs once: the listener removes itself on the first global layout, which is when the content
     * view first has its real height.
     */
    private void waitForLayout() {
        final View contentView = findViewById(android.R.id.content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int height = contentView.getHeight();

                        setSelectorReady(MainActivity.this, true);

                        // A runnable saved before layout finished is posted to the main looper and
                        // then cleared, so it runs at most once.
                        if (getPendingRunnable(MainActivity.this) != null) {
                            new Handler(Looper.getMainLooper()).post(getPendingRunnable(MainActivity.this));
                            setPendingRunnable(MainActivity.this, null);
                        }

                        if (getMainMenuView(MainActivity.this) != null) {
                            getMainMenuView(MainActivity.this).setScreenHeight(height);
                        }
                    }
                }
        );
    }

    /**
     * Returns the matching entry from the facade's entrance points, not the argument, and only
     * when that entry is already active. Returns null for a null point or an empty list.
     */
    private EntrancePoint findActivePoint(@Nullable EntrancePoint point) {
        List routePoints = OrderFacade.getInstance().getEntrancePoints();
        if (CollectionUtils.isEmpty(routePoints) || point == null) {
            return null;
        }

        for (EntrancePoint routePoint : (List<EntrancePoint>) routePoints) {
            if (point.equals(routePoint) && routePoint.isActive()) {
                return routePoint;
            }
        }

        return null;
    }

    /**
     * Skipped while the pin is animating, so the raised state is not changed in the middle of an
     * animation.
     */
    private void unlockPin() {
        if (pinView != null) {
            if (!pinView.isAnimating()) {
                pinView.setRaised(false);
            }
        }
    }

    private static ri.v_2 loadCrews(RouteManager manager, List crewTypes) {
        return manager.loadCrews();
    }

    private void onPreliminaryInfo(@Nullable OrderPreliminaryInfo info) {
        if (info != null && mainMenuView != null) {
            mainMenuView.setIndeterminateCostState(false);
            mainMenuView.updateCost();
        }
    }

    private static boolean isRetryableError(MainActivity activity, Throwable throwable) {
        return activity.isRetryable(throwable);
    }

    /**
     * Clears only when both the handler and the runnable are set. Nulling them afterwards makes a
     * second call a no-op.
     */
    private void cancelPendingRunnable() {
        if (handler != null && deferredInitRunnable != null) {
            handler.removeCallbacks(deferredInitRunnable);
            handler = null;
            deferredInitRunnable = null;
        }
    }

    private void showArrivalAddressMode() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
        }
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
            mapView.centerOnAddress(AddressType.ARRIVAL);
        }
        if (pinView != null) {
            pinView.setPoint(2);
        }
    }

    /**
     * Crews can be ordered only when every check holds: the user is authorized, pre-screen is
     * allowed, departure time is now, special transport mode is off, and the selected type exists
     * and is not partner, delivery or special transport. There must also be no active or scheduled
     * order.
     */
    private boolean isCrewsOrderAvailable() {
        CrewType crewType = CrewTypeRepository.getInstance().getSelectedCrewType();
        return AuthManager.getInstance().isAuthorized()
                && isPreScreenAllowed()
                && OrderFacade.getInstance().getOrderTime().isDepartureTimeNow()
                && !JaldaToOrderManager.getInstance().isJaldaToMode()
                && crewType != null
                && !crewType.isPartnerType()
                && !crewType.isDeliveryType()
                && !crewType.isJaldaTo()
                && !isOrderActive()
                && !hasScheduledOrder();
    }

    /**
     * A null list is returned unchanged. An empty list is replaced by a one-item list holding a
     * FakeCrewType with the same timestamp, so callers always get at least one entry.
     */
    private ListCrewTypes getFilteredCrewTypes() {
        ListCrewTypes crewTypesList = CrewTypeRepository.getInstance().getCrewTypes();
        if (crewTypesList == null) {
            return crewTypesList;
        }

        if (CollectionUtils.isEmpty(crewTypesList.getCrewTypes())) {
            ArrayList<CrewType> result = new ArrayList<>();
            result.add(new FakeCrewType());
            return new ListCrewTypes(crewTypesList.getTimestamp(), result);
        } else if (crewTypesList.getCrewTypes().size() == 1) {
            CrewType crewType = (CrewType) crewTypesList.getCrewTypes().get(0);
            if (crewType != null && crewType.isJaldaTo() && isJaldaToAvailable()) {
                CrewType hiddenType = CrewTypeRepository.getInstance().findCrewType(null);
                if (hiddenType != null && hiddenType.isHidden() && !hiddenType.isJaldaTo()) {
                    ArrayList<CrewType> result = new ArrayList<>();
                    result.add(hiddenType);
                    result.add(crewType);
                    return new ListCrewTypes(crewTypesList.getTimestamp(), result);
                }
            }
        }

        return crewTypesList;
    }

    /**
     * The pin is unlocked 250 ms after the panel expands, through a Handler on the calling
     * thread's looper.
     */
    private void onCrewsClick(View view) {
        if (mainMenuView != null && isOrderModeActive()) {
            mainMenuView.expandPanel();
            if (isPinEditable()) {
                new Handler().postDelayed(() -> unlockPin(), 250L);
            }
        }
    }

    private static n_2 getCrewsObservable(RouteManager manager, Integer mode) {
        return manager.getCrewsSource()
                .F()
                .A(qj.a_2.b());
    }

    /**
     * Same handling as onCostError: an unauthorized error is still logged, and the cost loading
     * and indeterminate states are always cleared.
     */
    private void onCrewsError(Throwable error) {
        if (error instanceof AuthErrors.UnauthorizedException) {
            onUnauthorized();
        }
        ErrorLogger.getInstance().logError(error);
        if (mainMenuView != null) {
            mainMenuView.setCostLoading(false);
            mainMenuView.setIndeterminateCostState(false);
            mainMenuView.updateCost();
        }
    }

    private hm.a_2 subscribeCrewsTimeout(ri.f_2 flowable) {
        return flowable
                .E(throwable -> checkCrewsRetry(this, (Throwable) throwable))
                .p(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Same rule as cancelPendingRunnable: both fields are nulled after removal, so repeated calls
     * do nothing.
     */
    private void cancelPendingCallback() {
        if (callbackHandler != null && callbackRunnable != null) {
            callbackHandler.removeCallbacks(callbackRunnable);
            callbackHandler = null;
            callbackRunnable = null;
        }
    }

    public static boolean checkTimeoutRetry(MainActivity activity, Throwable throwable) {
        return shouldHideError(activity, throwable);
    }

    public static void onRouteErrorHandler(MainActivity activity, Throwable throwable) {
        activity.handleRouteError(throwable);
    }

    /**
     * Pre-screen needs the feature enabled, an authorized user, no active order, and a crew set
     * that is not bus-only.
     */
    private boolean isPreScreenAllowed() {
        return OrderFacade.getInstance().isPreScreenEnabled()
                && AuthManager.getInstance().isAuthorized()
                && !isOrderActive()
                && !CrewTypeRepository.getInstance().isBusOnly();
    }

    /**
     * Both filling and dismissing clear the facade's funds request. Filling also opens
     * FundsFillingActivity.
     */
    private FundsFillingDialog.Listener createFundsCallback() {
        return new FundsFillingDialog.Listener() {
            @Override
            public void onFillFunds() {
                OrderFacade.getInstance().setFundsRequest(null);
                FundsFillingActivity.start(MainActivity.this, null);
            }

            @Override
            public void onDismiss() {
                OrderFacade.getInstance().setFundsRequest(null);
            }
        };
    }

    private void onOrderButtonClick(View view) {
        sendOrderRequest();
    }

    private static n_2 getCrewTypesObservable(RouteManager manager, List crewTypes) {
        return manager.getCrewTypesSource()
                .F()
                .A(qj.a_2.b());
    }

    private void enableInteraction() {
        if (mainMenuView != null) {
            mainMenuView.setInteractionEnabled(true);
        }
    }
}
