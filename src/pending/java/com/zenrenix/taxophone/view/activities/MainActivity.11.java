package com.zenrenix.taxophone.view.activities;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.polls.PollsRepository;
import app.auth.AuthManager;
import cc.AppPreferences;
import com.google.gson.Gson;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import com.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.ui.auth.AuthActivity;
import com.zenrenix.taxophone.ui.solrevio.FundsFillingActivity;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.BottomPanelView;
import com.zenrenix.taxophone.view.view.main_menu.CrewGroupDetailInfoPagerView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MenuTabsAndButtonView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import app.client.ClientInfoRepository;
import push.PushMessageHandler;
import java.util.List;

import app.settings.CrewTypeRepository;

import lb.CrewRepository;

import app.order.OrderFacade;

import od.DebugSettings;

import pd.RouteManager;

import qj.IoScheduler;

import app.analytics.Analytics;

import app.geo.FeatureFlags;

import app.dialogs2.CrewSelectionListeners;
import app.dialogs2.DrawerListeners;
import app.dialogs2.InvoiceRequestDialog;
import app.dialogs2.SelectCrewDialog;

import app.payments.PaymentManager;

import th.InitialView;

import ti.MainThreadScheduler;

import app.melmeza.JaldaToOrderManager;

import ui.CompositeDisposable;
import ui.Disposable;

import app.favorite.model.AnimationSession;
import app.favorite.model.FavoriteScreenState;
import app.favorite.model.MarkersDisplayingType;
import app.favorite.model.OrderStep;
import app.favorite.model.RoutePointFocus;

/**
 * Main map screen. It receives callbacks from the bottom panel, map, touch layer, dialogs, GPS
 * receiver, crew type switch and pin, and keeps them in step with the order, route and crew
 * repositories.
 */
