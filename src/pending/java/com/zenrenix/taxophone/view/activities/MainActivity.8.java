package com.zenrenix.taxophone.view.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import alerts.AlertDialogs;
import app.analytics.Analytics;
import auth.AuthManager;
import bundles.BundleRequest;
import app.client.ClientInfoRepository;
import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.geocoding_provider.internal.GeocodingUtils;
import com.zenrenix.taxophone.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderCache;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.RouteSuggest;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.routes_provider.models.RouteTransportSuggest;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.animation_utils.PinViewAnimations;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.activities.base.LocationActivity;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.BottomPanelView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import app.settings.CrewTypeRepository;

import debug.DebugSettings;

import app.dialogs2.AttrErrorDialog;
import app.dialogs2.CrewSelectionListeners;
import app.dialogs2.DrawerListeners;
import app.dialogs2.InvoiceRequestDialog;
import app.dialogs2.SelectCrewDialog;

import geo.FeatureFlags;

import guides.GuidesState;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.ErrorLogger;

import mail.MailErrors;

import app.favorite.model.FavoriteScreenState;
import app.favorite.model.RoutePointFocus;

import app.order.OrderFacade;

import app.payments.PaymentManager;

import ri.n_2;

import routes.RouteManager;

import screens.InitialView;

import app.melmeza.JaldaToOrderManager;

import timeout.TimeoutPolicy;

