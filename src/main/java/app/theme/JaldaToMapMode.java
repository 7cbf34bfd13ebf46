/*
 * Sets up the map for a special-transport order. configureMap takes its marker style from
 * markersDisplayingType and its opening position from jaldaToPosition. jaldaToPosition reads the
 * current and draft orders from JaldaToOrderManager and falls back to the city centre and then the
 * last GPS coordinates. The position can be null when none of these sources has coordinates.
 */
package app.theme;

import android.location.Location;

import app.favorite.model.MarkersDisplayingType;
import app.favorite.model.RoutePointFocus;
import app.melmeza.JaldaToOrderManager;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderStatus;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import gps.GpsSettings;

import geo.LocationCalculator;

import java.util.List;

import crews.CrewRepository;

import location.LocationProvider;

public class JaldaToMapMode extends MapModeBase {

    /**
     * Returns null unless a current city exists and its circle has a centre.
     */
    private MapGeoPosition cityCenterPosition() {
        CityInfo cityInfo = LocationProvider.getInstance().getCurrentCity();

        if (cityInfo != null) {
            CityInfo.CityCircle cityCircle = cityInfo.getCityCircle();

            if (cityCircle != null && cityCircle.centerExists()) {
                return new MapGeoPosition(cityCircle.getLatitude(), cityCircle.getLongitude());
            }
        }

        return null;
    }

    private MapGeoPosition jaldaToPosition() {
        AddressBeforeCreating address;

        // Without a draft order, address stays null and every later branch that uses it is
        // skipped.
        if (JaldaToOrderManager.getInstance().getDraftOrder() != null) {
            address = JaldaToOrderManager.getInstance().getDraftOrder().getDepartureAddress();
        } else {
            address = null;
        }


        // Order of preference: the assigned crew when it has coordinates; else the point between
        // source and destination when both have coordinates; else the source alone; else the draft
        // order's departure; else the city centre; else the last GPS coordinates; else null.
        JaldaToOrder2 order = JaldaToOrderManager.getInstance().getCurrentOrder();

        if (order != null && order.getCrewInfo() != null && order.getCrewInfo().withCoordinates()) {
            CrewInfo crew = order.getCrewInfo();

            if (crew == null) {
                List<CrewInfo> crews = CrewRepository.getInstance().getCrews();
                if (crews != null && crews.size() > 0 && crews.get(0).withCoordinates()) {
                    return new MapGeoPosition(crews.get(0));
                } else if (address != null && address.withCoordinates()) {
                    return new MapGeoPosition(address);
                }
                else {
                    return null;
                }
            } else {
                return new MapGeoPosition(crew);
            }
        }
        else if (order != null && order.getSourceAddress() != null && order.getSourceAddress().withCoordinates()
                && order.getDestinationAddress() != null && order.getDestinationAddress().withCoordinates()) {
            // Centres the map on the point that LocationCalculator computes between the source and
            // destination coordinates.
            Location midPoint = LocationCalculator.calculateMidpoint(order.getSourceAddress().getLatitude(),
                    order.getSourceAddress().getLongitude(),
                    order.getDestinationAddress().getLatitude(),
                    order.getDestinationAddress().getLongitude()
                );
            return new MapGeoPosition(midPoint.getLatitude(), midPoint.getLongitude());
        }
        else if (order != null && order.getSourceAddress() != null && order.getSourceAddress().withCoordinates()) {
            return new MapGeoPosition(order.getSourceAddress());
        }
        else if(address != null && address.withCoordinates()) {
            return new MapGeoPosition(address);
        }
        else {
            MapGeoPosition position = cityCenterPosition();

            if (position == null) {
                position = lastKnownPosition();
            }

            return position;
        }
    }

    /**
     * Reads raw coordinates from GpsSettings and treats a zero in either one as unset; for
     * example, lat 55.7 with lon 0 gives null.
     */
    private MapGeoPosition lastKnownPosition() {
        GpsSettings settings = GpsSettings.getInstance();
        double lat = settings.getLatitude();
        double lon = settings.getLongitude();

        if (lat != 0 && lon != 0) {
            return new MapGeoPosition(lat, lon);
        } else {
            return null;
        }
    }

    @Override
    protected void configureMap(AbstractMapView.MapListener listener) {
        if (mapView == null) {
            return;
        }

        mapView.setListener(listener);
        mapView.setDisplayType(AbstractMapView.MapMode.UPDATE_ORDER);
        mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
        mapView.setShouldUseCoordinatesCorrection(true);
        mapView.setMarkersDisplayingType(markersDisplayingType());
        // jaldaToPosition may return null here when no source has coordinates.
        mapView.setMapInitialPosition(jaldaToPosition());
        mapView.setShouldUseGeocoding(true);
        mapView.markMapReady();
    }

    /**
     * With no current order, an available bundle shows the departure with available crews. An
     * order in NEW, DRIVER_REFUSED or WAITING_CONFIRM shows the ripple animation. Any other
     * status, a null status, or no order and no bundle shows the crew-assigned style.
     */
    protected MarkersDisplayingType markersDisplayingType() {
        JaldaToOrder2 currentOrder = JaldaToOrderManager.getInstance().getCurrentOrder();

        if (currentOrder == null && JaldaToOrderManager.getInstance().isBundleAvailable()) {
            return MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
        }

        if (currentOrder != null) {
            JaldaToOrderStatus status = currentOrder.getStatus();

            if (status == null) {
                return MarkersDisplayingType.SPECIAL_TRANSPORT_CREW_ASSIGNED;
            }

            switch (status) {
                case NEW:
                case DRIVER_REFUSED:
                case WAITING_CONFIRM:
                    return MarkersDisplayingType.SPECIAL_TRANSPORT_RIPPLE_ANIMATION;

                default:
                    return MarkersDisplayingType.SPECIAL_TRANSPORT_CREW_ASSIGNED;
            }
        }
        return MarkersDisplayingType.SPECIAL_TRANSPORT_CREW_ASSIGNED;
    }
}
