package com.zenrenix.taxophone.view.activities;

import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import app.auth.AuthManager;
import app.client.ClientInfoRepository;
import crews.CrewRepository;
import app.settings.CrewTypeRepository;
import customization.CustomizationRepository;
import app.dialogs2.CrewSelectionListeners;
import app.dialogs2.DrawerListeners;
import app.dialogs2.InvoiceRequestDialog;
import app.dialogs2.SelectCrewDialog;
import fragments.DialogUtils;
import geo.FeatureFlags;
import initial.InitialView;
import location.LocationProvider;
import logging.ErrorLogger;
import mapmodels.AddressType;
import mapmodels.DisplayingType;
import app.order.OrderFacade;
import app.payments.PaymentManager;
import preferences.AppPreferences;
import rating.AppRatingManager;
import app.melmeza.JaldaToOrderManager;
import app.radius.TaxiCompanyRepository;
import timeouts.TimeoutPolicy;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.animation_utils.PinViewAnimations;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypeSelectView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import ri.o_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivity extends OrderChecksActivity implements
        MainMenuView.OrderMenuCallbacks, AbstractMapView.MapListener,
        MapViewTouchableLayer.MapTouchListener, DrawerListeners.DrawerListener,
        CrewSelectionListeners.CrewSelectionListener, InitialView,
        SelectCrewDialog.SelectCrewListener, InvoiceRequestDialog.InvoiceRequestListener,
        GpsStateChangeReceiver.Listener, CrewTypesSwitch.SwitchListener, PinView.PinViewListener {

    /**
     * This flag is static, so it is shared by all instances and outlives recreation of the
     * activity within the process.
     */
    private static boolean needResetOnNewIntent;
    private Drawable markerDrawable;
    private Handler handler;
    private Runnable deferredInitRunnable;
    private ui.b_2 priceDisposable;
    private View mapOverlayView;
    private AbstractMapView mapView;
    private View waitProgressShadow;
    private MapViewTouchableLayer touchableMapLayer;
    private ProgressBar waitProgressBar;
    private MainMenuView mainMenuView;
    private TextView waitProgressTitle;
    private TextView waitProgressMessage;
    private View crewCounterView;
    private CrewTypesSwitch crewTypesSwitch;
    private TextView addressTextView;
    private ConstraintLayout bonusesLayout;
    private View additionalView;
    private View overlayView;
    private ProgressBar loadProgress;
    private ConstraintLayout bottomPanel2;
    private ConstraintLayout backToPreScreenLayout;
    private PinView pinView;
    private Button confirmButton;
    private View currentLocationButton;
    private boolean wasRestored;
    private View backToPreScreenButton;
    private boolean gpsPermissionRequested;
    private ImageView currentLocationImage;
    private ImageView centerMarker;
    private ConstraintLayout bottomPanel3;
    private final ui.a_2 disposables4 = new ui.a_2();
    /**
     * This starts true and is cleared only while a freshly received location is being applied.
     */
    private boolean allowAutoSelect = true;

    private void resetDepartureSelection() {
        // The reset is skipped entirely unless all three views exist, so map, menu and pin never
        // disagree about the selected address type.
        if (mapView != null && mainMenuView != null && pinView != null) {
            AddressType departure = AddressType.DEPARTURE;
            mapView.setAddressTypeToSelectByMoving(departure);
            mapView.setSelectedAddressType(departure);
            mainMenuView.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            pinView.setPoint(0);
        }
    }

    private void initNoGpsViews() {
        bottomPanel3 = findViewById(R.id.no_gps_container);

        TextView header = findViewById(R.id.no_gps_title);
        TextView message = findViewById(R.id.no_gps_msg);
        TextView manualModeBtn = findViewById(R.id.no_gps_dismiss);
        TextView enableBtn = findViewById(R.id.no_gps_enable);

        header.setText(R.string.no_gps_title);
        message.setText(R.string.no_gps_msg);
        manualModeBtn.setText(R.string.app_error_dialog_btn);
        enableBtn.setText(R.string.no_gps_enable);

        manualModeBtn.setBackground(BitmapUtils.createSelectorDrawable(this, R.drawable.background_gps_dismiss, R.color.auth_view_toolbar_action_color, R.color.track_to_release_color));
        enableBtn.setBackground(BitmapUtils.createSelectorDrawable(this, R.drawable.background_gps_enable, R.color.accent, R.color.accent_darken));

        manualModeBtn.setOnClickListener(this::onManualPinMode);
        enableBtn.setOnClickListener(this::onPinConfirm);
    }

    /**
     * Finishes a transition and puts {@code bottomView} into the {@code topView} container.
     */
    private void applyTransitionWithView(PropertyAnimator.EndListener listener, View topView, View bottomView) {
        // The listener is notified before the layout is refreshed, so it sees the old container
        // content.
        if (listener != null) {
            listener.onFinished();
        }

        if (mainMenuView != null) {
            mainMenuView.refreshLayout();
        }
        if (mapView != null && mainMenuView != null) {
            mapView.setBottomPadding(mainMenuView.getChildViewsHeight());
        }
        if (isCrewSelectionVisible() && OrderFacade.getInstance().isCrewSelectionEnabled()) {
            setLoadingVisible(true);
        }

        // The refresh below requires bottomView to be a CrewTypeSelectView. Any other view type
        // throws ClassCastException here.
        if (topView != null && bottomView != null) {
            ViewGroup parent = (ViewGroup) topView;
            parent.removeAllViews();
            parent.addView(bottomView);
            ((CrewTypeSelectView) bottomView).refreshLayout();
        }
    }

    private void animateBottomPanel() {
        PinViewAnimations.setBottomMargin(bottomPanel2, getCrewTypeOffset());
    }

    private void activateCrewSelection() {
        if (mainMenuView != null) {
            mainMenuView.setCrewSelectionActive(true);
        }
    }

    private boolean isCrewMenuRequired() {
        // Crew selection must be enabled. Either the visible crew menu or the static reset flag is
        // then enough.
        return OrderFacade.getInstance().isCrewSelectionEnabled() && (isCrewMenuVisible() || needResetOnNewIntent);
    }

    private void updateBonusesVisibility() {
        final AuthManager manager = AuthManager.getInstance();
        if (bonusesLayout != null) {
            bonusesLayout.setVisibility(manager.hasPhone() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The subscription is kept in priceDisposable and also added to disposables4.
     */
    private void subscribeToStateChanges() {
        priceDisposable = OrderFacade.getInstance().getPriceStateUpdates()
                .e0()
                .m(500, TimeUnit.MILLISECONDS)
                .t0(qj.a_2.b())
                .a0(ti.a_2.a())
                .p0(price -> onPriceReceived(this, price), ErrorLogger.getInstance()::log);

        disposables4.c(
                priceDisposable
        );
    }

    public static void dispatchLoadedItems(MainActivity activity, List list) {
        activity.onItemsLoaded(list);
    }

    public static boolean dispatchOrderError(MainActivity activity, Throwable error) {
        return handleOrderError(activity, error);
    }

    public static ri.v_2 dispatchOrderSource(MainActivity activity, PaymentManager paymentManager, OrderForCreatingResponse response) {
        return activity.createOrderSource(paymentManager, response);
    }

    public static void dispatchPreliminaryInfo(MainActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfoReceived(info);
    }

    private void initOrdersButton() {
        crewCounterView = findViewById(R.id.orders_button);

        final View crewCounterFrame = findViewById(R.id.orders_clickable);
        crewCounterFrame.setOnClickListener(this::onOrdersButtonClick);

        addressTextView = findViewById(R.id.orders_count);

        // The background update reads addressTextView, so it must come after the lookup above.
        updateRequirementsBackground();

        TextView title = findViewById(R.id.orders_title);
        // The title may take at most screen width / 2.75 pixels, truncated. For example, a width
        // of 1080 gives 392.
        title.setMaxWidth((int) (ScreenUtils.getScreenWidth() / 2.75));
        title.setText(R.string.orders_button_title);
    }

    private void initPrePositionPin() {
        pinView.setListener(this);
        pinView.setPoint(0);
        pinView.setOnClickListener(this::onRefreshClicked);
    }

    /**
     * Finishes a transition and empties the {@code topView} container.
     */
    private void applyTransitionClearingViews(PropertyAnimator.EndListener listener, View topView, View bottomView) {
        if (listener != null) {
            listener.onFinished();
        }

        if (mainMenuView != null) {
            mainMenuView.refreshLayout();
        }
        if (mapView != null && mainMenuView != null) {
            mapView.setBottomPadding(mainMenuView.getChildViewsHeight());
        }
        if (isCrewSelectionVisible() && OrderFacade.getInstance().isCrewSelectionEnabled()) {
            setLoadingVisible(true);
        }

        // Unlike applyTransitionWithView, bottomView is only checked for null here and is never
        // added.
        if (topView != null && bottomView != null) {
            ViewGroup parent = (ViewGroup) topView;
            parent.removeAllViews();
        }
    }

    private void hideCrewPanel() {
        if (mainMenuView != null) {
            mainMenuView.refreshLayout();
        }
    }

    private void onCrewSelectionCancelled() {
        if (mainMenuView != null) {
            mainMenuView.resetTabsState();
        }
    }

    private boolean canShowBonuses() {
        final OrderFacade orderFacade = OrderFacade.getInstance();
        // Passing false is part of the balance check. Bundles history alone is also enough to show
        // bonuses.
        return (orderFacade.isBonusesEnabled() && orderFacade.hasBonusBalance(false)) ||
                canShowBundlesHistory();
    }

    private void updateBonusIcon(boolean hasBonuses) {
        if (bonusesLayout != null) {
            TextView title = bonusesLayout.findViewById(R.id.bonuses_title);
            // setFirstBaselineToTopHeight exists only from API 28. Calling it on older systems
            // would fail with NoSuchMethodError.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                title.setFirstBaselineToTopHeight(0);
            }

            final ImageView iconView = bonusesLayout.findViewById(R.id.bonus_icon);

            if (hasBonuses) {
                iconView.setImageDrawable(getBonusDrawable2());
                title.setTextColor(ContextCompat.getColor(this, R.color.vtm_info_text_color));
            } else {
                iconView.setImageDrawable(getHeaderBonusDrawable());
                title.setTextColor(ContextCompat.getColor(this, R.color.order_history_header_text_color));
            }
        }
    }

    private void subscribeToCustomizationUpdates() {
        ui.b_2 disposable = CrewTypeRepository.getInstance()
                .getSecondaryCache()
                .a0(ti.a_2.a())
                .f0(crewTypesWithSettings -> applyCrewTypesSettings(this, crewTypesWithSettings),
                        ErrorLogger.getInstance()::log);

        disposables4.c(disposable);
    }

    private void animateVisibleControls(boolean hide) {
        // Only views that are currently visible are animated, so GONE or INVISIBLE controls are
        // not brought back by a show animation. None of these fields is null-checked, so the views
        // must be initialised first.
        if (bottomPanel2.getVisibility() == View.VISIBLE) {
            animateControlVisibility(bottomPanel2, hide);
        }
        if (companyLogoContainer.getVisibility() == View.VISIBLE) {
            animateControlVisibility(companyLogoContainer, hide);
        }
        if (crewCounterView.getVisibility() == View.VISIBLE) {
            animateControlVisibility(crewCounterView, hide);
        }
        if (additionalView.getVisibility() == View.VISIBLE) {
            animateControlVisibility(additionalView, hide);
        }
        // The back-to-pre-screen control is animated only while crew selection is enabled.
        if (OrderFacade.getInstance().isCrewSelectionEnabled() && backToPreScreenLayout.getVisibility() == View.VISIBLE) {
            animateControlVisibility(backToPreScreenLayout, hide);
        }
        if (crewTypesSwitch.getVisibility() == View.VISIBLE) {
            animateControlVisibility(crewTypesSwitch, hide);
        }
        if (bonusesLayout.getVisibility() == View.VISIBLE) {
            animateControlVisibility(bonusesLayout, hide);
        }
    }

    private void updateShortcuts() {
        final OrderFacade orderFacade = OrderFacade.getInstance();

        // Shortcuts are not rebuilt while a special transport order is active. The list is filled
        // asynchronously once saved addresses arrive.
        if (!orderFacade.areShortcutsEnabled() || JaldaToOrderManager.getInstance().isActive()) {
            return;
        }

        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

        final List shortcutInfos = new ArrayList<>();

        final ui.b_2 disposable = SavedAddressesProvider.getInstance().getAddresses()
                .D(qj.a_2.b())
                .u(ti.a_2.a())
                .B(locations -> fillShortcuts(this, shortcutInfos, shortcutManager, locations),
                        ErrorLogger.getInstance()::log);

        disposables4.c(disposable);
    }

    private void initWaitProgressViews() {
        waitProgressShadow = findViewById(R.id.wait_progress_shadow);
        waitProgressBar = findViewById(R.id.wait_progress_transfer_progress);
        waitProgressTitle = findViewById(R.id.wait_progress_transfer_progress_title);
        waitProgressMessage = findViewById(R.id.wait_progress_transfer_progress_msg);
    }

    private void onLocationRestored() {
        // Auto selection is re-enabled before crew availability and position updates resume.
        allowAutoSelect = true;
        refreshCrewAvailability();
        resumePositionUpdates();
    }

    private void resetPinState() {
        // The pin hides only when it is not configured to stay visible. The map state refreshes
        // either way.
        if (!OrderFacade.getInstance().isPinAlwaysVisible()) {
            PinViewAnimations.setVisibleAnimated(pinView, false, null);
        }
        refreshMapState();
    }

    private void onSelectCrewShown() {
        if (mainMenuView != null) {
            mainMenuView.collapseCrewSelection();
            setCrewMenuShown(false);
        }
    }

    // True if there is more than a single special transport crew type to choose from.
    private boolean hasSelectableCrewTypes() {
        ListCrewTypes crewTypes = getFilteredCrewTypes();
        // Returns false for a null or empty list, and for a list whose only entry is a non-null
        // special transport type. A single null entry, or any list of two or more, counts as
        // selectable.
        return crewTypes != null && !CollectionUtils.isEmpty(crewTypes.getCrewTypes())
                && (crewTypes.getCrewTypes().size() != 1 || crewTypes.getCrewTypes().get(0) == null
                || !crewTypes.getCrewTypes().get(0).isJaldaTo());
    }

    private void showBusSelection() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(DisplayingType.BUS_SELECTED);
        }
        if (mapView != null) {
            AddressType departure = AddressType.DEPARTURE;
            mapView.setAddressTypeToSelectByMoving(departure);
            mapView.setSelectedAddressType(departure);
        }
        // Each view is handled on its own, so a missing map or menu does not stop the pin from
        // being hidden.
        if (pinView != null) {
            pinView.setPoint(0);
            pinView.setVisibility(View.GONE);
        }
    }

    private void subscribeToAppSettings() {
        ui.b_2 disposable = ri.f_2.g(CustomizationRepository.getInstance().getCustomizationUpdates(),
                        TaxiCompanyRepository.getInstance().getTaxiCompanyUpdates(),
                        ApplicationProvider.getInstance().getOnlineState(),
                        (customization, taxiCompany, isOnline) -> combineCustomizationParams(customization, taxiCompany, isOnline))
                .t0(qj.a_2.b())
                .a0(ti.a_2.a())
                .p0(params -> applyCustomizationParams(this, params), error -> onCombinedDataError(error));

        disposables4.c(disposable);
    }

    public static void dispatchRequestError(MainActivity activity, Throwable error) {
        activity.onRequestError(error);
    }

    public static void dispatchErrorLog(Throwable error) {
        logError(error);
    }

    /**
     * The handler and runnable are held in fields, which lets the 150 ms deferred init be
     * cancelled with removeCallbacks.
     */
    private void scheduleDeferredInit() {
        handler = new Handler();
        deferredInitRunnable = this::runDeferredInit;
        handler.postDelayed(deferredInitRunnable, 150);
    }

    private void initMainViews() {
        currentLocationButton = findViewById(R.id.current_location_button_clickable);
        backToPreScreenButton = findViewById(R.id.back_to_pre_screen_clickable);
        currentLocationImage = findViewById(R.id.current_location_button_image);
        centerMarker = findViewById(R.id.current_location_button_image_hover);
        rootLayout = findViewById(R.id.main_activity_view_group);
        touchableMapLayer = findViewById(R.id.main_activity_map_touchable_layer);
        pinView = findViewById(R.id.pre_screen_position_pin);
        confirmButton = findViewById(R.id.geocoding_finish);
        mapOverlayView = findViewById(R.id.taxi_company_news_available_icon);
        overlayView = findViewById(R.id.white_flap);
        loadProgress = findViewById(R.id.load_progress);
    }

    private void onLocationReceived(Location freshLocation) {
        // Auto selection stays off from here until onLocationRestored runs after the 2000 ms delay
        // below.
        allowAutoSelect = false;
        // Position and route subscriptions are cancelled and the search is stopped before the map
        // is recentred, so an older result cannot move the pin after the fresh fix.
        cancelPositionSubscriptions();
        cancelRouteSubscription();
        FeatureFlags.getInstance().cancelSearch();

        FeatureFlags.getInstance().setSearchBlocked(true);

        if (pinView != null) {
            pinView.showTimeProgress();
        }
        if (mapView != null) {
            mapView.markUserInteraction();
            mapView.updateMapMarkers(freshLocation);
        }

        // The cached destination and preference cache are cleared so that addresses tied to the
        // previous position are not reused.
        OrderFacade.getInstance().setCachedDestinationAddress(null);
        AppPreferences.getInstance().resetCache();

        MapGeoPosition currentPosition = new MapGeoPosition();
        currentPosition.setLatitude(freshLocation.getLatitude());
        currentPosition.setLongitude(freshLocation.getLongitude());

        // Animation after geocoding is turned off before centring, so the jump to the fresh
        // position is not animated a second time.
        if (mapView != null) {
            mapView.setNeedToAnimateAfterGeocoding(false);
            prepareMapForCentering();
            mapView.centerOnPosition2(currentPosition);
        }

        setGpsBlockEnabled(true);

        // This timer is independent of the handler field. It fires 2000 ms later whether or not
        // another location arrives in between.
        new Handler().postDelayed(this::onLocationRestored, 2000);
    }

    private void refreshPin() {
        pinView.refreshState();
    }

    /**
     * The result argument is not read. Previous crew and crew type selections are cleared before
     * SelectCrewActivity opens, so it starts from an empty selection.
     */
    private void onSelectCrewRequested(Boolean result) {
        OrderFacade.getInstance().setCrewSelectionStarted(true);
        this.mainMenuView.setCrewSelectionActive(true);
        OrderFacade.getInstance().setNeedShowCrewDialog(false);
        DialogUtils.dismissByTag(getSupportFragmentManager(), "SELECT_CREW_DIALOG_TAG");
        closeCrewSelectionViews();
        OrderFacade.getInstance().clearSelectedCrew();
        resetCrewTypeSelection();
        CrewRepository.getInstance().setCrewMenuRequested(true);
        if (mapView != null) {
            mapView.setInteractionBlocked(true);
        }
        if (mainMenuView != null) {
            mainMenuView.lockControls();
        }
        // activateCrewSelection runs on success and onCrewSelectionCancelled on cancel. The final
        // true is passed straight to open.
        SelectCrewActivity.open(this, this::activateCrewSelection, this::onCrewSelectionCancelled, true);
        // The menu collapses 1000 ms after the activity is opened.
        new Handler().postDelayed(this::onSelectCrewShown, 1000);
    }

    private void applyMaxBonus() {
        // Nothing changes until payment options are loaded. The current bonus is set to the
        // computed maximum before the views are refreshed.
        if (mainMenuView != null && PaymentManager.getInstance().getPaymentOptions() != null) {
            double maxBonus = mainMenuView.getComputedBonusMaxValue();
            mainMenuView.setBonusCurrent(maxBonus);
            mainMenuView.onRefreshRequested();
            mainMenuView.refreshBonusView();
            mainMenuView.refreshViews2();
        }
    }

    private void updateAvailableCrewsButtonMargin(int margin) {
        if (isPreScreenAllowed()) {
            // The ConstraintSet starts as a copy of rootLayout's constraints, so only the bottom
            // margin of the available crews button changes when it is applied.
            ConstraintSet set = new ConstraintSet();
            set.clone(rootLayout);
            set.setMargin(R.id.show_available_crews_button, ConstraintSet.BOTTOM, margin);
            set.applyTo(rootLayout);
        }
    }

    private void refreshCrewAvailability() {
        final AuthManager authManager = AuthManager.getInstance();

        // Nothing is refreshed without a phone, or when neither a crew menu nor buses were
        // requested.
        if (!authManager.hasPhone()) {
            return;
        }

        boolean isNeedToShowCrewMenu = (CrewRepository.getInstance().isCrewMenuRequested()) || CrewTypeRepository.getInstance().isBusesSelected();
        if (!isNeedToShowCrewMenu) {
            return;
        }

        boolean processingJaldaTo = JaldaToOrderManager.getInstance().isActive();
        // An active special transport order skips the refresh only when special transport is
        // unavailable and the order screen is not active.
        if (processingJaldaTo && !isJaldaToAvailable() && !isOrderScreenActive()) {
            return;
        }

        String currentCity = LocationProvider.getInstance().getCurrentCity();

        // The timeout for the current city is narrowed to int before it becomes the refresh
        // interval.
        setCrewRefreshInterval((int) TimeoutPolicy.getInstance().getTimeout(currentCity));

        // When neither the pre-screen nor the order screen applies, only the crew menu state is
        // refreshed. Otherwise the order state is restored.
        boolean notCreatedYet = (!isPreScreenAllowed() && !isOrderScreenActive());

        if (notCreatedYet) {
            refreshCrewMenuState();
        } else {
            restoreOrderState();
        }
    }

    public static void dispatchListUpdate(MainActivity activity, List list) {
        activity.onListUpdated(list);
    }

    public static void dispatchCrewCount(MainActivity activity, Integer crewCount) {
        activity.updateCrewCount(crewCount);
    }

    public static HashMap combineCustomizationParams(Customization customization, TaxiCompanyTimestamped taxiCompany, Boolean isOnline) {
        return buildCustomizationParams(customization, taxiCompany, isOnline);
    }

    private void applyPromoOrReferralCode() {
        AuthManager authManager = AuthManager.getInstance();
        AppRatingManager diMainRatingManager = AppRatingManager.getInstance();

        if (!authManager.hasPhone()) {
            return;
        }

        final ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo == null) {
            return;
        }

        String userRefCode = AppRatingManager.getInstance().getUserRefCode();
        // A null or empty stored ref code falls back to the user id, which may itself be null.
        if ((userRefCode == null) || userRefCode.isEmpty()) {
            userRefCode = authManager.getUserId();
        }
        String refCodeForSharing = ClientInfoRepository.getInstance().getCurrentClient().getRefCodeForSharing();

        // The user's own sharing code can not be applied to the same user.
        if ((userRefCode != null) && !userRefCode.isEmpty() && (refCodeForSharing != null) && !refCodeForSharing.isEmpty() && userRefCode.equalsIgnoreCase(refCodeForSharing)) {
            authManager.restartFlow();
            return;
        }

        boolean canUsePromoCodes = clientInfo.isCanUsePromoCodes();
        boolean canUseReferralCodes = clientInfo.isCanUseReferralCodes();
        boolean sharingFromTaxometer = diMainRatingManager.isSharingFromTaxometer();

        boolean isUserAuth = authManager.isLoggedIn() || (authManager.getUserId() != null && !authManager.getUserId().isEmpty());

        // Java's && binds tighter than ||, so this reads as canUsePromoCodes ||
        // (canUseReferralCodes && !sharingFromTaxometer). Sharing from the taxometer blocks only
        // the referral path, not promo codes.
        if (!isUserAuth || !(canUsePromoCodes || canUseReferralCodes && !sharingFromTaxometer)) {
            return;
        }

        String refCodeToApply;

        if ((authManager.getUserName() != null) && !authManager.getUserName().isEmpty()) {
            refCodeToApply = authManager.getUserName();
        } else {
            refCodeToApply = authManager.getUserId();
        }

        String lastAppliedRefCode = AppRatingManager.getInstance().getLastAppliedRefCode();

        // The check against the last applied code is case-sensitive, unlike the self-referral
        // check above. The same code differing only in case is therefore applied again.
        boolean isNeedToApplyCode = (refCodeToApply != null) && !refCodeToApply.isEmpty() && !refCodeToApply.equals(lastAppliedRefCode);

        if (!isNeedToApplyCode) {
            return;
        }

        // The auth cache is reset before the delayed request is scheduled, even if that request
        // later fails.
        authManager.resetAuthCache();

        // A copy is needed because refCodeToApply is assigned in two branches and is not
        // effectively final, so the lambdas below could not capture it.
        final String finalRefCodeToApply = refCodeToApply;

        // The code request runs only after a 3000 ms delay. Its result or error is delivered back
        // through handleCodeResponse or handleCodeError.
        ui.b_2 disposable = o_2
                .k0(3000, TimeUnit.MILLISECONDS)
                .J(timer -> requestCodeApplying(diMainRatingManager, finalRefCodeToApply, timer))
                .i0(qj.a_2.b())
                .a0(ti.a_2.a())
                .f0(
                        codeResponse -> handleCodeResponse(this, authManager, finalRefCodeToApply, codeResponse),
                        throwable -> handleCodeError(this, throwable)
                );

        disposables4.c(disposable);
    }

    private boolean hasBonuses() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        // Bonuses count when they are in use or the bonus sum is above zero. Null options, or a
        // zero sum with bonus use off, give false.
        return options != null && (options.useBonus() || options.getBonusSum() > 0.0);
    }

    private void onGpsLocationUpdated(Location freshLocation) {
        if (FeatureFlags.getInstance().isEnabled()) {
            if (mainMenuView != null) {
                mainMenuView.scheduleCrewSelectionUpdate(true);
            }
            boolean isAddressInitiallyLoaded = AppRatingManager.getInstance().isAddressInitiallyLoaded();
            // The map is centred on the GPS fix only before the first address has loaded. The
            // permission flag is cleared in every case.
            if (!isAddressInitiallyLoaded) {
                prepareMapForCentering();
                updateDeparturePosition(freshLocation);
            }
        }
        gpsPermissionRequested = false;
    }
}
