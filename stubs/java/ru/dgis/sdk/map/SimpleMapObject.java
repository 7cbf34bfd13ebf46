// Stand-in for the 2GIS SDK's SimpleMapObject (no registry serves the 2GIS SDK): base of the objects a MapObjectManager holds.
package ru.dgis.sdk.map;

public abstract class SimpleMapObject {

    SimpleMapObject() {
    }
}
