package com.zenrenix.taxophone.view.view.map.maps;

import android.location.Location;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderParams;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderStatus;
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.BundlesHistoryItem;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import crews.CrewRepository;
import app.settings.CrewTypeRepository;
import debug.DebugSettings;
import functional.Mapper;
import geodesy.DistanceCalculator;
import history.AnalyticsProvider;
import app.favorite.model.CrewSortOrder;
import mapdata.MapMarker;
import app.favorite.model.MarkersDisplayingType;
import app.theme.AddressWithIndex;
import app.theme.DirectionProvider;
import app.order.OrderFacade;
import prefs.AppPreferences;
import app.melmeza.JaldaToOrderManager;

/**
 * Base map view. Each draw method below builds a flat list of markers and routes and passes it to
 * updateMarkers. The boolean argument decides whether the map is cleared first.
 */
public abstract class AbstractMapView extends OverScrollBaseView {

    /// <summary>
    /// Интерфейс для взаимодействия разных обработчиков с картой
    /// </summary>
    public interface MapListener {
        void onCameraMoved();
        void onMapPositionChanged(MapGeoPosition position);
        void onLoadFinished();
        void onCancelled();
        void onCameraStopped();
        boolean canSelectAddress();
        void onMarkerSelected(MapMarker mapMarker);
        void onLocationRequested();
        void onCityChanged(CityInfo cityInfo);
    }

    /// <summary>
    /// Обработчик взаимодействия с картой
    /// </summary>
    protected MapListener listener;

    /// <summary>
    /// Флаг первой отрисовки маркеров заказа
    /// </summary>
    private boolean clearOnNextDraw = true;


    /// <summary>
    /// Текущая позиция центра карты
    /// </summary>
    protected MapGeoPosition currentPosition;

    /// <summary>
    /// Текущее состояние карты
    /// </summary>
    protected MarkersDisplayingType activeState;


    /// <summary>
    /// Текущие назначенные сортировки машин
    /// </summary>
    private CrewSortOrder crewSortOrder;

