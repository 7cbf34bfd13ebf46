// Stand-in for the 2GIS SDK's Marker (no registry serves the 2GIS SDK): a point object on the map with its position and
// icon; nothing is drawn.
package ru.dgis.sdk.map;

import android.graphics.Bitmap;

import ru.dgis.sdk.coordinates.GeoPoint;

public class Marker extends SimpleMapObject {

    private GeoPoint position;
    private Bitmap icon;

    public Marker(GeoPoint position) {
        this.position = position;
    }

    public GeoPoint getPosition() {
        return position;
    }

    public void setPosition(GeoPoint position) {
        this.position = position;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }
}
