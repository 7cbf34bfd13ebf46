// Stand-in for Yandex MapKit's BoundingBoxHelper (no registry serves MapKit): the smallest box around a polyline.
package com.yandex.mapkit.geometry;

public final class BoundingBoxHelper {

    private BoundingBoxHelper() {
    }

    public static BoundingBox getBounds(Polyline polyline) {
        double south = Double.POSITIVE_INFINITY;
        double west = Double.POSITIVE_INFINITY;
        double north = Double.NEGATIVE_INFINITY;
        double east = Double.NEGATIVE_INFINITY;
        for (Point point : polyline.getPoints()) {
            south = Math.min(south, point.getLatitude());
            north = Math.max(north, point.getLatitude());
            west = Math.min(west, point.getLongitude());
            east = Math.max(east, point.getLongitude());
        }
        if (polyline.getPoints().isEmpty()) {
            south = north = west = east = 0;
        }
        return new BoundingBox(new Point(south, west), new Point(north, east));
    }
}
