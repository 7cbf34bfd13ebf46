package com.zenrenix.taxophone.view.view.map.maps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.DateUtils;
import com.zenrenix.taxophone.utils.NumberUtils;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.ThemeUtils;
import com.zenrenix.taxophone.view.view.MarkerCustomViewLayout;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import crews.CrewRepository;
import app.favorite.inject.AddressCreatedCallback;
import app.geo.FeatureFlags;
import geo.LocationCalculator;
import logging.ErrorLogger;
import app.favorite.model.CrewSortOrder;
import mapmodels.InitiatingState;
import mapmodels.MapMarker;
import app.favorite.model.MapRouteDescriptor;
import app.favorite.model.MarkersDisplayingType;
import app.favorite.model.RoutePointFocus;
import mapsettings.GpsSettings;
import app.theme.DirectionProvider;
import app.order.OrderFacade;
import rating.AppRatingManager;
import routes.RouteManager;
import app.melmeza.JaldaToOrderManager;
import time.TimeProvider;
import ui.b_2;

public abstract class MapView2 extends OverScrollBaseView {
		/**
		 * Map padding
		 */
		public static final int LONG_MAP_PADDING_PX = (int) TaxophoneApplication.instance().getResources()
			.getDimension(R.dimen.long_map_padding);
		
		/**
		 * Pin top margin
		 */
		private int pinTopMargin;
		
		protected MapMode mode;
		
		protected boolean addressSelectionActive;
		
		/**
		 * Whether the user touched the map
		 */
		private boolean touchedByUser;
		
		/**
		 * Padding from bottom
		 */
		protected int bottomPadding;
		
		protected MapRouteDescriptor routeTrack;
		
		protected MapRouteDescriptor crewTrack;
		
		protected MapRouteDescriptor mapController;
		
		protected LatLng lastCenter;
		private boolean firstLoad = true;
		
		protected MapGeoPosition mapInitialPosition = new MapGeoPosition();
		
		/**
		 * Map type
		 */
		protected GpsSettings.MapProviderType mapType;
		
		protected boolean followingEnabled;
		
		private AddressCreatedCallback favoriteEditListener;
		
		/**
		 * State of initiating view
		 */
		protected InitiatingState initiatingState = InitiatingState.FIRST_INITIATING;
		
		protected MapListener listener;
		
		private boolean mapReady;
		private boolean isEnabled = true;
		
		private boolean stopEditedNow;
		
		private UpdatedOrder updatedOrder;
		
		private RoutePointFocus addressRole;
		
		protected boolean needCheckAllPointVisible = true;
		
		private JaldaToOrder2 createdSpecialOrder;
		
		/**
		 * Callbacks executor
		 */
		protected Handler handler2;
		protected b_2 pinAnimation;
		
		protected b_2 crewAnimation;
		private CrewSortOrder crewSortOrder;
		private boolean needsUpdate;
		private boolean blocked;
		protected b_2 mapOverlay;
		private int trackBackgroundColor;
		protected MarkersDisplayingType activeState;
		private boolean clearOnNextDraw = true;
		protected boolean active = true;
		protected final int fixedValue;
		
		/**
		 * Gesture info
		 */
		protected MotionEvent touchEvent;
		
		protected Runnable delayedRunnable;
		protected MarkersDisplayingType previousMarkersDisplayingType;
		protected boolean canGeocodeFromCurrentPosition;
		protected boolean canGeocodeFromMapPosition;
		
