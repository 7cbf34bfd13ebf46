/*
 * Sets up a map that shows the special-transport bundle history. Markers use history mode,
 * coordinate correction is on, and geocoding is off both from the map centre and from the current
 * position.
 */
package app.theme;

import app.favorite.model.MarkersDisplayingType;
import app.melmeza.JaldaToOrderManager;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.BundlesHistoryItem;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import gps.GpsSettings;

public class BundleHistoryMapMode extends MapModeBase {
    @Override
    protected void configureMap(AbstractMapView.MapListener listener) {
        if (mapView == null) {
            return;
        }
        mapView.setMarkersDisplayingType(MarkersDisplayingType.SPECIAL_TRANSPORT_HISTORY);
        mapView.setListener(listener);
        mapView.setCanGeocodeFromMapPosition(false);
        mapView.setCanGeocodeFromCurrentPosition(false);
        mapView.setDisplayType(AbstractMapView.MapMode.CREATE_ORDER);
        mapView.setShouldUseCoordinatesCorrection(true);
        mapView.setShouldUseGeocoding(false);
        // The map opens on the history item's address when it has coordinates. A missing item, or
        // an address without coordinates, falls back to the default position from GpsSettings.
        BundlesHistoryItem bundlesHistoryItem = JaldaToOrderManager.getInstance().getBundlesHistoryItem();
        if (bundlesHistoryItem != null) {
            AddressAfterCreating destinationAddress = bundlesHistoryItem.getAddress();
            if (destinationAddress != null && destinationAddress.withCoordinates()) {
                mapView.setMapInitialPosition(new MapGeoPosition(destinationAddress.getLatitude(), destinationAddress.getLongitude()));
            } else {
                mapView.setMapInitialPosition(GpsSettings.getInstance().getDefaultPosition());
            }
        } else {
            mapView.setMapInitialPosition(GpsSettings.getInstance().getDefaultPosition());
        }

        // markMapReady comes last, after the initial position has been set.
        mapView.markMapReady();
    }
}
