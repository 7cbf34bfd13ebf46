/*
 * osmdroid overlay that only carries an integer index, which callers set and read; it is 0 until
 * set.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import org.osmdroid.views.MapView;

import overlay.MapViewOverlay;

public class MapStateOverlay extends MapViewOverlay {

    private int index;

    public MapStateOverlay(MapView map) {
        super(map);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