		protected MarkerCustomViewLayout createMarkerView(
			MapMarker mapMarker,
			boolean shouldScaleImages) {
			MarkerCustomViewLayout markerView = new MarkerCustomViewLayout(
				this.getContext()
			);
			markerView.setRootViewLayoutResource(
				mapMarker.getLayoutResource()
			);
			if (shouldScaleImages) {
				List imageViews = mapMarker.getImageViews();
				// With scaling on, a null or empty image list never reaches setImageViewDrawable.
				// Without scaling the list is passed through unchanged.
				if ((imageViews != null) && !imageViews.isEmpty()) {
					Iterator iterator = imageViews.iterator();
					while(iterator.hasNext()) {
						ImageView imageView = (ImageView)iterator.next();
						if (imageView != null) {
							// Positive ids and the ids -100 and -103 are scaled to 65%, and -101
							// to 50%. Other ids keep their size.
							if (mapMarker.getMarkerId() > 0) {
								imageView.setScaleX(0.65F);
								imageView.setScaleY(0.65F);
								continue;
							}
							if (mapMarker.getMarkerId() == -100) {
								imageView.setScaleX(0.65F);
								imageView.setScaleY(0.65F);
								continue;
							}
							if (mapMarker.getMarkerId() == -103) {
								imageView.setScaleX(0.65F);
								imageView.setScaleY(0.65F);
								continue;
							}
							if (mapMarker.getMarkerId() == -101) {
								imageView.setScaleX(0.5F);
								imageView.setScaleY(0.5F);
							}
						}
					}
					markerView.setImageViewDrawable(imageViews);
				}
			} else {
				markerView.setImageViewDrawable(
					mapMarker.getImageViews()
				);
			}
			markerView.inflateCustomView();
			markerView.refreshIfReady();
			return markerView;
		}
		
		protected boolean isCustomMarker(MapMarker mapMarker) {
			if (mapMarker == null) {
				return false;
			} else {
				// getMarkerId is boxed here, and a null id counts as not custom instead of failing
				// on unboxing.
				Integer markerId = mapMarker.getMarkerId();
				return markerId == null ? false : markerId == -114;
			}
		}
		
		/**
		 * Recursively inserts a midpoint between two neighbouring points
		 * until the track has at least 50 points
		 */
		protected MapGeoPosition[] addMidpoints(
			MapGeoPosition[] source) {
			// Pads the track by recursion, one point per call, until it holds 50 entries. Null
			// input, or fewer than two or at least 50 positions, is returned as is. For example, 2
			// points become 50 after 48 nested calls, each building a new array one longer than
			// the last.
			if ((source != null) && (source.length > 1) && (source.length < 50)) {
				int randomIndex = NumberUtils.randomInt(1, source.length - 1 );
				MapGeoPosition[] destination = new MapGeoPosition[source.length + 1];
				MapGeoPosition mid = null;
				boolean midpointUsed = false;
				// With exactly two points the only pair is 0 and 1, so the random index is not
				// used. The midpoint goes in at index 1.
				if (source.length == 2) {
					MapGeoPosition start = source[0];
					MapGeoPosition end = source[1];
					boolean startValid = (start != null) && start.withCoordinates();
					boolean endValid = (end != null) && end.withCoordinates();
					// If either end is null or lacks coordinates, mid stays null. A null entry is
					// still inserted, so the length grows by one and the recursion still ends at
					// 50.
					if (startValid && endValid) {
						mid = LocationCalculator.getMidpoint(
							start.getLatitude(),
							start.getLongitude(),
							end.getLatitude(),
							end.getLongitude()
						);
					}
				} else if ((randomIndex + 1) < (source.length - 1)) {
					MapGeoPosition start = source[randomIndex];
					MapGeoPosition end = source[randomIndex + 1];
					boolean startValid = (start != null) && start.withCoordinates();
					boolean endValid = (end != null) && end.withCoordinates();
					if (startValid && endValid) {
						mid = LocationCalculator.getMidpoint(
							start.getLatitude(),
							start.getLongitude(),
							end.getLatitude(),
							end.getLongitude()
						);
					}
					midpointUsed = true;
				} else {
					MapGeoPosition start = source[randomIndex];
					MapGeoPosition end = source[randomIndex - 1];
					boolean startValid = (start != null) && start.withCoordinates();
					boolean endValid = (end != null) && end.withCoordinates();
					if (startValid && endValid) {
						mid = LocationCalculator.getMidpoint(
							start.getLatitude(),
							start.getLongitude(),
							end.getLatitude(),
							end.getLongitude()
						);
					}
				}
				// Arrays.asList is fixed-size, so the copy goes into an ArrayList that accepts the
				// insert.
				List<MapGeoPosition> extra = new ArrayList<>(Arrays.asList(source));
				if (source.length == 2) {
					extra.add(1, mid);
				} else if (midpointUsed) {
					extra.add(randomIndex + 1, mid);
				} else {
					// Places the midpoint between randomIndex - 1 and randomIndex, the pair it was
					// computed from.
					extra.add(randomIndex, mid);
				}
				// destination is exactly one longer than source, matching the list after one
				// insert, so toArray fills it without reallocating.
				extra.toArray(destination);
				return addMidpoints(destination);
			} else {
				return source;
			}
		}
		