public class MainActivity extends OrderChecksActivity
        implements BottomPanelView.Listener,
        AbstractMapView.Listener,
        MapViewTouchableLayer.Listener,
        DrawerListeners.Listener,
        CrewSelectionListeners.Listener,
        InitialView,
        SelectCrewDialog.Listener,
        InvoiceRequestDialog.Listener,
        GpsStateChangeReceiver.Listener,
        CrewTypesSwitch.Listener,
        PinView.Listener {

    /**
     * Holds the preliminary cost subscriptions started in resetOrder.
     */
    private final CompositeDisposable disposables4 = new CompositeDisposable();

    private AbstractMapView mapView;
    private MapViewTouchableLayer touchableMapLayer;
    private PinView pinView;
    private View overlayView;
    private View additionalView;
    private ConstraintLayout bottomPanel2;
    private ConstraintLayout backToPreScreenLayout;
    private Button confirmButton;
    private BottomPanelView mainMenuView;
    private FrameLayout contentFrame;
    private CrewTypesSwitch crewTypesSwitch;
    /**
     * Disposed and nulled on reset and when route transport is enabled.
     */
    private Disposable costSubscription;
    private CityInfo cityInfo;

    private boolean geocodeRequested;
    private boolean autoCenterPending;
    private boolean allowAutoSelect = true;

    private float mapPadding, sheetOffset;

    private Handler geocodeHandler, geocodeHandler2;
    private Runnable hideRunnable, deferredRunnable;

    private Drawable markerDrawable;

    private int selectedIndex;

    private boolean deferredLoad, crewsLoadPending;


    private boolean addressSavePending;

    /**
     * Set on the first pan while the crew menu is visible or the pin is editable. The 500 ms
     * deferred action is scheduled only once this is true.
     */
    private boolean firstMoveDone = false;


    @Override
    public void onSelect(boolean wasCorporateOrder, boolean selectionCancelled) {
        if (selectionCancelled) {
            if (mainMenuView != null) {
                AuthActivity.startWithBackToUserInfo(this, false);
                mainMenuView.onRequestSelected(OrderStep.NOTHING_SELECTED);
            }
        } else if (wasCorporateOrder) {
            if (mapView != null) {
                double invoiceRequestValue = mainMenuView.getInvoiceRequestValue();
                ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
                // An invoice is created only for a known client and a positive amount; zero or
                // negative does nothing.
                if (currentClient != null && invoiceRequestValue > 0) {
                    createInvoice(new CreateInvoiceParam(currentClient.getId(), invoiceRequestValue));
                }
            }
        } else {
            if (mainMenuView != null) {
                mainMenuView.clearPaymentsTab();
                mainMenuView.onRequestSelected(OrderStep.SELECTING_PAYMENT_OPTIONS);
            }
        }
    }

    public boolean isCrewMenuVisible() {
        return mainMenuView != null && mainMenuView.isMenuExpanded();
    }

    /**
     * With the crew menu open, the deferred action is removed and the pin hidden, with onPinHidden
     * run after the animation. Otherwise an editable pin gets an uncancellable 1750 ms timeout.
     */
    public void restartPinTimer() {
        if (isCrewMenuVisible()) {
            geocodeHandler2.removeCallbacks(deferredRunnable);
            if (pinView != null && !pinView.isHidden()) {
                MainActivity activity;
                activity = this;
                pinView.hidePinAnimated(true, () -> activity.onPinHidden());
            }
        } else {
            if (isPinEditable()) {
                MainActivity activity;
                activity = this;
                new Handler().postDelayed(
                        () -> activity.onPinEditTimeout(),
                        1750
                );
            }
        }
    }

    @Override
    public void resetToDefaults() {
        JaldaToOrderManager jaldaToOrderManager = JaldaToOrderManager.getInstance();
        // Reset order: the pending order and route state are cleared before a crew type is chosen,
        // so the menu is rebuilt against an empty route.
        autoCenterPending = true;

        OrderFacade.getInstance().clearPendingOrder();
        RouteManager.getInstance().setRoute(null);
        RouteManager.getInstance().setRouteActive(false);
        RouteManager.getInstance().clearRoute();
        RouteManager.getInstance().setTrackingEnabled(false);
        CrewTypeRepository.getInstance().setCrewTypeSelected(true);

        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        CrewType crewType = CrewTypeRepository.getInstance().getJaldaToType(clientInfo);
        if (isFamilySimpleUser()) {
            // A simple family user gets the first raw crew type in place of the special transport
            // type. If that list is empty, the special transport type is kept.
            List<CrewType> rawCrewTypes = CrewTypeRepository.getInstance().getRawCrewTypes(true);
            if (!CollectionUtils.isEmpty(rawCrewTypes)) {
                crewType = rawCrewTypes.get(0);
            }
        }
        if (crewType != null && mainMenuView != null) {
            if (jaldaToOrderManager.isJaldaToAvailable()) {
                CrewTypeRepository.getInstance().selectCrewType(crewType);
            }
            refreshMenuItems();
            jaldaToOrderManager.setActiveState(true);
            mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
            mainMenuView.resetCrewTypeList();
            mainMenuView.updateCrewTypes(crewType);
            if (jaldaToOrderManager.isJaldaToAvailable()) {
                mainMenuView.setCrewGroupDetailInfoPagerWorkMode(CrewGroupDetailInfoPagerView.WorkMode.SPECIAL);
            }
        }

        if (mapView != null) {
            cancelPendingCallback();
            mapView.setLockZoomAnimation(false);
            mapView.setTouchedByUser(false);
        }

        if (pinView != null) {
            if (!pinView.isHidden()) {
                pinView.hidePinAnimated(true, null);
            }
        }

        // Disposing drops a cost result still in flight. Nulling lets the next reset skip this
        // step.
        if (costSubscription != null) {
            costSubscription.dispose();
            costSubscription = null;
        }
        if (mainMenuView != null) {
            mainMenuView.setBottomBarDragging(false);
            mainMenuView.setIndeterminateCostState(false);
            mainMenuView.refreshAllPanels();
        }

        updateBonusesPanel();
    }

    @Override
    public void detachPresenter(MenuTabsAndButtonView menuTabs) {
        CrewType currentCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        // The menu animation runs only for a known non-bus crew type.
        if (currentCrewType != null && !currentCrewType.isBusType()) {
            int minimumSpacing = (int) getResources().getDimension(R.dimen.normal_margin);
            // The top bar takes part only when returning to the pre-screen; otherwise null is
            // passed.
            ConstraintLayout topBar = OrderFacade.getInstance().isBackToPreScreen() ? backToPreScreenLayout : null;

            ViewLayoutUtils.animateMainMenuItem(menuTabs, bottomPanel2, topBar,
                    JaldaToOrderManager.getInstance().isActive(),
                    ViewLayoutUtils.computeSpacing(
                            ViewLayoutUtils.measureHeight(menuTabs.getAdditionalGroup()),
                            this.mainMenuView.getCrewTypeViewHeight(),
                            minimumSpacing));
        }
    }

    @Override
    protected void onFamilyChanged() {
        if (mainMenuView != null) {
            mainMenuView.resetTabsState();
        }
    }

    public boolean hasCrewTypes() {
        return mainMenuView != null && mainMenuView.isPreScreenDisplayed();
    }

    public boolean isJaldaToShown() {
        return mainMenuView != null && mainMenuView.isSelectingAddressStep();
    }

    @Override
public void setPrice(double invoiceRequestValue) {
    // Without destination text, the NO_MAIL_ERROR dialog is shown and no invoice is created.
    if (!hasDestinationText()) {
        InvoiceRequestDialog show = new InvoiceRequestDialog(InvoiceRequestDialog.InvoiceRequestState.NO_MAIL_ERROR);
        show.setListener(this);
        show.show(getSupportFragmentManager(), null, this);
    } else {
        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        if (currentClient != null && invoiceRequestValue > 0) {
            createInvoice(new CreateInvoiceParam(currentClient.getId(), invoiceRequestValue));
        }
    }
}



    @Override
    public void showError(int textId) {
        showMessageResource(rootLayout, textId, false);
    }

    /**
     * Marker ids above zero are crews. The negative constants below are fixed marker kinds. A null
     * id or a null session is ignored.
     */
    @Override
    public void onMarkerSelected(AnimationSession session) {
        if (session == null || mainMenuView == null) return;

        Integer markerId = session.getMarkerId();
        boolean hasRouteTransport = isRouteMode();

        if (markerId != null) {
            // A crew marker selects a crew only if the pre-screen is allowed or route mode is on.
            // With auctions enabled, only route mode qualifies. Otherwise an active route uses the
            // alternate selection below.
            if (markerId > 0 && (isPreScreenAllowed() || hasRouteTransport)
                    && (!OrderFacade.getInstance().isAuctionEnabled() || hasRouteTransport)) {
                cancelPendingRunnable();
                selectCrewOnMap(markerId);
                Analytics.getInstance().logEventWithParams("on_main_crew_select_on_map", new Bundle());
                return;
            }
            if (markerId > 0 && RouteManager.getInstance().isActive()) {
                selectCrewOnMapAlt(markerId);
                Analytics.getInstance().logEventWithParams("on_main_crew_select_on_map", new Bundle());
                return;
            }
            // A positive id that failed both crew checks reaches here, matches no case and is
            // ignored.
            switch (markerId) {
                case -100:
                    if (!RouteManager.getInstance().isActive()) {
                        onDepartureMarkerClick();
                        mainMenuView.showDepartureAddressSelection();
                        Analytics.getInstance().logSessionEnd();
                        Analytics.getInstance().logEventWithParams("on_departure_marker_click", new Bundle());
                    }
                    break;

                case -101:
                    if (!RouteManager.getInstance().isActive()) {
                        int arrivalIndex = getArrivalIndex(session);
                        OrderFacade.getInstance().setRetryCount(arrivalIndex);
                        onArrivalMarkerClick();
                        mainMenuView.showArrivalAddressSelection();
                        Analytics.getInstance().logForeground();
                        Analytics.getInstance().logEventWithParams("on_arrival_marker_click", new Bundle());
                    }
                    break;

                case -103:
                    if (!RouteManager.getInstance().isActive()) {
                        onStopMarkerClick(session);
                        mainMenuView.showStopAddressSelection();
                        Analytics.getInstance().logStopSelected();
                        Analytics.getInstance().logEventWithParams("on_stop_marker_click", new Bundle());
                    }
                    break;

                case -105:
                    // Transport marker clicks are handled only while the debug transport setting
                    // is on.
                    if (DebugSettings.getInstance().isTransportEnabled()) {
                        onTransportMarkerClick(session);
                    }
                    break;

                case -108:
                    onRouteMarkerClick(session);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onCrewSelectionReset() {
        resetSelectionState();
        refreshSelectionPanel();
    }

    @Override
    public void clearPrice() {
        Location location = AppPreferences.getInstance().getLastLocation();
        // A stored fix with latitude or longitude exactly 0 counts as missing. For example, (0.0,
        // 37.6) triggers a fresh location request instead of a camera move.
        if (location != null && location.getLongitude() != 0 && location.getLatitude() != 0) {
            if (mapView != null) {
                MapGeoPosition position = new MapGeoPosition(location.getLatitude(), location.getLongitude());
                mapView.moveCameraTo(position, true);
            }
        } else {
            // Without a usable fix, a location request is started only while no route is active.
            if (!RouteManager.getInstance().isActive()) {
                requestLocationWithCallback(createLocationListener(), true);
            }
        }
    }

    public void setAutoCenterPending(boolean autoCenterPending) {
        this.autoCenterPending = autoCenterPending;
    }


    @Override
    public void resetOrder() {
        previousCost = getPreliminaryCost();
        // The order button stays disabled while the preliminary cost is computed.
        mainMenuView.setOrderButtonEnabled(false);
        String selectedCardId = PaymentManager.getInstance().getSelectedCardId();

        // The card id is read before the chain leaves the calling thread, so the cost uses the
        // card selected at call time. The filter runs on the main thread, the mapping steps on the
        // io scheduler, and the result and error come back on the main thread.
        Disposable subscription =
                AuthManager.getInstance().startAuth()
                        .subscribeOn(IoScheduler.get())
                        .observeOn(MainThreadScheduler.get())
                        .filter(isAuthorized -> shouldCalculateCost(this, isAuthorized))
                        .observeOn(IoScheduler.get())
                        .flatMap(m_conn_status -> toOrderStream(m_conn_status))
                        .flatMap(m_sale -> toEmptyList(m_sale))
                        .flatMap(m_group -> applyClients(this, m_group))
                        .flatMap(m_client -> applyTimeZone(this, selectedCardId, m_client))
                        .flatMap(m_tz -> applyCrewTypes(this, m_tz))
                    .observeOn(MainThreadScheduler.get())
                        .subscribe(m_cost -> onPreliminaryCost(this, m_cost), error -> onPreliminaryCostError(this, error));
        // Kept in the composite so the request can be disposed together with the other
        // subscriptions.
        disposables4.add(subscription);
    }

    /**
     * Needs pinView and mainMenuView set. The drag animator collapses and the overlays hide only
     * on the first pan, because firstMoveDone is set right after.
     */
    public void onMapPanStarted() {
        List crews = CrewRepository.getInstance().getCrews();
        if (crews != null) {
            // Time progress is shown only when at least one crew is loaded; a null or empty list
            // skips it.
            if (!crews.isEmpty()) {
                pinView.showTimeProgress();
            }
        }

        if (isCrewMenuVisible() || isPinEditable()) {
            if (!firstMoveDone) {
                mainMenuView.collapseDragAnimator();
                hideOverlayViews(false);
            }

            firstMoveDone = true;
            geocodeHandler2.removeCallbacks(deferredRunnable);
        }

        if (!pinView.isHidden()) {
            pinView.hidePin(true);
        }
    }


    @Override
    public void onCrewTypeChanged(CrewTypesSwitch.Selection selectedCrewType) {
        if (this.crewTypesSwitch != null && selectedCrewType != null) {
            this.crewTypesSwitch.setSelection(selectedCrewType);
            this.crewTypesSwitch.refreshSwitch();
        }
    }

    @Override
    public void setLoadingVisible(boolean isVisible) {
        // Non-short-circuit & calls every getter even after one returns false. The panel is shown
        // only if all of them allow it.
        boolean visible = isVisible
                & isOrderingAvailable()
                & isCrewSelectionVisible()
                & !CrewTypeRepository.getInstance().isAuctionOnly()
                & !CrewTypeRepository.getInstance().isSpecialOrderEnabled()
                & !JaldaToOrderManager.getInstance().isActive();

        // Must be non-null here. The map and pin below are reset to departure selection whatever
        // the result.
        backToPreScreenLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
        }
        if (pinView != null) {
            pinView.setPoint(0);
        }
    }

    @Override
    public void setCancelable2(boolean isCancelable) {
        // Uses & as well, so isCancelAllowed is always queried.
        boolean visible = isCancelable & OrderFacade.getInstance().isCancelAllowed();
        this.bottomPanel2.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onOfferDeclinedHook() {
        if (mainMenuView != null) {
            mainMenuView.setOrderButtonEnabled(true);
        }
    }

    public void showJaldaToOptions() {
        mainMenuView.setDisplayingType(FavoriteScreenState.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
        mainMenuView.refreshViews2();
    }

    @Override
    public void onDialogDismissed() {
        mainMenuView.setOrderButtonEnabled(true);
    }

    public void hideCrewOptions() {
        if (mainMenuView != null) {
            mainMenuView.clearCrewOptions();
        }
    }

    @Override
    public void showError(String message) {
        AddCardActivity.startWithMessage(this, message);
    }

    @Override
    public void onCameraMoved2() {
        mainMenuView.setOrderInProgress(true);
        confirmButton.setEnabled(false);
    }

    @Override
    public void onShown() {
        if (mapView != null) {
            mapView.refreshIfReady();
        }
    }

    @Override
    protected void onGooglePayReady() {
        if (mainMenuView != null) {
            mainMenuView.resetCrewViewState();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    @Override
    public void onShow() {
        updateBonusesPanel();
    }

    @Override
    public void onRouteTransportEnabled() {
        autoCenterPending = true;
        if (mapView != null) {
            cancelPendingCallback();
            mapView.setLockZoomAnimation(false);
            mapView.setTouchedByUser(false);
        }
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        // Everything below runs only for a client using route transport. Map reset and
        // auto-centering above happen in every case.
        if (clientInfo != null && clientInfo.isUseRouteTransport()) {
            RouteManager.getInstance().setRouteActive(true);
            CrewTypeRepository.getInstance().setCrewTypeSelected(true);
            if (mapView != null) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.STOPS_BUSES_ADDRESSES);
            }
            refreshMainMenu();

            if (mainMenuView != null) {
                mainMenuView.resetCrewTypeList();
                mainMenuView.refreshLayout();
                // Both branches load buses and apply the buses crew type; only a selected bus also
                // calls hideNext.
                if (mainMenuView.isBusSelected()) {
                    mainMenuView.setNeedToLoadRouteTransport(true);
                    mainMenuView.applyCrewType(CrewTypeRepository.getInstance().createBusesCrewType());
                    hideNext();
                } else {
                    mainMenuView.setNeedToLoadRouteTransport(true);
                    mainMenuView.applyCrewType(CrewTypeRepository.getInstance().createBusesCrewType());
                }
            }

            if (costSubscription != null) {
                costSubscription.dispose();
                costSubscription = null;
            }
            updateBonusesPanel();
            // Any special transport draft is dropped: the count goes to 0 and the crew info is
            // cleared.
            JaldaToOrderManager.getInstance().setDraftCount(0);
            JaldaToOrderManager.getInstance().setCrewInfo(null);
        }
    }

    @Override
    public void onRefreshCrewTypes() {
        onStart2();
        if (mapView != null) {
            resetPinState();
            // The map switches to arrival selection. The camera moves only if the destination at
            // the selected crew group index has coordinates.
            mapView.setAddressTypeToSelectByMoving(RoutePointFocus.ARRIVAL);
            mapView.refreshIfReady();
            int index = OrderFacade.getInstance().getSelectedCrewGroup();
            AddressBeforeCreating stop = OrderFacade.getInstance().getUncreatedOrder().getDestinationAddressAtIndex(index);
            if (stop != null && stop.withCoordinates()) {
                mapView.moveToOrderAddress(RoutePointFocus.ARRIVAL);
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
            // Point 2 is used for arrival selection, point 0 for departure (see onPause2 and
            // setLoadingVisible).
            pinView.setPoint(2);
        }

        refreshSelectionView();
    }

    public void hideAddressSaveFlag() {
        addressSavePending = false;
    }

    /**
     * Touch handling for the map overlay. Nothing is done unless the touch layer, map and pin all
     * exist. A cancel-after-down gesture is treated as Back. An edge touch returns before anything
     * reaches the map. ACTION_CANCEL is handled here but never forwarded to dispatchMapTouch.
     */
    @Override
    public void onDispatchEvent(MotionEvent event) {
        if (touchableMapLayer != null) {
            if (mapView != null && pinView != null) {
                if (touchableMapLayer.isCancelAfterDown(event)) {
                    onBackPressed();
                } else {
                    if (touchableMapLayer.isEdgeTouch(event)) {
                        return;
                    }
                    if (event.getAction() == MotionEvent.ACTION_DOWN && !touchableMapLayer.isLongPressPending()) {
                        // The touch-down x and y are kept in these two fields.
                        mapPadding = event.getX();
                        sheetOffset = event.getY();
                        if (geocodeHandler2 != null && deferredRunnable != null) {
                            geocodeHandler2.removeCallbacks(deferredRunnable);
                        }
                        if (geocodeHandler != null && hideRunnable != null) {
                            geocodeHandler.removeCallbacks(hideRunnable);
                        }
                        if (mapView != null) {
                            if (RouteManager.getInstance().isActive()) {
                                mapView.setTouchedByUser(true);
                            }
                            mapView.markUserInteraction();
                        }

                        FeatureFlags.getInstance().setFlagC(false);
                        FeatureFlags.getInstance().setEnabled(false);

                        if (pinView != null) {
                            pinView.setGeocodeInProgress(true);
                        }
                        // Pending callbacks from the previous gesture are removed before this
                        // touch decides whether a geocode and a pin reveal are needed.
                        cancelDelayedAction();
                        if (isCrewMenuVisible()) {
                            if (FeatureFlags.getInstance().needsAddressCheck() && FeatureFlags.getInstance().isAddressRequired()) {
                                geocodeRequested = true;
                                if (mapView != null) {
                                    mapView.setCanGeocodeFromMapPosition(true);
                                }
                                showPinDelayed();
                            } else {
                                if (mapView != null) {
                                    mapView.setCanGeocodeFromMapPosition(false);
                                }
                            }
                            if (pinView != null) {
                                pinView.showTimeProgress();
                            }
                        } else if (isPinEditable()) {
                            if (mapView != null) {
                                geocodeRequested = true;
                                mapView.setCanGeocodeFromMapPosition(true);
                            }
                            if (pinView != null) {
                                pinView.showTimeProgress();
                            }
                            showPinDelayed();
                        } else if (isJaldaToShown()) {
                            if (mapView != null) {
                                mapView.setCanGeocodeFromMapPosition(true);

                                if (pinView != null) {
                                    pinView.showTimeProgress();
                                }
                                onMapPanStarted();
                            }
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP && !touchableMapLayer.wasLongPressed()) {
                        // Turned back on only on a real release; a long press skips this branch,
                        // so the flag stays off until a later touch ends normally.
                        FeatureFlags.getInstance().setFlagC(true);
                        cancelPendingRunnable();
                        if (geocodeHandler != null && hideRunnable != null) {
                            geocodeHandler.removeCallbacks(hideRunnable);
                            // Both are nulled so the null checks on the next down or up see no
                            // pending tap. Each qualifying release then creates a new Handler.
                            geocodeHandler = null;
                            hideRunnable = null;
                        }

                        if (isJaldaToShown()) {
                            geocodeHandler = new Handler();
                            hideRunnable =
                                    () -> handleAddressLongTap(event);
                            geocodeHandler.postDelayed(hideRunnable, 1750);
                        } else if (isPinEditable()) {
                            if (mainMenuView != null && firstMoveDone) {
                                geocodeHandler2.removeCallbacks(deferredRunnable);
                                // The 500 ms deferred action is scheduled only after the first pan
                                // of the session (firstMoveDone). It is removed first so repeated
                                // releases keep just one pending copy.
                                geocodeHandler2.postDelayed(deferredRunnable, 500);
                            }
                            geocodeHandler = new Handler();
                            hideRunnable =
                                    () -> handleOrderLongTap(event);
                            geocodeHandler.postDelayed(hideRunnable, 1750);
                        } else if (isCrewMenuVisible()) {
                            if (mainMenuView != null && firstMoveDone) {
                                geocodeHandler2.removeCallbacks(deferredRunnable);
                                geocodeHandler2.postDelayed(deferredRunnable, 500);
                            }
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        if (geocodeHandler != null && hideRunnable != null) {
                            geocodeHandler.removeCallbacks(hideRunnable);
                            geocodeHandler = null;
                            hideRunnable = null;
                        }
                        if (isCrewMenuVisible()) {
                            if (mainMenuView != null && firstMoveDone) {
                                geocodeHandler2.removeCallbacks(deferredRunnable);
                                geocodeHandler2.postDelayed(deferredRunnable, 500);
                            }
                            // This callback is not kept in a field, so later touch-downs and
                            // cancelDelayedAction do not remove it.
                            new Handler().postDelayed(() -> onPinLongPressTimeout(), 1750);
                        } else if (isPinEditable()) {
                            geocodeHandler = new Handler();
                            hideRunnable =
                                    () -> onPinTouchEnd();
                            geocodeHandler.postDelayed(hideRunnable, 1750);
                            // onCommentCleared runs at most once per armed gesture.
                            // geocodeRequested is cleared here, and only a later touch-down sets
                            // it again.
                            if (OrderFacade.getInstance().isCancelAllowed() || geocodeRequested) {
                                geocodeRequested = false;
                                onCommentCleared();
                            }
                        }
                    }
                    // A cancelled gesture is kept from the map so it does not act on a
                    // half-finished pan.
                    if (event.getAction() != MotionEvent.ACTION_CANCEL) {
                        dispatchMapTouch(event);
                    }
                }
            }
        }
    }

    @Override
    public void onAddressIndexRequired(AddressIndex addressIndex) {
        if (mainMenuView != null) {
            mainMenuView.onAddressIndexSelected(addressIndex);
        }
    }

    public void saveCurrentAddress() {
        PushMessageHandler.getInstance().clearChatCache();
        // The departure address travels as Gson JSON into restartApp. Polls are reset first.
        AddressBeforeCreating address = OrderFacade.getInstance().getDepartureAddress();
        if (address != null) {
            String addressJson = new Gson().toJson(address);
            PollsRepository.getInstance().reset();
            restartApp(addressJson);
        }
        // Cleared even when there is no departure address and no restart happens.
        addressSavePending = false;
    }

    @Override
    public void onPause2() {
        // When cancelling is allowed and the pin is showing, markers go back to main-screen crews
        // and departure selection. Visibility is updated after the hide animation ends; in every
        // other case, at once.
        if (OrderFacade.getInstance().isCancelAllowed()) {
            if (pinView != null && !pinView.isHidden()) {
                onTariffSelected(MarkersDisplayingType.MAIN_SCREEN_CREWS);
                pinView.setPoint(0);
                MainActivity activity = this;
                pinView.hidePinAnimated(true, () -> activity.updatePinVisibility());
            }
            if (mapView != null) {
                mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
            }
        } else {
            updatePinVisibility();
        }
    }

    @Override
    protected void onAuctionPriceOutOfRange() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(FavoriteScreenState.AUCTION);
            mainMenuView.refreshViews2();
        }
    }

    @Override
    protected void onEntranceRequestedCore() {
        if (mainMenuView != null) {
            mainMenuView.markNeedsRefresh();
            mainMenuView.startAddingEntrance2();
        }
    }

    @Override
    public void onResume2() {
        FundsFillingActivity.launchUncreatedOrder(this, this::refreshMainMenu2);
    }

}
