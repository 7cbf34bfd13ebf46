// Stand-in for Yandex MapKit's PlacemarkMapObject (no registry serves MapKit): keeps position, icon, style, opacity and tap listeners; draws nothing.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.List;

public class PlacemarkMapObject extends MapObject {

    private Point geometry = new Point(0, 0);
    private ImageProvider icon;
    private IconStyle iconStyle;
    private float opacity = 1f;
    private final List<MapObjectTapListener> tapListeners = new ArrayList<>();

    PlacemarkMapObject() {
    }

    public Point getGeometry() {
        return geometry;
    }

    public void setGeometry(Point geometry) {
        this.geometry = geometry;
    }

    public void setIcon(ImageProvider icon) {
        this.icon = icon;
    }

    public void setIconStyle(IconStyle iconStyle) {
        this.iconStyle = iconStyle;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    /**
     * Listeners are kept but never called, since this stub gets no taps; MapKit calls
     * onMapObjectTap when the placemark is tapped.
     */
    public void addTapListener(MapObjectTapListener listener) {
        tapListeners.add(listener);
    }
}