		protected abstract boolean canUpdateTrack();
		
		/**
		 * @return which type of place selection active
		 */
		public RoutePointFocus getAddressSelectionType() {
			return this.addressRole;
		}
		
		/**
		 * @return track color depending of theme
		 */
		protected int getAnimTrackBackgroundColor() {
			// Zero doubles as "not yet computed". The colour is cached after the first call, so a
			// later theme change is not picked up.
			if (this.trackBackgroundColor == 0) {
				int colorRes = ThemeUtils.isDarkTheme()
					? R.color.route_color_dark
					: R.color.route_color;
				this.trackBackgroundColor = d0.a_2.k(
					this.getResources().getColor(colorRes),
					90
				);
			}
			return this.trackBackgroundColor;
		}
		
		/**
		 * @return position of the crew suggested for the active order
		 */
		protected MapGeoPosition getAssignedCrewPosition() {
			OrderFacade instance = OrderFacade.getInstance();
			CreatedOrder activeOrder = instance.getActiveOrder();
			if (activeOrder == null) {
				return null;
			} else {
				CrewInfo crew = activeOrder.getSuggestedCrew();
				if (crew == null) {
					return null;
				} else if (!crew.withCoordinates()) {
					return null;
				} else {
					MapGeoPosition mapGeoPosition = new MapGeoPosition(
						crew.getLatitude(),
						crew.getLongitude()
					);
					return mapGeoPosition;
				}
			}
		}
		
		public JaldaToOrder2 getCreatedSpecialOrder() {
			return this.createdSpecialOrder;
		}
		
		/**
		 * @return current zoom value
		 */
		public abstract float getCurrentZoom();
		
		/**
		 * @return current user position on map
		 */
		public abstract MapGeoPosition getCurrentPosition();
		
		/**
		 * @return current map zoom
		 */
		public abstract float getCurrentMapZoom();
		
		protected abstract LatLng getMapCurrentPoint();
		
		/**
		 * @return type of current map view
		 */
		public GpsSettings.MapProviderType getMapType() {
			return this.mapType;
		}
		
		/**
		 * @return type of markers
		 */
		public MarkersDisplayingType getMarkersDisplayingType() {
			return this.activeState;
		}
		
		/**
		 * @return position of pin
		 */
		protected abstract MapGeoPosition getPinPosition();
		
		protected int getPinViewTopMarginPx() {
			Resources resources = this.getResources();
			// mode must be set before this is called, since ordinal() is invoked on it.
			this.mode.ordinal();
			// Each dimension is rounded on its own, e.g. 40.4 and 47.6 give 40 + 48 = 88 px.
			int topMargin = Math.round(
				resources.getDimension(
					R.dimen.pre_screen_position_pin_top_margin
				)
			);
			int pinHeight = Math.round(
				resources.getDimension(
					R.dimen.pin_approximate_height
				)
			);
			return topMargin + pinHeight;
		}
		
