package com.zenrenix.taxophone.view.view.map.maps;
import android.location.Location;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrderDetails;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.GeoUtils;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;
import com.zenrenix.taxophone.view.view.base.BaseCustomView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.List;

import ec.ErrorLogger;
import gc.GpsSettings;
import gh.LocationCalculator;
import app.settings.CrewTypeRepository;
import lb.CrewRepository;
import app.order.OrderFacade;
import od.DebugSettings;
import qc.AnalyticsProvider;
import app.geo.FeatureFlags;
import app.theme.AddressWithIndex;
import app.theme.DirectionProvider;
import app.favorite.model.AnimationSession;
import app.favorite.model.MapRouteDescriptor;

/**
 * Base map view that decides what to center on and which markers to build from the current order,
 * crew and history state.
 */
public abstract class MapView2 extends BaseCustomView
{
	/**
	 * UPDATE_ORDER suppresses onCameraMoved2 after geocoding and is the mode served by
	 * showArrivalPosition.
	 */
	public enum MapMode
	{
		CREATE_ORDER,
		FAVORITE_ADDRESS,
		UPDATE_ORDER
	}

	public interface MapListener
	{
		void onMarkerSelected(@NonNull final AnimationSession marker);

		void onCameraMoved2();

		void onLocationRequested();

		void onMapPositionChanged(@Nullable final MapGeoPosition geoPosition);

		void onLoadFinished();

		void onCityChanged(@Nullable final CityInfo cityInfo);

		void onCancel3();

		boolean canSelectAddress();

		void onCameraMoved();
	}

	/**
	 * The center last computed for a route or crew; it can be null when no center could be
	 * computed.
	 */
	protected LatLng lastCenter;
	protected MapListener listener;

	// Режим отображения карты.
	protected MapMode mode;

	/**
	 * Passed to updateMarkers and cleared only after a non-empty marker set has been shown.
	 */
	protected boolean needsFit;

	private boolean mapReady;

	/**
	 * While set, computed route centers are not drawn.
	 */
	protected boolean geocodingLocked = false;

	private Handler handler;
	private Runnable pendingUpdate;

	// Текущий обновляемый заказ.
	private UpdatedOrder updatedOrder;
	private JaldaToOrder2 createdSpecialOrder;

	private boolean isEnabled = true;

	protected boolean canGeocodeFromCurrentPosition2;

	protected boolean active = true;

	protected boolean cameraMoved;

	/**
	 * While set, showAssignedCrewRoute neither moves the camera nor draws.
	 */
	private boolean blocked;

	/**
	 * The tick runs once, 1000 ms later, on the looper of the calling thread. Each call replaces
	 * the stored handler and runnable.
	 */
	private void scheduleUpdate()
	{
		handler = new Handler();
		pendingUpdate = this::onUpdateTick;
		handler.postDelayed(pendingUpdate, 1000L);
	}

	private void clearOverlays()
	{
	}