    /// <summary>
    /// Отображение маршрута до адреса назначения
    /// </summary>
    private void drawDestinationRoute() {

        // Every draw mode resets the crew sort order, so a sort applied in a crew-list mode never
        // carries over into a route view.
        crewSortOrder = null;

        // Получение текущего заказа и выбранного экипажа
        List limesterMapList = new ArrayList<>();
        // getUncreatedOrder() is dereferenced without a null check on the next lines, so the
        // facade must always return an uncreated order.
        OrderFacade facade = OrderFacade.getInstance();
        CreatedOrder order = facade.getActiveOrder();
        CrewInfo selectedCrew = facade.getCurrentCrew();
        AddressBeforeCreating uncreatedDestination = facade.getUncreatedOrder().getDestinationAddress();
        CrewInfo crewInfo = order != null ? order.getAssignedCrew() : null;
        AddressAfterCreating destinationAddress = order != null ? order.getDestinationAddress() : null;

        // Экипажи не отображаются, если фасад разрешает перезаказ
        if (facade.isRetryAllowed()) {
            // When a retry is allowed, both crew sources are dropped. No crew marker is shown, and
            // the placeholder branch below becomes reachable.
            crewInfo = null;
            selectedCrew = null;
        }

        // Получение маркера назначенного экипажа
        if (crewInfo != null && crewInfo.withCoordinates())
            limesterMapList.add(DirectionProvider.createCrewMarker(crewInfo, false, getContext()));
        else if (selectedCrew != null && selectedCrew.withCoordinates())
            limesterMapList.add(DirectionProvider.createCrewMarker(selectedCrew, false, getContext()));

        // Получение маркера адреса назначения
        if (destinationAddress != null && destinationAddress.withCoordinates())
            limesterMapList.add(new MapMarker(destinationAddress, false, getContext()));
        else if (uncreatedDestination != null && uncreatedDestination.withCoordinates())
            limesterMapList.add(new MapMarker(uncreatedDestination, false, getContext()));
        else if (crewInfo == null || !crewInfo.withCoordinates()) {

            // This fallback applies only when neither the created nor the uncreated destination
            // has coordinates and the assigned crew has no position. The empty address gets its
            // coordinates from fillAddressCoordinates, so the list always holds at least one
            // point.
            AddressBeforeCreating emptyAddress = new AddressBeforeCreating();
            fillAddressCoordinates(emptyAddress);
            limesterMapList.add(new MapMarker(emptyAddress, false, getContext()));
        }

        // Добавление отладочных маркеров
        if (DebugSettings.getInstance().isEnabled()) {

            List debugPositions = DebugSettings.getInstance().getPositions();

            if (!debugPositions.isEmpty()) {

                List debugMarkers = DirectionProvider.createDebugMarkers(debugPositions, getContext());
                if (!debugMarkers.isEmpty())
                    limesterMapList.addAll(debugMarkers);
            }
        }

        // Добавление адресов комбо
        List<MapGeoPosition> destinationCombo = order != null ? order.getCombinedOrderDestAddressesPoints() : null;
        // Combo destination markers need both the combined flag and a non-empty point list. A null
        // list from a non-combined order is never dereferenced.
        if (order != null && order.isPartOfCombined() && !CollectionUtils.isEmpty(destinationCombo))
            limesterMapList.addAll(DirectionProvider.createComboMarkers(getContext(), destinationCombo));

        // Получение маршрута до адреса назначения
        if (order != null) {

            MapGeoPosition[] routeToDestination = order.getRouteToDestAddress();

            // Combined orders use color type -112, the same as the combined route to the release
            // point in drawSourceRoute. Single orders use -113.
            if (order.isPartOfCombined()) {
                if (!CollectionUtils.isEmptyArray(routeToDestination))
                    limesterMapList.add(DirectionProvider.createRoute(routeToDestination, null, -112));
            } else if (!CollectionUtils.isEmptyArray(routeToDestination))
                limesterMapList.add(DirectionProvider.createRoute(routeToDestination, null, -113));
        }

        // Отображение списка инфо-маркеров на карте
        if (!limesterMapList.isEmpty()) {
            // clearOnNextDraw is true only on the first draw after drawOrderPoints or
            // drawJaldaToDeparture set it. Later redraws update the map without clearing.
            // If the list is empty, the flag keeps its value until a non-empty draw.
            clearAnimations();
            updateMarkers(limesterMapList, clearOnNextDraw);
            clearOnNextDraw = false;
        }

        // Очистка стратегии обновления маршрутов
        cancelRouteUpdates();
    }