		protected Bitmap getSelectionBitmap() {
			Drawable tintedDrawable = BitmapUtils.getTintedDrawable(
				this.getContext(),
				R.drawable.ic_selected_crew_background,
				R.color.accent
			);
			return tintedDrawable != null ? BitmapUtils.toBitmap(tintedDrawable) : null;
		}
		
		/**
		 * @return middle point between two touching fingers
		 */
		protected Point getTouchEventMiddlePoint() {
			MotionEvent touchEvent = this.touchEvent;
			// Only a gesture with exactly two pointers has a middle point. Any other count returns
			// null.
			if ((touchEvent != null) && (touchEvent.getPointerCount() == 2)) {
				Point first = new Point();
				Point second = new Point();
				Point middle = new Point();
				try {
					first.x = (int) touchEvent.getX(touchEvent.getPointerId(0));
					first.y = (int) touchEvent.getY(touchEvent.getPointerId(0));
					second.x = (int) touchEvent.getX(touchEvent.getPointerId(1));
					second.y = (int) touchEvent.getY(touchEvent.getPointerId(1));
					// Integer division rounds toward zero, e.g. x values 100 and 301 give 200.
					middle.x = (first.x + second.x) / 2;
					middle.y = (first.y + second.y) / 2;
					return middle;
				} catch (IllegalArgumentException e) {
					return null;
				}
			} else {
				return null;
			}
		}
		
		public UpdatedOrder getUpdatedOrderWorkCopy() {
			return this.updatedOrder;
		}
		
		protected void cancelCrewAnimation() {
			// The reference is cleared only when j() returns false. Otherwise the field keeps its
			// animation.
			if (this.crewAnimation != null && !this.crewAnimation.j()) {
				this.crewAnimation.f();
				this.crewAnimation = null;
			}
		}
		
		public boolean isCurrentMapType() {
			GpsSettings instance = GpsSettings.getInstance();
			GpsSettings.MapProviderType mapProviderType = instance.getMapProviderType();
			GpsSettings.MapProviderType mapType = this.getMapType();
			return mapProviderType == mapType;
		}
		
		/**
		 * Refresh map on the screen
		 */
		public void refreshMap() {
			this.reloadMap();
		}
		
		protected void cancelDelayedUpdate() {
			// Does nothing unless both fields are set. Clearing them afterwards makes a repeat
			// call a no-op.
			if ((this.handler2 != null) && (this.delayedRunnable != null)) {
				this.handler2.removeCallbacks(this.delayedRunnable);
				this.handler2 = null;
				this.delayedRunnable = null;
			}
		}
		
		/**
		 * The Handler created here is not stored, so cancelDelayedUpdate cannot remove this
		 * callback. It always runs after 500 ms. new Handler() needs a Looper on the calling
		 * thread.
		 */
		protected void scheduleDelayedUpdate() {
			new Handler().postDelayed(() -> {
				this.onDelayedUpdate();
			}, 500L);
		}
		
		protected void cancelPinAnimation() {
			// Cancels without the j() check that cancelCrewAnimation makes.
			if (this.pinAnimation != null) {
				pinAnimation.f();
				this.pinAnimation = null;
			}
		}
		
		protected boolean isTrackInDepartureArea(MapGeoPosition[] geoPositions) {
			// Fewer than two positions give no start and end to compare, so the result is false.
			if ((geoPositions != null) && (geoPositions.length > 1)) {
				// On the main crews screen every track of two or more points counts as in the
				// departure area.
				if (this.activeState == MarkersDisplayingType.MAIN_SCREEN_CREWS) {
					return true;
				} else {
					OrderFacade instance = OrderFacade.getInstance();
					CreatedOrder createdOrder = instance.getActiveOrder();
					// An active order takes precedence. If it exists but its departure lacks
					// coordinates, the result is false and the uncreated order is not consulted.
					if (createdOrder != null) {
						AddressAfterCreating departureAddress = createdOrder.getDepartureAddress();
						if ((departureAddress != null) && departureAddress.withCoordinates()) {
							MapGeoPosition start = geoPositions[0];
							MapGeoPosition end = geoPositions[geoPositions.length - 1];
							return this.isCloserToAddress(departureAddress, start, end);
						}
					}
					else {
						UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
						if (uncreatedOrder != null) {
							AddressBeforeCreating departure = uncreatedOrder.getDepartureAddress();
							if ((departure != null) && departure.withCoordinates()) {
								MapGeoPosition start = geoPositions[0];
								MapGeoPosition end = geoPositions[geoPositions.length - 1];
								return this.isCloserToAddress(departure, start, end);
							}
						}
					}
				}
			}
			return false;
		}
		
