/*
 * Base for Google map views that draw their own raster tiles above a styled base map. When a map
 * is attached, the bundled style is applied and one overlay is added at z-index 0, fed by the
 * provider that each subclass returns. A refresh drops that overlay's cached tiles and forgets it
 * before the parent refresh runs.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.zenrenix.taxophone.R;

import logging.ErrorLogger;

public abstract class TileOverlayMapView extends GoogleMapView {

    protected TileOverlay tileOverlay;

    public TileOverlayMapView(Context context) {
        super(context);
    }

    protected abstract TileProvider getTileProvider();

    @Override
    public void refreshMap() {
        try {
            // The lock is on the class, so refreshes from every instance are serialized with each
            // other.
            synchronized (TileOverlayMapView.class) {
                if (tileOverlay != null) {
                    tileOverlay.clearTileCache();
                    tileOverlay = null;
                }
            }
        } catch (Throwable throwable) {
            // Any failure while clearing is only logged, so the parent refresh still runs.
            ErrorLogger.getInstance().logException(throwable);
        }

        super.refreshMap();
    }

    protected void applyMapStyle(final GoogleMap googleMap) {
        try {
            boolean success = googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.google_map_style));
            // setMapStyle returns false when the style cannot be parsed, and the map then keeps
            // its default look.
            if (!success) {
                ErrorLogger.getInstance().logError(TileOverlayMapView.class, "Style parsing failed");
            }
        } catch (Resources.NotFoundException e) {
            ErrorLogger.getInstance().logException(e);
        }
    }

    @Override
    protected void onMapAttached(final GoogleMap map) {
        applyMapStyle(map);
        // getTileProvider is called on each attach, so every attach gets a fresh provider
        // instance.
        tileOverlay = map.addTileOverlay(new TileOverlayOptions()
                .tileProvider(getTileProvider())
                .zIndex(0));
    }
}
