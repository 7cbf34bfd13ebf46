/*
 * Map marker that holds a long id and a highlight flag; its equality and hash depend on the id
 * alone.
 */
package app.favorite.model;

import com.google.android.gms.maps.model.LatLng;

import markers.MapMarker;

public class MapMarkerItem extends MapMarker {

    private final long id;

    public MapMarkerItem(double lat, double lon, boolean isHighlighted, long id) {
        this.setPosition(new LatLng(lat, lon));
        this.highlighted = isHighlighted;
        this.id = id;
    }

    private final boolean highlighted;

    public Integer getId() {
        // Casts the long id to int, which keeps its low 32 bits: id 5 returns 5, and id 4294967301
        // also returns 5.
        return (int) id;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj instanceof MapMarkerItem) {
            // Highlight and position are ignored, so any two markers with equal ids compare equal.
            return this.id == ((MapMarkerItem)obj).id;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits together, the same formula as Long.hashCode, which keeps
        // it consistent with the id-only equals.
        return (int) (id ^ (id >>> 32));
    }
}
