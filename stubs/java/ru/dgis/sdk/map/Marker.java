// Stand-in for the 2GIS SDK's Marker (no registry serves the 2GIS SDK): a crew marker object; the code only passes it around.
package ru.dgis.sdk.map;

public class Marker extends SimpleMapObject {

    public Marker() {
    }
}