	private void showInitialPositions()
	{
		final CrewInfo crewInfo = OrderFacade.getInstance().getSelectedCrew();
		final List<AddressBeforeCreating> addresses = OrderFacade.getInstance().getAddresses();
		// A known crew with coordinates takes precedence over the order addresses.
		if (crewInfo != null && crewInfo.withCoordinates())
		{
			final MapGeoPosition carPosition = new MapGeoPosition(crewInfo);

			// В приоритете показывается положение машины и адрес подачи из заказа.
			AddressBeforeCreating departureAddress = OrderFacade.getInstance().getDepartureAddress();
			// With no departure in the facade, the active order's departure is used, but only if
			// it has coordinates.
			if (departureAddress == null)
			{
				final CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
				if (order != null)
				{
					final AddressAfterCreating departureAddress2 = order.getDepartureAddress();
					if (departureAddress2 != null && departureAddress2.withCoordinates())
					{
						departureAddress = new AddressBeforeCreating(departureAddress2);
					}
				}
			}
			if (departureAddress != null && departureAddress.withCoordinates())
			{
				final MapGeoPosition[] points = {
						carPosition,
						new MapGeoPosition(departureAddress)
				};
				// Null center means no route is drawn, and the camera falls back to the car.
				lastCenter = GeoUtils.getCenter(points);
				if (lastCenter != null)
				{
					final MapGeoPosition endPoint = new MapGeoPosition(
							lastCenter.latitude,
							lastCenter.longitude);
					showDestinationMarker(endPoint);
					drawRoute(endPoint, points);
				}
				else
				{
					moveCameraTo(carPosition, true);
				}
			}
			else
			{
				moveCameraTo(carPosition, true);
			}
		}
		else if (addresses != null && addresses.size() > 1)
		{
			// Если машина не известна и задано несколько адресов,
			// то центрируем по адресам заказа и дополнительным точкам маршрута.

			final MapGeoPosition[] extraRouteFromGateViaStart =
					OrderFacade.getInstance().getExtraRoutePoints();
			final int extraRouteFromGateViaStartLength = extraRouteFromGateViaStart != null
					? extraRouteFromGateViaStart.length
					: 0;
			final int addressesSize = addresses.size();
			// Addresses take slots 0..addressesSize-1 and extra route points follow. For example,
			// 3 addresses and 2 extras give length 5, with the extras at 3 and 4. Slots whose
			// source has no coordinates stay null.
			final MapGeoPosition[] points = new MapGeoPosition[extraRouteFromGateViaStartLength + addresses.size()];
			for (int i = 0; i < addressesSize; i++)
			{
				AddressBeforeCreating address = addresses.get(i);
				if (address != null && !address.withCoordinates())
				{
					// Coordinates are filled into a new instance, not into the one held by the
					// list.
					address = new AddressBeforeCreating(address);
					fillAddressCoordinates(address);
				}
				if (address != null && address.withCoordinates())
				{
					points[i] = new MapGeoPosition(address);
				}
			}
			if (extraRouteFromGateViaStartLength > 0)
			{
				for (int i = 0; i < extraRouteFromGateViaStartLength; i++)
				{
					final MapGeoPosition point = extraRouteFromGateViaStart[i];
					if (point != null && point.withCoordinates())
					{
						points[i + addressesSize] = point;
					}
				}
			}
			lastCenter = GeoUtils.getCenter(points);
			if (lastCenter != null)
			{
				drawRoute(
						new MapGeoPosition(
								lastCenter.latitude,
								lastCenter.longitude),
						points);
			}
			else
			{
				// Если центр не рассчитан, то пробуем центрировать по подаче.

				final AddressBeforeCreating departureAddress =
						OrderFacade.getInstance().getDepartureAddress();
				if (departureAddress != null && departureAddress.withCoordinates())
				{
					moveCameraTo(new MapGeoPosition(departureAddress), true);
				}
				else
				{
					// Если подачи нет, то используем текущую геопозицию.

					final MapGeoPosition here = GpsSettings.getInstance().getCurrentPosition();
					if (here != null && here.withCoordinates())
					{
						moveCameraTo(here, true);
					}
				}
			}
		}
		else
		{
			final List<CrewInfo> observingCrews = CrewRepository.getInstance().getCrews();

			if (observingCrews != null && !observingCrews.isEmpty())
			{
				final AddressBeforeCreating departure = OrderFacade.getInstance().getDepartureAddress();
				final MapGeoPosition departureAddress = departure != null && departure.withCoordinates()
						? new MapGeoPosition(departure)
						: null;

				// Рассчитываем центр между всеми автомобилями и адресом подачи.

				final MapGeoPosition[] points = new MapGeoPosition[observingCrews.size() + (departureAddress != null ? 1 : 0)];
				for (int i = 0; i < observingCrews.size(); i++)
				{
					points[i] = new MapGeoPosition(observingCrews.get(i));
				}

				if (departureAddress != null)
				{
					points[points.length - 1] = departureAddress;
				}
				// Crews alone move nothing; a route is drawn only when the departure is known.
				if (departureAddress != null)
				{
					lastCenter = GeoUtils.getCenter(points);
					if (lastCenter != null)
					{
						final MapGeoPosition endPoint = new MapGeoPosition(
								lastCenter.latitude,
								lastCenter.longitude);
						// Drawing is posted to the current thread's looper, so it runs after this
						// method returns, not inline.
						new Handler().post(() -> drawRouteSegment(endPoint, points));
					}
					else
					{
						// Если центр не рассчитан, то центрируем на текущей геопозиции.

						final MapGeoPosition here = GpsSettings.getInstance().getCurrentPosition();

						// here may be null or lack coordinates; it is passed on as is.
						new Handler().post(() -> drawRouteToPosition(here, points));
					}
				}
			}
		}
	}

