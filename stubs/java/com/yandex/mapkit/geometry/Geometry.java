// Stand-in for Yandex MapKit's Geometry (no registry serves MapKit): only the bounding-box kind the code makes.
package com.yandex.mapkit.geometry;

public class Geometry {

    private final BoundingBox boundingBox;

    private Geometry(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public static Geometry fromBoundingBox(BoundingBox boundingBox) {
        return new Geometry(boundingBox);
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
}
