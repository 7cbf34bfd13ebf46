// Stand-in for Yandex MapKit's MapKit (no registry serves MapKit): the object MapKitFactory hands out, started and stopped with the screen.
package com.yandex.mapkit;

public class MapKit {

    private int startCount;

    MapKit() {
    }

    public void onStart() {
        startCount++;
    }

    public void onStop() {
        if (startCount > 0) {
            startCount--;
        }
    }
}
