// Stand-in for Yandex MapKit's MapObjectCollection (no registry serves MapKit): holds map objects and nested collections; removed or cleared objects become invalid.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Polygon;
import com.yandex.mapkit.geometry.Polyline;

import java.util.ArrayList;
import java.util.List;

public class MapObjectCollection extends MapObject {

    private final List<MapObject> children = new ArrayList<>();
    private float zIndex;

    MapObjectCollection() {
    }

    public PlacemarkMapObject addPlacemark() {
        return add(new PlacemarkMapObject());
    }

    public MapObjectCollection addCollection() {
        return add(new MapObjectCollection());
    }

    public PolylineMapObject addPolyline(Polyline polyline) {
        return add(new PolylineMapObject(polyline));
    }

    public PolygonMapObject addPolygon(Polygon polygon) {
        return add(new PolygonMapObject(polygon));
    }

    public CircleMapObject addCircle(Circle circle) {
        return add(new CircleMapObject(circle));
    }

    public void remove(MapObject mapObject) {
        if (children.remove(mapObject)) {
            mapObject.invalidate();
        }
    }

    public void clear() {
        for (MapObject child : children) {
            child.invalidate();
        }
        children.clear();
    }

    /**
     * The stub only stores the z-index and draws nothing, whereas MapKit uses it to order how
     * collections are drawn over one another.
     */
    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    @Override
    void invalidate() {
        clear();
        super.invalidate();
    }

    private <T extends MapObject> T add(T mapObject) {
        children.add(mapObject);
        return mapObject;
    }
}
