// Stand-in for Yandex MapKit's IconStyle (no registry serves MapKit): the icon anchor as fractions of the icon size.
package com.yandex.mapkit.map;

import android.graphics.PointF;

public class IconStyle {

    private PointF anchor;

    public IconStyle() {
    }

    public IconStyle setAnchor(PointF anchor) {
        this.anchor = anchor;
        return this;
    }
}