	/**
	 * Отображение маршрута по данным {@link AnalyticsProvider}.
	 */
	private void showHistoryItemRoute()
	{
		final CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
		final OrdersHistoryItem mSelectedHistoryItem = AnalyticsProvider.getInstance().getSelectedHistoryItem();
		if (mSelectedHistoryItem != null)
		{
			// Получаем последнюю известную координату исполнителя.

			final Location crewLocation = AnalyticsProvider.getInstance().getLastCrewLocation();
			final OrderDetails details = mSelectedHistoryItem.getHistoryItemDetails();
			MapGeoPosition crewPosition = null;
			// A zero latitude or longitude is treated as no known location. Details must also be
			// present.
			if (crewLocation != null && crewLocation.getLatitude() != 0 &&
					crewLocation.getLongitude() != 0 && details != null)
			{
				crewPosition = new MapGeoPosition();
				crewPosition.setLatitude(crewLocation.getLatitude());
				crewPosition.setLongitude(crewLocation.getLongitude());
			}

			final AddressAfterCreating address = mSelectedHistoryItem.getDepartureAddress();
			MapGeoPosition departurePosition = null;
			if (address != null)
			{
				departurePosition = new MapGeoPosition();
				departurePosition.setLatitude(address.getLatitude());
				departurePosition.setLongitude(address.getLongitude());
			}

			// distance[0] stays 0 unless both positions have coordinates, so a positive value
			// below proves crewPosition is non-null. Two identical points also give 0 and skip the
			// whole route block.
			final float[] distance = new float[1];
			if (crewPosition != null && crewPosition.withCoordinates() &&
					departurePosition != null && departurePosition.withCoordinates())
			{
				Location.distanceBetween(
						crewPosition.getLatitude(),
						crewPosition.getLongitude(),
						departurePosition.getLatitude(),
						departurePosition.getLongitude(),
						distance);
			}
			if (distance[0] > 0)
			{
				// Строим точки на расстоянии до подачи от позиции исполнителя.

				final List<MapGeoPosition> previousCrewPositions = new ArrayList<>();
				if (crewPosition.withCoordinates())
				{
					// Up to 20 points at the crew-to-departure distance from the crew position.
					// Null results are dropped, so the list may be shorter or empty.
					for (int i = 0; i < 20; i++)
					{
						Location randomPosition = new Location("");
						randomPosition.setLatitude(crewPosition.getLatitude());
						randomPosition.setLongitude(crewPosition.getLongitude());
						randomPosition = GeoUtils.getLocationAtDistance(randomPosition,
								distance[0]);
						if (randomPosition != null)
						{
							previousCrewPositions.add(new MapGeoPosition(
									randomPosition.getLatitude(),
									randomPosition.getLongitude()));
						}
					}
				}
				if (!previousCrewPositions.isEmpty())
				{
					final MapGeoPosition[] points = previousCrewPositions.toArray(
							new MapGeoPosition[previousCrewPositions.size()]);

					// Центрируем по позиции исполнителя.

					if (crewPosition.withCoordinates())
					{
						lastCenter = new LatLng(
								crewPosition.getLatitude(),
								crewPosition.getLongitude());
						final MapGeoPosition endPoint = new MapGeoPosition(
								lastCenter.latitude,
								lastCenter.longitude);
						showDestinationMarker(endPoint);
						drawRoute(endPoint, points);
					}
				}
			}
		}
		else if (activeOrder != null)
		{
			// Центрируем на последнем известном положении экипажа.

			MapGeoPosition centerPoint = null;
			final Location specifiedCrewLocation = activeOrder.getSpecifiedLocation();
			final CrewInfo assignedCrew = activeOrder.getAssignedCrew();
			if (specifiedCrewLocation != null && specifiedCrewLocation.getLatitude() != 0 &&
					specifiedCrewLocation.getLongitude() != 0)
			{
				centerPoint = new MapGeoPosition();
				centerPoint.setLatitude(specifiedCrewLocation.getLatitude());
				centerPoint.setLongitude(specifiedCrewLocation.getLongitude());
			}
			else if (assignedCrew != null)
			{
				centerPoint = new MapGeoPosition();
				centerPoint.setLatitude(assignedCrew.getLatitude());
				centerPoint.setLongitude(assignedCrew.getLongitude());
			}
			// centerPoint stays null when the order has neither a nonzero specified location nor
			// an assigned crew.
			moveCameraTo(centerPoint, false);
		}
	}

