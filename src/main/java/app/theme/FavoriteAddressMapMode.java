/*
 * Sets up the favorite-address map. Moving the map selects a departure-type address with geocoding
 * on, the map is made visible, and it always opens on the default position from GpsSettings.
 */
package app.theme;

import app.favorite.model.RoutePointFocus;

import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;

import gps.GpsSettings;

public class FavoriteAddressMapMode extends MapModeBase {

    @Override
    protected void configureMap(AbstractMapView.MapListener listener) {
        if (mapView == null) {
            return;
        }

        mapView.setListener(listener);
        mapView.setDisplayType(AbstractMapView.MapMode.FAVORITE_ADDRESS);
        mapView.setAddressTypeToSelectByMoving(RoutePointFocus.DEPARTURE);
        mapView.setShouldUseCoordinatesCorrection(true);
        mapView.setShouldUseGeocoding(true);
        mapView.setMapVisible(true);
        mapView.setMapInitialPosition(GpsSettings.getInstance().getDefaultPosition());

        mapView.markMapReady();
    }
}
