// Stand-in for the 2GIS SDK's Map (no registry serves the 2GIS SDK): owns the camera; draws nothing.
package ru.dgis.sdk.map;

public class Map {

    private final Camera camera;

    public Map(CameraPosition initialPosition) {
        this.camera = new Camera(initialPosition);
    }

    public Camera getCamera() {
        return camera;
    }
}
