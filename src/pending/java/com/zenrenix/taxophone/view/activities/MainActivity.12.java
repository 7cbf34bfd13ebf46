package com.zenrenix.taxophone.view.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;

import auth.AuthManager;
import city.CityProvider;
import com.bumptech.glide.Glide;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.ui.bundle_simple_history.BundlesSimpleHistoryActivity;
import com.zenrenix.taxophone.ui.news.NewsActivity;
import com.zenrenix.taxophone.utils.UrlOpener;
import com.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import com.zenrenix.taxophone.utils.animation_utils.PinViewAnimations;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.activities.base.MenuActivity;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.main_menu.BottomPanelView;
import com.zenrenix.taxophone.view.view.main_menu.CrewGroupDetailInfoPagerView;
import com.zenrenix.taxophone.view.view.main_menu.CrewInfoView;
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
import flags.FeatureFlags;
import guides.GuidesState;
import java.util.Date;
import listeners.MenuEventsListener;
import logging.ErrorLogger;
import mapstate.MapStateProvider;
import app.favorite.model.FavoriteScreenState;
import app.favorite.model.MarkersDisplayingType;
import app.favorite.model.OrderStep;
import app.favorite.model.RoutePointFocus;
import app.order.OrderFacade;
import app.payments.PaymentManager;
import policy.TimeoutPolicy;
import prefs.AppPreferences;
import push.PushMessageHandler;
import questiondialog.NumberQuestionDialog;
import questions.AttributeItem;
import rating.AppRatingManager;
import app.melmeza.JaldaToOrderManager;
import ui.CompositeDisposable;
import ui.Disposable;

/**
 * Main map screen. Hosts the map, the address pin, the bottom order panel and the crew type
 * switch, and receives their callbacks through the implemented listener interfaces.
 */