	/**
	 * The instance must be non-null; these static methods only forward to instance or static
	 * members.
	 */
	public static void forwardTimeChanged(MapView2 instance, Long time)
	{
		instance.onTimeChanged(time);
	}

	public static void forwardError(Throwable throwable)
	{
		logError(throwable);
	}

	public static boolean forwardCrewMarkerVisible(MapView2 instance, AnimationSession animationSession)
	{
		return instance.isCrewMarkerVisible(animationSession);
	}

	public static void forwardCreatingChanged(MapView2 instance, AddressBeforeCreating address)
	{
		instance.onCreatingChanged(address);
	}

	/**
	 * Центрирует камеру по адресам оформляемого заказа.
	 */
	private void updateRoutePositions()
	{
		// The checks run in this order, and any one of them skips both departure centering and
		// route drawing.
		if (!active)
		{
			return;
		}

		if (!FeatureFlags.getInstance().isAvailable())
		{
			return;
		}

		if (FeatureFlags.getInstance().isSearchLoading())
		{
			return;
		}

		// One-shot centering. The flag is cleared only after the departure had coordinates, so a
		// missing departure leaves it set and the next call tries again.
		if (OrderFacade.getInstance().shouldCenterOnDeparture())
		{
			final UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
			if (uncreatedOrder != null)
			{
				final AddressBeforeCreating departureAddress = uncreatedOrder.getDepartureAddress();
				if (departureAddress != null && departureAddress.withCoordinates())
				{
					final MapGeoPosition mapGeoPosition = new MapGeoPosition(departureAddress);
					if (this instanceof GoogleMapView)
					{
						setCameraPosition(mapGeoPosition, true);
						setCameraPosition(mapGeoPosition, true);
					}
					else
					{
						setCameraPosition(mapGeoPosition, true);
					}
					OrderFacade.getInstance().setShouldCenterOnDeparture(false);
				}
			}
		}

		MapGeoPosition[] mapGeoPositions = OrderFacade.getInstance().getRoutePositions();

		final CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
		// Addresses stand in for missing route positions only when there is no crew type or it is
		// not a delivery type.
		if (crewType == null || !crewType.isDeliveryType())
		{
			if ((mapGeoPositions == null || mapGeoPositions.length == 0))
			{
				// Если точек нет, то они заполняются данными из текущих адресов.

				final List<AddressWithIndex> addresses = getAddresses();
				if (!addresses.isEmpty())
				{
					int size = addresses.size();
					// Entries whose address is null stay null here; they are removed by
					// filterValidPositions only when the length is not 1.
					mapGeoPositions = new MapGeoPosition[size];

					for (int i = 0; i < size; i++)
					{
						final AddressWithIndex addressWithIndex = addresses.get(i);
						if (addressWithIndex != null && addressWithIndex.address != null)
						{
							final MapGeoPosition mapGeoPosition = new MapGeoPosition(addressWithIndex.address.getLatitude(),
									addressWithIndex.address.getLongitude());
							mapGeoPositions[i] = mapGeoPosition;
						}
					}
				}
			}
		}
		if (mapGeoPositions == null || mapGeoPositions.length == 0)
		{
			final AddressBeforeCreating address =
					OrderFacade.getInstance().getDepartureAddress();
			if (address != null && address.withCoordinates())
			{
				final MapGeoPosition[] points = {
						new MapGeoPosition(address.getLatitude(), address.getLongitude())
				};
				mapGeoPositions = points;
			}
		}

		if (mapGeoPositions != null)
		{
			// A single point skips filtering and centering; the camera moves straight to it.
			if (mapGeoPositions.length != 1)
			{
				mapGeoPositions = filterValidPositions(mapGeoPositions);

				// Центрируем по маршруту.

				lastCenter = GeoUtils.getCenter(mapGeoPositions);
				// lastCenter is updated even when geocodingLocked stops the marker and route from
				// being drawn.
				if (lastCenter != null && !geocodingLocked)
				{
					final MapGeoPosition endPoint = new MapGeoPosition(
							lastCenter.latitude,
							lastCenter.longitude);
					showDestinationMarker(endPoint);
					drawRoute(endPoint, mapGeoPositions);
				}
			}
			else
			{
				moveCameraTo(mapGeoPositions[0], true);
			}
		}
	}

