package com.zenrenix.taxophone.view.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import auth.AuthManager;
import app.favorite.model.FavoriteScreenState;
import app.favorite.model.MarkersDisplayingType;
import app.favorite.model.OrderStep;
import app.favorite.model.RoutePointFocus;
import features.FeatureFlags;
import app.order.OrderFacade;
import app.payments.PaymentManager;
import app.radius.TaxiCompanyRepository;
import app.settings.CrewTypeRepository;
import app.melmeza.JaldaToOrderManager;
import app.dialogs2.CrewSelectionListeners;
import app.dialogs2.DrawerListeners;
import app.dialogs2.InvoiceRequestDialog;
import app.dialogs2.SelectCrewDialog;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.ui.bundle_simple_state.BundleSimpleStateActivity;
import com.zenrenix.taxophone.ui.family.FamilyActivity;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.PhoneUtils;
import com.zenrenix.taxophone.utils.animation_utils.PinViewAnimations;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.BottomPanelView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.map.maps.MapView2;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import java.util.List;

import route.RouteManager;

import screens.InitialView;

import alerts.AlertDialogs;
import alerts.BaseDialogFragment;

public class MainActivity extends OrderChecksActivity implements BottomPanelView.BottomPanelListener,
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

    private MapView2 mapView;
    private MapViewTouchableLayer touchableMapLayer;
    private BottomPanelView mainMenuView;
    private TextView statusTextView;
    private TextView addressTextView;
    private View currentLocationButton;
    private View additionalView;
    private ConstraintLayout bottomPanel2;
    private ConstraintLayout backToPreScreenLayout;
    private PinView pinView;
    private Drawable markerDrawable;

    private boolean bottomPaddingLocked;
    private ui.b_2 costSubscription;

    private ui.b_2 priceDisposable;
    private Handler geocodeHandler;
    private GpsStateChangeReceiver gpsReceiver;
    private CityInfo currentCity;
    private Runnable deferredRunnable;

    private Handler delayHandler3;
    private Runnable pinRunnable;

    // диалог о недоступности спецтранспорта уже показан
    private boolean isAddressLoading;

    private Button confirmButton;

    @Override
    public void onStateChanged(boolean isEnabled) {
        if (gpsReceiver != null) {
            // The panel and icons change only when the reported state differs from the receiver's
            // own. The bottom panel is shown while GPS is off.
            if (isEnabled != gpsReceiver.isEnabled()) {
                setBottomPanelVisible(!isEnabled);
                setIcons(isEnabled);
            }
        }
        // Only the disabled state is pushed to the menu here. Enabling GPS does not call
        // setGpsEnabled(true).
        if (!isEnabled && !isRouteUpdatePending()) {
            if (mainMenuView != null) {
                mainMenuView.setGpsEnabled(false);
            }
        }
    }

    @Override
    protected void onStop() {
        stopPendingTasks();
        if (mapView != null) {
            mapView.stopLocationUpdates();
            mapView.stopCrewUpdates();
            mapView.stopRouteUpdates();
        }
        // The subscription is released only while j() returns false, and the field is cleared so
        // it is not released twice.
        if (priceDisposable != null && !priceDisposable.j()) {
            priceDisposable.f();
            priceDisposable = null;
        }
        super.onStop();
    }

    @Override
    public void onAttachment() {
        if (mapView != null) {
            mapView.refreshIfReady();
        }
    }

    @Override
    public void onOrderSent() {
        cancelTimer();
        restoreMapState();
    }

    @Override
    public void onCityChanged(CityInfo city) {
        if (isSameCity(city)) return;
        // The selection is read before the crew types are cleared, so the check further down
        // compares the old choice against the list for the new city.
        CrewType selected = CrewTypeRepository.getInstance().getSelectedCrewType();
        if (!isJaldaToShown() && isCityChanged(city)) {
            CityInfo matchingCity = findMatchingCity(city);
            CrewTypeRepository.getInstance().clearCrewTypes();
            CityInfo newCity = findAvailableCity(matchingCity);
            if (newCity != null) {
                CrewTypeRepository.getInstance().notifyCrewTypesChanged();
                if (isCityMissingInVtm(newCity.getName())) {
                    applyVtmCity(matchingCity);
                } else {
                    saveCity(newCity);
                }
                if (mainMenuView != null) mainMenuView.refreshCrewTypes();
                // сам пин
                if (!isJaldaToShown()) {
                    // Point 4 is used outside crew pin mode and point 0 inside it. The pin is left
                    // alone while special transport is shown. The same rule is repeated in each
                    // branch below.
                    if (!isCrewPinMode()) {
                        if (pinView != null) {
                            pinView.setPoint(4);
                            pinView.refresh();
                        }
                    } else {
                        if (pinView != null) {
                            pinView.setPoint(0);
                            pinView.refresh();
                        }
                    }
                }
            } else {
                // When no available city is found and the matching one is not unavailable, neither
                // the pin nor the crew types are refreshed.
                if (isCityUnavailable(matchingCity)) {
                    if (!isJaldaToShown()) {
                        if (!isCrewPinMode()) {
                            if (pinView != null) {
                                pinView.setPoint(4);
                                pinView.refresh();
                            }
                        } else {
                            if (pinView != null) {
                                pinView.setPoint(0);
                                pinView.refresh();
                            }
                        }
                    }
                    if (mainMenuView != null) mainMenuView.refreshCrewTypes();
                }
            }
        } else {
            if (!isJaldaToShown()) {
                if (!isCrewPinMode()) {
                    if (pinView != null) {
                        pinView.setPoint(4);
                        pinView.refresh();
                    }
                } else {
                    if (pinView != null) {
                        pinView.setPoint(0);
                        pinView.refresh();
                    }
                }
            }
            // currentCity is set in this method only on this branch, that is, when the city did
            // not change or special transport is shown.
            currentCity = city;
        }

        ListCrewTypes crewTypes = CrewTypeRepository.getInstance().getListCrewTypes();
        if (crewTypes != null) {
            List<CrewType> crewTypeList = crewTypes.getCrewTypes();

            if (crewTypeList != null && crewTypeList.size() == 1) {
                CrewType crewType;
                crewType = crewTypeList.get(0);
                // Applies only when the list has exactly one entry and that entry is hidden; the
                // selection is then cleared instead of pointing at an entry that can't be seen.
                if (crewType != null && crewType.isHidden()) {
                    // единственный экипаж скрыт — сбрасываем выбор
                    CrewTypeRepository.getInstance().resetSelectedCrewType();
                }
            }

            // The first entry is picked only when a crew type was already selected and is missing
            // from the new list. A null selection stays null, and special transport mode keeps its
            // own choice. contains relies on CrewType equality.
            if (!CollectionUtils.isEmpty(crewTypeList) && !JaldaToOrderManager.getInstance().isJaldaToMode()) {
                CrewType crewType = crewTypeList.get(0);
                if (crewType != null && selected != null) {
                    // выбранного экипажа нет в списке => выбираем первый в списке
                    if (!crewTypeList.contains(selected)) {
                        CrewTypeRepository.getInstance().setSelectedCrewType(crewType);
                    }
                }
            }
        }

        // Any update still pending from an earlier city change is cancelled first, so quick
        // successive changes leave only one pending call. Nothing is removed when the handler
        // exists but the runnable is null.
        if (delayHandler3 != null && pinRunnable != null) {
            delayHandler3.removeCallbacks(pinRunnable);
            delayHandler3 = null;
            pinRunnable = null;
        }

        // The no-argument Handler binds to the looper of the calling thread, so this method must
        // be called on a thread that has a looper.
        delayHandler3 = new Handler();
        // This runs after 150 ms, so updateShortcuts2 at the end of this method always runs before
        // the crew type is updated from settings.
        pinRunnable = () -> {
            this.updateCrewTypeFromSettings();
        };
        updateShortcuts2();
        delayHandler3.postDelayed(pinRunnable, 150);
    }

    @Override
    public void onPhoneDialCancelled() {
        if (rootLayout != null) {
            hideKeyboard(rootLayout);
        }
        if (mainMenuView != null) {
            mainMenuView.resetToNothingSelected2();
        }
    }

    @Override
    public void onOrderReset() {
        if (mainMenuView == null || mapView == null) {
            return;
        }

        final FavoriteScreenState previousState = mainMenuView.getPreviousDisplayingType();
        if (previousState == FavoriteScreenState.SELECTING_DEPARTURE_FROM_SUGGESTED) {
            mainMenuView.setNeedToLoadRouteTransport(false);
        }

        if (mainMenuView != null) {
            int addressCount = OrderFacade.getInstance().getOrder().getAddressesCount();
            boolean isOrdered = OrderFacade.getInstance().hasSelectedAddress();
            boolean isFullCost = OrderFacade.getInstance().isCostEnabled();
            boolean isBonusOrder = JaldaToOrderManager.getInstance().isJaldaToMode();
            if (AuthManager.getInstance().isAuthorized()) {
                // The cost is shown as indeterminate only for an authorized user with cost
                // enabled, outside special transport mode, and with at least one address or a
                // selected address.
                mainMenuView.setIndeterminateCostState(isFullCost && !isBonusOrder && (addressCount >= 1 || isOrdered));
            }
            mainMenuView.updateCostView();
        }

        if (mapView != null && mainMenuView != null) {
            mapView.setBottomPadding(mainMenuView.getChildViewsHeight());
        }

        boolean isOnRoute = OrderFacade.getInstance().isMapSelectionEnabled();

        if (isOnRoute) {
            // In the departure, nothing-selected and pre-screen states the map focuses the
            // departure point; in every other state it focuses the arrival point.
            if (mainMenuView.getDisplayingType() != FavoriteScreenState.SELECTING_DEPARTURE_ADDRESS
                    && mainMenuView.getDisplayingType() != FavoriteScreenState.NOTHING_SELECTED
                    && mainMenuView.getDisplayingType() != FavoriteScreenState.PRE_SCREEN) {

                if (mapView != null) {
                    mapView.setAddressTypeToSelectByMoving(RoutePointFocus.ARRIVAL);
                    mapView.moveToOrderAddress(RoutePointFocus.ARRIVAL);
                }
            } else {
                if (mapView != null) {
                    mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
                    mapView.moveToOrderAddress(RoutePointFocus.DEPARTURE);
                }
            }
        }

        if (mapView != null) {
            boolean isShowStopsOrBusesMarkers = RouteManager.getInstance().isStopsShown() || RouteManager.getInstance().isBusesShown();

            if (isShowStopsOrBusesMarkers) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.STOPS_BUSES_ADDRESSES);
            } else {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.MAIN_SCREEN_CREWS);
            }
            mapView.allowPositionUpdate();
            mapView.refreshIfReady();

            touchableMapLayer.setMapUserInteractionEnabled(true);
        }

        if (bottomPanel2 != null && FeatureFlags.getInstance().isPreScreenEnabled() && !CrewTypeRepository.getInstance().isLoading()) {
            PinViewAnimations.setVisibleAnimated(bottomPanel2, true, null);
            // The back-to-pre-screen layout becomes visible only when crew selection and the
            // pre-screen are both shown, special transport mode is off and the pin is not
            // editable.
            PinViewAnimations.setVisibleAnimated(backToPreScreenLayout, !CrewTypeRepository.getInstance().isCrewSelectionHidden() && !JaldaToOrderManager.getInstance().isJaldaToMode() && !CrewTypeRepository.getInstance().isPreScreenHidden() && !isPinEditable(), null);
        }

        if (additionalView != null && isOrderModeActive()) {
            additionalView.setVisibility(View.VISIBLE);
        }

        // теперь обновим пин
        if (pinView != null) {
            // In crew pin mode the timer display is reset only when the special transport timer is
            // enabled.
            if (isCrewPinMode()) {
                pinView.setPoint(0);
                if (JaldaToOrderManager.getInstance().isTimerEnabled()) {
                    pinView.resetTimeAndRefresh();
                }
            } else {
                pinView.setPoint(4);
            }
            pinView.refresh();
        }

        updatePinVisibility();

        if (addressTextView != null && TextUtils.isEmpty(addressTextView.getText())) {
            updateCrewCounter();
        }

        updateBottomPanelVisibility();

        // When special transport mode is on but not ready, position tracking and the timer stop
        // and crew availability is not refreshed.
        if (JaldaToOrderManager.getInstance().isJaldaToMode() && !isJaldaToReady()) {
            cancelPositionSubscriptions();
            cancelTimer();
        } else {
            refreshCrewAvailability();

            if (isPreScreenAllowed()) {
                cancelTimer();
                restoreMapState();
            }
        }

        if (OrderFacade.getInstance().isMapSelectionEnabled() || isPinEditable()) {
            // The pin is not revealed while crew types are still loading.
            if (!(pinView.getVisibility() == View.VISIBLE) && !CrewTypeRepository.getInstance().isLoading()) {
                PinViewAnimations.setVisibleAnimated(pinView, true, null);
            }
        } else {
            if (pinView.getVisibility() == View.VISIBLE) {
                PinViewAnimations.setVisibleAnimated(pinView, false, null);
            }
        }
        if (isPinEditable()) {
            mapView.setMarkersDisplayingType(MarkersDisplayingType.PRE_SCREEN_CREWS);
            mapView.refreshIfReady();
        }

        updateBonusesPanel();
    }

    @Override
    public void animateCollapse(View simpleFab, View fullFab, View fullFabPostDelayed, View[] hidableViews, View disappearFab, View viewToDisappear, int duration, PropertyAnimator.EndListener endListener) {

        CrewType crewType = CrewTypeRepository.getInstance().getSelectedCrewType();
        // Nothing is animated when no crew type is selected or when it is a bus type, and in that
        // case endListener is never called.
        if (crewType != null && !crewType.isBusType()) {
            // The disappearing views are passed only when special transport is available, and the
            // back-to-pre-screen layout only when there is a pre-screen.
            ViewLayoutUtils.animateLayoutSwap(simpleFab, fullFab, fullFabPostDelayed, hidableViews, isJaldaToAvailable() ?
                            disappearFab : null,
                    isJaldaToAvailable() ? viewToDisappear : null, bottomPanel2,
                    OrderFacade.getInstance().hasPreScreen() ? backToPreScreenLayout : null,
                    mainMenuView.getMenuTabsAndButtonView(),
                    duration,
                    ViewLayoutUtils.computeSpacing(
                            ViewLayoutUtils.measureHeight(mainMenuView.getTabsAndButtonView().getAdditionalGroup())
                            , mainMenuView.getCrewTypeViewHeight()
                            , 0),
                    createAnimationEnd(isJaldaToAvailable() ? disappearFab : null,
                            isJaldaToAvailable() ? viewToDisappear : null, endListener));
        }
    }

    @Override
    public void openMarketPage() {
        final PackageManager pm = getApplicationContext().getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("market://details?id=%s", getPackageName())));
        // resolveActivity returns null when no installed app handles the market scheme; the
        // activity then stays open.
        if (intent.resolveActivity(pm) != null) {
            startActivity(intent);
            // Finishing is posted to the main looper so it runs after startActivity has returned.
            new Handler(Looper.getMainLooper()).post(this::finishWithResult);
        } else {
            // The error message is shown only while the activity is resumed.
            if (isResumed()) {
                showMessageResource(rootLayout, R.string.play_market_not_exists_error_msg, true);
            }
        }
    }

    @Override
    public void onPhoneDialRequested() {
        if (rootLayout != null) {
            hideKeyboard(rootLayout);
        }
        if (mainMenuView != null) {
            mainMenuView.onRequestSelected(OrderStep.ADDING_PHONE);
        }
    }

    @Override
    public void onShowStops() {
        mainMenuView.scheduleCrewSelectionUpdate(false);
        whenOrderLoaded(isSelected -> loadOrderBundle(isSelected));
    }

    @Override
    public void setStopEditedFlag(boolean isStopEditing) {
        if (mapView != null) {
            mapView.setStopEditedNow(isStopEditing);
        }
    }

    public void restoreStopsMarkers() {
        if (mainMenuView != null) {
            // The bottom panel refresh is delayed by 100 ms, while the markers below switch at
            // once.
            mainMenuView.postDelayed(() -> refreshBottomPanel(), 100);
        }
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MarkersDisplayingType.STOPS_BUSES_ADDRESSES);
            mapView.allowPositionUpdate();
            mapView.refreshIfReady();
        }
    }

    @Override
    public void dialOfficePhone() {
        String phone = TaxiCompanyRepository.getInstance().getOfficePhone();
        // With a null or empty office phone nothing is dialled and the activity stays open.
        if (!TextUtils.isEmpty(phone)) {
            PhoneUtils.dial(this, phone);
            finishWithResult();
        }
    }

    @Override
    public void onTimeout() {
        OrderFacade.getInstance().startArrivalSelection();
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(RoutePointFocus.ARRIVAL);
            mapView.refreshIfReady();
        }
        if (pinView != null) {
            // Point 1 matches arrival selection, which this method switches to above.
            pinView.setPoint(1);
        }
        if (mainMenuView != null) {
            mainMenuView.resetOrderPanel2();
        }
    }

    // диалог показывается только один раз
    protected void showSpTransUnavailableDialog() {
        // The flag is set before the dialog is shown, so any further call returns here until the
        // flag is cleared.
        if (isAddressLoading) return;
        isAddressLoading = true;
        new AlertDialogs.Builder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.sp_trans_unavailable_msg)
                .setPositiveButton(R.string.sp_trans_unavailable_try_again_msg, this::hideCrewOptions)
                .setCancelable(false)
                .setOnDismissListener(this::clearAddressLoading)
                .show(AlertDialogs.Builder.defaultTag());
    }

    @Override
    public void onReload() {
        FamilyActivity.startFamilyActivity(this, this::onFamilyChanged);
    }

    @Override
    public void onPayClick() {
        PinViewAnimations.setVisibleAnimated(pinView, false, null);
    }

    @Override
    public void onCancelClick() {
        onStart2();
        if (mapView != null) {
            prepareDepartureSelection();
            mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
            mapView.refreshIfReady();

            AddressBeforeCreating destinationAddress = OrderFacade.getInstance().getAddressBeforeCreating();
            // The map moves only when the address has coordinates. Otherwise it stays where it is.
            if (destinationAddress != null && destinationAddress.withCoordinates()) {
                mapView.moveToOrderAddress(RoutePointFocus.DEPARTURE);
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
            pinView.setPoint(0);
        }

        refreshSelectionView();

        // The pin check is delayed by 500 ms and is not cancelled if the activity stops first.
        new android.os.Handler().postDelayed(this::hidePinIfNeeded, 500);
    }

    @Override
    public void onTap(MotionEvent motionEvent) {
        // The same event is sent twice, first rewritten to ACTION_DOWN and then to ACTION_UP, so
        // the map sees a full tap. The order matters, and the caller's event is left with
        // ACTION_UP afterwards.
        motionEvent.setAction(MotionEvent.ACTION_DOWN);
        dispatchMapTouch(motionEvent);
        motionEvent.setAction(MotionEvent.ACTION_UP);
        dispatchMapTouch(motionEvent);
    }

    @Override
    public void onCloseRequested() {
        finishWithResult();
    }

    @Override
    public boolean isBonusAvailable() {
        // The selected crew type is read twice, so the null check holds only if both reads return
        // the same value.
        return AuthManager.getInstance().isAuthorized()
                && JaldaToOrderManager.getInstance().isJaldaToEnabled()
                && JaldaToOrderManager.getInstance().isAvailable()
                && CrewTypeRepository.getInstance().getSelectedCrewType() != null
                && CrewTypeRepository.getInstance().getSelectedCrewType().isJaldaTo();
    }

    @Override
    public void onContinue() {
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MarkersDisplayingType.MAIN_SCREEN_CREWS);
            mapView.refreshIfReady();
        }
    }

    @Override
    public void onDeferredAction() {
        resetPendingState();
    }

    @Override
    public void onFinish() {
        // The bundle screen is opened only when bonuses are available and a bundle is required.
        // The crew dialog is closed and the crew panel stays disabled until scheduleCheck runs.
        if (isBonusAvailable() && JaldaToOrderManager.getInstance().isBundleRequired()) {
            BundleSimpleStateActivity.open(this, null);
            BaseDialogFragment.dismiss(getSupportFragmentManager(), "SELECT_CREW_DIALOG_TAG");
            scheduleCheck();
            setCrewPanelEnabled(false);
        } else {
            // On the other path the panel is enabled again before the order is reset.
            setCrewPanelEnabled(true);
            resetOrder();
        }
    }

    @Override
    public void onTick() {
        if (JaldaToOrderManager.getInstance().isJaldaToMode() || RouteManager.getInstance().isStopsShown()) {
            mainMenuView.setIndeterminateCostState(false);
            mainMenuView.updateCostView();
            return;
        }

        AddressBeforeCreating destinationAddress = OrderFacade.getInstance().getAddressBeforeCreating();

        // With no address of either kind there is nothing to price. The cost view is taken out of
        // its indeterminate state and no request is made.
        if (destinationAddress == null && !OrderFacade.getInstance().hasSelectedAddress()) {
            mainMenuView.setIndeterminateCostState(false);
            mainMenuView.updateCostView();
            return;
        }

        // The previous cost request is released first, so only one request is ever active.
        if (costSubscription != null) {
            costSubscription.f();
            costSubscription = null;
        }

        if (AuthManager.getInstance().isAuthorized()) {
            if (mainMenuView != null) {
                mainMenuView.setCostLoading(true);
            }
        }

        stopTimersOnTick();

        scheduleDelayedAction();
    }

    @Override
    public void setDisplayingState(FavoriteScreenState state) {
        if (state != null) {
            switch (state) {
                case SELECTING_DEPARTURE_ADDRESS:
                case SELECTING_ARRIVAL_ADDRESS: {
                    // The changed flag is cleared even when the address is locked; the pin is
                    // reset and the timers are cancelled only when it is unlocked.
                    boolean selecting = OrderFacade.getInstance().getOrder().isAddressChanged();
                    if (pinView != null && selecting) {
                        OrderFacade.getInstance().getOrder().setAddressChanged(false);
                        if (!OrderFacade.getInstance().isAddressLocked()) {
                            pinView.reset();
                            cancelPositionSubscriptions();
                            cancelTimer();
                            refreshCrewAvailability();
                        }
                    }
                    lockDrawerMenu();
                    break;
                }
                // The drawer is unlocked only in NOTHING_SELECTED. A null state leaves it as it
                // is.
                case NOTHING_SELECTED:
                    unlockDrawerMenu();
                    break;
                default:
                    lockDrawerMenu();
                    break;
            }
        }
    }

    @Override
    public void setIndicator(int indicator) {
        // Zero or negative heights are ignored, and bottomPaddingLocked suppresses every padding
        // change.
        if (mapView != null && indicator > 0) {
            if (!bottomPaddingLocked) {
                mapView.setBottomPadding(indicator);
                mapView.refreshIfReady();
            }
        }
    }

    @Override
    public void onCashSelected() {
        super.onCashSelected();

        // The super call runs first; then any crew picked for the order is cleared, because cash
        // was chosen.
        if (OrderFacade.getInstance().getOrder() != null) {
            OrderFacade.getInstance().getOrder().setSelectedCrew(null);
        }

        // The payment options step opens only when the payment manager requires a choice.
        if (PaymentManager.getInstance().isPaymentSelectionRequired()) {
            if (mainMenuView != null) {
                mainMenuView.onRequestSelected(OrderStep.SELECTING_PAYMENT_OPTIONS);
            }
        }
    }
}