		public abstract void onRouteChanged();
		
		/**
		 * Stores both the runnable and its handler so cancelDelayedUpdate can remove the call
		 * within its 1500 ms delay. A second call replaces the stored pair, and the earlier post
		 * can then no longer be cancelled.
		 */
		protected void scheduleInitialUpdate() {
			this.delayedRunnable = () -> this.clearTrackFlag();
			this.handler2 = new Handler();
			this.handler2.postDelayed(this.delayedRunnable, 1500L);
		}
		
		public abstract void onCameraStopped();
		
		@Override
		public void refreshIfReady() {
			// Does nothing until markMapReady has been called and the view is in crew map mode.
			if (this.isCrewMapMode() && this.mapReady) {
				if (this.activeState != null) {
					ErrorLogger.getInstance().logMessage(
						"MapViewBase",
						this.activeState.toString()
					);
				}
				this.updateForScreen();
				this.updateMapState();
			}
		}
		
		/**
		 * @return true if crew marker is chosen for current user order
		 */
		protected boolean isAssignedCrewMarker(MapMarker marker) {
			OrderFacade instance = OrderFacade.getInstance();
			CreatedOrder activeOrder = instance.getActiveOrder();
			if (activeOrder == null) {
				return false;
			} else {
				CrewInfo crew = activeOrder.getAssignedCrew();
				if (crew == null) {
					return false;
				}
				return (marker != null) && (marker.getMarkerId() == crew.getId());
			}
		}
		
		protected abstract void onTrackRefreshed();
		
		/**
		 * @return true if the adjusted current time lies between the given dates
		 */
		protected boolean isWithinWorkingHours(Date from, Date to) {
			// Compares the time from TimeProvider, not the raw device clock.
			Date adjusted = TimeProvider.getInstance().adjust(new Date());
			return DateUtils.isBetween(adjusted, from, to);
		}
		
		/**
		 * @return true if crew with given id is chosen for current user order
		 */
		protected boolean isAssignedCrewId(int crewId) {
			OrderFacade orderFacade = OrderFacade.getInstance();
			CreatedOrder createdOrder = orderFacade.getActiveOrder();
			if (createdOrder != null) {
				// Falls back to the last selected crew when none is assigned yet.
				// isAssignedCrewMarker has no such fallback.
				CrewInfo assignedCrew = createdOrder.getAssignedCrew();
				if (assignedCrew == null) {
					assignedCrew = OrderFacade.getInstance().getLastSelectedCrew();
				}
				return (assignedCrew != null) && (assignedCrew.getId() == crewId);
			}
			return false;
		}
		
		@Override
		protected void onDetachedFromWindow() {
			// Route updates are cancelled before the base class detaches.
			this.cancelRouteUpdates();
			super.onDetachedFromWindow();
		}
		
		@Override
		protected void onLayout(boolean b,
			int left,
			int top,
			int right,
			int bottom) {
			super.onLayout(b, left, top, right, bottom);
			// Runs once. The state moves past FIRST_INITIATING after the first layout whether or
			// not updateMapState was called.
			if (this.initiatingState.equals(
				InitiatingState.FIRST_INITIATING)) {
				AppRatingManager instance = AppRatingManager.getInstance();
				boolean isRated = instance
					.isRated();
				if (false == isRated) {
					this.updateMapState();
				}
				this.initiatingState = InitiatingState.AFTER_FIRST_INITIATING;
			}
		}
		
