package tileprovider;

import android.content.Context;

import org.osmdroid.tileprovider.MapTileProviderBasic;

import tiles.VtmGroupManager;

/** osmdroid's tile provider (file cache, then network) for the tiles of one layer. */
public class OsmTileProvider extends MapTileProviderBasic {

    public OsmTileProvider(Context context, VtmGroupManager groupManager) {
        super(context, groupManager.getTileSource());
    }
}
