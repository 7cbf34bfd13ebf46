// Stand-in for Yandex MapKit's MapObject (no registry serves MapKit): an object on the map, valid until removed from its collection.
package com.yandex.mapkit.map;

public class MapObject {

    private boolean valid = true;

    MapObject() {
    }

    public boolean isValid() {
        return valid;
    }

    void invalidate() {
        valid = false;
    }
}