		/**
		 * @return true if a stop is being edited now
		 */
		public boolean isStopEdited() {
			return this.stopEditedNow;
		}
		
		/**
		 * Activates position update
		 */
		public void allowPositionUpdate() {
			active = true;
		}

		protected boolean isTouchedByUserActive() {
			return (touchedByUser && RouteManager.getInstance().hasActiveRoute());
		}
		
		public abstract void onZoomChanged();
		
		protected boolean isSameMarker(MapMarker first, MapMarker second) {
			if ((first != null) && (second != null)) {
				if (first.getKind() != second.getKind()) {
					return false;
				}
				if (first.getIndex() != second.getIndex()) {
					return false;
				}
				LatLng firstPosition = first.getPosition();
				LatLng secondPosition = second.getPosition();
				if ((firstPosition != null) && (secondPosition != null)) {
					// Double.compare is exact, so 0.0 and -0.0 differ, while NaN matches NaN.
					// Markers without a position never match, even against themselves.
					int latitudeComparison = Double.compare(
						firstPosition.latitude,
						secondPosition.latitude
					);
					if (latitudeComparison != 0) {
						return false;
					}
					int longitudeComparison = Double.compare(firstPosition.longitude, secondPosition.longitude);
					return longitudeComparison == 0;
				}
				return false;
			}
			return false;
		}
		
		/**
		 * Allows to know the map already loaded
		 */
		public void markMapReady() {
			this.mapReady = true;
		}
		
		/**
		 * Sets what is the selection
		 */
		public void setAddressTypeToSelectByMoving(
			RoutePointFocus addressRole) {
			this.addressRole = addressRole;
		}
		
		/**
		 * Balances the positions of the given order track
		 */
		protected void setBalancedOrderTrack(MapRouteDescriptor trackDescriptor) {
			// Order matters: nulls are removed, the track is padded with midpoints, then
			// clustered. Null descriptors are ignored.
			if (trackDescriptor != null) {
				MapGeoPosition[] positions = trackDescriptor.getPositions();
				MapGeoPosition[] withoutNulls = this.removeNullPositions(positions);
				MapGeoPosition[] withMidpoints = this.addMidpoints(withoutNulls);
				MapGeoPosition[] clusteredPositions = this.clusterPositions(withMidpoints);
				if ((withMidpoints != null)
					&& (clusteredPositions != null)
					&& (withMidpoints.length != clusteredPositions.length)) {
					trackDescriptor.setPositions(clusteredPositions);
				}
				// Always overwrites the positions with the prepared clustered array, whether or
				// not the length check above matched.
				MapGeoPosition[] finalPositions = this.prepareTrackPositions(clusteredPositions);
				trackDescriptor.setPositions(finalPositions);
				System.gc();
			}
		}
		
		/**
		 * Balances a track by removing null positions, adding midpoints,
		 * adding the assigned crew position and clustering.
		 */
		protected void setBalancedTrack(MapRouteDescriptor trackDescriptor) {
			// Unlike setBalancedOrderTrack, this dereferences trackDescriptor at once, so callers
			// must pass a non-null descriptor.
			MapGeoPosition[] positions = trackDescriptor.getPositions();
			MapGeoPosition[] withoutNulls = this.removeNullPositions(positions);
			MapGeoPosition[] withMidpoints = this.addMidpoints(withoutNulls);
			MapGeoPosition assignedCrewPosition = null;
			if (this.shouldIgnoreCrewPosition()) {
				assignedCrewPosition = null;
			}
			else {
				assignedCrewPosition = this.getAssignedCrewPosition();
			}
			// When a crew position is available it is prepended before clustering.
			// shouldIgnoreCrewPosition suppresses it.
			if (assignedCrewPosition != null) {
				MapGeoPosition[] withCrewPosition = this.prependPosition(withMidpoints, assignedCrewPosition);
				// The descriptor is rewritten only when crewTrack has no source and clustering
				// changed the length. In every other case its positions stay as they were before
				// this call.
				if ((this.crewTrack == null) || (this.crewTrack.getTrackSource() == null)) {
					MapGeoPosition[] clustered = this.clusterPositions(withCrewPosition);
					if ((withCrewPosition != null) && (clustered != null) && (withCrewPosition.length != clustered.length)) {
						trackDescriptor.setPositions(this.prepareTrackPositions(clustered));
					}
				}
			}
			else if ((this.crewTrack == null) || (this.crewTrack.getTrackSource() == null)) {
				MapGeoPosition[] clustered = this.clusterPositions(withMidpoints);
				if ((withMidpoints != null) && (clustered != null) && (withMidpoints.length != clustered.length)) {
					trackDescriptor.setPositions(this.prepareTrackPositions(clustered));
				}
			}
			System.gc();
		}
		
