package tiles;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

import config.ConfigStore;
import gps.GpsSettings;

/**
 * The tiles of one OpenStreetMap layer: the address the service configuration gives under
 * "<name>_map_url", where {z}, {x} and {y} stand for the tile.
 */
public class VtmGroupManager {

    private static final int TILE_SIZE = 256;

    private final String name;

    public VtmGroupManager(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The configured address template; null when the layer has none. */
    public String getUrlTemplate() {
        String template = ConfigStore.getInstance().getString(name + "_map_url");
        return template == null || template.trim().isEmpty() ? null : template.trim();
    }

    /** The tile source osmdroid loads this layer from. */
    public OnlineTileSourceBase getTileSource() {
        final String template = getUrlTemplate();
        GpsSettings settings = GpsSettings.getInstance();
        return new OnlineTileSourceBase(name, settings.getMinZoom(), settings.getMaxZoom(), TILE_SIZE, ".png",
                new String[]{template == null ? "" : template}) {
            @Override
            public String getTileURLString(long index) {
                if (template == null) {
                    return null;
                }
                return template.replace("{z}", String.valueOf(MapTileIndex.getZoom(index)))
                        .replace("{x}", String.valueOf(MapTileIndex.getX(index)))
                        .replace("{y}", String.valueOf(MapTileIndex.getY(index)));
            }
        };
    }
}
