package overlay;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/** A marker overlay of an OpenStreetMap map view. */
public class MapViewOverlay extends Marker {

    /** Radius of the circle the overlay's icon is drawn with, in pixels. */
    private int radius;

    public MapViewOverlay(MapView map) {
        super(map);
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }
}
