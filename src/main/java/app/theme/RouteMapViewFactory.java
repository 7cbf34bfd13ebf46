package app.theme;

import android.content.Context;

import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;

import gps.GpsSettings;

/**
 * The map of a past ride's route (orders history, the driver's track): it only shows, so geocoding
 * is off, and it starts at the default GPS position until the screen moves it.
 */
public class RouteMapViewFactory extends MapModeBase {

    public AbstractMapView create(Context context, AbstractMapView.MapListener listener) {
        return createConfiguredMap(context, listener);
    }

    @Override
    protected void configureMap(AbstractMapView.MapListener listener) {
        if (mapView == null) {
            return;
        }
        mapView.setListener(listener);
        mapView.setCanGeocodeFromMapPosition(false);
        mapView.setCanGeocodeFromCurrentPosition(false);
        mapView.setDisplayType(AbstractMapView.MapMode.CREATE_ORDER);
        mapView.setShouldUseGeocoding(false);
        mapView.setMapInitialPosition(GpsSettings.getInstance().getDefaultPosition());
        mapView.markMapReady();
    }
}
