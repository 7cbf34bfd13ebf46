// Stand-in for the 2GIS SDK's MapObjectManager (no registry serves the 2GIS SDK): keeps the objects put on a map; draws nothing.
package ru.dgis.sdk.map;

import java.util.ArrayList;
import java.util.List;

public class MapObjectManager {

    private final Map map;
    private final List<SimpleMapObject> objects = new ArrayList<>();

    public MapObjectManager(Map map) {
        this.map = map;
    }

    public void addObject(SimpleMapObject object) {
        objects.add(object);
    }

    public void removeObject(SimpleMapObject object) {
        objects.remove(object);
    }

    public void removeAll() {
        objects.clear();
    }
}
