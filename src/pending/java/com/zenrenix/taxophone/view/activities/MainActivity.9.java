package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import alerts.AlertDialogs;
import app.analytics.Analytics;
import attributes.AttributeItem;
import auth.AuthManager;
import clients.ClientsRepository;
import common.InitialView;
import common.TextFormatter;
import crews.CrewRepository;
import app.settings.CrewTypeRepository;
import app.dialogs2.CrewSelectionListeners;
import app.dialogs2.DrawerListeners;
import app.dialogs2.InvoiceRequestDialog;
import app.dialogs2.SelectCrewDialog;
import geo.LocationCalculator;
import location.LocationProvider;
import logging.ErrorLogger;
import app.order.OrderFacade;
import app.payments.PaymentManager;
import app.polls.PollsRepository;
import prefs.AppPreferences;
import route.RouteManager;
import screens.ScreenKeys;
import app.melmeza.JaldaToOrderManager;
import app.favorite.model.AnimationSession;
import app.favorite.model.FavoriteScreenState;
import app.favorite.model.RoutePointFocus;
import time.TimeProvider;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderErrors;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.GeoUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.BottomPanelView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MenuTabsAndButtonView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.List;

import ri.n_2;

public class MainActivity extends OrderChecksActivity implements BottomPanelView.BottomPanelListener,
    AbstractMapView.MapListener, MapViewTouchableLayer.MapTouchListener,
    DrawerListeners.DrawerListener, CrewSelectionListeners.CrewSelectionListener,
    InitialView, SelectCrewDialog.SelectCrewListener,
    InvoiceRequestDialog.InvoiceRequestListener, GpsStateChangeReceiver.GpsStateListener,
    CrewTypesSwitch.CrewTypeSelectListener, PinView.PinViewListener {

  private static boolean reopened;
  private boolean initialPositionSet;
  private boolean commentResetPending;
  private float touchStartX;
  private float touchStartY;
  private ui.b_2 crewUpdatesDisposable;
  private ui.b_2 crewSearchDisposable;
  private Handler geocodeHandler;
  private Runnable geocodeRunnable;
  private Drawable questionIcon;
  private Drawable pointerIcon;
  private Drawable defaultPointerIcon;
  private boolean mapInitialized;
  private Handler cityCheckHandler;
  private Runnable cityCheckRunnable;
  private int activeOrdersCount;
  private int pendingOrdersCount;
  private boolean cityChangeDialogShown;
  private AbstractMapView mapView;
  private View hintView;
  private BottomPanelView bottomPanel;
  private TextView titleText;
  private View ordersButton;
  private ConstraintLayout mainLayout;
  private CrewType currentCrewType;
  private ConstraintLayout pinLayout;
  private PinView pinView;
  private boolean pinCycleActive;
  private boolean showPinOnAddress;
  private final ui.a_2 disposables = new ui.a_2();
  private boolean crewUpdatesEnabled = true;
  private float touchSlop = 50f;

  private void updateCityByDeparture() {
    UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
    if (order == null) return;
    AddressBeforeCreating departure = order.getDepartureAddress();
    if (departure == null) return;
    Location departureLoc = new Location("");
    departureLoc.setLatitude(departure.getLatitude());
    departureLoc.setLongitude(departure.getLongitude());
    CityInfo targetCity = null;
    List<VtmInfo> vtms = LocationProvider.getInstance().getVtmList();
    // The loop does not stop at the first match, so when several cities contain the departure
    // point, the last one found across all VTM entries wins. With no order, no departure or no
    // match, the current city is left unchanged.
    for (VtmInfo vtm : vtms) {
      if (vtm == null || vtm.getCities() == null) continue;
      for (CityInfo city : vtm.getCities()) {
        if (city == null) continue;
        boolean inside = LocationCalculator.isInsideCity(departureLoc, city, true);
        if (inside) {
          targetCity = city;
        }
      }
    }
    if (targetCity != null) {
      onCityChanged(targetCity);
    }
  }

  private Drawable getPointerIcon() {
    // Created once and reused for the lifetime of this activity.
    if (pointerIcon == null) {
      pointerIcon = BitmapUtils.getTintedDrawable(this, R.drawable.icon_pointer_active, R.color.accent);
    }
    return pointerIcon;
  }

  private static n_2 crewStateStream(Boolean flag) {
    return CrewRepository.getInstance().requestCrewState().F();
  }

  private void handlePinTouch(MotionEvent event) {
    if (pinView != null && pinView.isHidden()) {
      onCommentCleared();
      // The pin reappears only after the finger has moved more than touchSlop (50 by default)
      // along either axis. For example, a start at (100, 100) and an event at (130, 160) give dy =
      // 60 and show it. The comment is cleared even for smaller moves.
      if (Math.abs(event.getX() - touchStartX) > touchSlop
          || Math.abs(event.getY() - touchStartY) > touchSlop) {
        pinView.showPinAnimated(MainActivity.this::resetGeocodeState);
      }
    }
  }

  private void moveMapToPosition(MapGeoPosition position) {
    if (mapView != null) {
      mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
      mapView.moveCameraTo(position, false);
    }
    if (bottomPanel != null) {
      bottomPanel.scheduleCrewSelectionUpdate(false);
    }
  }

  private void openBonusSelection(View view) {
    if (bottomPanel != null) {
      bottomPanel.setDisplayingType(FavoriteScreenState.BONUS_SELECT);
      bottomPanel.setNeedToUseAnimation(true);
      bottomPanel.setOpenedFromMainScreenButton(true);
      bottomPanel.refreshViews2();

      Analytics.getInstance().logEventWithParams("on_open_bonus_main", new Bundle());
      Analytics.getInstance().logLogout();
    }
  }

  private void trackScreen() {
    Analytics.getInstance().setCurrentScreen(this, ScreenKeys.MAIN, getClass(), new Bundle());
  }

  private void showCodeAppliedSnackbar() {
    Snackbar snackbar = Snackbar.make(rootLayout, R.string.code_applied_success_msg, Snackbar.LENGTH_SHORT);
    snackbar.setAction(R.string.code_applied_action_msg, MainActivity.this::onPaymentOptionsClick);
    snackbar.show();
  }

  private void onCrewTypeUpdated(CrewType type) {
    if (type != null) {
      if (!RouteManager.getInstance().hasActiveRoute() && !JaldaToOrderManager.getInstance().isEditing()) {
        // The address editor opens only when the crew type ID really changes, with no active route
        // and no special-transport edit in progress.
        if (currentCrewType != null && !currentCrewType.getCrewTypeId().equals(type.getCrewTypeId())) {
          showAddressEdit(rootLayout);
        }
      }
    }

    // The field is taken from the repository, not from the argument, and it is updated even when
    // the argument is null.
    currentCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();
  }

  private ri.t_2 loadPreliminaryInfo() {
    // When crews are already listed, or no preliminary cost is needed, an empty info object is
    // returned without a cost request.
    if (hasCrewsInList()) {
      return ri.t_2.q(new OrderPreliminaryInfo());
    } else if (OrderFacade.getInstance().needsPreliminaryCost()) {
      String bonusCardId = PaymentManager.getInstance().getUsedBankCardId();
      return OrderFacade.getInstance().calculatePreliminaryCost(bonusCardId);
    }
    return ri.t_2.q(new OrderPreliminaryInfo());
  }

  private n_2 createPreliminaryStream(List list) {
    return createDeviceLocation();
  }

  private void resetPinState() {
    pinView.setGeocodeInProgress(false);
    pinView.refreshFromOrder();
    pinView.resetTimeAndRefresh();
    geocodeHandler = null;
    geocodeRunnable = null;
  }

  private void lockMapZoom() {
    if (mapView != null) {
      mapView.setLockZoomAnimation(true);
    }
  }

  private void applyCashlessFlags(PaymentManager paymentManager, boolean enabled) {
    if (enabled) {
      paymentManager.setCashlessEnabled(true);
      applyPaymentOptions();
    } else {
      // Cashless is deselected before it is disabled, so no disabled method stays selected.
      paymentManager.setCashlessSelected(false);
      paymentManager.setCashlessEnabled(false);
      resetPaymentOptions();
    }
  }

  private void logMainScreenMode() {
    Bundle bundle = new Bundle();
    bundle.putString("mode", OrderFacade.getInstance().isFastMode() ? "fast" : "full");
    Analytics.getInstance().logEventWithParams("main_screen_mode", bundle);
  }

  private void showCityChangedDialog(CityInfo targetCity) {
    // The flag is set before the null check, so this instance shows the prompt at most once, even
    // when a city was missing on the first call.
    if (cityChangeDialogShown) return;
    cityChangeDialogShown = true;
    CityInfo currentCity = LocationProvider.getInstance().getCurrentCity();
    if (targetCity != null && currentCity != null) {
      // The dialog is not cancelable, so the user must either confirm or decline the city change.
      new AlertDialogs.AlertDialogBuilder(this)
          .setTitle(R.string.dialog_alert_title)
          .setMessage(TextFormatter.formatCityChangeMessage(currentCity.getName(), targetCity.getName()))
          .setPositiveButton(android.R.string.yes, MainActivity.this::onCityChangeConfirmed)
          .setNegativeButton(android.R.string.no, MainActivity.this::onCityChangeDeclined)
          .setCancelable(false)
          .show(AlertDialogs.AlertDialogBuilder.getDefaultStyle());
    }
  }

  public static void onCrewsLoaded(List orders) { applyCrews(orders); }

  public static void onCrewsLoadError(Throwable throwable) { reportError(throwable); }

  private void handleDataReady(Customization customization,
                               TaxiCompanyTimestamped taxiCompanyTimestamped,
                               Boolean isSuccess) {
    boolean isCacheTimeValid = CacheableData.isCachedDataValid(customization);
    boolean isTaxiCompanyCacheTimeValid = CacheableData.isCachedDataValid(taxiCompanyTimestamped);

    // A null result counts as failure. On success with stale cached customization or company data,
    // nothing is shown.
    if (isSuccess != null && isSuccess) {
      if (isCacheTimeValid && isTaxiCompanyCacheTimeValid) {
        if (customization.getWorkStatus() == Customization.WorkStatus.Ok) {
          // When an update is required, the data-ready step is skipped without showing an error.
          if (!ApplicationProvider.getInstance().isUpdateRequired(getApplicationContext())) {
            applyDataReady();
          }
        } else {
          showDataError(this);
        }
      }
    } else {
      showDataError(this);
    }
  }

  private Drawable getQuestionIcon() {
    if (questionIcon == null) {
      // The tint is chosen from the theme on first use only. Later calls return the cached
      // drawable.
      int attrId = com.zenrenix.taxophone.utils.ThemeUtils.isLightTheme() ?
          R.color.black : R.color.primary_text_color;
      questionIcon = BitmapUtils.getTintedDrawable(this, R.drawable.ic_question, attrId);
    }
    return questionIcon;
  }

  private n_2 createAddressStream(String query, TaxophoneTimeZone ignored) {
    return loadAddressSuggestions(query).F();
  }

  private void handlePinTouchEnd(MotionEvent event) {
    if (pinView != null && pinView.isHidden()) {
      onCommentCleared();
      if (Math.abs(event.getX() - touchStartX) > touchSlop
          || Math.abs(event.getY() - touchStartY) > touchSlop) {
        pinView.showPinAnimated(MainActivity.this::resetPinState);
      }
    }
  }

  private void refreshPinView() {
    pinView.refreshFromOrder();
  }

  private void subscribeCrewSearch() {
    // Subscribes only for a user with a phone number, and only while no search subscription is
    // held, so repeated calls do not stack searches.
    if (AuthManager.getInstance().hasPhone() && crewSearchDisposable == null) {
      boolean isJaldaTo = JaldaToOrderManager.getInstance().isJaldaTo();
      boolean shouldUseRadius = isJaldaTo || isPreScreenAllowed();
      // The radius is read only for special transport or when the pre-screen is allowed. Otherwise
      // 0 is passed along with shouldUseRadius false.
      int radius = shouldUseRadius ? JaldaToOrderManager.getInstance().getSearchRadius() : 0;
      crewSearchDisposable = CrewRepository.getInstance()
          .searchCrews(shouldUseRadius, radius)
          .l0(update -> repeatCrewSearch(this, (ri.f_2) update))
          .t0(qj.a_2.b())
          .a0(ti.a_2.a())
          .p0(crews -> onCrewSearchResult(this, (List) crews),
              error -> onCrewSearchError(this, (Throwable) error));
      // Registered in the shared container so it is disposed together with the other screen
      // subscriptions.
      disposables.c(crewSearchDisposable);
    }
  }

  private void subscribeClients() {
    PaymentManager paymentManager = PaymentManager.getInstance();
    ui.b_2 disposable = ClientsRepository.getInstance().loadClients()
        .n(clients -> applyClients(paymentManager, (List) clients))
        .E(qj.a_2.b())
        .v(ti.a_2.a())
        .C(MainActivity.this::onPaymentOptionsChanged, error -> onClientsLoadError(this, (Throwable) error));
    disposables.c(disposable);
  }

  public static void start(Context context) {
    Intent intent = new Intent(context, MainActivity.class);
    // reopened is static, so it is shared by all instances and is reset before every explicit
    // launch.
    reopened = false;
    context.startActivity(intent);
  }

  public static void onPreliminaryInfo(MainActivity activity, OrderPreliminaryInfo info) {
    activity.onPreliminaryInfoLoaded(info);
  }

  private boolean hasSavedSession() {
    return AppPreferences.getInstance().getSession() != null;
  }

  /**
   * Maps the session's target index to a destination position, falling back to 0 whenever the
   * session, its index or a matching point is missing.
   */
  private int getDestinationIndex(AnimationSession session) {
    int destinationIndex = 0;
    if (session != null) {
      Integer index = session.getTargetIndex();
      if (index != null) {
        OrderFacade orderFacade = OrderFacade.getInstance();
        // -101 points to the last destination, -103 to the intermediate point at the session's position
        if (index.intValue() == -101) {
          int destinationAddressCount = orderFacade.getUncreatedOrder().getDestinationAddressesCount();
          // With 3 destination addresses this gives 2. With fewer than 2 it stays 0.
          if (destinationAddressCount >= 2) {
            destinationIndex = destinationAddressCount - 1;
          }
        } else if (index.intValue() == -103) {
          List<AddressBeforeCreating> dest
              = orderFacade.getUncreatedOrder().getAddresses();
          // Only intermediate points are searched: the first and the last address are excluded, so
          // at least 3 addresses are needed.
          if (dest != null && dest.size() > 2) {
            int maxIndex = dest.size() - 1;
            for (int i1 = 1; i1 < maxIndex; i1++) {
              AddressBeforeCreating rp = dest.get(i1);
              if (rp != null && GeoUtils.isSamePosition(new LatLng(rp.getLatitude(), rp.getLongitude()),
                  session.getPosition())) {
                // The result is shifted down by one. For addresses [A, B, C, D], a match at B (i1
                // = 1) gives 0 and a match at C gives 1.
                return i1 - 1;
              }
            }
            return destinationIndex;
          }
        }
      }
    }
    return destinationIndex;
  }

  private n_2 createPreliminaryFlow(List placeholder) {
    return loadPreliminaryInfo().F();
  }

  private void refreshOnPending() {
    boolean orderPending = OrderFacade.getInstance().hasPendingOrder();
    // The flag is cleared before the reset, so a single pending request triggers onCommentCleared
    // once.
    if (orderPending || this.commentResetPending) {
      this.commentResetPending = false;
      onCommentCleared();
    }
  }

  private void onAddressChanged(AddressBeforeCreating address) {
    // showPinOnAddress acts as a one-shot: it is cleared when the pin is shown for an address with
    // coordinates.
    boolean shouldShow = this.showPinOnAddress && OrderFacade.getInstance().isPinModeEnabled() && isPinEditable();
    if (shouldShow && pinView != null && pinView.isHidden()) {
      boolean hasValidAddress = address != null && address.withCoordinates();
      if (hasValidAddress) {
        this.showPinOnAddress = false;
        pinView.showPinAnimated(MainActivity.this::refreshPinView);
      }
    }
  }

  private void subscribeCrewUpdates() {
    // At most one crew-updates subscription exists, and none is made while updates are disabled.
    if (crewUpdatesDisposable != null || !crewUpdatesEnabled) {
      return;
    }
    boolean isJaldaTo = JaldaToOrderManager.getInstance().isJaldaTo();
    crewUpdatesDisposable = CrewRepository.getInstance()
        .observeCrews(isJaldaTo)
        .l0(update -> repeatCrewUpdates(this, (ri.f_2) update))
        .t0(qj.a_2.b())
        .a0(ti.a_2.a())
        .p0(crews -> onCrewsUpdated(this, (List) crews),
            error -> onCrewUpdatesError(this, (Throwable) error));
    disposables.c(crewUpdatesDisposable);
  }

  private void removeMapView() {
    // Removal happens only when the map is attached to a ViewGroup parent.
    if (mapView != null && mapView.getParent() instanceof ViewGroup) {
      ViewGroup parent = (ViewGroup) mapView.getParent();
      parent.removeView(mapView);
    }
  }

  private void scheduleCityCheck(long delay) {
    // Any check still pending is cancelled first, so only the latest delay is in effect and at
    // most one check runs per burst of calls.
    if (cityCheckHandler != null && cityCheckRunnable != null) {
      cityCheckHandler.removeCallbacks(cityCheckRunnable);
    }
    cityCheckHandler = new Handler();
    cityCheckRunnable = MainActivity.this::updateCityByDeparture;
    cityCheckHandler.postDelayed(cityCheckRunnable, delay);
  }

  public static void applyShortcuts(MainActivity activity,
                               List orders, ShortcutManager manager,
                               List existingShortcutsList) {
    activity.updateShortcuts(orders, manager, existingShortcutsList);
  }

  public static ri.v_2 loadCrewsFor(RouteManager routeManager, List ignored) {
    return loadCrews(routeManager, ignored);
  }

  private void updateOrdersCount(List ignored) {
    // A null or empty list gives 0 without calling the filter.
    if (ignored == null || ignored.isEmpty()) {
      activeOrdersCount = 0;
    } else {
      activeOrdersCount = OrderFacade.getInstance().filterActiveOrders(ignored).size();
    }
  }

  private EntrancePoint findActiveEntrance(List points) {
    // Returns the first active entrance, skipping null entries, or null when there is none.
    if (!CollectionUtils.isEmpty(points)) {
      for (Object pObj : points) {
        EntrancePoint ep = (EntrancePoint) pObj;
        if (ep == null) continue;
        if (ep.isActive()) {
          return ep;
        }
      }
    }
    return null;
  }

  private void onPreliminaryInfoLoaded(OrderPreliminaryInfo info) {
    observeGpsState();
  }

  private void clearPinState() {
    pinView.setGeocodeInProgress(false);
    pinView.refreshFromOrder();
    pinView.resetTimeAndRefresh();
    geocodeHandler = null;
    geocodeRunnable = null;
  }

  private void updateMapPosition(MapGeoPosition position, boolean isHidden, Location location) {
    if (position != null) {
      mapView.setCanGeocodeFromCurrentPosition(isHidden);
      mapView.moveCameraTo(position, true);
      // Markers are updated only when a location is given. A null position does nothing at all.
      if (location != null) {
        mapView.updateMapMarkers(location);
      }
    }
  }

  private ri.j_2 createDeviceLocation() {
    UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
    // Prior orders fetch the time zone anew. Other orders use the value TimeProvider already
    // holds.
    if (uncreatedOrder.isPrior()) {
      return TimeProvider.getInstance().requestTimeZone().F();
    }
    return ri.t_2.q(TimeProvider.getInstance().getTimeZone()).F();
  }

  private void subscribePaymentEvents() {
    ui.b_2 disposable =
        observePaymentEvents()
            .i0(qj.a_2.b())
            .a0(ti.a_2.a())
            .f0(event -> onPaymentEvent(this, (di.a_2) event),
                ErrorLogger.getInstance()::log);
    disposables.c(disposable);
  }

  private void handleGpayResult(Intent data) {
    // The order button and the pending-payment flag are set before parsing, so they apply even
    // when no token comes back. Card info is stored regardless of the token.
    bottomPanel.setOrderButtonEnabled(true);
    OrderFacade.getInstance().setPaymentPending(true);
    PaymentData paymentData = PaymentData.getFromIntent(data);
    String token = parsePaymentToken(paymentData);
    PaymentManager.getInstance().getPaymentInfo().setgPayCardInfo(parseCardInfo(paymentData));

    // Crew selection continues only with a non-empty token. Otherwise the flow stops here.
    if (paymentData != null && !TextUtils.isEmpty(token)) {
      PaymentManager.getInstance().getPaymentInfo().setgPayToken(token);
      OrderFacade.getInstance().setAwaitingGpay(false);
      openCrewSelection();
    }
  }

  private void ensurePollingStarted() {
    PollsRepository pollsRepo = PollsRepository.getInstance();
    // Starts polling only if it has not been started, so repeated calls are harmless.
    if (!pollsRepo.isStarted()) {
      pollsRepo.start(0L);
    }
  }

  private AttributeItem createWorkDurationAttribute(int duration) {
    Requirement requirement = new Requirement();
    String displayName = getResources().getString(R.string.special_transport_request_work_duration);
    requirement.setName(displayName);
    // Integer-only value: no fraction digits, step 1, minimum 0. A duration of 3 shows as 3.
    Requirement.Value durationValue = new Requirement.Value();
    durationValue.setValueType(Requirement.ValueType.NUM);
    durationValue.setCurrentValue((long) duration);
    durationValue.setTypeNumFracLen(0);
    durationValue.setTypeNumIncrement(1.0);
    durationValue.setTypeNumMinValue(0.0);
    requirement.setValue(durationValue);
    AttributeItem item = new AttributeItem(null, requirement, AttributeItem.AttributeType.ATTRIBUTE_NUM);
    return item;
  }

  private void handleAuthError(Throwable throwable) {
    // Loading is hidden and order creation is reset before any error-specific handling, so the
    // screen never stays in a half-created state.
    setLoadingVisible(false);
    OrderFacade.getInstance().resetOrderCreation();
    boolean isUnauthorized = throwable instanceof AuthErrors.UnauthorizedException;
    if (isUnauthorized) {
      onHide();
    } else if (throwable instanceof OrderErrors.RetryException) {
      showOrderError(new MainActivityCallback(this));
    } else if (throwable instanceof AuthErrors.AuthNotFoundException) {
      openAuthScreen();
    }
    // Every error type other than unauthorized also gets the generic create-order error, after any
    // handling above. All errors are logged.
    if (isUnauthorized) {
      onHide();
    } else {
      showCreateOrderError();
    }
    ErrorLogger.getInstance().log(throwable);
  }

  private void resetPinView() {
    if (pinView != null && pinView.isHidden()) {
      pinView.showPinAnimated(MainActivity.this::clearPinState);
    }
  }

  private void finishPinCycle() {
    showJaldaToOptions();
    pinCycleActive = false;
  }

  private void loadTimeZone() {
    ri.j_2 time = TimeProvider.getInstance()
        .requestTimeZone()
        .F()
        .A(qj.a_2.b())
        .s(ti.a_2.a());
    ui.b_2 timeDisposable = time.x(
        zone -> onTimeZoneLoaded(this, (TaxophoneTimeZone) zone),
        ErrorLogger.getInstance()::log);
    disposables.c(timeDisposable);
  }

  private void checkAddressSelection() {
    AppPreferences prefs = AppPreferences.getInstance();
    // A locked address or missing location permission leaves the departure untouched.
    if (prefs.isAddressLocked()) {
      return;
    }

    boolean hasLocationPerms = hasLocationPermissionsCompat();
    if (!hasLocationPerms) {
      return;
    }

    boolean isLocationFresh = isLocationFresh();
    if (isLocationFresh) {
      updateDeparturePosition(null);
      if (bottomPanel != null) {
        bottomPanel.scheduleCrewSelectionUpdate(false);
      }
    } else {
      updateDeparturePosition(null);
      LocationActivity.LocationCallback listener = createSourceLocationListener();
      requestDeviceLocation(listener, true);
    }
  }

  private void startGpayPayment() {
    final PaymentManager paymentManager = PaymentManager.getInstance();
    // The geo token is read once, before the chain is built, and the same value is used for the
    // transaction registration.
    String geoToken = PaymentManager.getInstance().getGeoToken(this);

    ui.b_2 disposable = paymentManager.requestGpayTransaction()
        .m(transaction -> registerGpayTransaction(geoToken, (GpayTransaction) transaction))
        .m(deviceInfo -> sendDeviceInfo((DeviceInfo) deviceInfo))
        .u(ti.a_2.a())
        .D(qj.a_2.b())
        .i(response -> checkOrderResponse(this, (OrderForCreatingResponse) response))
        .m(response -> processGpayOrderResponse(this, paymentManager, (OrderForCreatingResponse) response))
        .u(ti.a_2.a())
        .B(result -> onGpayOrderCreated(this, (Boolean) result),
            error -> onGpayOrderError(this, (Throwable) error));

    // Registered in the shared container so the payment chain is disposed with the screen's other
    // subscriptions.
    disposables.c(disposable);
  }

  @Override
  public void refreshUi() {
    cancelTimer();
    cancelPositionSubscriptions();
    refreshCrewAvailability();
    int totalOrders = activeOrdersCount + pendingOrdersCount;

    // An active special-transport request keeps the orders button visible. Otherwise it shows only
    // when active plus pending orders is above 0 (for example, 0 + 1 shows it and 0 + 0 hides it).
    boolean isJaldaTo = JaldaToOrderManager.getInstance().hasActiveRequest();
    if (isJaldaTo) {
      ordersButton.setVisibility(View.VISIBLE);
    } else {
      ordersButton.setVisibility(totalOrders > 0 ? View.VISIBLE : View.GONE);
    }

    onCrewTypeUpdated(CrewTypeRepository.getInstance().getCurrentCrewType());
    updateCrewTypesSwitch();
    updateBonusesPanel();

    if (bottomPanel != null) {
      bottomPanel.refreshCrewTypes2();
    }

    updateCrewTypesSwitch();

    subscribeClientInfo();
  }

  @Override
  public void openCurrentOrders() {
    OrderFacade.getInstance().resetCurrentOrderSelection();
    CurrentOrdersActivity.launch(this, getListType());
  }

  @Override
  public void attachPresenter(MenuTabsAndButtonView menuBar) {
    CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
    if (crewType != null && !crewType.isBusType()) {
      ViewLayoutUtils.animateMainMenuFade(menuBar, mainLayout,
          OrderFacade.getInstance().isPinModeEnabled() ? pinLayout : null,
          ViewLayoutUtils.computeSpacing(ViewLayoutUtils.measureHeight(menuBar.getAdditionalGroup()),
              bottomPanel.getCrewTypeViewHeight(), 0));
    }
  }

  @Override
  protected OrdersHistoryActivity.FinishListener getOrdersHistoryCallback() {
    return MainActivity.this::onHistoryFinished;
  }

  @Override
  protected void onDisconnected() {
    // The offline state is shown only if the connection is still down when this runs.
    if (!isOnline()) {
      showOffline();
    }
  }

}
