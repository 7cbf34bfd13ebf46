package com.zenrenix.taxophone.view.activities;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.auth.AuthManager;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.OrdersHistoryAddressView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.BottomPanelView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.map.maps.MapView2;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import cost.PreliminaryCostProvider;
import crews.CrewRepository;
import app.dialogs2.CrewSelectionListeners;
import app.dialogs2.DrawerListeners;
import app.dialogs2.InvoiceRequestDialog;
import app.dialogs2.SelectCrewDialog;
import fragments.BaseDialogFragment;
import geo.AppPreferences;
import java.util.List;
import java.util.concurrent.TimeUnit;
import location.LocationProvider;
import logging.ErrorLogger;
import maps.GpsSettings;
import app.order.OrderFacade;
import push.PushMessageHandler;
import rating.AppRatingManager;
import app.favorite.model.FavoriteScreenState;
import app.favorite.model.OrderStep;
import app.favorite.model.RoutePointFocus;
import screens.InitialView;
import search.AddressSearchState;
import status.StatusMonitor;
import app.theme.ThemeHelper;
import app.melmeza.JaldaToOrderManager;

public class MainActivity extends OrderChecksActivity implements
        BottomPanelView.BottomPanelListener,
        MapView2.MapViewListener,
        MapViewTouchableLayer.MapTouchListener,
        DrawerListeners.DrawerListener,
        CrewSelectionListeners.CrewSelectionListener,
        InitialView,
        SelectCrewDialog.SelectCrewListener,
        InvoiceRequestDialog.InvoiceRequestListener,
        GpsStateChangeReceiver.GpsStateListener,
        CrewTypesSwitch.CrewTypeSelectListener,
        PinView.PinViewListener {

    private boolean mapReady;
    private Drawable bonusIconActive;
    private Drawable bonusIconInactive;
    private ui.b_2 costSubscription;
    private Drawable cityIconDrawable;
    private Drawable markerDrawable;
    private boolean crewsLoadPending;
    private Drawable bonusIconDrawable;
    private Handler handler;
    private Drawable bonusHeaderDrawable;
    private Runnable pendingAction;
    private boolean isResumed;
    private View mapOverlayView;
    private MapView2 mapView;
    private BottomPanelView mainMenuView;
    private TextView requirementsCountText;
    private View additionalView;
    private TextView addressText;
    private ConstraintLayout bottomPanel2;
    private ConstraintLayout backToPreScreenLayout;
    private PinView pinView;
    private boolean gpsPermissionRequested;
    private boolean isCrewSelecting;
    private ui.b_2 locationSubscription;
    private final ui.a_2 disposables4 = new ui.a_2();

    /**
     * The public static methods here forward their arguments unchanged to the matching private or
     * static members.
     */
    public static ri.v_2 createOrderRequestFor(JaldaToOrderManager orderManager,
            CreateOrderBundleResponse response) {
        return createOrderRequest(orderManager, response);
    }

    /**
     * Finish preparation runs before result code 1 is set and the activity closes.
     */
    private void finishWithResult() {
        prepareToFinish();
        setResult(1);
        finish();
    }

    private boolean isCrewSelectAllowed() {
        return PushMessageHandler.getInstance().isAllowed();
    }

    private void onCrewListUpdated(List list) {
        refreshOrderChecks();
    }

    private void setCrewSelectionMode(boolean isEditMode) {
        if (isEditMode) {
            this.resetDepartureSelection();
            // When Google Pay is usable, payment is requested and ordering stays disabled. A check
            // is scheduled only if a state other than nothing-selected is shown.
            if (this.canUseGooglePay()) {
                this.requestPayment();
                if (this.mainMenuView != null) {
                    this.mainMenuView.setOrderButtonEnabled(false);
                    if (this.mainMenuView.getDisplayingType() != FavoriteScreenState.NOTHING_SELECTED) {
                        this.scheduleCheck();
                    }
                }
            } else {
                OrderFacade.getInstance().setOrderEditable(true);
                OrderFacade.getInstance().setSpecialFlow(false);
                // Existing dialogs are removed before crew selection opens.
                removeAllDialogs();
                openCrewSelection();
            }
            if (this.mapView != null)
                this.mapView.setMyLocationEnabled(true);
        } else {
            BaseDialogFragment.show(getSupportFragmentManager(), "SELECT_CREW_DIALOG_TAG");
            this.mainMenuView.setOrderButtonEnabled(true);
        }
    }

    private static void logError(Throwable err) {
        ErrorLogger.getInstance().logError(err);
    }

    private void centerMapOnCity(boolean fallbackToLastPosition) {
        CityInfo city = LocationProvider.getInstance().getCurrentCity();
        if (city != null && city.getCityCircle() != null && city.getCityCircle().centerExists()) {
            setMapPosition(new MapGeoPosition(city.getCityCircle().getLatitude(),
                    city.getCityCircle().getLongitude()));
            return;
        }
        MapGeoPosition lastPosition = AppPreferences.getInstance().getLastPosition();
        if (lastPosition != null) {
            setMapPosition(lastPosition);
        }
    }

    private void updateDeparturePosition(Location pos) {
        if (!OrderFacade.getInstance().hasActiveOrder()) {
            return;
        }

        if (this.mapView == null || this.mainMenuView == null) {
            return;
        }

        // Outside multi-order mode, only the departure, nothing-selected and pre-screen states may
        // move the departure. In any other state the selected saved address is cleared and nothing
        // is scheduled.
        if (!OrderFacade.getInstance().isMultiOrderFlag()
                && this.mainMenuView.getDisplayingType() != FavoriteScreenState.SELECTING_DEPARTURE_ADDRESS
                && this.mainMenuView.getDisplayingType() != FavoriteScreenState.NOTHING_SELECTED
                && this.mainMenuView.getDisplayingType() != FavoriteScreenState.PRE_SCREEN) {
            SavedAddressesProvider.getInstance().setSelectedAddress(null);
            return;
        }

        AddressBeforeCreating departure = OrderFacade.getInstance()
                .getUncreatedOrder()
                .getDepartureAddress();

        MapGeoPosition toSet = null;

        boolean isLocation = false;

        // A stored departure wins only while the location is fresh. Otherwise the device position
        // is used only when no route is active, and the saved last position is reset.
        if (departure != null && this.isLocationFresh()) {
            toSet = new MapGeoPosition(departure);
        } else if (pos != null && !this.hasActiveRoute()) {
            toSet = new MapGeoPosition(pos);
            AppPreferences.getInstance().resetPosition();

            isLocation = true;
        }

        // Lambdas may capture only effectively final locals, so the values chosen above are copied
        // here. finalToSet may still be null when neither branch picked a position.
        final AddressBeforeCreating finalDeparture = departure;
        final MapGeoPosition finalToSet = toSet;

        final boolean isLocationFinal = isLocation;

        TimeUnit unit = TimeUnit.MILLISECONDS;
        ri.b_2 positionTask = ri.b_2.F(300L, unit)
                .E(qj.a_2.b())
                .v(ti.a_2.a())
                .m(() -> onDepartureAddressReady(finalDeparture))
                .j(300L, unit)
                .v(ti.a_2.a());
        xi.a_2 onResolved = () -> onPositionResolved(finalToSet, isLocationFinal, pos);
        ui.b_2 positionSubscription = positionTask.C(onResolved,
                err -> ErrorLogger.getInstance().logError((Throwable) err));

        disposables4.c(positionSubscription);
    }

    private void updateOrdersCounter() {
        if (this.isPreScreenAllowed() && !JaldaToOrderManager.getInstance().isBundleReadyToCreate()) {
            List list = filterCrewsByType(CrewRepository.getInstance().getCrews());

            if (list != null) {
                addressText.setVisibility(View.VISIBLE);

                // With a single hidden crew the group-filtered count is shown. The padding below
                // is still chosen from the unfiltered list size.
                if (hasSingleHiddenCrew()) {
                    List listCrew = filterCrewsByGroup(list);
                    addressText.setText(String.valueOf(listCrew.size()));
                } else {
                    addressText.setText(String.valueOf(list.size()));
                }

                // One-digit counts get smallest_margin padding and counts from 10 up get
                // micro_margin. For example, 9 crews use smallest_margin and 10 use micro_margin.
                if (list.size() < 10) {
                    int paddingHorizontal = (int) this.getResources().getDimension(R.dimen.smallest_margin);
                    addressText.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
                } else {
                    int paddingHorizontal = (int) this.getResources().getDimension(R.dimen.micro_margin);
                    addressText.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
                }
            } else {
                // A missing crew list, like a disallowed pre-screen, shows "0" and hides the
                // counter.
                addressText.setText("0");
                this.addressText.setVisibility(View.GONE);
            }
        } else {
            addressText.setText("0");
            this.addressText.setVisibility(View.GONE);
        }
    }

    public static hm.a_2 retryDelayedErrors(MainActivity activity, ri.f_2 stream) {
        return activity.withDelayedErrorHandling(stream);
    }

    public static hm.a_2 retryWithTimeout(MainActivity activity, ri.f_2 stream) {
        return activity.withTimeout(stream);
    }

    public static ri.v_2 deviceInfoSource(DeviceInfo info) {
        return observeDeviceInfo(info);
    }

    private static boolean isRetryableError(MainActivity activity, Throwable error) {
        return activity.shouldCallAgain(error);
    }

    private static ri.d_2 requestCostRecalculation(PreliminaryCostProvider costProvider, List list) {
        return costProvider.recalculate(true).T();
    }

    private static boolean isRecoverableError(MainActivity activity, Throwable error) {
        return activity.shouldCallAgain(error);
    }

    private void detectCityFromAddress(boolean isAddressChanged) {
        FavoriteScreenState displayingType = this.mainMenuView != null ? this.mainMenuView.getDisplayingType() : FavoriteScreenState.NOTHING_SELECTED;
        // The order is refreshed before the departure address is read, so the address reflects the
        // current order.
        OrderFacade.getInstance().refreshOrder();
        CityInfo oldCity = LocationProvider.getInstance().getCurrentCity();
        AddressBeforeCreating startAddress = OrderFacade.getInstance().getDepartureAddress();
        // The city is re-resolved only for a non-empty departure and never while picking an
        // arrival from suggestions.
        if (startAddress != null && !startAddress.isEmptyAddress() && displayingType != FavoriteScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED) {
            CityInfo newCity = AppPreferences.getInstance().resolveCity(startAddress, true);
            if (newCity != null) {
                this.onCityChanged(newCity);
            }

            if (mapView != null) {
                // oldCity was read before onCityChanged ran, so this compares the pre-change city
                // with the new one. My-location is enabled only when both are known and their geo
                // object ids differ.
                boolean needSetLocationEnabled = newCity != null && oldCity != null && newCity.getGeoObjectId() != oldCity.getGeoObjectId();
                mapView.setMyLocationEnabled(needSetLocationEnabled);
                mapView.allowPositionUpdate();
                mapView.refreshIfReady();
            }
        }
    }

    private void updateAddressTypeToSelect() {
        // Departure is targeted only in the nothing-selected and pre-screen states. Every other
        // state, including a null menu, targets arrival.
        if (mainMenuView != null &&
                (mainMenuView.getDisplayingType() == FavoriteScreenState.NOTHING_SELECTED
                        || mainMenuView.getDisplayingType() == FavoriteScreenState.PRE_SCREEN)) {
            if (mapView != null) {
                mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
            }
        } else {
            if (mapView != null) {
                mapView.setAddressTypeToSelectByMoving(RoutePointFocus.ARRIVAL);
            }
        }
    }

    private void animateBottomMargin(int targetMargin) {
        int duration = 100;
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.bottomPanel2.getLayoutParams();

        if (layoutParams != null) {
            ViewLayoutUtils.AnimatedProperty property = ViewLayoutUtils.AnimatedProperty.MARGIN_BOTTOM;
            PropertyAnimator animator = ViewLayoutUtils.createAnimation(this.bottomPanel2,
                    property,
                    layoutParams.bottomMargin,
                    targetMargin,
                    duration);

            // The back-to-pre-screen layout is animated to the same margin only while crew
            // selection is visible and the order flow is allowed. Both animations start from each
            // view's current bottom margin and run 100 ms.
            if (this.isCrewSelectionVisible() && OrderFacade.getInstance().isOrderFlowAllowed()) {
                ViewGroup.MarginLayoutParams layoutParamsV2 = (ViewGroup.MarginLayoutParams) this.backToPreScreenLayout.getLayoutParams();
                ViewLayoutUtils.createAnimation(this.backToPreScreenLayout,
                        property,
                        layoutParamsV2.bottomMargin,
                        targetMargin,
                        duration).start2();
            }

            animator.start2();
        }
    }

    /**
     * These drawables are rebuilt lazily by their getters on the next access. The static caches of
     * the other views are cleared too.
     */
    private void clearDrawableCache() {
        this.bonusIconActive = null;
        this.bonusIconInactive = null;
        this.cityIconDrawable = null;
        this.markerDrawable = null;
        this.bonusIconDrawable = null;
        this.bonusHeaderDrawable = null;

        OrdersHistoryAddressView.resetDrawables();
        ThemeHelper.clearCache();
        CrewInfoView.clearBitmapData();
    }

    /**
     * The back arrow is cached in markerDrawable and released by clearDrawableCache.
     */
    private Drawable getBackArrowDrawable() {
        if (this.markerDrawable == null) {
            this.markerDrawable = BitmapUtils.getTintedDrawable(this, R.drawable.ic_arrow_back, R.color.accent);
        }
        return this.markerDrawable;
    }

    /**
     * Both cities null counts as different, but a null current city with a non-null argument
     * counts as the same. Otherwise the names are compared trimmed and case-insensitively, and a
     * null name on either side gives false. The city must be non-null whenever a current city is
     * set.
     */
    private boolean isSameCity(CityInfo city) {
        CityInfo current = LocationProvider.getInstance().getCurrentCity();
        if (current == null && city == null) {
            return false;
        }

        if (current == null && city != null) {
            return true;
        }

        return current.getName() != null && city.getName() != null && current.getName().trim()
                .equalsIgnoreCase(city.getName().trim());
    }

    /**
     * The retry wrappers all pass 3000 ms with their own predicate. Keep the values aligned.
     */
    private hm.a_2 withDelayedErrorHandling(ri.f_2 stream) {
        return stream
                .E(err -> shouldRetryDelayedError(this, (Throwable) err))
                .p(3000L, TimeUnit.MILLISECONDS);
    }

    private void onPaymentOptionsClicked() {
        // The options are toggled before the stored ref code is applied.
        togglePaymentOptions();
        applyStoredRefCode();
    }

    private hm.a_2 withTimeoutHandling(ri.f_2 stream) {
        return stream
                .E(err -> shouldRetryAfterTimeout(this, (Throwable) err))
                .p(3000L, TimeUnit.MILLISECONDS);
    }

    private void togglePaymentOptions() {
        if (isResumed) {
            if (this.mainMenuView != null) {
                // This is a toggle. It closes the options if they are showing and opens that step
                // otherwise.
                if (this.mainMenuView.getDisplayingType() == FavoriteScreenState.SELECTING_PAYMENT_OPTIONS) {
                    this.mainMenuView.closePaymentOptions();
                } else {
                    this.mainMenuView.showStep(OrderStep.SELECTING_PAYMENT_OPTIONS);
                }
            }
        } else {
            // While paused, the toggle is deferred. Only the latest deferred action is kept, so an
            // earlier one is overwritten.
            pendingAction = this::resumeTogglePayment;
        }
    }

    private void ensureDisplayingType() {
        // The default state is applied only when none is set and crew selection is not allowed.
        if (this.mainMenuView != null && this.mainMenuView.getDisplayingType() == null && !isCrewSelectAllowed()) {
            this.mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
        }
    }

    private void updateBottomPanelVisibility() {
        if (this.bottomPanel2 != null) {
            boolean isBottomVisible = this.isPinEditable()
                    || this.isJaldaToShown()
                    || OrderFacade.getInstance().hasActiveOrder();

            // When hidden in order mode, INVISIBLE keeps the panel's layout space. Outside order
            // mode, GONE releases it.
            this.bottomPanel2.setVisibility(isBottomVisible
                    ? View.VISIBLE
                    : this.isOrderModeActive() ? View.INVISIBLE : View.GONE);
        }
    }

    public static void deliverPreliminaryInfo(MainActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfo(info);
    }

    public static ri.p_2 cityDataSource(AppRatingManager manager, String cityName, Long cityId) {
        return fetchCityData(manager, cityName, cityId);
    }

    static Runnable getPendingAction(MainActivity activity) {
        return activity.pendingAction;
    }

    private Drawable getBonusDrawable2() {
        if (this.bonusIconDrawable == null) {
            this.bonusIconDrawable = BitmapUtils.getDrawable(this, R.drawable.ic_bonus_main);
        }
        return this.bonusIconDrawable;
    }

    private boolean isDoubleGisVector() {
        return GpsSettings.getInstance().getMapProvider() == GpsSettings.MapProviderType.DOUBLE_GIS_VECTOR;
    }

    private void onOrdersLoaded(List crews) {
        // Position subscriptions are cancelled before the order state is refreshed.
        // crewsLoadPending is then set.
        cancelPositionSubscriptions();
        refreshOrderState();
        crewsLoadPending = true;
    }

    private void onLoadError(Throwable e) {
        // An unauthorized error hides the screen first. Every error is still logged.
        if (e instanceof AuthErrors.UnauthorizedException)
            onHide();
        ErrorLogger.getInstance().logError(e);
    }

    private static boolean canRetryAfterError(MainActivity activity, Throwable error) {
        return activity.shouldCallAgain(error);
    }

    private void onRequestError(Throwable e) {
        if (e instanceof AuthErrors.UnauthorizedException)
            onHide();

        ErrorLogger.getInstance().logError(e);
    }

    private void requestDepartureGeocode() {
        if (mapView == null) {
            return;
        }
        MapGeoPosition position = AppPreferences.getInstance().getLastPosition();
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        // Without an uncreated order, the last saved position is geocoded unconditionally.
        if (order == null) {
            requestGeocodeAt(position);
            return;
        }
        AddressBeforeCreating departureAddress = order.getDepartureAddress();
        // With an order present, geocoding runs only for an empty departure, when the order is not
        // both in progress and confirmed, and while no address search is active.
        if ((departureAddress == null || departureAddress.isEmptyAddress())
                && (!hasOrderInProgress() || !isDepartureConfirmed())
                && !AddressSearchState.getInstance().isSearchActive()) {
            requestGeocodeAt(position);
        }
    }

    public static boolean checkAuthorizationOf(MainActivity activity, Boolean value) {
        return activity.checkAuthorization(value);
    }

    public static void deliverRouteSuggests(MainActivity activity, List list) {
        activity.onRouteSuggestsLoaded(list);
    }

    static BottomPanelView getMainMenuView(MainActivity activity) {
        return activity.mainMenuView;
    }

    private Drawable getHeaderBonusDrawable() {
        if (this.bonusHeaderDrawable == null) {
            this.bonusHeaderDrawable = BitmapUtils.getTintedDrawable(this, R.drawable.ic_bonus_main, R.color.order_history_header_text_color);
        }
        return this.bonusHeaderDrawable;
    }

    private boolean isYandex() {
        return GpsSettings.getInstance().getMapProvider() == GpsSettings.MapProviderType.YANDEX;
    }

    private void handleRequestError(Throwable e) {
        // The pre-order view is refreshed before the error is classified.
        if (mainMenuView != null)
            mainMenuView.refreshPreOrder();

        if (e instanceof AuthErrors.UnauthorizedException)
            onHide();

        ErrorLogger.getInstance().logError(e);
    }

    private void onLocationPermission(di.a_2 permission) {
        // Only fine and coarse location results are forwarded. Any other permission is ignored
        // here.
        if (permission.a.equals("android.permission.ACCESS_FINE_LOCATION")
                || permission.a.equals("android.permission.ACCESS_COARSE_LOCATION")) {
            onLocationPermissionResult(permission);
        }
    }

    private void applySelectedCity(CityInfo city) {
        if (city != null) {
            // All provider state is set before notifyCityChanged, so listeners see the new city. A
            // null city changes nothing.
            LocationProvider.getInstance().setCurrentCity(city);
            LocationProvider.getInstance().setLastCity(city);
            LocationProvider.getInstance().setCitySelected(true);
            LocationProvider.getInstance().notifyCityChanged(city);
        }
    }

    private void refreshMapState() {
        refreshSelectionView();
        updateOrdersCounter();

        if (!additionalView.isEnabled()) {
            additionalView.setEnabled(true);
        }

        // If the pin is enabled but the map targets neither departure nor arrival, the pin point
        // keeps its previous value before the refresh calls.
        if (this.pinView != null) {
            if (!this.isPinEnabled()) {
                this.pinView.setPoint(4);
            } else if (mapView.getAddressSelectionType() == RoutePointFocus.DEPARTURE) {
                this.pinView.setPoint(0);
            } else if (mapView.getAddressSelectionType() == RoutePointFocus.ARRIVAL &&
                    mapView.isStopEdited()) {
                this.pinView.setPoint(2);
            } else if (mapView.getAddressSelectionType() == RoutePointFocus.ARRIVAL &&
                    !mapView.isStopEdited()) {
                this.pinView.setPoint(1);
            }

            this.pinView.refreshFromOrder();
            this.pinView.refreshPoint(true);

            if (this.mainMenuView != null && AuthManager.getInstance().hasPhone()) {
                this.mainMenuView.refreshAll();
            }
        }
    }

    public static void handleRequestResult(MainActivity activity, Throwable error) {
        activity.handleRequestError(error);
    }

    public static void handlePromoResponse(MainActivity activity, CodeResponse response) {
        activity.handlePromoCodeResponse(response);
    }

    static void setPendingAction(MainActivity activity, Runnable runnable) {
        activity.pendingAction = runnable;
    }

    private CityInfo findMatchingCity(CityInfo selectedCity) {
        VtmInfo info = LocationProvider.getInstance().getVtmInfo();
        if (info == null) {
            return selectedCity;
        }

        List cityInfoList = info.getCities();
        // A missing VtmInfo or an empty city list returns the argument without consulting
        // getCityList. Otherwise the first equal instance from the VtmInfo cities wins, then one
        // from getCityList(false).
        if (cityInfoList == null || cityInfoList.isEmpty()) {
            return selectedCity;
        }

        for (CityInfo curCity : (List<CityInfo>) cityInfoList) {
            if (curCity != null && curCity.equals(selectedCity)) {
                return curCity;
            }
        }

        for (CityInfo curCity : (List<CityInfo>) LocationProvider.getInstance().getCityList(false)) {
            if (curCity != null && curCity.equals(selectedCity)) {
                return curCity;
            }
        }

        return selectedCity;
    }

    private static void emptyAction() {
    }

    private static boolean shouldRepeatRequest(MainActivity activity, Throwable error) {
        return activity.shouldCallAgain(error);
    }

    private void onPermissionResult(di.a_2 permission) {
        if (!permission.a.equals("android.permission.ACCESS_FINE_LOCATION")
                && !permission.a.equals("android.permission.ACCESS_COARSE_LOCATION")) {
            // Storage permission results are handled only below API 33. From API 33 on they fall
            // through and are ignored.
            if (Build.VERSION.SDK_INT < 33 && (permission.a.equals("android.permission.WRITE_EXTERNAL_STORAGE")
                    || permission.a.equals("android.permission.READ_EXTERNAL_STORAGE"))) {
                onStoragePermissionResult(permission);
            }
        } else {
            onLocationPermissionResult(permission);
            // The GPS check starts at most once per activity instance, and only when the b flag is
            // set and no location has been detected yet.
            if (permission.b && !gpsPermissionRequested && !AppPreferences.getInstance().isLocationDetected()) {
                gpsPermissionRequested = true;
                startGpsCheck();
            }
        }
    }

    private hm.a_2 withRetryHandling(ri.f_2 stream) {
        return stream.E(err -> shouldRetryRequest(this, (Throwable) err))
                .p(3000L, TimeUnit.MILLISECONDS);
    }

    private void subscribeToStatusCodes() {
        // Status codes are observed only with a known phone. Without one, the map overlay is
        // hidden.
        if (AuthManager.getInstance().hasPhone()) {
            ri.o_2 statusStream = StatusMonitor.getInstance().observeStatus()
                    .p(500L, TimeUnit.MILLISECONDS)
                    .a0(ti.a_2.a());
            xi.e_2 onStatus = code -> handleStatusCode(this, (Integer) code);
            ui.b_2 statusSubscription = statusStream.f0(onStatus,
                    err -> ErrorLogger.getInstance().logError((Throwable) err));
            disposables4.c(statusSubscription);
        } else {
            mapOverlayView.setVisibility(View.GONE);
        }
    }

    private void refreshSelectionView() {
        // Position updates are allowed only once the map is ready.
        if (this.mapView != null && mapReady) {
            this.mapView.allowPositionUpdate();
            this.mapView.refreshIfReady();
        }
    }

    public static ri.n_2 orderStatusSource(Boolean value) {
        return createOrderStatusObservable(value);
    }

    static void setResumed(MainActivity activity, boolean resumed) {
        activity.isResumed = resumed;
    }

    /**
     * The arguments reach applyTransitionWithView in a different order: listener, to, from.
     */
    private PropertyAnimator.EndListener createAnimationEnd(final View from, final View to, final PropertyAnimator.EndListener listener) {
        return () -> applyTransitionWithView(listener, to, from);
    }

    private void resetMenuToStart() {
        if (this.mainMenuView != null) {
            this.mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
            this.mainMenuView.refresh();
            // The bottom bar is hidden after the menu is reset to its start state.
            setBottomBarVisible(false);
        }
    }

    private hm.a_2 withLocationErrorHandling(ri.f_2 stream) {
        return stream.E(err -> shouldRetryLocationError(this, (Throwable) err))
                .p(3000L, TimeUnit.MILLISECONDS);
    }

    private void onPreliminaryCostReceived(OrderPreliminaryInfo info) {
        if (this.mainMenuView != null) {
            if (info != null) {
                if (this.mapView != null) {
                    this.mapView.setNeedCheckAllPointVisible(true);
                    this.mapView.refreshIfReady();
                }
                this.mainMenuView.setIndeterminateCostState(false);
                PreliminaryCostProvider.getInstance().onCostReceived();
                this.mainMenuView.setCostLoading(false);
                this.mainMenuView.updateCost();
                // The cost subscription with value 60 is created only once, while costSubscription
                // is null and a phone is known.
                if (costSubscription == null && AuthManager.getInstance().hasPhone()) {
                    subscribeToOrderCost(60L);
                }
                if (this.pinView != null && OrderFacade.getInstance().isPinRefreshRequired()) {
                    this.pinView.refreshPoint(true);
                }
                if (this.mainMenuView != null && AuthManager.getInstance().hasPhone()) {
                    this.mainMenuView.refreshAll();
                }
            } else {
                // A null result only clears the loading and indeterminate states and redraws the
                // cost. The map and pin are left unchanged.
                this.mainMenuView.setCostLoading(false);
                this.mainMenuView.setIndeterminateCostState(false);
                this.mainMenuView.updateCost();
            }
        }
    }

    private static boolean shouldResubscribe(MainActivity activity, Throwable error) {
        return activity.shouldCallAgain(error);
    }

    private void tintRequirementsCounter() {
        GradientDrawable background = (GradientDrawable) ContextCompat.getDrawable(this,
                R.drawable.requirements_count_background);
        if (background != null) {
            background.setColor(ContextCompat.getColor(this, R.color.accent));
            requirementsCountText.setBackground(background);
            requirementsCountText.postInvalidate();
        }
    }
}