	/**
	 * Центрирует камеру по выбранному адресу изменяемого заказа.
	 */
	private void showArrivalPosition()
	{
		if (!FeatureFlags.getInstance().isAvailable())
		{
			return;
		}

		if (FeatureFlags.getInstance().isSearchLoading())
		{
			return;
		}

		if (updatedOrder != null)
		{
			final int selectedArrivalIndex = updatedOrder.getSelectedArrivalIndex();
			// An index of -1 selects the departure; any other value is a destination index.
			if (selectedArrivalIndex == -1)
			{
				final AddressBeforeCreating departureAddress = updatedOrder.getDepartureAddress();
				if (departureAddress != null && departureAddress.withCoordinates())
				{
					final MapGeoPosition mapGeoPosition = new MapGeoPosition(departureAddress);
					moveCameraTo(mapGeoPosition, true);
				}
			}
			else
			{
				final AddressBeforeCreating destinationAddress =
						updatedOrder.getDestinationAddressAtIndex(selectedArrivalIndex);
				if (destinationAddress != null && destinationAddress.withCoordinates())
				{
					final MapGeoPosition mapGeoPosition = new MapGeoPosition(destinationAddress);
					moveCameraTo(mapGeoPosition, true);
				}
			}
		}
		else if (createdSpecialOrder != null)
		{
			final int selectedArrivalIndex = createdSpecialOrder.getSelectedArrivalIndex();
			if (selectedArrivalIndex == -1)
			{
				// The special order's departure is converted before the coordinate check. A null
				// departure gives null, so nothing moves.
				final AddressBeforeCreating departureAddress = createdSpecialOrder.getDepartureAddress() != null ?
						new AddressBeforeCreating(createdSpecialOrder.getDepartureAddress()) : null;
				if (departureAddress != null && departureAddress.withCoordinates())
				{
					final MapGeoPosition mapGeoPosition = new MapGeoPosition(departureAddress);
					moveCameraTo(mapGeoPosition, true);
				}
			}
			else
			{
				final AddressBeforeCreating destinationAddress =
						createdSpecialOrder.getDestinationAddressAtIndex(selectedArrivalIndex);
				if (destinationAddress != null && destinationAddress.withCoordinates())
				{
					final MapGeoPosition mapGeoPosition = new MapGeoPosition(destinationAddress);
					moveCameraTo(mapGeoPosition, true);
				}
			}
		}
	}

