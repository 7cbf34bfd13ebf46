/*
 * Google map view whose tile overlay is fed by a cacheable provider under the name "custom", with
 * 512 by 512 pixel tiles.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

import com.google.android.gms.maps.model.TileProvider;
import com.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;

public class CustomTileOverlayMapView extends TileOverlayMapView {
    public CustomTileOverlayMapView(Context context) {
        super(context);
    }

    @Override
    protected TileProvider getTileProvider() {
        return new CacheableTileProvider("custom", 512, 512);
    }
}
