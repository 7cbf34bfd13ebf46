// Stand-in for Yandex MapKit's MapObjectTapListener (no registry serves MapKit): returns true when the tap is handled.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

public interface MapObjectTapListener {

    boolean onMapObjectTap(MapObject mapObject, Point point);
}