    /// <summary>
    /// Отображение экипажей заказа
    /// </summary>
    private void drawFreeOrderPoints() {

        crewSortOrder = null;

        // Получение текущего заказа и списка экипажей
        OrderFacade facade = OrderFacade.getInstance();
        CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        // No crews are fetched while a special transport order is active, when no crew type is
        // chosen, or for a partner crew type. createMarkers then receives null instead of a list.
        List uncreatedCrews = (JaldaToOrderManager.getInstance().isActive()
                || crewType == null || crewType.isPartnerType())
                ? null
                : CrewRepository.getInstance().getCrews();

        // getAddresses() must not return null, because isEmpty() is called on it below.
        List<AddressWithIndex> addresses = getAddresses();

        // A crew type the user has just picked clears the map on this draw. The flag is reset
        // after updateMarkers, so only this one draw clears.
        boolean isManual = CrewTypeRepository.getInstance().isCrewTypeSelected();

        UncreatedOrder uncreatedOrder = facade.getUncreatedOrder();
        CrewInfo selectedCrew = uncreatedOrder.getSelectedCrew();

        // Получение адресных маркеров и не созданного экипажа
        List limesterMapList = DirectionProvider.createMarkers(uncreatedCrews, addresses, facade.isCrewVisible() ? selectedCrew : null, true, getContext());

        // Текущее местоположение, если обработчик разрешает выбор адреса
        Location currentLocation = (listener != null && listener.canSelectAddress()) ? AppPreferences.getInstance().getLastLocation() : null;

        // Добавление маркера для текущего местоположения, если нет заданных адресов
        if (currentLocation != null && addresses.isEmpty()) {
            // The current location marker is shown only when no addresses are set.
            // createMarkerFromLocation may return null, and that case is skipped.
            MapMarker currentLocationMarker = createMarkerFromLocation(currentLocation);
            if (currentLocationMarker != null)
                limesterMapList.add(currentLocationMarker);
        }

        // Добавление пустого маршрута
        limesterMapList.add(DirectionProvider.createRoute(null, null, -104));

        // Добавление отладочных маркеров
        if (DebugSettings.getInstance().isEnabled()) {

            List debugPositions = DebugSettings.getInstance().getPositions();

            if (!debugPositions.isEmpty()) {

                List debugMarkers = DirectionProvider.createDebugMarkers(debugPositions, getContext());
                if (!debugMarkers.isEmpty())
                    limesterMapList.addAll(debugMarkers);
            }
        }

        float mapZoom = getCurrentMapZoom();
        // Entrance markers appear only at zoom 16 or closer. At lower zoom levels they are left
        // out of the list entirely.
        if (mapZoom >= 16) {
            List<EntrancePoint> entrancePoints = uncreatedOrder.getEntrancePoints();
            if (!CollectionUtils.isEmpty(entrancePoints)) {
                ArrayList entranceMarkers = DirectionProvider.createEntranceMarkers(getContext(), entrancePoints);
                if (!CollectionUtils.isEmpty(entranceMarkers))
                    limesterMapList.addAll(entranceMarkers);
            }
        }

        // Очистка анимаций
        clearAnimations();

        // Отображение списка инфо-маркеров на карте
        updateMarkers(limesterMapList, isManual);

        // Сброс флага выбора типа экипажа
        if (isManual)
            CrewTypeRepository.getInstance().setCrewTypeSelected(false);
    }

