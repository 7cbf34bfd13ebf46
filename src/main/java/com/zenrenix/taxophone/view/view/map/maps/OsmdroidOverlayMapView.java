package com.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

import com.zenrenix.taxophone.utils.ThemeUtils;

import tiles.VtmGroupManager;

import overlay.OsmTilesOverlay;

import gps.GpsSettings;

import org.osmdroid.views.MapView;

import tileprovider.OsmTileProvider;

public class OsmdroidOverlayMapView extends OsmMapView {

    public OsmdroidOverlayMapView(Context context) {
        super(context);
    }

    /**
     * Same setup as OsmdroidMapView, but built from the overlay group manager. In dark theme,
     * DARK_THEME_FILTER is passed to the overlay manager's getTilesOverlay().setColorFilter before configureTiles runs.
     */
    @Override
    protected void configureMapView(MapView mapView) {
        VtmGroupManager groupManager = GpsSettings.getInstance().getOverlayGroupManager();
        OsmTileProvider tileProvider = new OsmTileProvider(getContext(), groupManager);
        OsmTilesOverlay layer = new OsmTilesOverlay(tileProvider, getContext());

        mapView.setTileProvider(tileProvider);
        mapView.getOverlayManager().setTilesOverlay(layer);
        if (ThemeUtils.isDarkTheme()) mapView.getOverlayManager().getTilesOverlay().setColorFilter(OsmTilesOverlay.DARK_THEME_FILTER);

        configureTiles();
    }
}