public class MainActivity extends OrderChecksActivity implements
        BottomPanelView.BottomPanelListener,
        AbstractMapView.MapListener,
        MapViewTouchableLayer.MapTouchListener,
        DrawerListeners.DrawerListener,
        CrewSelectionListeners.CrewSelectionListener,
        MenuEventsListener,
        SelectCrewDialog.SelectCrewListener,
        InvoiceRequestDialog.InvoiceRequestListener,
        GpsStateChangeReceiver.Listener,
        CrewTypesSwitch.OnSwitchListener,
        PinView.PinViewListener {

    private static final String NUMBER_QUESTION_DIALOG_TAG = "NUMBER_QUESTION_DIALOG_TAG";

    /**
     * Static, so its value is shared by every instance of this activity and survives recreate().
     * It is only read in onNewIntent.
     */
    private static boolean needResetOnNewIntent;

    private boolean cityCenterApplied;

    /**
     * Static and kept across instances. When it is non-null on resume, the crew types switch
     * applies the pending route.
     */
    private static RouteInfo pendingRouteInfo;

    private static final int REQUEST_ORDER = 421;

    private PinView pinView;
    private BottomPanelView mainMenuView;
    private View overlayView;
    private CrewTypesSwitch crewTypesSwitch;
    private ConstraintLayout bottomPanel2;
    private View additionalView;
    private ConstraintLayout backToPreScreenLayout;
    private Button confirmButton;

    private boolean gpsPermissionRequested;
    private GpsStateChangeReceiver gpsReceiver;

    /**
     * Together with isDoubleGisVector(), this gates every centering move that onResume makes on
     * the city center or the last known location.
     */
    private boolean deferredLoad;
    private boolean addressLoaded;
    private boolean isResumed;
    private AbstractMapView mapView;
    private CrewType currentCrewType;

    private Handler geocodeHandler;
    private Runnable hideRunnable;
    private Handler geocodeHandler2;
    private Runnable deferredRunnable;
    private Handler delayHandler;
    private Runnable delayedRunnable;
    private Handler destroyHandler;
    private Runnable destroyRunnable;
    private Handler delayHandler3;
    private Runnable pinRunnable;

    private final CompositeDisposable disposables4 = new CompositeDisposable();
    private Disposable costSubscription;

    /**
     * Blocks the reset of the displaying type in onNewIntent, and is cleared at the end of every
     * onNewIntent call.
     */
    private boolean isMapCentered;

    @Override
    public void onDetach() {
        RoutePointFocus mode = SavedAddressesProvider.getInstance().getAddressSelectionMode();
        OrderFacade orderFacade = OrderFacade.getInstance();

        if (mode != null) {
            switch (mode) {
                case ARRIVAL:
                    int destinationIndex;
                    // -1 means no crew group is selected. In that case the last destination is
                    // used. Example: with 3 destinations and no group selected, the index is 2,
                    // which equals count - 1, so arrival selection is set. With group 0 selected,
                    // 0 < 2, so arrival mode is shown instead.
                    if (orderFacade.getSelectedCrewGroup() != -1) {
                        destinationIndex = orderFacade.getSelectedCrewGroup();
                    } else {
                        destinationIndex = orderFacade.getUncreatedOrder().getDestinationAddressesCount() - 1;
                    }
                    if (destinationIndex < orderFacade.getUncreatedOrder().getDestinationAddressesCount() - 1) {
                        showArrivalAddressMode();
                    } else {
                        setArrivalAddressSelection();
                    }
                    break;
                case DEPARTURE:
                    showDepartureAddressMode();
                    break;
            }
        }

        PinViewAnimations.setVisibleAnimated(confirmButton, true, null);

        if (mapView != null) {
            CrewTypeRepository.getInstance().setCrewTypeSelected(true);

            mapView.setMarkersDisplayingType(MarkersDisplayingType.PRE_SCREEN_CREWS);
            mapView.refreshIfReady();
        }

        resetOrderPanel();

        if (pinView != null) {
            pinView.setNeedToShowTimeInPin(false);
            pinView.hidePin(false);

            PinViewAnimations.setVisibleAnimated(pinView, true, null);
        }

        PinViewAnimations.resetMargin(bottomPanel2);
        bottomPanel2.setVisibility(View.VISIBLE);

        // The additional view is only hidden when the pre-screen is allowed and the view is
        // currently visible.
        if (isPreScreenAllowed()) {
            if (additionalView.getVisibility() == View.VISIBLE) {
                PinViewAnimations.setVisibleAnimated(additionalView, false, null);
            }
        }
    }

    @Override
    protected void showEntranceHint() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
            mainMenuView.setNeedToUseAnimation(true);
            mainMenuView.refreshViews2();
        }
    }

    public void cancelDelayedAction() {
        // Both references must be set. Nulling them makes repeated calls, including the one from
        // onDestroy, harmless.
        if (delayHandler != null && delayedRunnable != null) {
            delayHandler.removeCallbacks(delayedRunnable);
            delayHandler = null;
            delayedRunnable = null;
        }
    }

    @Override
    public void onArrivalChanged() {
        // onStart2 runs before the map switches to arrival selection.
        onStart2();

        if (mapView != null) {
            prepareArrivalSelection();

            mapView.setAddressTypeToSelectByMoving(RoutePointFocus.ARRIVAL);
            mapView.refreshIfReady();

            AddressBeforeCreating destinationAddress = OrderFacade.getInstance().getDestinationAddress();
            if (destinationAddress != null) {
                boolean hasCoordinates = destinationAddress.withCoordinates();
                // The map only moves to the arrival address when it has coordinates. Otherwise it
                // stays where it is.
                if (hasCoordinates) {
                    mapView.moveToOrderAddress(RoutePointFocus.ARRIVAL);
                }
            }
        }

        if (bottomPanel2 != null) {
            bottomPanel2.setVisibility(View.GONE);
        }
        if (backToPreScreenLayout != null) {
            backToPreScreenLayout.setVisibility(View.GONE);
        }
        if (additionalView != null) {
            additionalView.setVisibility(View.GONE);
        }

        if (pinView != null) {
            pinView.setPoint(1);
        }

        refreshSelectionView();
    }

    @Override
    protected BundlesSimpleHistoryActivity.CloseListener getBundlesHistoryCallback() {
        return () -> updateDisplayingType();
    }

    @Override
    protected void showOfferUrl() {
        CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        // The offer is only opened when the crew type uses a client agreement and has a non-empty
        // offer URL. Otherwise nothing happens.
        if (mainMenuView != null && crewType != null && crewType.isUseClientAgreement()
                && crewType.getAgreementOfferUrl() != null
                && !crewType.getAgreementOfferUrl().isEmpty()) {

            String offerUrl = crewType.getAgreementOfferUrl();
            if (offerUrl != null && !offerUrl.isEmpty()) {
                UrlOpener.openHttpUrl(this, offerUrl,
                        ErrorLogger.getInstance());
            } else {
                showErrorById(R.string.download_agreement_error);
            }
        }
    }

    @Override
    public void setBonusCount(int currentCount) {
        NumberQuestionDialog dialog = new NumberQuestionDialog();
        // The dialog accepts zero as its minimum.
        dialog.setMinAsZero(true);
        dialog.setQuestion(createBonusQuestion(currentCount));
        dialog.setListener(new NumberQuestionDialog.Listener() {
            @Override
            public void onValueConfirmed(AttributeItem question, Integer value) {
                if (mainMenuView != null && question != null) {
                    Requirement requirement = question.getRequirement();
                    if (requirement != null) {
                        Requirement.Value requirementValue = requirement.getValue();
                        if (requirementValue != null) {
                            // The tab page comes from the question's requirement value, not from
                            // the number the user entered. The cast to int truncates any
                            // fractional part.
                            int page = (int) requirementValue.getNumberValue();
                            mainMenuView.setTabPage(page);
                        }
                    }
                }
            }

            @Override
            public void onDismissed() {
            }
        });
        dialog.setPosition(0);
        dialog.show(getSupportFragmentManager(), NUMBER_QUESTION_DIALOG_TAG);
    }

    @Override
    public void onMenuStateChanged() {
        super.onMenuStateChanged();
    }

    @Override
    protected Runnable getPaymentOptionsCallback() {
        return () -> refreshCrewTypeUi();
    }

    @Override
    public void onPaymentCancelled() {
        super.onPaymentCancelled();
    }

    @Override
    public void onDismissCrew() {
        // A Handler created here is bound to the current thread's looper. restoreMainScreen
        // therefore runs after the dismiss callback returns, not inside it.
        Handler handler = new Handler();
        handler.post(() -> restoreMainScreen());
    }

    @Override
    public void animateExpand(View customView, View spaceForLayout, View tabsAndButtons, View[] views, View paymentLayout, View fareLayout, int duration, int delay, AnimationCallbacks.AnimationCallback callback) {
        CrewType currentCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        // Bus crew types are not animated. The payment and fare layouts only take part when there
        // is a single special crew. The back-to-pre-screen layout only takes part when the order
        // allows going back.
        if (currentCrewType != null && !currentCrewType.isBusType()) {
            ViewLayoutUtils.animateSwitchLayout(customView, spaceForLayout, tabsAndButtons, views, hasSingleSpecialCrew() ? paymentLayout : null, hasSingleSpecialCrew() ? fareLayout : null, bottomPanel2,
                    OrderFacade.getInstance().isBackToPreScreenAvailable()
                            ? backToPreScreenLayout
                            : null, duration, delay, ViewLayoutUtils.computeSpacing(ViewLayoutUtils.measureHeight(mainMenuView.getTabsAndButtonView().getAdditionalGroup()), mainMenuView.getCrewTypeViewHeight(), 0), createAnimationCallback(hasSingleSpecialCrew() ? paymentLayout : null, hasSingleSpecialCrew() ? fareLayout : null, callback));
        }
    }

    @Override
    public void onPaymentMethodsOpened() {
        super.onPaymentMethodsOpened();
        if (mainMenuView != null) {
            mainMenuView.onRequestSelected(OrderStep.SELECTING_PAYMENT_OPTIONS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_ORDER) {
                if (mainMenuView != null) {
                    mainMenuView.resetScroll();
                }
            } else if (requestCode == 422) {
                handleDeepLink(intent);
            } else if (requestCode == 42) {
                handleNewsResult(intent);
            }
            // This is tested outside the else-if chain. intent is read without a null check, so a
            // RESULT_OK reply to this request must carry an intent.
            if (requestCode == 457) {
                Bundle extras = intent.getExtras();
                if (extras != null && extras.getBoolean("change") && mainMenuView != null) {
                    mainMenuView.refreshPreScreen();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When the menu consumes the back press, the map markers are synced with the new
        // displaying type. Types other than NOTHING_SELECTED and PRE_SCREEN keep the current
        // marker type.
        if (mainMenuView != null && mainMenuView.handleBackPress()) {
            if (mapView != null && mainMenuView != null) {
                if (mainMenuView.getDisplayingType() == FavoriteScreenState.NOTHING_SELECTED) {
                    mapView.setMarkersDisplayingType(MarkersDisplayingType.MAIN_SCREEN_CREWS);
                } else if (mainMenuView.getDisplayingType() == FavoriteScreenState.PRE_SCREEN) {
                    mapView.setMarkersDisplayingType(MarkersDisplayingType.PRE_SCREEN_CREWS);
                }
                mapView.refreshIfReady();
            }
        } else {
            // Only reached when the menu did not consume the press.
            handleBackPress();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // SYSTEM follows both night states. DARK only reacts when the system turns night on, and
        // WHITE only when it turns night off, so in those modes the opposite system change leaves
        // the night mode as it is.
        if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    ApplicationProvider.getInstance().setSplashShown(Boolean.FALSE);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    ApplicationProvider.getInstance().setSplashShown(Boolean.TRUE);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.DARK) {
            if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                ApplicationProvider.getInstance().setSplashShown(Boolean.TRUE);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.WHITE) {
            if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                ApplicationProvider.getInstance().setSplashShown(Boolean.FALSE);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }

        if (mainMenuView != null) {
            mainMenuView.setNeedToUpdateList(true);
            mainMenuView.resetAllViews();
        }
        if (crewTypesSwitch != null) {
            crewTypesSwitch.resetViews();
        }

        // Icon and drawable caches are dropped before recreate(), so the new instance does not
        // reuse icons built under the old configuration.
        CrewInfoView.clearIconCache();
        AuctionAmountView.clearIconCache();
        clearDrawableCache();

        // The map is marked not ready before the activity is recreated. The new map view has to
        // report readiness again.
        MapStateProvider.getInstance().setReady(false);

        super.onConfigurationChanged(newConfig);

        // Every configuration change ends in a full recreate, even when the night mode was not
        // changed above.
        recreate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMenuType(MenuActivity.MenuActivityMode.MAIN_ACTIVITY);
        // The layout must be inflated before the view initializers below look up their views.
        initLayout(R.layout.activity_main);

        // With a pending referral, a pin reset is scheduled 2000 ms later. That handler is not
        // stored, so onDestroy does not cancel it.
        if (AppRatingManager.getInstance().hasPendingReferral()) {
            applyReferralLink();
            Handler handler = new Handler();
            handler.postDelayed(() -> schedulePinReset(),
                    2000L);
        }
        FeatureFlags.getInstance().setEnabled(true);
        // The map view is created before setupMapView and the menu that use it.
        initMapView2();
        initMainViews();
        initBonusesButton();
        initPrePositionPin();
        setupMapView();
        createMainMenu();
        setupReferralCodeButton();
        initSleepHandler();
        loadInitialData();
        updateMainScreen();
        loadTileProvider();
        initOrderPanel();
        initSearchPanel();
        setupDrawer();
        trackPreScreenOpen();
        scheduleDebouncedUpdate();
        subscribeToUpdates();
        initWaitProgressViews();
        initNoGpsViews();
        initCrewTypesSwitch();
        updateCrewTypesSwitch();
        updateBonusesPanel();
        updateBonusesVisibility();
        getPaymentOptionsCallback();

        initMenuButton();
        openPrivacyPolicyIfNeeded();
    }

    @Override
    protected void onDestroy() {
        ErrorLogger.getInstance().debug(MainActivity.class, "onDestroy");

        // Cleared first, so no subscription callback reaches views released below.
        disposables4.clear();

        costSubscription = null;

        // Each pending runnable is removed and its handler and runnable references are nulled.
        // Calling these again is then a no-op.
        cancelDelayedAction2();
        cancelPendingRunnable();
        cancelDelayedAction();
        if (mainMenuView != null) {
            mainMenuView.releaseViews();
        }
        // The map view is paused before its reference is dropped.
        if (mapView != null) {
            mapView.onPause();
            mapView = null;
        }
        if (destroyHandler != null && destroyRunnable != null) {
            destroyHandler.removeCallbacks(destroyRunnable);
            destroyHandler = null;
            destroyRunnable = null;
        }

        if (delayHandler3 != null && pinRunnable != null) {
            delayHandler3.removeCallbacks(pinRunnable);
            delayHandler3 = null;
            pinRunnable = null;
        }
        AppPreferences.getInstance().release();
        Glide.d(this).c();

        // The superclass is destroyed last, after this class has released its own resources.
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The reset is skipped when the map was centered before this intent. Either way,
        // isMapCentered is cleared at the end.
        if (needResetOnNewIntent) {
            if (mainMenuView != null && !isMapCentered) {
                mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
                mainMenuView.refreshViews2();
            }
        }

        if (JaldaToOrderManager.getInstance().isActive()) {
            if (mainMenuView != null) {
                mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
                mainMenuView.refreshViews2();
            }
        }

        FeatureFlags.getInstance().setEnabled(true);

        checkReferralStatus();

        if (AppRatingManager.getInstance().hasPendingReferral()) {
            applyReferralLink();
            if (pinView != null) {
                pinView.refreshFromOrder();
            }
        }

        // The map view is rebuilt when it was released or the selected map type changed since it
        // was created.
        if (mapView == null || !mapView.isCurrentMapType()) {
            releaseMapView();
            initMapView2();
        }

        resetDisplayingTypeIfNull();
        updateAddressTypeToSelect();
        scheduleDelayedRefresh();

        // Push data and type are cleared before the crew selection is shown.
        if (isCrewSelectAllowed()) {
            PushMessageHandler.getInstance().setData(null);
            PushMessageHandler.getInstance().setType(null);
            showCrewSelection();
        }

        isMapCentered = false;
    }

    @Override
    protected void onPause() {
        hideMap();
        if (geocodeHandler != null && hideRunnable != null) {
            geocodeHandler.removeCallbacks(hideRunnable);
            geocodeHandler = null;
            hideRunnable = null;
        }
        // isResumed is only cleared when a map view exists.
        if (mapView != null) {

            mapView.clearAnimations();
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);

            isResumed = false;
        }
        geocodeHandler2.removeCallbacks(deferredRunnable);

        if (mainMenuView != null) {
            mainMenuView.onRouteStopped();
        }

        // Position, timer, route and geocode subscriptions are cancelled on every pause and set up
        // again by the resume and start paths.
        cancelPositionSubscriptions();
        cancelTimer();
        cancelRouteSubscription();
        cancelGeocodeSubscription();
        CrewRepository.getInstance().stopUpdates();

        // Set on pause, so a later resume treats the address as already loaded.
        addressLoaded = true;

        unregisterConnectivityReceiver();

        if (mainMenuView != null) {
            hideKeyboard(mainMenuView);
        }

        if (costSubscription != null) {
            costSubscription.dispose();
            costSubscription = null;
        }

        // super.onPause() runs last, after all the map and subscription teardown above.
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerConnectivityReceiver();

        refreshUserState();
        isResumed = true;

        if (mainMenuView != null) {
            mainMenuView.resetPaymentsState();
            mainMenuView.refreshViews2();
        }

        if (mapView != null) {
            mapView.setMyLocationEnabled(true);
        }

        if (this.mapView != null) {

            // In route mode the marker type and refresh are left untouched. The pin-editable state
            // takes precedence over crew menu visibility here.
            if (!MapStateProvider.getInstance().isRouteMode()) {
                if (isPinEditable()) {
                    this.mapView.setMarkersDisplayingType(MarkersDisplayingType.PRE_SCREEN_CREWS);
                } else {
                    if (isCrewMenuVisible()) {
                        this.mapView.setMarkersDisplayingType(MarkersDisplayingType.MAIN_SCREEN_CREWS);
                    }
                }
                updateMarkers();

                this.mapView.refreshIfReady();
            }

            // Crew updates started here are stopped again in onPause.
            CrewRepository.getInstance().startUpdates();
            subscribeToCostUpdates();
            subscribeToCrews();
            subscribeToOrders();
            refreshMapState();
        }

        updatePinVisibility();
        updateBottomPanelVisibility();

        // addressLoaded is also forced to true in onPause, so this only matters before the first
        // pause.
        if (OrderFacade.getInstance().getUncreatedOrder().getDepartureAddress() != null) {
            addressLoaded = true;
        }

        returnToInitialScreen();
        updateCrewCounter();

        if (!AppRatingManager.getInstance().hasPendingReferral()) {
            if (OrderFacade.getInstance().needToCenterOnCity() ||
                    (!OrderFacade.getInstance().hasDepartureAddress() && !OrderFacade.getInstance().isDepartureSelectedManually())) {

                AppPreferences prefs = AppPreferences.getInstance();
                // City-center centering needs both the city flag and either deferred loading or
                // the vector map. Otherwise the code falls through to the GPS and last-location
                // branches below.
                boolean needToCenterOnCityCenter = OrderFacade.getInstance().needToCenterOnCity() && (deferredLoad || isDoubleGisVector());
                if (needToCenterOnCityCenter) {
                    CityInfo cityInfo = CityProvider.getInstance().getCurrentCity();
                    if (cityInfo != null) {
                        CityInfo.CityCircle cityCircle = cityInfo.getCityCircle();
                        if (cityCircle != null && cityCircle.centerExists()) {
                            MapGeoPosition cityCenter = new MapGeoPosition(cityCircle.getLatitude(), cityCircle.getLongitude());
                            // The flag and the preference are set before the geocode request, so
                            // the pending request is already recorded as a city-center move.
                            cityCenterApplied = true;
                            prefs.setNeedToCenterMap(false);
                            requestGeocodeAt(cityCenter);
                            OrderFacade.getInstance().clearNeedToCenterOnCity();
                            // The rest of the resume work is skipped once the map is moved to the city center
                            return;
                        }
                    }
                }

                // Centering on the device position happens at most once per activity instance,
                // because gpsPermissionRequested is never reset.
                if (!hasDepartureCoordinates() && hasLocationPermissionsCompat() && !gpsPermissionRequested) {
                    gpsPermissionRequested = true;

                    centerOnCurrentPosition();
                    startLocationUpdates();

                    if (gpsReceiver != null && gpsReceiver.isGpsEnabled()) {
                        if (mainMenuView != null) {
                            mainMenuView.scheduleCrewSelectionUpdate(true);
                        }
                    }
                } else {
                    ErrorLogger.getInstance().event(getClass(), "Initial_load", "coords exists");
                    if (prefs.isCityCenterPreferred()) {
                        if (deferredLoad || isDoubleGisVector()) {
                            CityInfo cityInfo = CityProvider.getInstance().getCurrentCity();
                            if (cityInfo != null) {
                                CityInfo.CityCircle cityCircle = cityInfo.getCityCircle();
                                if (cityCircle != null && cityCircle.centerExists()) {
                                    MapGeoPosition cityCenter = new MapGeoPosition(cityCircle.getLatitude(), cityCircle.getLongitude());
                                    cityCenterApplied = true;
                                    prefs.setNeedToCenterMap(false);
                                    requestGeocodeAt(cityCenter);
                                }

                            }
                        }
                    } else {
                        // A stored last location is only used with deferred loading or the vector
                        // map. Without either of them, nothing is centered here. A missing
                        // location falls back to the city circle.
                        if (prefs.hasLastLocation()) {
                            Location loc = prefs.getLastLocation();
                            if (loc != null) {
                                MapGeoPosition mapPosition = new MapGeoPosition(loc.getLatitude(), loc.getLongitude());
                                if (deferredLoad || isDoubleGisVector()) {
                                    cityCenterApplied = true;
                                    prefs.setNeedToCenterMap(false);
                                    requestGeocodeAt(mapPosition);
                                }
                            } else {
                                centerOnCityCircle();
                            }
                        } else {
                            centerOnCityCircle();
                        }
                    }
                }
            }
        }

        subscribeToCityUpdates();
        updateOrderButtons();

        // onPause disposes of and nulls the subscription, so it is recreated here on each resume.
        // This only happens when the user has a phone.
        if (costSubscription == null) {
            if (AuthManager.getInstance().hasPhone()) {
                subscribeToOrderCost(0L);
            }
        }

        hideKeyboard(drawerView);

        currentCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();

        PaymentManager paymentManager = PaymentManager.getInstance();
        if (mainMenuView != null) {
            if (paymentManager.isNoBonus() || paymentManager.isRedirect()) {
                mainMenuView.resetScroll();
                paymentManager.setLoaded(false);
                paymentManager.setRedirect(false);
            }
        }

        if (mapView != null && mainMenuView != null) {
            // The map's bottom padding follows the current height of the panel children, so map
            // centering leaves room for the bottom panel.
            mapView.setBottomPadding(mainMenuView.getChildViewsHeight());
        }

        // crewTypesSwitch is dereferenced here without a check. It must already be set by
        // initCrewTypesSwitch in onCreate.
        if (pendingRouteInfo != null) {
            crewTypesSwitch.applyPendingRoute();
        }

        if (mapView != null) {
            mapView.refreshIfReady();
        }

        if (mainMenuView != null) {
            mainMenuView.refreshLayout();
            mainMenuView.refreshViews2();
            mainMenuView.setupLayoutListeners();
        }

        updateBonusesPanel();
    }

    @Override
    protected void onStart() {
        super.onStart();

        subscribeToStateChanges();
        scheduleDelayedRefresh();

        if (hasNeededPermissions()) {
            loadCrewTypes();
        }
        loadLastHistoryAddress();
        updateShortcuts2();
        waitForLayout();
        registerGpsReceiver();
        initViews();

        if (mapView != null) {
            mapView.onRouteChanged();
            mapView.subscribeAddressUpdates();

            if (!MapStateProvider.getInstance().isRouteMode()) {
                // Here crew menu visibility takes precedence over the pin-editable state, which is
                // the reverse of the order used in onResume.
                if (isCrewMenuVisible()) {
                    mapView.setMarkersDisplayingType(MarkersDisplayingType.MAIN_SCREEN_CREWS);
                } else {
                    if (isPinEditable()) {
                        mapView.setMarkersDisplayingType(MarkersDisplayingType.PRE_SCREEN_CREWS);
                    }
                }
                if (!OrderFacade.getInstance().isPositionLocked()) {
                    mapView.allowPositionUpdate();
                }

                mapView.refreshIfReady();
            }
        }

        // The back-to-pre-screen control is only shown for a plain order. Special order, special
        // transport and group order each hide it.
        if (isOrderingAvailable() && !CrewTypeRepository.getInstance().isSpecialOrderEnabled() &&
                !JaldaToOrderManager.getInstance().isActive() && !CrewTypeRepository.getInstance().isGroupOrderEnabled()) {
            backToPreScreenLayout.setVisibility(View.VISIBLE);
        } else {
            backToPreScreenLayout.setVisibility(View.GONE);
        }

        // News opens only when both the timeout policy and the guides state allow it now, and only
        // for a user with a phone.
        if (TimeoutPolicy.getInstance().shouldShowNews() && GuidesState.getInstance().shouldShowOn(new Date())) {
            if (AuthManager.getInstance().hasPhone()) {
                NewsActivity.open(this, true, 1, -1, true);
            }
        }
        updateNewsBadge();

        checkReferralCode();

        if (mainMenuView != null) {
            CrewType currentCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();
            if (currentCrewType != null) {
                // The special transport state is synced from the current crew type before it is
                // read again below to hide the pin.
                JaldaToOrderManager.getInstance().setActiveState(currentCrewType.isJaldaTo());
                if (JaldaToOrderManager.getInstance().isBundleReadyToCreate()) {
                    mainMenuView.setCrewGroupDetailInfoPagerWorkMode(CrewGroupDetailInfoPagerView.WorkMode.SPECIAL);
                } else {
                    mainMenuView.setCrewGroupDetailInfoPagerWorkMode(CrewGroupDetailInfoPagerView.WorkMode.USUAL);
                }
            }

            // Outside route mode, the bus state is dropped when the current crew type is neither a
            // bus nor special transport.
            if (mainMenuView.getDisplayingType() == FavoriteScreenState.BUS_SELECTED && !MapStateProvider.getInstance().isRouteMode()) {
                if (currentCrewType != null && !currentCrewType.isBusType() && !currentCrewType.isJaldaTo()) {
                    mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
                }
            }

            mainMenuView.resetSearchPanel();
        }

        if (JaldaToOrderManager.getInstance().isActive()) {
            pinView.hidePin(false);
        }

        subscribeToCustomizationUpdates();
    }
}