    /// <summary>
    /// Отображение экипажей заказа
    /// </summary>
    private void drawSourceRoute() {

        crewSortOrder = null;

        // Получение текущего заказа и выбранного экипажа
        List limesterMapList = new ArrayList<>();
        OrderFacade facade = OrderFacade.getInstance();
        CreatedOrder order = facade.getActiveOrder();
        CrewInfo selectedCrew = facade.getCurrentCrew();
        UncreatedOrder uncreatedOrder = facade.getUncreatedOrder();
        CrewInfo crewInfo = order != null ? order.getAssignedCrew() : null;
        AddressAfterCreating sourceAddress = order != null ? order.getDepartureAddress() : null;

        // Экипажи не отображаются, если фасад разрешает перезаказ
        if (facade.isRetryAllowed()){
            crewInfo = null;
            selectedCrew = null;
        }

        // Получение маркера назначенного экипажа
        if (crewInfo != null && crewInfo.withCoordinates())
            limesterMapList.add(DirectionProvider.createCrewMarker(crewInfo, false, getContext()));
        else if (selectedCrew != null && selectedCrew.withCoordinates())
            limesterMapList.add(DirectionProvider.createCrewMarker(selectedCrew, false, getContext()));

        // Получение маркеров адреса подачи
        if (sourceAddress != null) {

            // A new AddressAfterCreating is filled instead of the order's own address. This way
            // fillAddressCoordinates never writes into the instance held by the order.
            if (!sourceAddress.withCoordinates()) {
                sourceAddress = new AddressAfterCreating(sourceAddress);
                fillAddressCoordinates(sourceAddress);
            }

            MapMarker departureMarker = new MapMarker(sourceAddress, true, getContext());
            limesterMapList.add(departureMarker);
        } else if (uncreatedOrder != null && uncreatedOrder.getDepartureAddress() != null) {

            AddressBeforeCreating sourceUncreatedAddress = uncreatedOrder.getDepartureAddress();

            MapMarker departureMarker = new MapMarker(sourceUncreatedAddress, true, getContext());
            limesterMapList.add(departureMarker);
        }

        // Добавление отладочных маркеров
        if (DebugSettings.getInstance().isEnabled()) {

            List debugPositions = DebugSettings.getInstance().getPositions();

            if (!debugPositions.isEmpty()) {

                List debugMarkers = DirectionProvider.createDebugMarkers(debugPositions, getContext());
                if (!debugMarkers.isEmpty())
                    limesterMapList.addAll(debugMarkers);
            }
        }

        // Получение сегментов маршрута до адреса подачи/отпр.точки
        if (order != null) {

            MapGeoPosition[] routeToSources = order.getRouteToReleasePoint(false);

            // A route needs at least two points. Null, empty and single-point arrays are skipped.
            if (routeToSources != null && routeToSources.length > 1) {

                // Combined orders draw this segment with -112, other orders with -106.
                int colorType = order.isPartOfCombined() ? -112 : -106;
                limesterMapList.add(DirectionProvider.createRoute(routeToSources, null, colorType));
            }
        }

        // Получение сегментов по треку
        if (order != null) {

            MapGeoPosition[] routeToTrack = order.getRouteToCombinedComboTrack();

            if (routeToTrack != null && routeToTrack.length > 1) {

                // The track segment uses -111 for combined orders and -107 otherwise. These types
                // are distinct from the release-point route colors.
                int colorType = order.isPartOfCombined() ? -111 : -107;
                limesterMapList.add(DirectionProvider.createRoute(routeToTrack, null, colorType));
            }
        }

        // Получение маркера отпр.точки
        MapGeoPosition sourcePoint = order != null ? order.getReleasePoint() : null;
        // The release point is drawn as an address marker with index 2, the same index that
        // intermediate stops get in drawOrderHistoryRoute.
        if (sourcePoint != null && sourcePoint.withCoordinates()) {

            AddressBeforeCreating sourceUncreatedAddress = new AddressBeforeCreating();
            sourceUncreatedAddress.setLatitude(sourcePoint.getLatitude());
            sourceUncreatedAddress.setLongitude(sourcePoint.getLongitude());

            AddressWithIndex addressWithIndex = new AddressWithIndex(sourceUncreatedAddress, 2);

            MapMarker sourceMarker = DirectionProvider.createAddressMarker(addressWithIndex, getContext());
            if (sourceMarker != null)
                limesterMapList.add(sourceMarker);
        }

        // Добавление адресов комбо
        List<MapGeoPosition> sourceCombo = order != null ? order.getCombinedOrderSourceAddressesPoints() : null;
        if (order != null && order.isPartOfCombined() && !CollectionUtils.isEmpty(sourceCombo)) {

            limesterMapList.addAll(DirectionProvider.createComboMarkers(getContext(), sourceCombo));
        }

        // Отображение списка инфо-маркеров на карте
        if (!limesterMapList.isEmpty()) {
            clearAnimations();
            // Unlike drawDestinationRoute, this view never clears on draw. It still consumes the
            // clearOnNextDraw flag, so a following destination draw will not clear either.
            updateMarkers(limesterMapList, false);
            clearOnNextDraw = false;
        }

        // Очистка стратегии обновления маршрутов
        cancelRouteUpdates();

        // The track is refreshed after route updates are cancelled. Reversing the two calls would
        // let a pending update overwrite the refreshed track.
        onTrackRefreshed();
    }

    /// <summary>
    /// Отображение маршрута заказа
    /// </summary>
    private void drawOrderPoints() {

        crewSortOrder = null;
        // Arms a full clear for the next drawDestinationRoute that has markers.
        clearOnNextDraw = true;

        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();

        if (activeOrder != null) {
            buildOverlays();
        } else {

            // Отображение маршрута заказа
            updateUncreatedOrderRoute();
        }

        if (currentPosition != null) {

            // The active order is read again after the overlays or the uncreated route are built,
            // rather than reusing activeOrder.
            CreatedOrder currentOrder = OrderFacade.getInstance().getActiveOrder();

            if (currentOrder != null) {

                AddressAfterCreating departureAddress = currentOrder.getDepartureAddress();

                // The departure address is copied before its coordinates are filled, so the
                // order's address stays unchanged.
                if (departureAddress != null && !departureAddress.withCoordinates()) {
                    departureAddress = new AddressAfterCreating(departureAddress);
                    fillAddressCoordinates(departureAddress);
                }

                if (departureAddress != null) {

                    MapGeoPosition position = new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude());

                    // The route updates are reset only when the map center differs from the
                    // departure point. Equality depends on MapGeoPosition.equals.
                    if (!currentPosition.equals(position)) {

                        cancelRouteUpdates();
                        onTrackRefreshed();
                    }
                }
            }
        }

