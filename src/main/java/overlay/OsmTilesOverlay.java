package overlay;

import android.content.Context;
import android.graphics.ColorFilter;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.overlay.TilesOverlay;

/** The tiles layer of an OpenStreetMap map. */
public class OsmTilesOverlay extends TilesOverlay {

    /** Dark theme: the tiles are drawn with inverted colours. */
    public static final ColorFilter DARK_THEME_FILTER = TilesOverlay.INVERT_COLORS;

    public OsmTilesOverlay(MapTileProviderBase tileProvider, Context context) {
        super(tileProvider, context);
    }
}
