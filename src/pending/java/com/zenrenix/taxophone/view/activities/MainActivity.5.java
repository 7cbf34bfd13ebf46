package com.zenrenix.taxophone.view.activities;

import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.analytics.Analytics;
import auth.AuthManager;
import app.client.ClientInfoRepository;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.taxophone.provider.special_transport_provider.internal.JaldaToTypes;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.ui.guides.GuidesActivity;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.GeoUtils;
import com.zenrenix.taxophone.utils.animation_utils.PinViewAnimations;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.TaxophoneSwitchView;
import com.zenrenix.taxophone.view.view.main_menu.BottomPanelView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.map.maps.MapView2;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import contracts.InitialView;

import app.settings.CrewTypeRepository;

import app.dialogs2.CrewSelectionListeners;
import app.dialogs2.InvoiceRequestDialog;
import dialogs.RoadEventDialog;
import dialogs.RoadEventViewDialog;
import app.dialogs2.SelectCrewDialog;

import guides.GuidesState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import logging.ErrorLogger;

import app.favorite.model.AnimationSession;
import app.favorite.model.FavoriteScreenState;
import app.favorite.model.MarkersDisplayingType;
import app.favorite.model.RoutePointFocus;

import order.OrderManager2;

import app.payments.PaymentManager;

import preferences.AppPreferences;

import roadevents.RoadEventsRepository;

import route.RouteManager;

import settings.FeatureFlags;

import app.melmeza.JaldaToOrderManager;

/**
 * Main map screen. It reacts to the bottom panel, map, pin, dialogs, GPS state and crew-type
 * switch callbacks, and keeps the pending order in OrderManager2 in step with what the map shows.
 */