	/**
	 * Отмечает начало геокодирования и уведомляет слушателя.
	 *
	 * @param featureFlags настройки, в которых отмечается геокодирование.
	 * @param center       адрес центрирования.
	 */
	private void onGeocodingFinished(FeatureFlags featureFlags, MapGeoPosition center)
	{
		ErrorLogger.getInstance().log(getClass(),
				"geocoding");
		// The geocoding flag is set before the listener is notified. The listener is not notified
		// in UPDATE_ORDER mode.
		featureFlags.setGeocoding(true);

		if (listener != null)
		{
			if (mode != MapMode.UPDATE_ORDER)
			{
				listener.onCameraMoved2();
			}
		}
	}

	private void buildOverlays()
	{
		final CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();

		final CrewRepository crewRepository = CrewRepository.getInstance();

		// Преобразуем адреса заказа в маркеры для отрисовки на карте.

		AddressAfterCreating departureAddress = activeOrder != null
				? activeOrder.getDepartureAddress()
				: null;
		final AddressAfterCreating destinationAddress = activeOrder != null
				? activeOrder.getDestinationAddress()
				: null;
		final boolean isReleaseFlow = OrderFacade.getInstance().isReleaseFlow();
		final List<AnimationSession> markers = new ArrayList<>();
		final boolean departureDefined = departureAddress != null &&
				departureAddress.withCoordinates();
		if (departureAddress != null)
		{
			if (!departureAddress.withCoordinates())
			{
				departureAddress = new AddressAfterCreating(departureAddress);
				fillAddressCoordinates(departureAddress);
			}
			final AddressWithIndex addressWithIndex = new AddressWithIndex(
					new AddressBeforeCreating(departureAddress), 0);
			AnimationSession marker = DirectionProvider.createAddressMarker(addressWithIndex, getContext());
			if (marker != null)
			{
				markers.add(marker);
			}
		}
		// Destination and intermediate markers are hidden in the release flow.
		if (destinationAddress != null && destinationAddress.withCoordinates() &&
				!isReleaseFlow && departureDefined)
		{
			// Обрабатываем для случая, когда было назначение.

			final AddressWithIndex addressWithIndex = new AddressWithIndex(
					new AddressBeforeCreating(destinationAddress), 1);
			AnimationSession marker = DirectionProvider.createAddressMarker(addressWithIndex, getContext());
			if (marker != null)
			{
				markers.add(marker);
			}
		}
		if (activeOrder != null && !isReleaseFlow && departureDefined)
		{
			// Обрабатываем для случая, когда было несколько мест.

			final List<AddressAfterCreating> destinationAddresses =
					activeOrder.getAddresses();
			if (destinationAddresses != null && destinationAddresses.size() > 2)
			{
				// Only intermediate stops get markers: the first and last entries are skipped. For
				// example, size 4 visits i = 1 and 2, and size 3 visits only i = 1.
				for (int i = 1, size = destinationAddresses.size() - 1; i < size; i++)
				{
					final AddressAfterCreating other = destinationAddresses.get(i);
					if (other != null && other.withCoordinates())
					{
						final AddressWithIndex addressWithIndex = new AddressWithIndex(
								new AddressBeforeCreating(other), 2);
						AnimationSession marker = DirectionProvider.createAddressMarker(addressWithIndex, getContext());
						markers.add(marker);
					}
				}
			}
		}

		List<CrewInfo> crews = null;
		// Crew markers are built only inside SelectCrewActivity, and only when the crew list is
		// not hidden.
		if (getContext() instanceof SelectCrewActivity)
		{
			if (!CrewRepository.getInstance().isCrewListHidden())
			{
				final int filter = getCrewGroupFromOrder();
				crews = crewRepository.filterCrews(
						crewRepository.getCrews(),
						false,
						filter);
			}
		}
		List<AnimationSession> crewMarkers = new ArrayList<>();
		if (crews != null)
		{
			crewMarkers = DirectionProvider.createCrewMarkers(crews, getContext());
		}

		// Объединяем маркеры адресов и экипажей.

		final List<AnimationSession> allMarkers = new ArrayList<>();
		allMarkers.addAll(markers);
		allMarkers.addAll(crewMarkers);

		if (DebugSettings.getInstance().isEnabled())
		{
			final List<CrewInfo> infos = DebugSettings.getInstance().getCrews();
			if (!infos.isEmpty())
			{
				final List<AnimationSession> more = DirectionProvider.createExtraCrewMarkers(infos, getContext());
				if (!more.isEmpty())
				{
					allMarkers.addAll(more);
				}
			}
		}

		final List<MapGeoPosition> geoPositions = activeOrder != null
				? activeOrder.getCombinedOrderSourceAddressesPoints()
				: null;

		// Добавляем маркеры комбинированного заказа, если заказ входит в комбинированный.

		if (activeOrder != null && activeOrder.isPartOfCombined() &&
				!CollectionUtils.isEmpty(geoPositions))
		{
			final List<AnimationSession> combinedOrderSourceAddressesAnimationSessions =
					DirectionProvider.createCombinedOrderMarkers(getContext(), geoPositions);
			allMarkers.addAll(combinedOrderSourceAddressesAnimationSessions);
		}

		// The release flow shows the route to the release point and the suggested crew. Otherwise
		// the crew track is shown, but only when it has at least two points.
		if (activeOrder != null)
		{
			if (isReleaseFlow)
			{
				// Рисуем маршрут до точки отдачи автомобиля.

				MapGeoPosition[] markerPositions = activeOrder.isPartOfCombined()
						? activeOrder.getRouteToCombinedComboTrack()
						: getOrderRoute(activeOrder);
				final MapGeoPosition[] pointsBeforReleasePoint = activeOrder.getRouteToReleasePoint(true);
				if (markerPositions != null && pointsBeforReleasePoint != null &&
						pointsBeforReleasePoint.length > 0)
				{
					// Points up to the release point come first, followed by the order route.
					markerPositions = (MapGeoPosition[]) CollectionUtils.concat(pointsBeforReleasePoint,
							markerPositions);
				}
				if (markerPositions != null && markerPositions.length > 1)
				{
					final AnimationSession marker = DirectionProvider.createRouteMarker(markerPositions, null,
							-107);
					if (marker instanceof MapRouteDescriptor)
					{
						((MapRouteDescriptor) marker).setHighlighted(true);
					}
					allMarkers.add(marker);
				}

				// Рисуем маркер экипажа, выбранного для передачи заказа.

				final CrewInfo suggestedCrew = activeOrder.getSuggestedCrew();
				if (suggestedCrew != null && suggestedCrew.withCoordinates())
				{
					AnimationSession animationSession = DirectionProvider.createCrewMarker(suggestedCrew,
							false,
							getContext());
					allMarkers.add(animationSession);
				}
			}
			else
			{
				// Показываем трек экипажа.

				final MapGeoPosition[] track = activeOrder.getTrack();
				if (track != null && track.length > 1)
				{
					final AnimationSession marker =
							DirectionProvider.createRouteMarker(track, null, -104);
					allMarkers.add(marker);
				}
			}
		}

		// Настраиваем карту.

		if (!allMarkers.isEmpty())
		{
			// needsFit is consumed only when there is something to show. An empty list leaves it
			// set for the next build.
			updateMarkers(allMarkers, needsFit);
			needsFit = false;
		}
	}