public class MainActivity extends OrderChecksActivity implements
        BottomPanelView.BottomPanelListener,
        AbstractMapView.MapListener,
        MapViewTouchableLayer.MapTouchListener,
        DrawerListeners.DrawerListener,
        CrewSelectionListeners.CrewSelectionListener,
        InitialView,
        SelectCrewDialog.SelectCrewListener,
        InvoiceRequestDialog.InvoiceRequestListener,
        GpsStateChangeReceiver.GpsStateListener,
        CrewTypesSwitch.CrewTypeSelectListener,
        PinView.PinViewListener {

    /**
     * This field is static, so it is shared by every MainActivity instance and outlives any one of
     * them. applyPendingRoute consumes it once.
     */
    private static RouteInfo pendingRouteInfo;

    private BottomPanelView mainMenuView;
    private View menuBottomView;
    private View bottomPanel;
    private ProgressBar loadingProgressBar;
    private PinView pinView;
    private ConstraintLayout bottomPanel3;
    private TextView costText;
    private TextView statusTextView;
    private AbstractMapView mapView;

    private boolean isBottomPanelLocked = false;
    private Handler geocodeHandler;
    private Runnable hideRunnable;
    private boolean departureAddressMissing;
    private Handler delayHandler2;
    private Runnable delayRunnable;
    private Drawable markerDrawable;
    private boolean attrErrorShown;

    private final ui.a_2 disposables4 = new ui.a_2();

    private void refreshMapRoutes(List routes) {
        DebugSettings.getInstance().setEnabled(true);

        final AbstractMapView mapView = this.mapView;
        if (mapView != null) {
            mapView.refreshFromOrder();
        }
    }

    private void handleBackPress() {
        final DrawerLayout drawerLayout = this.drawerLayout;
        // Back closes an open start-edge drawer first. If no drawer is open, it collapses an
        // expanded bottom panel. Only when neither applies does it leave the screen.
        final boolean drawerOpened = drawerLayout != null && drawerLayout.A(Gravity.START);
        if (drawerOpened) {
            closeDrawer();
            return;
        }

        final BottomPanelView mainMenuView = this.mainMenuView;
        if (mainMenuView != null && mainMenuView.isExpanded()) {
            collapseBottomPanel();
        } else {
            // pendingState is cleared before default back handling, so a pending state does not
            // survive leaving the screen.
            pendingState = null;
            super.onBackPressed();
        }
    }

    private void openPrivacyPolicyIfNeeded() {
        final AuthManager authManager = AuthManager.getInstance();

        // Unaccepted agreements take precedence over a needed sync. Both cases require a phone.
        if (authManager.hasPhone() && authManager.hasUnacceptedAgreements()) {
            PrivacyPolicyActivity.start(this, 3);
        } else if (authManager.hasPhone() && authManager.needsSync()) {
            PrivacyPolicyActivity.start(this, 1);
        }
    }

    public static void forwardBundleRequest(MainActivity activity, BundleRequest request) {
        activity.handleBundleRequest(request);
    }

    public static void forwardMapPositions(MainActivity activity, MapGeoPosition[] positions) {
        activity.onMapPositionsChanged(positions);
    }

    private boolean isJaldaToAvailable() {
        // The crew type is null-checked before isJaldaTo is called on it. The repeated
        // lookup must return the same object for this check to hold.
        return AuthManager.getInstance().hasPhone() &&
                JaldaToOrderManager.getInstance().isBundleReadyToCreate() &&
                JaldaToOrderManager.getInstance().canUseJaldaTo() &&
                CrewTypeRepository.getInstance().getCurrentCrewType() != null &&
                CrewTypeRepository.getInstance().getCurrentCrewType().isJaldaTo();
    }

    private AttrErrorDialog.Listener createOrderListener() {
        return new AttrErrorDialog.Listener() {
            @Override
            public void onClose() {
                final OrderFacade orderFacade = OrderFacade.getInstance();
                final OrderCache cache = orderFacade.getOrderCache();
                // The cache is reapplied only when it holds something. A null or empty cache
                // leaves the screen as it is.
                if (cache == null || cache.isEmpty()) {
                    return;
                }

                onOrderInfoChanged(MainActivity.this, cache);
            }

            @Override
            public void onAction() {
                // The order is reset and the busy flag cleared before the crews are refreshed, so
                // the refresh sees the cleared order.
                OrderFacade.getInstance().resetCurrentOrder();
                OrderFacade.getInstance().setBusy(false);
                refreshCrewsState(MainActivity.this);
            }

            @Override
            public void showError(final int strResId) {
                MainActivity.this.showError(strResId);
            }
        };
    }

    private void onOrdersButtonClick(final View view) {
        OrderFacade.getInstance().clearOrderDraft();
        CurrentOrdersActivity.launch(this, getListType());
    }

    private static n_2 buildRouteObservable(RouteManager routeManager, List routeSuggests) {
        return routeManager.loadRoutes()
                .F()
                .A(qj.a_2.b());
    }

    private void refreshMainMenu3() {
        final BottomPanelView mainMenuView = this.mainMenuView;
        if (mainMenuView != null) {
            mainMenuView.resetTabsState();
        }
    }

    private void handleLoadError2(final Throwable throwable) {
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            onHide();
        }

        ErrorLogger.getInstance().log(throwable);
    }

    private void observeGpsState() {
        MainActivity activity = this;
        subscribeToGps(on -> activity.setCrewSelectionMode(on));
    }

    private void showAttrErrorDialog(final String errorMsg) {
        // attrErrorShown is private and never cleared in this class. The attribute dialog
        // therefore appears at most once per activity instance, and later attr errors are dropped.
        if (attrErrorShown) {
            return;
        }

        attrErrorShown = true;
        // The text to show sits between the first and the last "^^^" markers.
        final String attrErrorMsg = errorMsg.substring(errorMsg.indexOf("^^^") + 3, errorMsg.lastIndexOf("^^^"));
        AlertDialogs.AlertDialogBuilder alertDialogBuilder = new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(attrErrorMsg)
                .setPositiveButton(R.string.sp_transport_attr_error_pos_btn, () -> MainActivity.this.openJaldaToHelp())
                .setNegativeButton(R.string.app_error_dialog_btn, () -> MainActivity.this.clearOrderBusy())
                .setOnCancelListener(() -> MainActivity.this.resetOrderBusy())
                .setCancelable(false);

        alertDialogBuilder.show(AlertDialogs.AlertDialogBuilder.defaultStyle());
    }

    private boolean canUseGooglePay() {
        // Google Pay is excluded whenever bonus payment or the auction flag is on. The order must
        // also be ready and the crew selectable.
        return PaymentManager.getInstance().getPaymentOptions().useGooglePay()
                && !PaymentManager.getInstance().getPaymentOptions().useBonus()
                && !PaymentManager.getInstance().isAuctionFlag()
                && OrderFacade.getInstance().isReadyToOrder()
                && OrderFacade.getInstance().isCrewSelectable();
    }

    private int getCrewTypeOffset() {
        int crewTypeListHeight = ViewLayoutUtils.measureHeight(mainMenuView.getTabsAndButtonView().getAdditionalGroup());
        int crewTypeHeight = mainMenuView.getCrewTypeViewHeight();
        return ViewLayoutUtils.computeSpacing(crewTypeListHeight, crewTypeHeight, 0);
    }

    /**
     * The response is not read. The bundle list comes from the manager's own state, so this step
     * must run only after createBundleAsync has emitted.
     */
    private static ri.v_2 createOrderRequest(JaldaToOrderManager orderManager, CreateOrderBundleResponse response) {
        return orderManager.loadBundleListAsync()
                .D(qj.a_2.b());
    }

    private void onRoutesReceived(RouteManager routeManager, List routeSuggests) {
        routeManager.setLoading(true);
        // The pending route is applied before the menu refresh and before listeners are notified,
        // so both see the restored route and stops.
        applyPendingRoute();
        refreshMenuItems();
        hideOrderInfoViews();
        checkRouteTransport();
        routeManager.notifyRoutesReceived();
        restoreStopsMarkers();

        final BottomPanelView mainMenuView = this.mainMenuView;
        if (mainMenuView != null) {
            List routes = routeManager.getRoutes();
            // Crew types are enabled only when at least one route is loaded. A null list counts as
            // empty.
            boolean canEnableTypes = !CollectionUtils.isEmpty(routes);
            mainMenuView.setCrewTypesEnabled(canEnableTypes);
        }
    }

    private void hideCrewTypes2() {
        if (mainMenuView != null) {
            setOrderInfoVisible(false);
            mainMenuView.closeTabsSelection();
        }
    }

    /**
     * These keys must match the ones read in restoreState. A key spelled differently there would
     * come back as null.
     */
    private static HashMap buildStateMap(Customization customization, TaxiCompanyTimestamped taxiCompany, Boolean timeCheckResult) {
        final HashMap result = new HashMap();
        result.put("customization", customization);
        result.put("taxiCompanyTimestamped", taxiCompany);
        result.put("serverTimeCheckSucceed", timeCheckResult);
        return result;
    }

    private void showCreateOrderError() {
        // The order button is re-enabled even when the activity is not resumed. The message is
        // shown only while resumed.
        mainMenuView.setOrderButtonEnabled(true);
        if (isResumed()) {
            showMessageResource(rootLayout, R.string.available_crews_status_create_order_error_message, true);
        }
    }

    private void showCodeAppliedFailure() {
        Snackbar.make(
                rootLayout,
                R.string.code_applied_failure_msg,
                Snackbar.LENGTH_SHORT
        ).show();
    }

    public static void forwardVtmInfo(MainActivity activity, VtmInfo info) {
        activity.onVtmInfoLoaded(info);
    }

    private boolean isAccessRestricted() {
        // Three conditions must all hold. First, the guides are not both on their first run and
        // completed. Second, the timeout policy is off, the guides are inactive right now, or
        // there is no phone. Third, there is no phone or no sync is needed.
        return (!GuidesState.getInstance().isFirstRun() || !GuidesState.getInstance().isCompleted())
                && (!TimeoutPolicy.getInstance().isEnabled()
                    || !GuidesState.getInstance().isActiveOn(new Date())
                    || !AuthManager.getInstance().hasPhone())
                && (!AuthManager.getInstance().hasPhone()
                    || !AuthManager.getInstance().needsSync());
    }

    private LocationActivity.LocationConsumer createLocationListener() {
        return (loc) -> MainActivity.this.onLocationReceived(loc);
    }

    /**
     * The map is not read. The details are requested for orderManager.getOrderBundleId(), which
     * must already be set by the earlier steps.
     */
    private static ri.v_2 createCustomizationRequest(JaldaToOrderManager orderManager, Map map) {
        return orderManager.loadBundleDetailsAsync(orderManager.getOrderBundleId())
                .D(qj.a_2.b());
    }

    private void onRouteLoadError(final Throwable throwable) {
        // Unlike onCreateOrderError, an unauthorized error here still runs the rest of the error
        // handling and logging.
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            onHide();
        }

        refreshMenuItems();
        hideOrderInfoViews();
        showErrorById(R.string.route_transport_load_error);
        checkRouteTransport();
        ErrorLogger.getInstance().log(throwable);
    }

    private void showRequestSuccess(Boolean result) {
        hideOrderInfoViews();
        InvoiceRequestDialog.InvoiceRequestState state = InvoiceRequestDialog.InvoiceRequestState.REQUEST_SUCCESS;
        final InvoiceRequestDialog dialog = new InvoiceRequestDialog(state);
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), null, this);
    }

    private void restoreState(HashMap savedState) {
        // Each value is cast directly. A missing key yields null, which is then passed to
        // applyCustomization.
        Customization customization = (Customization) savedState.get("customization");
        TaxiCompanyTimestamped taxiCompany = (TaxiCompanyTimestamped) savedState.get("taxiCompanyTimestamped");
        Boolean timeCheckResult = (Boolean) savedState.get("serverTimeCheckSucceed");

        applyCustomization(customization, taxiCompany, timeCheckResult);
    }

    private void applyPendingRoute() {
        if (pendingRouteInfo != null) {
            final RouteManager routeManager = RouteManager.getInstance();
            final List<RouteSuggest> routeSuggests = pendingRouteInfo.getRouteSuggests();

            if (!CollectionUtils.isEmpty(routeSuggests)) {
                final List<RouteTransportSuggest> list = new ArrayList<>();

                for (RouteSuggest routeSuggest : routeSuggests) {
                    long routeId = routeSuggest.getRouteId();
                    boolean isBackWay = routeSuggest.isBackWay();
                    final Route route = routeManager.getRouteById(routeId);
                    // Suggests whose route id is not known to RouteManager are skipped without
                    // notice.
                    if (route != null) {
                        // The direction flag is the inverse of isBackWay: a back-way suggest is
                        // stored with false.
                        list.add(new RouteTransportSuggest(route, !isBackWay));
                    }
                }

                // This runs even when every id failed to resolve. An empty list still replaces the
                // previous suggests.
                routeManager.setRouteSuggests(list);

                if (!CollectionUtils.isEmpty(list)) {
                    // The first suggest that resolved becomes the current route. The order of
                    // getRouteSuggests() therefore matters.
                    routeManager.setRoute(list.get(0).getRoute());

                    final BottomPanelView mainMenuView = this.mainMenuView;
                    if (mainMenuView != null) {
                        mainMenuView.refreshPreOrder();
                    }
                }
            }

            Long sourceStopId = pendingRouteInfo.getSourceStopId();
            // A null or zero id means no stop. An unknown id leaves the current source stop
            // unchanged.
            if (sourceStopId != null && sourceStopId != 0) {
                Stop sourceStop = routeManager.getStopById(sourceStopId);
                if (sourceStop != null) {
                    routeManager.setSourceStop(sourceStop);
                }
            }

            Long destStopId = pendingRouteInfo.getDestStopId();
            // Same rule as the source stop: a null or zero id is ignored, and an unknown id keeps
            // the current destination stop.
            if (destStopId != null && destStopId != 0) {
                Stop destStop = routeManager.getStopById(destStopId);
                if (destStop != null) {
                    routeManager.setDestStop(destStop);
                }
            }
        }
        // This runs whether or not the route could be applied, so a pending route is tried only
        // once. Ids that fail to resolve are dropped along with it.
        pendingRouteInfo = null;
    }

    private void showWorkInProgress() {
        // Work in progress uses a single left-aligned line, while route loading uses two centred
        // lines. Each method sets both explicitly because they share the same views.
        costText.setLines(1);
        costText.setGravity(Gravity.START);
        costText.setText(R.string.work_in_progress_title);
        statusTextView.setText(R.string.work_in_progress_msg);
        bottomPanel.setBackgroundResource(R.color.solrevio_shadow_color);
        bottomPanel.setVisibility(View.VISIBLE);
        loadingProgressBar.setVisibility(View.VISIBLE);
        costText.setVisibility(View.VISIBLE);
        statusTextView.setVisibility(View.VISIBLE);
    }

    public static void forwardAddress(MainActivity activity, AddressBeforeCreating address) {
        activity.applyAddress(address);
    }

    public static hm.a_2 forwardRetry(MainActivity activity, ri.f_2 errors) {
        return activity.handleRetry(errors);
    }

    public static void forwardGeocodeError(MainActivity activity, Throwable throwable) {
        activity.onGeocodeError(throwable);
    }

    private boolean isBonusAvailable2() {
        final ClientInfoRepository clientInfoRepository = ClientInfoRepository.getInstance();
        final ClientInfo currentClient = clientInfoRepository.getCurrentClient();

        // A simple user of a family account without family bonus rights is refused first, before
        // the general bonus conditions are checked.
        if (currentClient != null
                && currentClient.isFamilyAccountForSimpleUser()
                && !currentClient.isFamilyAccountUseBonus()) {
            return false;
        }

        // Bonus also needs a client that uses bonus and a phone. Special transport must not be
        // active, routes must not be loaded, and buses must not be selected.
        return currentClient != null
                && currentClient.useBonus()
                && AuthManager.getInstance().hasPhone()
                && !JaldaToOrderManager.getInstance().isActive()
                && !RouteManager.getInstance().isLoaded()
                && !CrewTypeRepository.getInstance().isBusesSelected();
    }

    private LocationActivity.LocationConsumer createSourceLocationListener() {
        return (loc) -> MainActivity.this.onGpsLocationUpdated(loc);
    }

    private void resetMainMenu() {
        mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
        mainMenuView.refreshFromOrder();
        mainMenuView.setOrderButtonEnabled(true);
    }

    private void setDestinationFromHistory(final HistoryAddress address) {
        if (address == null) {
            return;
        }

        OrderFacade orderFacade = OrderFacade.getInstance();
        UncreatedOrder order = orderFacade.getUncreatedOrder();
        if (order != null) {
            AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(address);
            order.setDestinationAddress(addressBeforeCreating);

            final BottomPanelView menuView = mainMenuView;
            if (menuView != null) {
                menuView.refreshFromOrder();
                PinViewAnimations.setVisibleAnimated(pinView, OrderFacade.getInstance().shouldShowPin(), null);
            }
        }
    }

    private void onCreateOrderError(Throwable throwable) {
        // An unauthorized error only hides the screen. No dialog is shown and nothing is logged.
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            onHide();
            return;
        }

        hideOrderInfoViews();
        InvoiceRequestDialog.InvoiceRequestState state;
        // A missing e-mail address gets its own dialog state. Every other failure shows the
        // generic request error.
        if (throwable instanceof MailErrors.NoMailException) {
            state = InvoiceRequestDialog.InvoiceRequestState.NO_MAIL_ERROR;
        } else {
            state = InvoiceRequestDialog.InvoiceRequestState.REQUEST_ERROR;
        }
        InvoiceRequestDialog dialog = new InvoiceRequestDialog(state);
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), null, this);
        ErrorLogger.getInstance().log(throwable);
    }

    private static void logError3(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
    }

    private void trackCrewGroupSelect() {
        Analytics.getInstance().logEventWithParams("on_auction_crewgroup_select", new Bundle());
    }

    private void setBottomPanelVisible(boolean visible) {
        // While the panel is locked, visibility requests are ignored rather than queued.
        if (!isBottomPanelLocked) {
            PinViewAnimations.setVisibleAnimated(bottomPanel3, visible, null);
        }
    }

    public static void forwardJaldaToError(MainActivity activity, Throwable throwable) {
        activity.onJaldaToError(throwable);
    }

    private boolean isOrderModeActive() {
        return isCrewsOrderAvailable() || isBonusAvailable();
    }

    private LocationActivity.LocationConsumer createDestinationLocationListener() {
        return (loc) -> MainActivity.this.onDestinationLocationReceived(loc);
    }

    private void onRouteSuggestsLoaded(List result) {
        if (mainMenuView != null) {
            // The menu reset is posted on a new Handler on the calling thread and runs one second
            // later. The runnable is not stored, so cancelDelayedAction2 cannot remove it.
            new Handler().postDelayed(this::resetMainMenu, 1000);
        }
        hideRouteTransportLoading();
        mainMenuView.clearCommentView();
    }

    private void resetPinView3() {
        final PinView pinView = this.pinView;
        if (pinView != null) {
            pinView.refreshFromOrder();
        }
    }

    private void handlePromoCodeResponse(CodeResponse codeResponse) {
        // Only the "referral" and "promo" kinds count as applied. The session is stopped before
        // the success message is shown.
        if (codeResponse != null
                && (codeResponse.getKind().equals("referral")
                    || codeResponse.getKind().equals("promo"))) {
            AuthManager.getInstance().stopSession();
            showCodeAppliedSuccess();
            String kind = codeResponse.getKind();
            trackPromoKind(kind);
        }
    }

    private void updateMapBottomPadding(Integer offset) {
        // Nothing is adjusted unless the offset is positive.
        if (mapView != null && offset > 0) {
            mapView.setBottomPadding(offset);
            if (isCrewSelectionVisible()) {
                mapView.allowPositionUpdate();
            }

            mapView.refreshFromOrder();

            int extraMargin = 0;

            // The extra-large margin takes priority. The location-button margin applies only when
            // the first condition fails and crew selection is visible with crew types present.
            if (OrderFacade.getInstance().isExtraMarginNeeded()
                    && !JaldaToOrderManager.getInstance().isActive()
                    && !CrewTypeRepository.getInstance().isBusesSelected()) {
                extraMargin = (int) getResources().getDimension(R.dimen.extra_extra_extra_extra_large_margin);
            } else if (OrderFacade.getInstance().isBottomMarginNeeded()
                    && !CrewTypeRepository.getInstance().isBusesSelected()
                    && isCrewSelectionVisible()
                    && hasCrewTypes()) {
                extraMargin = (int) getResources().getDimension(R.dimen.location_button_margin);
            }

            // Example: an offset of 300 plus a 40 margin animates to 340. With neither condition
            // met, the margin is 0 and the offset is used as is.
            animateBottomMargin(offset + extraMargin);
            if (isCrewSelectionVisible() && OrderFacade.getInstance().shouldAdjustCamera()) {
                setLoadingVisible(true);
            }
        }
    }

    private void trackPromoKind(String promoKind) {
        if (promoKind != null && !promoKind.isEmpty()) {
            // Each of the two kinds starts a different analytics component. Any other kind is
            // ignored.
            if (promoKind.equals("referral")) {
                Analytics.getInstance().initRemoteConfig();
            } else if (promoKind.equals("promo")) {
                Analytics.getInstance().initPerformance();
            }
        }
    }

    private void showRouteTransportLoading() {
        costText.setLines(2);
        costText.setGravity(Gravity.CENTER);
        costText.setText(R.string.route_transport_load_msg);
        statusTextView.setText(null);
        bottomPanel.setBackgroundResource(R.color.route_transport_shadow_color);
        bottomPanel.setVisibility(View.VISIBLE);
        loadingProgressBar.setVisibility(View.VISIBLE);
        costText.setVisibility(View.VISIBLE);
        statusTextView.setVisibility(View.VISIBLE);
    }

    public static boolean forwardRetryableErrorCheck(MainActivity activity, Throwable throwable) {
        return isRetryableError(activity, throwable);
    }

    private boolean canRefillBalanceByCard() {
        final ClientInfoRepository clientInfoRepository = ClientInfoRepository.getInstance();
        final ClientInfo currentClient = clientInfoRepository.getCurrentClient();
        if (currentClient == null) {
            return false;
        }

        return currentClient.isCanRefillBalanceByBankCard();
    }

    private EntrancePoint findNearestEntrancePoint(AddressBeforeCreating address2, List<EntrancePoint> entrancePoints) {
        final UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        // These early returns leave every point's active flag as it was. Only a completed search
        // rewrites the flags.
        if (uncreatedOrder == null
                || address2 == null
                || !address2.withCoordinates()
                || CollectionUtils.isEmpty(entrancePoints)) {
            return null;
        }

        // The limit comes from FeatureFlags.getMaxResults(). Zero or a negative value turns the
        // search off and returns null before any active flag is touched.
        double distance = FeatureFlags.getInstance().getMaxResults();
        if (distance <= 0) {
            return null;
        }

        EntrancePoint nearestPoint = null;
        // Two limits apply together: a point must be nearer than the flag's limit and nearer than
        // 1000.0, so the effective cap is the smaller of the two. With a limit of 1500, a point at
        // 1200 is never chosen.
        double nearestDistance = 1000.0;
        for (EntrancePoint point : entrancePoints) {
            if (point == null || !point.withCoordinates()) {
                continue;
            }

            double fromLatitude = address2.getLatitude();
            double fromLongitude = address2.getLongitude();
            double toLatitude = point.getLatitude();
            double toLongitude = point.getLongitude();
            double distanceLatLon = GeocodingUtils.distance(fromLatitude, fromLongitude, toLatitude, toLongitude);

            // Both comparisons are strict. On a tie the earlier point in the list is kept, and a
            // point exactly at the limit is rejected.
            if (distanceLatLon < distance && nearestDistance > distanceLatLon) {
                nearestDistance = distanceLatLon;
                nearestPoint = point;
            }
        }

        // Only the nearest entrance within range stays marked as active.
        for (EntrancePoint point : entrancePoints) {
            // Points without coordinates and out-of-range points are set inactive here as well.
            // When nothing qualifies, nearestPoint is null and every non-null point ends up
            // inactive.
            if (point != null) {
                point.setActive(point == nearestPoint);
            }
        }

        return nearestPoint;
    }

    private void onJaldaToError(Throwable error) {
        if (error instanceof AuthErrors.UnauthorizedException) {
            // Errors are routed by exact message text. "special transport unavailable" must match
            // in full, while any message starting with "attr error" opens the attribute dialog. A
            // null message falls through to the generic create-order error.
            onHide();
        } else if (error.getMessage() != null &&
                error.getMessage().equals("special transport unavailable")) {
            showSpTransUnavailableDialog();
            // The order button is re-enabled so the user can retry after the route refresh.
            mainMenuView.onRouteRefresh();
            mainMenuView.setOrderButtonEnabled(true);
        } else if (error.getMessage() != null &&
                error.getMessage().startsWith("attr error")) {
            showAttrErrorDialog(error.getMessage());
        } else {
            showCreateOrderError();
        }
    }

    private void clearPinView() {
        pinView.refreshFromOrder();
    }

    private void onCodeApplyError(final Throwable err) {
        if (err instanceof AuthErrors.UnauthorizedException) {
            onHide();
        } else {
            showCodeAppliedFailure();
        }
        // The error is logged in both branches, including the unauthorized one.
        ErrorLogger.getInstance().log(err);
    }

    private void onMapPositionsChanged(MapGeoPosition[] positions) {
        if (isMapInteractionAllowed()) {
            final BottomPanelView mainMenuView = this.mainMenuView;
            if (mainMenuView != null && !mainMenuView.isTabsSelectionOpen()) {
                refreshMapState();
            }
        }
    }

    private void trackCreateOrderClick() {
        Analytics.getInstance().logEventWithParams("on_create_order_btn_click", new Bundle());
    }

    public static void forwardOrderButtonState(MainActivity activity, boolean enabled) {
        activity.updateOrderButtonState(enabled);
    }

    public static ri.d_2 forwardLoadPaymentOptions(PaymentManager paymentManager, List list) {
        return loadPaymentOptions(paymentManager, list);
    }

    private void cancelDelayedAction2() {
        // Both references are cleared after removal, so a second call does nothing.
        if (delayHandler2 != null && delayRunnable != null) {
            delayHandler2.removeCallbacks(delayRunnable);
            delayHandler2 = null;
            delayRunnable = null;
        }
    }

    private int getBottomOffset() {
        // Example: two active orders plus three cached special-transport entries give 5. The cache
        // is counted only while special transport is shown.
        return OrderFacade.getInstance().getOrdersCount(true)
                + (isJaldaToShown() ? JaldaToOrderManager.getInstance().getCacheSize() : 0);
    }

    private void loadOrderBundle(boolean selectionMode) {
        // When selectionMode is false, nothing is requested.
        if (selectionMode) {
            JaldaToOrderManager orderManager = JaldaToOrderManager.getInstance();
            // The steps run in sequence: create the bundle, load the bundle list, then load the
            // bundle details. The final list goes to forwardBundleListLoaded, and an error from
            // any step goes to forwardJaldaToError.
            ui.b_2 subscription = orderManager.createBundleAsync()
                    .D(qj.a_2.b())
                    .m(response -> forwardCreateOrderRequest(orderManager, (CreateOrderBundleResponse) response))
                    .m(map -> forwardCustomizationRequest(orderManager, (Map) map))
                    .u(ti.a_2.a())
                    .B(
                            list -> forwardBundleListLoaded(this, (List) list),
                            error -> forwardJaldaToError(this, (Throwable) error)
                    );
            // The subscription is kept in disposables4 so it can be released together with the
            // activity's other subscriptions.
            disposables4.c(subscription);
        }
    }

    private void resetGeocodeState() {
        pinView.setGeocodeInProgress(false);
        pinView.refreshFromOrder();
        pinView.hideProgress();
        // The handler and runnable are released so later checks see no pending hide.
        geocodeHandler = null;
        hideRunnable = null;
    }

    private void setDepartureFromMap(MapGeoPosition position) {
        final AbstractMapView mapView = this.mapView;
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
            this.mapView.moveCameraTo(position, false);
        }
    }

    private void showMapView() {
        AbstractMapView mapView = this.mapView;

        if (mapView != null) {
            mapView.setMapVisible(true);
        }
    }

    private void trackPreScreenOpen() {
        final OrderFacade orderFacade = OrderFacade.getInstance();
        if (!orderFacade.shouldAdjustCamera()) {
            return;
        }

        final Analytics analytics = Analytics.getInstance();
        analytics.logEventWithParams(
                "on_pre_screen_open",
                new Bundle()
        );
    }

    public static void forwardStatusMessage(MainActivity activity, String message) {
        activity.showStatusMessage(message);
    }

    public static boolean forwardRecoverableErrorCheck(MainActivity activity, Throwable throwable) {
        return isRecoverableError(activity, throwable);
    }
}
