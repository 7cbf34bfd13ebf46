// Stand-in for the 2GIS SDK's Polyline (no registry serves the 2GIS SDK): a line object; a line needs at least two points.
package ru.dgis.sdk.map;

import ru.dgis.sdk.NativeException;

public class Polyline extends SimpleMapObject {

    private final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        if (options.getPoints().size() < 2) {
            throw new NativeException("A polyline needs at least two points");
        }
        this.options = options;
    }
}
