/*
 * Sets up the order-creation map, where moving the map selects the departure address and geocoding
 * is on.
 */
package app.theme;

import android.location.Location;

import app.favorite.model.RoutePointFocus;

import app.prefs.AppPreferences;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import app.order.OrderFacade;

import rating.AppRatingManager;

public class CreateOrderMapMode extends MapModeBase {

    /**
     * Fallback chain for the opening position: the departure when it has coordinates, then the
     * stored last device location, then the last map position from preferences.
     */
    private MapGeoPosition defaultPosition() {
        AddressBeforeCreating address = OrderFacade.getInstance().getDepartureAddress();
        Location lastLocation = AppPreferences.getInstance().getLastLocation();

        if (address != null && address.withCoordinates()) {
            return new MapGeoPosition(address.getLatitude(), address.getLongitude());
        } else if (lastLocation != null) {
            return new MapGeoPosition(lastLocation.getLatitude(), lastLocation.getLongitude());
        } else {
            return AppPreferences.getInstance().getLastMapPosition();
        }
    }

    @Override
     protected void configureMap(AbstractMapView.MapListener listener) {
        if (mapView != null) {
            mapView.setListener(listener);
            mapView.setDisplayType(AbstractMapView.MapMode.CREATE_ORDER);
            mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
            mapView.setShouldUseCoordinatesCorrection(true);
            mapView.setShouldUseGeocoding(true);
            // In this mode the initial position below is set after the map is marked ready, not
            // before.
            mapView.markMapReady();

            // Once an order has been created, the map opens on the cached departure instead. If
            // that departure is missing or has no coordinates, no initial position is set at all.
            if (!AppRatingManager.getInstance().isOrderCreated()) {
                mapView.setMapInitialPosition(defaultPosition());
            } else {
                AddressBeforeCreating departure = OrderFacade.getInstance().getCachedDepartureAddress();

                if (departure != null && departure.withCoordinates()) {
                    mapView.setMapInitialPosition(new MapGeoPosition(departure.getLatitude(), departure.getLongitude()));
                }
            }
        }
    }
}
