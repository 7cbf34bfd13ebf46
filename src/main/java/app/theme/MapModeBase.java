/*
 * Base class for the map screens. createConfiguredMap builds the map view for the provider chosen
 * in GpsSettings, lets the subclass configure it through configureMap, calls initMapSubscriptions
 * on it and returns it. The view lives in the package-private mapView field that subclasses read.
 * mapView is null for provider NONE, for the 2GIS vector provider without its key asset, and for
 * an unavailable custom map, so each configureMap must check it first and callers must handle a
 * null return.
 */
package app.theme;

import android.content.Context;
import android.content.res.AssetManager;

import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.map.maps.CustomTileOverlayMapView;
import com.zenrenix.taxophone.view.view.map.maps.DoubleGisMapView;
import com.zenrenix.taxophone.view.view.map.maps.GisTileOverlayMapView;
import com.zenrenix.taxophone.view.view.map.maps.GoogleMapView;
import com.zenrenix.taxophone.view.view.map.maps.OsmMapView;
import com.zenrenix.taxophone.view.view.map.maps.OsmTileOverlayMapView;
import com.zenrenix.taxophone.view.view.map.maps.OsmdroidMapView;
import com.zenrenix.taxophone.view.view.map.maps.OsmdroidOverlayMapView;
import com.zenrenix.taxophone.view.view.map.maps.YandexMapView;

import gps.GpsSettings;

import java.util.Arrays;

import logging.ErrorLogger;

public abstract class MapModeBase {
    AbstractMapView mapView;

    /**
     * Lists the asset root. A missing AssetManager, an empty listing or any Throwable while
     * listing gives false; a Throwable is logged first.
     */
    private boolean hasDgisKey() {
        AssetManager assetManager = TaxophoneApplication.getApplication().getResources().getAssets();
        if (assetManager == null) {
            return false;
        }
        try {
            String[] keys = assetManager.list("");
            if (keys != null && keys.length > 0) {
                // the vector 2GIS map is only created when its key file is bundled in the assets
                return Arrays.asList(keys).contains("dgissdk.key");
            }
            else {
                return false;
            }
        } catch (Throwable th) {
            ErrorLogger.getInstance().logException(th);
            return false;
        }
    }

    private void destroyMapView() {
        if (mapView != null) {
            mapView.initMapSubscriptions();
        }
    }

    private void createMapView(Context context) {
        GpsSettings.MapProviderType mapType = GpsSettings.getInstance().getMapProviderType();

        // Checked before the switch so that a missing key yields no view instead of a
        // DoubleGisMapView.
        if (mapType == GpsSettings.MapProviderType.DOUBLE_GIS_VECTOR && !hasDgisKey()) {
            mapView = null;
            return;
        }
        boolean isNewSdk = GpsSettings.getInstance().isNewMapSdk();
        if (mapType == GpsSettings.MapProviderType.CUSTOM && GpsSettings.getInstance().isCustomMapUnavailable()) {
            mapView = null;
            return;
        }
        // For 2GIS tiles, OSM and custom maps, the new-SDK flag chooses between an osmdroid-based
        // view and a tile-overlay view. Both Google types share GoogleMapView and differ only
        // through setMapType.
        switch (mapType) {
            case NONE: mapView = null; break;
            case GOOGLE: mapView = new GoogleMapView(context); break;
            case GOOGLE_SATELLITE: mapView = new GoogleMapView(context); break;
            case YANDEX: mapView = new YandexMapView(context); break;
            case DOUBLE_GIS:
                if(isNewSdk)
                    mapView = new OsmdroidOverlayMapView(context);
                else
                    mapView = new GisTileOverlayMapView(context);
                break;
            case OSM:
                if(isNewSdk)
                    mapView = new OsmMapView(context);
                else
                    mapView = new OsmTileOverlayMapView(context);
                break;
            case CUSTOM:
                if(isNewSdk)
                    mapView = new OsmdroidMapView(context);
                else
                    mapView = new CustomTileOverlayMapView(context);
                break;
            case DOUBLE_GIS_VECTOR:
                mapView = new DoubleGisMapView(context);
                break;
            default:
                break;
        }
        if(mapView != null) {
            mapView.setMapType(mapType);
        }
    }


    /**
     * Order matters: the view must exist before configureMap reads mapView, and
     * initMapSubscriptions runs only after configuration.
     */
    public AbstractMapView createConfiguredMap(Context context, AbstractMapView.MapListener mapListener) {
        createMapView(context);
        configureMap(mapListener);
        destroyMapView();

        return mapView;
    }

    protected abstract void configureMap(AbstractMapView.MapListener mapListener);
}
