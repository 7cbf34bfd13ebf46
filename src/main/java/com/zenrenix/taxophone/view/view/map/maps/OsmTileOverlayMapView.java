/*
 * Google map view whose tile overlay is fed by a cacheable provider under the name "osm", with 512
 * by 512 pixel tiles.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

import com.google.android.gms.maps.model.TileProvider;
import com.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;

public class OsmTileOverlayMapView extends TileOverlayMapView {
    public OsmTileOverlayMapView(Context context) {
        super(context);
    }

    @Override
    protected TileProvider getTileProvider() {
        return new CacheableTileProvider("osm", 512, 512);
    }
}