	/**
	 * Отображает путь выполнения заказа: положение экипажа и адрес назначения.
	 */
	private void showAssignedCrewRoute()
	{
		final CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();

		// While a retry is allowed, the assigned crew is ignored and only the destination can be
		// used.
		CrewInfo crew = activeOrder != null && !OrderFacade.getInstance().isRetryAllowed()
				? activeOrder.getAssignedCrew()
				: null;
		AddressAfterCreating current = activeOrder != null
				? activeOrder.getDestinationAddress()
				: null;
		if (crew != null && crew.withCoordinates() && current != null && current.withCoordinates())
		{
			// Рассчитываем центр между экипажем и адресом назначения.

			final Location pseudoCrewAddress = LocationCalculator.getMidpoint(
					crew.getLatitude(),
					crew.getLongitude(),
					current.getLatitude(),
					current.getLongitude());
			final MapGeoPosition endPoint = new MapGeoPosition(pseudoCrewAddress);
			final List<MapGeoPosition> combinedPoints = activeOrder.getCombinedOrderDestAddressesPoints();
			final List<MapGeoPosition> points = new ArrayList<>();
			if (!CollectionUtils.isEmpty(combinedPoints))
			{
				for (final MapGeoPosition point : combinedPoints)
				{
					if (point != null && point.withCoordinates())
					{
						points.add(point);
					}
				}
			}
			// Room for the crew, the destination and every combined point that has coordinates.
			final MapGeoPosition[] routePoints = new MapGeoPosition[2 + points.size()];
			// The point with the lower latitude comes first. For example, crew at 55.70 and
			// destination at 55.75 puts the crew at index 0. Combined points always follow from
			// index 2.
			if (current.getLatitude() > crew.getLatitude())
			{
				routePoints[0] = new MapGeoPosition(crew);
				routePoints[1] = new MapGeoPosition(current);

				if (!CollectionUtils.isEmpty(points))
				{
					for (int i = 0; i < points.size(); i++)
					{
						try
						{
							routePoints[i + 2] = new MapGeoPosition(points.get(i));
						}
						catch (Exception e)
						{
							ErrorLogger.getInstance().logException(e);
						}
					}
				}
			}
			else
			{
				routePoints[0] = new MapGeoPosition(current);
				routePoints[1] = new MapGeoPosition(crew);

				if (!CollectionUtils.isEmpty(points))
				{
					for (int i = 0; i < points.size(); i++)
					{
						try
						{
							routePoints[i + 2] = new MapGeoPosition(points.get(i));
						}
						catch (Exception e)
						{
							ErrorLogger.getInstance().logException(e);
						}
					}
				}
			}
			// When blocked or geocodingLocked is set, nothing is drawn and lastCenter keeps its
			// previous value.
			if (!blocked && !geocodingLocked)
			{
				lastCenter = new LatLng(
						endPoint.getLatitude(),
						endPoint.getLongitude());
				final MapGeoPosition endPoint2 = new MapGeoPosition(
						lastCenter.latitude,
						lastCenter.longitude);
				showDestinationMarker(endPoint2);
				drawRoute(endPoint2, routePoints);
			}
		}
		else if ((crew != null && crew.withCoordinates()) ||
				(current != null && current.withCoordinates()))
		{
			if (current != null && current.withCoordinates() &&
					(crew == null || !crew.withCoordinates()))
			{
				// Центрируем на адресе назначения, если отсутствует экипаж с известными координатами.

				final MapGeoPosition centerPosition = new MapGeoPosition(current);
				// blocked suppresses every camera move in this method.
				if (!blocked)
				{
					moveCameraTo(centerPosition, true);
				}
			}
			else if (crew != null && crew.withCoordinates() &&
					(current == null || !current.withCoordinates()))
			{
				// Центрируем на экипаже, если отсутствует адрес назначения с известными координатами.

				final MapGeoPosition centerPosition = new MapGeoPosition(crew);
				if (!blocked)
				{
					moveCameraTo(centerPosition, true);
				}
			}
			else
			{
				current = new AddressAfterCreating();
				fillAddressCoordinates(current);
				final MapGeoPosition centerPosition = new MapGeoPosition(current);
				if (!blocked)
				{
					moveCameraTo(centerPosition, true);
				}
			}
		}
		else
		{
			// Пустой адрес, координаты которого заполняются отдельно.

			current = new AddressAfterCreating();
			// The camera target depends entirely on what fillAddressCoordinates puts into the
			// empty address.
			fillAddressCoordinates(current);
			final MapGeoPosition centerPosition = new MapGeoPosition(current);
			if (!blocked)
			{
				moveCameraTo(centerPosition, true);
			}
		}
	}
}
