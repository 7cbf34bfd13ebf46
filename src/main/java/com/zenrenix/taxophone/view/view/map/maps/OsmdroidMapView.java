/*
 * Sets up an osmdroid map whose tiles come from the shared group manager held by GpsSettings. A
 * tile provider is built on that manager, installed on the map and wrapped in the tiles overlay.
 * configureTiles runs only after both are in place.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

import tiles.VtmGroupManager;

import overlay.OsmTilesOverlay;

import gps.GpsSettings;

import org.osmdroid.views.MapView;

import tileprovider.OsmTileProvider;

public class OsmdroidMapView extends OsmMapView {

    public OsmdroidMapView(Context context) {
        super(context);
    }

    @Override
    protected void configureMapView(MapView mapView) {
        VtmGroupManager groupManager = GpsSettings.getInstance().getGroupManager();
        OsmTileProvider tileProvider = new OsmTileProvider(getContext(), groupManager);
        OsmTilesOverlay layer = new OsmTilesOverlay(tileProvider, getContext());

        mapView.setTileProvider(tileProvider);
        mapView.getOverlayManager().setTilesOverlay(layer);

        configureTiles();
    }
}
