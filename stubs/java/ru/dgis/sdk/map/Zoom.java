// Stand-in for the 2GIS SDK's Zoom (no registry serves the 2GIS SDK): a zoom level.
package ru.dgis.sdk.map;

public final class Zoom {

    private final float value;

    public Zoom(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
