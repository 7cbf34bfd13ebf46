// Stand-in for Yandex MapKit's geometry LinearRing (no registry serves MapKit): a closed list of points.
package com.yandex.mapkit.geometry;

import java.util.ArrayList;
import java.util.List;

public class LinearRing {

    private final List<Point> points;

    public LinearRing(List<Point> points) {
        this.points = new ArrayList<>(points);
    }
}