		/**
		 * Sets the padding from the bottom edge of the map, ignoring values
		 * above three quarters of the screen height
		 */
		public void setBottomPadding(int value) {
			// Values above 75% of the screen height are ignored and the previous padding stays.
			// For example, on a 1920 px screen the limit is 1440, so 1500 is dropped.
			float halfScreen = ScreenUtils.getScreenHeight() * 0.75F;
			if (value <= halfScreen) {
				this.bottomPadding = value;
			}
		}
		
		public void setCanGeocodeFromCurrentPosition(
			boolean value) {
			this.canGeocodeFromCurrentPosition = value;
		}
		
		public void setCanGeocodeFromMapPosition(
			boolean value) {
			this.canGeocodeFromMapPosition = value;
		}
		
		public void setCreatedSpecialOrder(JaldaToOrder2 order) {
			this.createdSpecialOrder = order;
		}
		
		public void setDisplayType(MapMode value) {
			this.mode = value;
		}
		
		public void setFavoriteEditListener(AddressCreatedCallback listener) {
			this.favoriteEditListener = listener;
		}
		
		/**
		 * Assigned when parent wants to listen this view's actions
		 */
		public void setListener(MapListener listener) {
			this.listener = listener;
		}
		
		public void setLockZoomAnimation(boolean visited) {
			this.firstLoad = visited;
		}
		
		public void setMapInitialPosition(MapGeoPosition value) {
			this.mapInitialPosition = value;
		}
		
		public void setMapType(GpsSettings.MapProviderType type) {
			this.mapType = type;
		}

		public void setMapVisible(boolean following) {
			followingEnabled = following;
		}

		/**
		 * Changes markers displaying, remembering the previous type
		 */
		public void setMarkersDisplayingType(MarkersDisplayingType type) {
			// The previous type is overwritten on every call, even when the type does not change.
			this.previousMarkersDisplayingType = this.activeState;
			this.activeState = type;
		}
		
		public void setNeedCheckAllPointVisible(boolean value) {
			this.needCheckAllPointVisible = value;
		}
		
		/**
		 * Sets whether we should animate the camera after geocoding the address
		 */
		public void setNeedToAnimateAfterGeocoding(boolean value) {
			this.isEnabled = value;
		}
		
		/**
		 * Sets flag that crews update is required
		 */
		public void setNeedToUpdateCrews(boolean update) {
			this.clearOnNextDraw = update;
		}

		/**
		 * Set pin's top margin
		 */
		public void setPinTopMargin(int marginPx) {
			this.pinTopMargin = marginPx;
		}
		
		/**
		 * Sets which list tab user selected
		 */
		public void setSelectedListTab(CrewSortOrder crewSortOrder) {
			this.crewSortOrder = crewSortOrder;
		}
		
		/**
		 * Says if address move should correct coordinates
		 */
		public void setShouldUseCoordinatesCorrection(boolean value) {
			this.addressSelectionActive = value;
		}
		
		public void setShouldUseGeocoding(boolean value) {
			this.needsUpdate = value;
		}
		