        // The route state is refreshed on every call, whether or not the position check above ran.
        refreshRouteState();
    }

    /// <summary>
    /// Отображение маршрута заказа специального транспорта
    /// </summary>
    private void drawJaldaToDeparture() {

        crewSortOrder = null;
        // Same pattern as drawOrderPoints, but driven by the special transport manager instead of
        // OrderFacade.
        clearOnNextDraw = true;

        JaldaToOrder2 activeOrder = JaldaToOrderManager.getInstance().getCurrentOrder();

        if (activeOrder != null) updateJaldaToRoute();
        else updateJaldaToPlanRoute();

        if (currentPosition != null) {

            JaldaToOrder2 currentOrder = JaldaToOrderManager.getInstance().getCurrentOrder();

            if (currentOrder != null) {

                AddressAfterCreating departureAddress = currentOrder.getDepartureAddress();

                if (departureAddress != null && !departureAddress.withCoordinates()) {
                    departureAddress = new AddressAfterCreating(departureAddress);
                    fillAddressCoordinates(departureAddress);
                }

                if (departureAddress != null) {

                    MapGeoPosition position = new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude());

                    // A changed map center cancels route updates and refreshes the track, as in
                    // drawOrderPoints.
                    if (!currentPosition.equals(position)) {

                        cancelRouteUpdates();
                        onTrackRefreshed();
                    }
                }
            }
        }

        refreshRouteState();
    }

    /// <summary>
    /// Отображение маршрута и ЭП заказа специального траспорта
    /// </summary>
    private void drawJaldaToRoute() {

        crewSortOrder = null;

        // Получение текущего заказа и выбранного экипажа
        List limesterMapList = new ArrayList<>();
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        JaldaToOrder2 order = manager.getCurrentOrder();
        CrewInfo selectedCrew = manager.getCrewInfo();
        JaldaToOrderParams uncreatedOrder = manager.getDraftOrder();
        CrewInfo crewInfo = order != null ? order.getAssignedCrew() : null;
        // The departure address is hidden once the client is inside. The marker fallback then uses
        // the draft order's address, if there is one.
        AddressAfterCreating sourceAddress = order != null
                && order.getStatus() != JaldaToOrderStatus.CLIENT_INSIDE ? order.getDepartureAddress() : null;

        // Экипажи не отображаются по флагу менеджера
        if (manager.isCoordinatesMissing()) {
            // The manager's missing-coordinates flag hides both the assigned crew and the
            // manager's crew.
            crewInfo = null;
            selectedCrew = null;
        }

        // Получение маркера назначенного экипажа
        if (crewInfo != null && crewInfo.withCoordinates())
            limesterMapList.add(DirectionProvider.createCrewMarker(crewInfo, false, getContext()));
        else if (selectedCrew != null && selectedCrew.withCoordinates())
            limesterMapList.add(DirectionProvider.createCrewMarker(selectedCrew, false, getContext()));

        // Получение маркеров адреса подачи
        if (sourceAddress != null) {

            if (!sourceAddress.withCoordinates()) {
                sourceAddress = new AddressAfterCreating(sourceAddress);
                fillAddressCoordinates(sourceAddress);
            }

            MapMarker departureMarker = new MapMarker(sourceAddress, true, getContext());
            limesterMapList.add(departureMarker);
        } else if (uncreatedOrder != null && uncreatedOrder.getDepartureAddress() != null) {

            AddressBeforeCreating sourceUncreatedAddress = uncreatedOrder.getDepartureAddress();

            MapMarker departureMarker = new MapMarker(sourceUncreatedAddress, true, getContext());
            limesterMapList.add(departureMarker);
        }

        // Добавление отладочных маркеров
        if (DebugSettings.getInstance().isEnabled()) {

            List debugPositions = DebugSettings.getInstance().getPositions();

            if (!debugPositions.isEmpty()) {

                List debugMarkers = DirectionProvider.createDebugMarkers(debugPositions, getContext());
                if (!debugMarkers.isEmpty())
                    limesterMapList.addAll(debugMarkers);
            }
        }

        // Получение сегментов по треку
        if (order != null) {

            MapGeoPosition[] routeToTrack = order.getRouteToTrack();

            if (routeToTrack != null && routeToTrack.length > 1) {

                // Special transport tracks always use -107, with no combined variant.
                limesterMapList.add(DirectionProvider.createRoute(routeToTrack, null, -107));
            }
        }

        // Получение маркера отпр.точки
        MapGeoPosition sourcePoint = order != null ? order.getReleasePoint() : null;
        if (sourcePoint != null && sourcePoint.withCoordinates()) {

            AddressBeforeCreating sourceUncreatedAddress = new AddressBeforeCreating();
            sourceUncreatedAddress.setLatitude(sourcePoint.getLatitude());
            sourceUncreatedAddress.setLongitude(sourcePoint.getLongitude());

            AddressWithIndex addressWithIndex = new AddressWithIndex(sourceUncreatedAddress, 2);

            MapMarker sourceMarker = DirectionProvider.createAddressMarker(addressWithIndex, getContext());
            if (sourceMarker != null)
                limesterMapList.add(sourceMarker);
        }

        // Отображение списка инфо-маркеров на карте
        if (!limesterMapList.isEmpty()) {
            clearAnimations();
            updateMarkers(limesterMapList, false);
            clearOnNextDraw = false;
        }

        // Очистка стратегии обновления маршрутов
        cancelRouteUpdates();

        onTrackRefreshed();
    }

    /// <summary>
    /// Отображение экипажа или адреса подачи заказа специального транспорта
    /// </summary>
    private void drawJaldaToCrew() {

        crewSortOrder = null;

        List limesterMapList = new ArrayList<>();
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        JaldaToOrder2 order = manager.getCurrentOrder();
        CrewInfo selectedCrew = manager.getCrewInfo();
        CrewInfo crewInfo = order != null ? order.getAssignedCrew() : null;

        // Получение маркера экипажа, иначе адреса подачи
        if (crewInfo != null && crewInfo.withCoordinates())
            limesterMapList.add(DirectionProvider.createCrewMarker(crewInfo, false, getContext()));
        else if (selectedCrew != null && selectedCrew.withCoordinates())
            limesterMapList.add(DirectionProvider.createCrewMarker(selectedCrew, false, getContext()));
        else if (order != null && order.getDepartureAddress() != null) {

            AddressAfterCreating sourceAddress = order.getDepartureAddress();
            limesterMapList.add(new MapMarker(sourceAddress, true, getContext()));
        }

        // Добавление отладочных маркеров
        if (DebugSettings.getInstance().isEnabled()) {

            List debugPositions = DebugSettings.getInstance().getPositions();

            if (!debugPositions.isEmpty()) {

                List debugMarkers = DirectionProvider.createDebugMarkers(debugPositions, getContext());
                if (!debugMarkers.isEmpty())
                    limesterMapList.addAll(debugMarkers);
            }
        }

        // Отображение списка инфо-маркеров на карте
        if (!limesterMapList.isEmpty()) {
            clearAnimations();
            updateMarkers(limesterMapList, false);
            clearOnNextDraw = false;
        }

        // Очистка стратегии обновления маршрутов
        cancelRouteUpdates();

        onTrackRefreshed();
    }

    /// <summary>
    /// Отображение маршрута заказа из истории
    /// </summary>
    private void drawOrderHistoryRoute() {
        OrdersHistoryItem orderHistoryDetails = AnalyticsProvider.getInstance().getHistoryItem();

        // Nothing is drawn and the map is left untouched when there is no history item.
        if (orderHistoryDetails == null) return;

        List<AddressWithIndex> routeAddresses = new ArrayList<>();
        AddressAfterCreating sourceAddress = orderHistoryDetails.getDepartureAddress();
        List<AddressAfterCreating> destinationAddresses = orderHistoryDetails.getStopsAddress();
        AddressAfterCreating lastDestinationAddress = orderHistoryDetails.getArrivalAddress();

        if (sourceAddress != null && sourceAddress.withCoordinates()) {

            AddressBeforeCreating departureAddress = new AddressBeforeCreating(sourceAddress);
            routeAddresses.add(new AddressWithIndex(departureAddress, 0));
        }

        // getStopsAddress() must return a list, possibly empty. A null result would throw here.
        // Special transport history shows only the departure address.
        if (!destinationAddresses.isEmpty() && !orderHistoryDetails.isJaldaTo())
            for (AddressAfterCreating destinationAddress : destinationAddresses) {

                if (destinationAddress != null && destinationAddress.withCoordinates()) {
                    AddressBeforeCreating before = new AddressBeforeCreating(destinationAddress);
                    routeAddresses.add(new AddressWithIndex(before, 2));
                }
            }

        if (lastDestinationAddress != null && lastDestinationAddress.withCoordinates() && !orderHistoryDetails.isJaldaTo()) {
            AddressBeforeCreating before = new AddressBeforeCreating(lastDestinationAddress);
            // The final address gets index 3 in the ORDERS_HISTORY state and 4 in any other state.
            // Departure is 0 and stops are 2.
            routeAddresses.add(new AddressWithIndex(before, activeState == MarkersDisplayingType.ORDERS_HISTORY ? 3 : 4));
        }

        if (!routeAddresses.isEmpty()) {

            CrewInfo crewInfo = orderHistoryDetails.getAssignedCrew();
            // The crew is hidden whenever the facade marks crews as not visible.
            crewInfo = !OrderFacade.getInstance().isCrewVisible() ? null : crewInfo;
            List limesterMapList = DirectionProvider.createMarkers(null, routeAddresses, crewInfo, false, getContext());

            List positions = orderHistoryDetails.getOrderTrack();

            if (positions != null && !positions.isEmpty()) {

                // The track list is copied into a sized array, because createRoute takes an array.
                MapGeoPosition[] trackPositions = new MapGeoPosition[positions.size()];
                positions.toArray(trackPositions);

                limesterMapList.add(DirectionProvider.createRoute(trackPositions, null, -104));
            }

            // History routes always clear the map before drawing.
            updateMarkers(limesterMapList, true);
        }
    }

    /// <summary>
    /// Преобразование ошибки в адрес с координатами позиции
    /// </summary>
    private Mapper createErrorAddressMapper(MapGeoPosition position) {
        // The mapper casts its argument to Throwable. Passing anything else throws
        // ClassCastException when the mapper runs.
        return error -> createAddressOnError(position, (Throwable) error);
    }

    /// <summary>
    /// Средняя и максимальная длина отрезков маршрута
    /// </summary>
    private Pair getSegmentDistances(MapGeoPosition[] positions) {
        // Returns (average, maximum) segment length, both truncated to int. For segment lengths
        // 100, 250 and 40, the total is 390, the average is 390 / 3 = 130 and the maximum is 250,
        // giving (130, 250).
        Integer zero = 0;

        if (positions != null && positions.length > 1) {

            // Pairs where either end is null or lacks coordinates are skipped. They count toward
            // neither the average nor the maximum.
            List distances = new ArrayList<>(positions.length);
            long totalDistance = 0L;
            int maxDistance = 0;

            for (int index = 0; index + 1 < positions.length; index++) {

                MapGeoPosition start = positions[index];
                MapGeoPosition end = positions[index + 1];

                if (start != null && start.withCoordinates() && end != null && end.withCoordinates()) {

                    int distance = (int) DistanceCalculator.computeDistance(new LatLng(start.getLatitude(), start.getLongitude()),
                            new LatLng(end.getLatitude(), end.getLongitude()));
                    distances.add(Integer.valueOf(distance));
                    // The sum is kept in a long, so many long segments cannot overflow int before
                    // the division.
                    totalDistance += (long) distance;

                    if (distance > maxDistance)
                        maxDistance = distance;
                }
            }

            // Zero is returned for fewer than two positions, for no valid pairs, or when every
            // segment has length 0. The average uses integer division.
            if (totalDistance > 0.0 && !distances.isEmpty())
                return Pair.create((int) (totalDistance / distances.size()), maxDistance);
        }

        return Pair.create(zero, zero);
    }

    /**
     * Animated camera move. moveToPositionAnimated behaves the same way.
     */
    private void showPositionAnimated(MapGeoPosition geoPosition) {

        moveCameraTo(geoPosition, true);
    }

    private void moveToPositionAnimated(MapGeoPosition geoPosition) {

        moveCameraTo(geoPosition, true);
    }

    /**
     * showPosition, moveToPosition, jumpToPosition and setPosition all make the same unanimated
     * camera move.
     */
    private void showPosition(MapGeoPosition geoPosition) {

        moveCameraTo(geoPosition, false);
    }

    private void moveToPosition(MapGeoPosition geoPosition) {

        moveCameraTo(geoPosition, false);
    }

    private void jumpToPosition(MapGeoPosition geoPosition) {

        moveCameraTo(geoPosition, false);
    }

    private void setPosition(MapGeoPosition geoPosition) {

        moveCameraTo(geoPosition, false);
    }

    /**
     * redrawRouteToPosition does exactly the same as this method.
     */
    private void drawRouteToPosition(MapGeoPosition geoPosition, MapGeoPosition[] routePositions) {

        showRoute(geoPosition, routePositions);
    }

    private void drawRoutePointsToPosition(MapGeoPosition geoPosition, MapGeoPosition[] routePositions) {

        // routePositions must not be null, because Arrays.asList would throw. The copy gives
        // showRoutePoints a resizable list.
        showRoutePoints(geoPosition, new ArrayList<>(Arrays.asList(routePositions)));
    }

    private void redrawRouteToPosition(MapGeoPosition geoPosition, MapGeoPosition[] routePositions) {

        showRoute(geoPosition, routePositions);
    }

    private void drawCurrentLocation() {
        // Получение текущей геолокации
        Location currentLocation = AppPreferences.getInstance().getLastLocation();

        // Заполнение списка
        List limesterMapList = new ArrayList<>();

        // Without a last known location, the list stays empty but is still passed to updateMarkers
        // with clearing on. Other draw methods skip empty lists.
        if (currentLocation != null) {
            MapMarker currentLocationMarker = createMarkerFromLocation(currentLocation);
            if (currentLocationMarker != null)
                limesterMapList.add(currentLocationMarker);
        }

        // Очистка
        clearAnimations();

        // Очистка стратегии обновления маршрутов
        cancelRouteUpdates();

        // Route updates are cancelled and the track is refreshed before the markers are set.
        onTrackRefreshed();

        // Отображение списка инфо-маркеров на карте
        updateMarkers(limesterMapList, true);
    }

    private void drawBundlesHistoryItem() {
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        BundlesHistoryItem item = manager.getBundlesHistoryItem();
        List limesterMapList = new ArrayList<>();
        MapMarker sourceMarker = null;
        AddressAfterCreating sourceAddress = null;

        // sourceAddress is assigned inside the condition. A marker is made only when the item
        // exists and its address has coordinates.
        if (item != null && (sourceAddress = item.getAddress()) != null && sourceAddress.withCoordinates()) {
            sourceMarker = new MapMarker(sourceAddress, true, getContext());
            limesterMapList.add(sourceMarker);
        }

        JaldaToOrder order = manager.getOrder();

        // Without an order or a track, updateMarkers is never called, not even for the source
        // marker, and the previous map content remains.
        if (order != null && order.getTrack() != null) {
            MapGeoPosition[] track = order.getTrack();

            limesterMapList.add(DirectionProvider.createRoute(track, null, -104));

            // A track with distinct positions is drawn together with the marker. Otherwise only
            // the source marker is shown, and nothing is updated if there is no marker.
            if (hasDistinctPositions(track)) updateMarkers(limesterMapList, true);
            else if (sourceMarker != null) {
                List onlyMarkerList = new ArrayList<>();
                onlyMarkerList.add(sourceMarker);

                updateMarkers(onlyMarkerList, true);
            }
        }
    }
}
