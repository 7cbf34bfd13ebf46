// Stand-in for the 2GIS SDK's CameraPosition (no registry serves the 2GIS SDK): camera target and zoom.
package ru.dgis.sdk.map;

import ru.dgis.sdk.coordinates.GeoPoint;

public class CameraPosition {

    private final GeoPoint point;
    private final Zoom zoom;

    public CameraPosition(GeoPoint point, Zoom zoom) {
        this.point = point;
        this.zoom = zoom;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public Zoom getZoom() {
        return zoom;
    }
}