public class MainActivity extends OrderChecksActivity implements BottomPanelView.BottomPanelListener,
		MapView2.MapViewListener, MapViewTouchableLayer.MapTouchListener,
		RoadEventDialog.RoadEventListener,
		CrewSelectionListeners.CrewSelectionListener,
		InitialView,
		SelectCrewDialog.SelectCrewListener,
		InvoiceRequestDialog.InvoiceRequestListener,
		GpsStateChangeReceiver.GpsStateListener,
		CrewTypesSwitch.CrewTypeSelectListener,
		PinView.PinViewListener {

	// ---------------------------------------------------------------------------
	// Views
	// ---------------------------------------------------------------------------

	private MapView2 mapView;
	private BottomPanelView mainMenuView;
	private View bottomPanel;
	private View additionalView;
	private ConstraintLayout bottomPanel2;
	private PinView pinView;
	private ImageView centerMarker;
	private ImageView currentLocationImage;
	private View currentLocationButton;
	private Drawable markerDrawable;

	private CrewTypesSwitch crewTypesSwitch;
	private ConstraintLayout bonusesLayout;
	private TextView addressTextView;
	private ConstraintLayout backToPreScreenLayout;
	private Button confirmButton;

	// ---------------------------------------------------------------------------
	// Map state
	// ---------------------------------------------------------------------------

	private CityInfo currentCity;
	private int crewGroupIndex;
	private boolean allowAutoSelect = true;
	private boolean autoModeDisabled;
	private boolean isBottomPanelLocked;
	private boolean bottomPaddingLocked;
	private boolean crewsLoadPending;

	// ---------------------------------------------------------------------------
	// Disposables
	// ---------------------------------------------------------------------------

	private ui.b_2 locationSubscription;
	private ui.b_2 positionSubscription;
	private ui.b_2 addressSubscription;
	private ui.b_2 addressSubscription2;

	private final ui.a_2 disposables = new ui.a_2();
	private ui.b_2 addressDisposable;

	// ---------------------------------------------------------------------------
	// Handlers / Runnables
	// ---------------------------------------------------------------------------

	private Handler geocodeHandler;
	private Runnable hideRunnable;
	private Handler callbackHandler;
	private Runnable callbackRunnable;

	// ---------------------------------------------------------------------------
	// Subscription cancellation
	// ---------------------------------------------------------------------------

	private void cancelRouteSubscription() {
		// The field is set to null after f() is called, so repeated calls do nothing.
		if (this.addressSubscription != null) {
			this.addressSubscription.f();
			this.addressSubscription = null;
		}
	}

	/**
	 * Clears both the position and the second address subscription, each only if it is set.
	 */
	private void cancelPositionSubscriptions() {
		if (this.positionSubscription != null) {
			this.positionSubscription.f();
			this.positionSubscription = null;
		}
		if (this.addressSubscription2 != null) {
			this.addressSubscription2.f();
			this.addressSubscription2 = null;
		}
	}

	// ---------------------------------------------------------------------------
	// GPS state
	// ---------------------------------------------------------------------------

	private void refreshGpsState() {
		// The provider state is read on the calling thread and applied on the UI thread.
		boolean isEnabled = ((LocationManager) getSystemService(LOCATION_SERVICE))
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		runOnUiThread(() -> updateGpsState(isEnabled));
	}

	private void setGpsBlockEnabled(boolean isEnabled) {
		if (this.currentLocationButton != null) {
			this.currentLocationButton.setEnabled(isEnabled);
			this.currentLocationButton.setClickable(isEnabled);
			this.currentLocationButton.setFocusable(isEnabled);

			// When GPS is off the parent is dimmed to 0.4 alpha and takes the opposite enabled and
			// clickable state from the button.
			View parent = (View) this.currentLocationButton.getParent();
			if (parent != null) {
				parent.setAlpha(isEnabled ? 1.0f : 0.4f);
				parent.setEnabled(!isEnabled);
				parent.setClickable(!isEnabled);
				parent.setFocusable(!isEnabled);
			}
		}
		if (this.mainMenuView != null) {
			this.mainMenuView.setEnableGpsBlock(isEnabled);
		}
	}

	/**
	 * The current-location image is refreshed in both branches. Hiding the marker also clears its
	 * drawable.
	 */
	private void updateLocationIcons(boolean hideMarker) {
		if (!hideMarker) {
			this.centerMarker.setImageDrawable(getLocationArrowDrawable());
			this.currentLocationImage.setImageDrawable(getCurrentLocationDrawable());
			this.centerMarker.setVisibility(View.VISIBLE);
		} else {
			this.centerMarker.setImageDrawable(null);
			this.centerMarker.setVisibility(View.GONE);
			this.currentLocationImage.setImageDrawable(getCurrentLocationDrawable());
		}
	}

	// ---------------------------------------------------------------------------
	// Address refresh
	// ---------------------------------------------------------------------------

	private void refreshAddresses(List list) {
		applyEntrancePoints(list);
		if (this.mapView != null) {
			this.mapView.refreshIfReady();
		}
		// The pin is refreshed only while it is visible.
		if (this.pinView != null && this.pinView.isPinVisible()) {
			this.pinView.refreshFromOrder();
		}
	}

	/**
	 * The city changes only when one matches the address. The order state is reset before the new
	 * departure is cached and the destination is cleared.
	 */
	private void applyAddress(AddressBeforeCreating address) {
		CityInfo city = AppPreferences.getInstance().findCityForAddress(address, true);
		if (city != null) {
			setCityInfo(city);
		}

		OrderManager2.getInstance().resetOrderState();
		OrderManager2.getInstance().setCachedDestinationAddress(null);
		OrderManager2.getInstance().setCachedDepartureAddress(address);

		FeatureFlags.getInstance().setSearchLoading(false);
		onLoadFinished();
		refreshAddressViews();

		if (this.mainMenuView != null) {
			this.mainMenuView.refreshViews();
		}

		if (this.mapView != null) {
			this.mapView.refreshIfReady();
		}

		// Auto-selection is re-enabled before crews are reloaded, so the new departure can select
		// a crew again.
		this.allowAutoSelect = true;
		refreshCrewAvailability();
		subscribeToCrews();
	}

	// ---------------------------------------------------------------------------
	// Entrance points / pending addresses
	// ---------------------------------------------------------------------------

	private void applyEntrancePoints(List list) {
		// There are three paths, and each ends by storing the list, marking addresses as loaded
		// and refreshing the map. First, when pending addresses exist, the active flags are copied
		// from them. Second, when the departure check does not apply, only the nearest-point
		// fallback runs. Otherwise, active points are chosen by the radius around the departure.
		List pendingAddresses = OrderManager2.getInstance().getPendingAddresses();
		AddressBeforeCreating departureAddress = OrderManager2.getInstance().getDepartureAddress();
		EntrancePoint activePoint = null;

		if (!CollectionUtils.isEmpty(pendingAddresses)) {
			if (!CollectionUtils.isEmpty(list)) {
				Iterator iterator = list.iterator();
				while (iterator.hasNext()) {
					EntrancePoint point = (EntrancePoint) iterator.next();
					if (point != null) {
						EntrancePoint pendingPoint = findActivePoint(point);
						// Every point's flag is overwritten, so a point with no active pending
						// match becomes inactive.
						point.setActive(pendingPoint != null && pendingPoint.isActive());
					}
				}
			}

			if (!CollectionUtils.isEmpty(list)) {
				Iterator iterator = list.iterator();
				while (iterator.hasNext()) {
					EntrancePoint point = (EntrancePoint) iterator.next();
					// Only the first active point names the departure address, and that address is
					// then marked as a favorite.
					if (point != null && point.isActive()) {
						activePoint = point;
						break;
					}
				}
				if (activePoint != null) {
					if (departureAddress != null && !TextUtils.isEmpty(activePoint.getName())) {
						departureAddress.setName(activePoint.getName());
						departureAddress.setFavorite(true);
					}
					OrderManager2.getInstance().setDepartureAddress(departureAddress);
				}
			}

			// When no point is active, the point nearest the departure is marked instead. The list
			// returned by markActivePoint replaces the original and is the one stored.
			if (findActiveInList(list) == null) {
				EntrancePoint nearest = findNearestEntrancePoint(departureAddress, list);
				if (nearest != null) {
					list = markActivePoint(list, nearest);
				}
			}

			OrderManager2.getInstance().setPendingAddresses(list);
			OrderManager2.getInstance().setAddressesLoaded(true);
			this.mapView.refreshIfReady();
			return;
		}

		if (this.mapView == null
				|| this.mapView.getAddressSelectionType() != RoutePointFocus.DEPARTURE
				|| !FeatureFlags.getInstance().needsAddressCheck()
				|| CollectionUtils.isEmpty(list)) {
			if (findActiveInList(list) == null) {
				EntrancePoint nearest = findNearestEntrancePoint(departureAddress, list);
				if (nearest != null) {
					list = markActivePoint(list, nearest);
				}
			}
			OrderManager2.getInstance().setPendingAddresses(list);
			OrderManager2.getInstance().setAddressesLoaded(true);
			this.mapView.refreshIfReady();
			return;
		}

		// Each point inside the radius becomes active and gives its name to the departure address,
		// so the last named in-range point wins. In this path the departure is marked as not a
		// favorite.
		if (departureAddress != null && departureAddress.withCoordinates()) {
			for (EntrancePoint point : (List<EntrancePoint>) list) {
				if (point != null) {
					boolean isInRange = GeoUtils.isWithinRadius(
							departureAddress.getLatitude(), departureAddress.getLongitude(),
							point.getLatitude(), point.getLongitude());
					if (isInRange) {
						point.setActive(true);
						if (!TextUtils.isEmpty(point.getName())) {
							departureAddress.setName(point.getName());
						}
						departureAddress.setFavorite(false);
					} else {
						point.setActive(false);
					}
				}
			}
		}

		activePoint = findActiveInList(list);
		if (activePoint == null) {
			EntrancePoint nearest = findNearestEntrancePoint(departureAddress, list);
			if (nearest != null) {
				activePoint = nearest;
				list = markActivePoint(list, nearest);
			}
		}

		// The departure moves to the active point's coordinates only when that point has
		// coordinates of its own.
		if (activePoint != null && departureAddress != null && activePoint.withCoordinates()) {
			departureAddress.setLatitude(activePoint.getLatitude());
			departureAddress.setLongitude(activePoint.getLongitude());
		}

		OrderManager2.getInstance().setDepartureAddress(departureAddress);
		OrderManager2.getInstance().setPendingAddresses(list);
		OrderManager2.getInstance().setAddressesLoaded(true);
		this.mapView.refreshIfReady();
	}

	// ---------------------------------------------------------------------------
	// Main screen
	// ---------------------------------------------------------------------------

	private void updateMainScreen() {
		// With a stale location all panels are hidden. Otherwise the screen shows PRE_SCREEN for
		// an initialized order and NOTHING_SELECTED for one that is not.
		if (isLocationFresh()) {
			if (this.mapView != null) {
				if (OrderManager2.getInstance().isOrderInitialized()) {
					this.mainMenuView.setDisplayingType(FavoriteScreenState.PRE_SCREEN);
				} else {
					this.mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
				}
				this.mapView.refreshIfReady();
			}
		} else {
			hideAllPanels();
		}
	}

	// ---------------------------------------------------------------------------
	// Geocoding from map position
	// ---------------------------------------------------------------------------

	private void requestGeocodeAt(MapGeoPosition position) {
		if (this.mapView == null) return;

		// The flag is set before the delayed chain is built, so it is already in place when
		// setDepartureFromMap runs.
		this.mapView.setCanGeocodeFromCurrentPosition(true);

		TimeUnit unit = TimeUnit.MILLISECONDS;
		// Waits 300 ms and runs setDepartureFromMap, then waits another 300 ms before
		// updateAddressFromMap runs on completion. Errors go to ErrorLogger.
		ri.b_2 completable = ri.b_2.F(300L, unit)
				.E(qj.a_2.b())
				.v(ti.a_2.a())
				.m(() -> setDepartureFromMap(position))
				.j(300L, unit)
				.v(ti.a_2.a());
		xi.a_2 onComplete = () -> updateAddressFromMap(position);
		ErrorLogger logger = ErrorLogger.getInstance();
		ui.b_2 disposable = completable.C(onComplete, error -> logger.log((Throwable) error));

		// The subscription is kept in the shared disposables field instead of a single field, so
		// repeated calls each add their own entry.
		this.disposables.c(disposable);
	}

	// ---------------------------------------------------------------------------
	// Road events
	// ---------------------------------------------------------------------------

	private void showRoadEvent(AnimationSession session) {
		// A missing session or a road event id of -1 shows nothing.
		if (session == null || session.getRoadEventId() == -1L) return;

		List roadEvents = RoadEventsRepository.getInstance().getRoadEvents();
		if (!roadEvents.isEmpty()) {
			// The loop does not stop at the first match, so every event with a matching id opens
			// its own dialog.
			for (RoadEvent event : (List<RoadEvent>) roadEvents) {
				if (event != null && event.getId() == session.getRoadEventId()) {
					RoadEventViewDialog dialog = new RoadEventViewDialog();
					dialog.setRoadEvent(event);
					dialog.showDialog(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
				}
			}
		}
	}

	// ---------------------------------------------------------------------------
	// Bottom panel
	// ---------------------------------------------------------------------------

	private void onManualPinMode(View view) {
		setBottomPanelVisible(false);
		// The panel stays locked until onPinConfirm clears the flag.
		this.isBottomPanelLocked = true;
	}

	private void onOrderButtonClicked(View view) {
		if (isPinEditable()) {
			showOrderScreen();
		} else if (isPinEditable() && this.mainMenuView != null) {
			refreshOrderScreen();
		}
	}

	// ---------------------------------------------------------------------------
	// Crews
	// ---------------------------------------------------------------------------

	private List filterByDistance(List crews, GeoPosition position) {
		// With no usable position, or a null or empty list, the same list instance is returned,
		// not a filtered copy.
		if (position == null || !position.withCoordinates() || crews == null || crews.isEmpty()) {
			return crews;
		}

		double distanceM = FeatureFlags.getInstance().getMinDistance();
		List<SuggestedAddress> filtered = new ArrayList<>();

		for (SuggestedAddress crew : (List<SuggestedAddress>) crews) {
			if (crew != null) {
				if (crew.withCoordinates()) {
					double dist = GeoUtils.calculateDistance(
							position.getLatitude(), position.getLongitude(),
							crew.getLatitude(), crew.getLongitude());
					// The calculateDistance result is multiplied by 1000 before it is compared
					// with getMinDistance(). For example, 0.35 becomes 350, so the crew is kept
					// only if the minimum distance is at least 350. Crews without coordinates are
					// always kept and null entries are dropped.
					if (dist * 1000.0 <= distanceM) {
						filtered.add(crew);
					}
				} else {
					filtered.add(crew);
				}
			}
		}

		return filtered;
	}

	/**
	 * With no selected type, all crews pass through. Matching compares the group id with the
	 * unboxed type id.
	 */
	private List filterCrewsBySelectedType(List crews) {
		CrewType selectedType = getSelectedCrewType();
		if (crews == null || crews.isEmpty() || selectedType == null) {
			return crews;
		}

		List<CrewInfo> filtered = new ArrayList<>();
		for (CrewInfo crew : (List<CrewInfo>) crews) {
			// Unboxing getCrewTypeId() requires the selected type to carry a non-null id.
			if (crew != null && crew.getCrewGroupId() == selectedType.getCrewTypeId().intValue()) {
				filtered.add(crew);
			}
		}
		return filtered;
	}

	private void scheduleDelayedUpdate() {
		// Any earlier callback is cancelled first, so only one tick is pending. The no-argument
		// Handler uses the calling thread's looper.
		cancelPendingCallback();
		this.callbackHandler = new Handler();
		this.callbackRunnable = this::onBecomeDriverTick;
		this.callbackHandler.postDelayed(this.callbackRunnable, 2000L);
	}

	private boolean hasDestinationText() {
		return !TextUtils.isEmpty(ClientInfoRepository.getInstance().getDestinationText());
	}

	// ---------------------------------------------------------------------------
	// Geocode subscription
	// ---------------------------------------------------------------------------

	private void cancelGeocodeSubscription() {
		if (this.addressDisposable != null) {
			this.addressDisposable.f();
			this.addressDisposable = null;
		}
	}

	// ---------------------------------------------------------------------------
	// Pin
	// ---------------------------------------------------------------------------

	private void onPinConfirm(View view) {
		setBottomPanelVisible(false);
		if (OrderManager2.getInstance().isDeliveryFlow()) {
			showDeliveryPanel();
		} else {
			showDefaultPanel();
		}
		// The lock is released only after the matching panel has been shown.
		this.isBottomPanelLocked = false;
	}

	private void resetPin() {
		this.pinView.setGeocodeInProgress(false);
		this.pinView.refreshFromOrder();
		this.pinView.resetTimeAndRefresh();
		this.geocodeHandler = null;
		this.hideRunnable = null;
		this.pinView.refreshFromOrder();
	}

	// ---------------------------------------------------------------------------
	// Guides
	// ---------------------------------------------------------------------------

	private void showGuidesIfNeeded() {
		if (!GuidesState.getInstance().isEnabled()) return;
		if (!GuidesState.getInstance().shouldShow()) return;

		// The lock is on the class, so this block runs for only one instance at a time.
		synchronized (MainActivity.class) {
			if (this.mapView != null) {
				this.mapView.cancelAddressSubscription();
			}
			GuidesActivity.start(this, true, false);
			Analytics.getInstance().logTripEnd();
		}
	}

	// ---------------------------------------------------------------------------
	// Refresh order screen
	// ---------------------------------------------------------------------------

	private void refreshOrderScreen() {
		if (this.mapView != null) {
			OrderManager2.getInstance().clearOrderSelection();
			this.mapView.allowPositionUpdate();
			this.mapView.setCanGeocodeFromMapPosition(false);
			this.mapView.setMarkersDisplayingType(MarkersDisplayingType.MAIN_SCREEN_CREWS);
			this.mapView.setStopEditedNow(false);

			refreshCrewTypesSwitch();

			int addressCount = OrderManager2.getInstance().getUncreatedOrder().getAddressesCount();
			boolean isCreationPending = OrderManager2.getInstance().isOrderCreationPending();
			boolean isCostPending = OrderManager2.getInstance().isCostPending();
			boolean isLoadingSTO = JaldaToOrderManager.getInstance().isActive();

			// A spinner is used instead of a price only while the cost is pending, no special
			// transport order is active, and there is at least one address or creation is pending.
			// For example, a pending cost with zero addresses and no creation shows no spinner.
			this.mainMenuView.setIndeterminateCostState(
					isCostPending && !isLoadingSTO && (addressCount >= 1 || isCreationPending)
			);

			this.mainMenuView.refreshAllPanels();
		}

		if (this.mainMenuView != null
				&& this.mainMenuView.isSelectingAddressStep()) {
			boolean isPinHidden = this.pinView.isHidden();
			if (!isPinHidden) {
				this.pinView.hidePinAnimated(true, this::onPinHidden);
			} else {
				this.mainMenuView.updateMainContainerVisibility();
			}
		}

		if (this.pinView != null) {
			if (!isTimeDisplayed()) {
				this.pinView.setPoint(4);
			} else {
				this.pinView.setNeedToShowTimeInPin(true);
			}
			this.pinView.refreshFromOrder();
		}

		restartPinTimer();
		PinViewAnimations.setVisibleAnimated(this.confirmButton, false, null);

		boolean isEditable = OrderManager2.getInstance().isOrderEditable();
		if (!isEditable) {
			PinViewAnimations.setVisibleAnimated(this.pinView, false, null);
		}

		// An editable order animates the panel in. Otherwise the margin is still applied and the
		// panel is made INVISIBLE, which keeps its layout space, unlike GONE.
		if (OrderManager2.getInstance().isOrderEditable()) {
			PinViewAnimations.setVisibleAnimated(this.bottomPanel2, true, this::animateBottomPanel);
		} else {
			PinViewAnimations.setBottomMargin(this.bottomPanel2, getCrewTypeOffset());
			this.bottomPanel2.setVisibility(View.INVISIBLE);
		}

		updateAvailableCrewsButtonMargin(getCrewTypeOffset());
		refreshMenuState();
		FeatureFlags.getInstance().setMapTouched(false);

		if (isPreScreenAllowed() && !JaldaToOrderManager.getInstance().isActive()) {
			PinViewAnimations.setVisibleAnimated(this.additionalView, true, null);
		}

		if (this.currentCity != null) {
			// The city refresh runs 1000 ms later, and only when a city is known.
			scheduleCityRefresh(1000L);
		}

		if (this.backToPreScreenLayout != null
				&& OrderManager2.getInstance().isOrderInitialized()) {
			// The back-to-pre-screen button is hidden in business mode, during special transport
			// and for the roaming group.
			boolean hideBackButton = CrewTypeRepository.getInstance().isBusinessMode()
					|| JaldaToOrderManager.getInstance().isActive()
					|| CrewTypeRepository.getInstance().isRoamingGroup();

			PinViewAnimations.setVisibleAnimated(
					this.backToPreScreenLayout, !hideBackButton, this::hideCrewPanel
			);
		}
	}

	// ---------------------------------------------------------------------------
	// Pin / visibility
	// ---------------------------------------------------------------------------

	private void showPinIfHidden() {
		if (this.pinView != null
				&& this.pinView.isHidden()
				&& (isPinEditable() || isJaldaToShown())) {
			refreshMenuState();
			this.pinView.refreshFromOrder();
			// resetPin runs once the show animation has finished.
			this.pinView.showPinAnimated(this::resetPin);
		}
	}

	// ---------------------------------------------------------------------------
	// Route / bonuses panel
	// ---------------------------------------------------------------------------

	private void refreshRouteAndBonuses() {
		refreshCrewAvailability();

		// autoModeDisabled is cleared before the switch is refreshed. If the switch is shown again
		// it sets the flag back to true.
		if (!RouteManager.getInstance().hasRoute()) {
			this.autoModeDisabled = false;
			updateCrewTypesSwitch();
		}

		updateCrewTypesSwitch();
		updateBonusesPanel();
	}

	// ---------------------------------------------------------------------------
	// Reset state / navigation
	// ---------------------------------------------------------------------------

	private void resetState() {
		if (this.mainMenuView != null) {
			this.mainMenuView.setDisplayingType(FavoriteScreenState.NOTHING_SELECTED);
		}
		if (this.mapView != null) {
			RoutePointFocus focus = RoutePointFocus.DEPARTURE;
			this.mapView.setAddressTypeToSelectByMoving(focus);
			this.mapView.moveToOrderAddress(focus);
		}
		if (this.pinView != null) {
			this.pinView.setPoint(0);
		}
	}

	// ---------------------------------------------------------------------------
	// Bonuses panel
	// ---------------------------------------------------------------------------

	private void updateBonusesPanel() {
		if (this.bonusesLayout == null) return;

		ClientInfo clientInfo = ClientInfoRepository.getInstance().getClientInfo();

		if (!isBonusAvailable2()) {
			PinViewAnimations.setVisibleAnimated(this.bonusesLayout, false, null);
			return;
		}

		PinViewAnimations.setVisibleAnimated(this.bonusesLayout, true, null);

		View clickableLayer = this.bonusesLayout.findViewById(com.zenrenix.taxophone.R.id.bonuses_clickable);
		TaxophoneSwitchView checkboxSwitch = this.bonusesLayout.findViewById(com.zenrenix.taxophone.R.id.taxophone_checkbox_switch);
		View backgroundView = this.bonusesLayout.findViewById(com.zenrenix.taxophone.R.id.bonuses_back);
		// Without client info the formatted amount falls back to 0.0.
		double bonusValue = clientInfo != null ? clientInfo.getBonusValue() : 0.0;

		TextView titleView = this.bonusesLayout.findViewById(com.zenrenix.taxophone.R.id.bonuses_title);

		// setFirstBaselineToTopHeight exists only from API 28 (P).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			titleView.setFirstBaselineToTopHeight(0);
		}

		clickableLayer.setOnClickListener(this::onBonusesClicked);

		PaymentManager paymentManager = PaymentManager.getInstance();

		// Bonuses cannot be toggled when the remaining limit exceeds the balance or there is no balance
		boolean isSwitchLocked = clientInfo != null && clientInfo.useBonusLeft()
				&& clientInfo.getBonusLeft() > clientInfo.getBonusValue()
				|| clientInfo != null && clientInfo.getBonusValue() <= 0.0;

		// && binds tighter than ||. The switch is locked when useBonusLeft is set and bonusLeft
		// exceeds bonusValue (for example, 150 against 100), or when bonusValue is 0 or less. Both
		// clauses require clientInfo, so it is non-null inside this branch.
		if (isSwitchLocked) {
			checkboxSwitch.setEnabled(false);
			checkboxSwitch.setClickable(false);
			backgroundView.setEnabled(false);
			backgroundView.setClickable(false);
			updateBonusIcon(false);
			// The listener is removed so a locked switch cannot reach onBonusSwitchChanged.
			checkboxSwitch.setOnCheckedChangeListener(null);

			if (clientInfo.isTaxophoneCanViewBalance()) {
				String text = String.format(paymentManager.getCashbackBonus(), bonusValue);
				titleView.setText(text);
				titleView.setVisibility(View.VISIBLE);
			} else {
				titleView.setText(null);
				titleView.setVisibility(View.GONE);
			}

			updateBonusesConstraints(true);
		} else {

			checkboxSwitch.setEnabled(true);
			checkboxSwitch.setClickable(true);
			backgroundView.setEnabled(true);
			backgroundView.setClickable(true);
			updateBonusIcon(true);

			if (clientInfo != null && clientInfo.isTaxophoneCanViewBalance()) {
				String text = String.format(paymentManager.getCashbackBonus(), bonusValue);
				titleView.setText(text);
				titleView.setVisibility(View.VISIBLE);
			} else {
				titleView.setText(null);
				titleView.setVisibility(View.GONE);
			}

			boolean isBonusPayment = hasBonusPayment();

			checkboxSwitch.setChecked(isBonusPayment);
			checkboxSwitch.setOnCheckedChangeListener((isChecked) ->
					onBonusSwitchChanged(paymentManager, isChecked));

			updateBonusesConstraints(false);
		}
	}

	// ---------------------------------------------------------------------------
	// Crew types switch
	// ---------------------------------------------------------------------------

	private void updateCrewTypesSwitch() {
		// Without a phone the switch stays hidden and autoModeDisabled is left untouched.
		if (!AuthManager.getInstance().hasPhone()) {
			this.crewTypesSwitch.setVisibility(View.GONE);
			return;
		}

		CrewTypeRepository repository = CrewTypeRepository.getInstance();
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getClientInfo();

		// Special types count only when the bundles history can be shown.
		int specTypeCount = repository.hasSpecialTypes() ? 1 : 0;
		if (specTypeCount == 1 && !canShowBundlesHistory()) {
			specTypeCount = 0;
		}

		boolean hasBusTypes = clientInfo != null && clientInfo.isUseRouteTransport();
		boolean hasUsualTypes = hasSelectableCrewTypes();

		// When there are neither special nor usual types, usual is forced on so that route
		// transport alone still makes two choices.
		if (specTypeCount == 0 && !hasUsualTypes) {
			hasUsualTypes = true;
		}

		int totalTypes = specTypeCount + (hasBusTypes ? 1 : 0) + (hasUsualTypes ? 1 : 0);

		// The switch appears only with at least two categories. For example, special plus usual
		// gives 2 and is shown, while usual alone gives 1 and is hidden.
		if (totalTypes < 2) {
			this.crewTypesSwitch.setVisibility(View.GONE);
			return;
		}

		this.crewTypesSwitch.setSelection(getCrewTypesSwitchMode());
		this.crewTypesSwitch.setShowSpec(specTypeCount != 0);
		this.crewTypesSwitch.setShowBus(hasBusTypes);
		this.crewTypesSwitch.setShowUsual(hasUsualTypes);
		this.crewTypesSwitch.setVisibility(View.VISIBLE);
		this.crewTypesSwitch.refreshViews();
		// Showing the switch turns automatic crew-type mode off. refreshRouteAndBonuses turns it
		// back on when there is no route.
		this.autoModeDisabled = true;
	}

	// ---------------------------------------------------------------------------
	// Crew filtering
	// ---------------------------------------------------------------------------

	private List filterCrewsByType(List crews) {
		ListCrewTypes listCrewTypes = CrewTypeRepository.getInstance().getListCrewTypes();
		List crewTypes = listCrewTypes != null ? listCrewTypes.getCrewTypes() : null;

		// With no crews or no known crew types, the input is returned unchanged.
		if (CollectionUtils.isEmpty(crews) || CollectionUtils.isEmpty(crewTypes)) {
			return crews;
		}

		List<CrewInfo> filtered = new ArrayList<>();
		boolean isSpecialOrder = isBonusAvailable();

		for (CrewInfo crew : (List<CrewInfo>) crews) {
			if (crew == null) continue;

			// When isBonusAvailable() is true, only crews whose group maps to a special transport
			// type are kept. Otherwise only normal types are kept. Crews with an unknown group are
			// dropped in both cases.
			if (isSpecialOrder) {
				CrewType crewType = JaldaToTypes.findTypeByGroupId(crew.getCrewGroupId());
				if (crewType != null && crewType.isJaldaTo()) {
					filtered.add(crew);
				}
			} else {
				CrewType crewType = CrewTypeRepository.getInstance().findCrewType(crew.getCrewGroupId());
				if (crewType != null && crewType.isNormalType()) {
					filtered.add(crew);
				}
			}
		}

		return filtered;
	}

	// ---------------------------------------------------------------------------
	// Errors
	// ---------------------------------------------------------------------------

	private static void logError(Throwable e) {
		ErrorLogger.getInstance().log(e);
	}

	/**
	 * Clears the cached destination and the search loading flag, then logs the error.
	 */
	private static void resetAndLogError(Throwable e) {
		OrderManager2.getInstance().setCachedDestinationAddress(null);
		FeatureFlags.getInstance().setSearchLoading(false);
		ErrorLogger.getInstance().log(e);
		FeatureFlags.getInstance().setSearchLoading(false);
	}
}