		/**
		 * Is Stop Address Edition Mode active
		 */
		public void setStopEditedNow(boolean value) {
			this.stopEditedNow = value;
		}
		
		public void setTouchedByUser(boolean value) {
			this.touchedByUser = value;
		}
		
		public void setUpdatedOrderWorkCopy(UpdatedOrder value) {
			this.updatedOrder = value;
		}
		
		public void setUserInteracted(boolean isBlocked) {
			this.blocked = isBlocked;
		}
		
		/**
		 * Sets new map zoom value
		 */
		public abstract void setZoom(float value);
		
		/**
		 * Moves the map position to the point
		 */
		public abstract void moveCameraTo(MapGeoPosition position, boolean animate);
		
		public void updateMapMarkers(Location location) {
			boolean jaldaToActive = JaldaToOrderManager.getInstance().isActive();
			List crews = null;
			// While a special transport order is active, no crew markers are built.
			if (!jaldaToActive) {
				CrewRepository crewRepository = CrewRepository.getInstance();
				crews = crewRepository.getCrews();
			}
			List markers;
			if ((crews != null) && !crews.isEmpty()) {
				OrderFacade orderFacade = OrderFacade.getInstance();
				UncreatedOrder uncreatedOrder = orderFacade.getUncreatedOrder();
				// Expects getUncreatedOrder to be non-null whenever crews are present. The same
				// holds in the zoom branch below.
				CrewInfo selectedCrew = uncreatedOrder.getSelectedCrew();
				boolean selectedCrewMode = OrderFacade.getInstance().isSelectedCrewMode();
				markers = DirectionProvider.createCrewMarkers(
					crews,
					this.getAddresses(),
					selectedCrewMode ? selectedCrew : null,
					true,
					this.getContext()
				);
			} else {
				markers = new ArrayList();
			}
			
			if (location != null) {
				MapMarker locationMarker = this.createMarkerFromLocation(
					location
				);
				markers.add(locationMarker);
			}
			
			FeatureFlags featureFlags = FeatureFlags.getInstance();
			// Entrance markers are added only with the ZenreNix provider flag, a set displaying
			// type and a zoom of at least 16.
			if (featureFlags.isZenreNixProvider() && this.activeState != null) {
				float currentZoom = getCurrentMapZoom();
				if (currentZoom >= 16F) {
					OrderFacade orderFacade = OrderFacade.getInstance();
					UncreatedOrder uncreatedOrder = orderFacade.getUncreatedOrder();
					List<EntrancePoint> entrancePoints = uncreatedOrder.getEntrancePoints();
					if (!CollectionUtils.isEmpty(entrancePoints)) {
						ArrayList entranceMarkers = DirectionProvider.createEntranceMarkers(
							this.getContext(),
							entrancePoints
						);
						if (!CollectionUtils.isEmpty(entranceMarkers)) {
							markers.addAll(entranceMarkers);
						}
					}
				}
			}
			
			// An empty list leaves the current markers and animations untouched instead of
			// clearing them.
			if (!markers.isEmpty()) {
				clearAnimations();
				updateMarkers(markers, false);
			}
		}
		
		public enum MapMode {
			CREATE_ORDER,
			FAVORITE_ADDRESS,
			UPDATE_ORDER
		}

		/**
		 * Listener for the events of this view
		 */
		public interface MapListener {
			void onCancel3();
			
			void onMapPositionChanged(MapGeoPosition position);
			
			void onCameraMoved();
			
			void onLoadFinished();
			
			void onLocationRequested();
			
			boolean canSelectAddress();
			
			void onMarkerSelected(MapMarker marker);
			
			void onCameraMoved2();
			
			void onCityChanged(CityInfo city);

		}
		
		protected enum MapScale {
			SCALE_100,
			SCALE_90,
			SCALE_80,
			SCALE_70,
			SCALE_60,
			SCALE_50,
			SCALE_40,
			SCALE_30,
			SCALE_20
		}
}
