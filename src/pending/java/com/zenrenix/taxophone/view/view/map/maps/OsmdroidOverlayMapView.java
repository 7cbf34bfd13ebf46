package com.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

import com.zenrenix.taxophone.utils.ThemeUtils;

import tiles.VtmGroupManager;

import overlay.OsmTilesOverlay;

import settings.GpsSettings;

import org.osmdroid.views.MapView;

import tileprovider.OsmTileProvider;

public class OsmdroidOverlayMapView extends OsmMapView {

    public OsmdroidOverlayMapView(Context context) {
        super(context);
    }

    /**
     * Same setup as OsmdroidMapView, but built from the overlay group manager. In dark theme,
     * DARK_THEME_FILTER is passed to the overlay manager's i0().F before configureTiles runs.
     */
    @Override
    protected void configureMapView(MapView mapView) {
        VtmGroupManager groupManager = GpsSettings.getInstance().getOverlayGroupManager();
        OsmTileProvider tileProvider = new OsmTileProvider(getContext(), groupManager);
        OsmTilesOverlay layer = new OsmTilesOverlay(tileProvider, getContext());

        mapView.setTileProvider(tileProvider);
        mapView.getOverlayManager().T(layer);
        if (ThemeUtils.isDarkTheme()) mapView.getOverlayManager().i0().F(OsmTilesOverlay.DARK_THEME_FILTER);

        configureTiles();
    }
}
