// Stand-in for Yandex MapKit's CircleMapObject (no registry serves MapKit): keeps the circle and its colours; draws nothing.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;

public class CircleMapObject extends MapObject {

    private Circle geometry;
    private float strokeWidth;
    private int fillColor;

    CircleMapObject(Circle geometry) {
        this.geometry = geometry;
    }

    public void setGeometry(Circle geometry) {
        this.geometry = geometry;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }
}
