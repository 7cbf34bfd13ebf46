// Stand-in for the 2GIS SDK's PolylineOptions (no registry serves the 2GIS SDK): the points of a polyline to build.
package ru.dgis.sdk.map;

import java.util.ArrayList;
import java.util.List;

import ru.dgis.sdk.coordinates.GeoPoint;

public class PolylineOptions {

    private final List<GeoPoint> points;

    public PolylineOptions(List<GeoPoint> points) {
        this.points = new ArrayList<>(points);
    }

    public List<GeoPoint> getPoints() {
        return points;
    }
}
