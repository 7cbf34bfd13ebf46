// Stand-in for the app's device library libnative-lib.so (built for the phone, not served by any registry): it gave
// GoogleMapView the tags of the map's watermark and copyright views. Those words are hidden in the library, so the
// stand-in tells none: loading does nothing and each tag is null, which no view carries.
package nativelib;

public final class NativeLib {

    private NativeLib() {
    }

    public static void loadLibrary(String name) {
    }

    public static String getWatermark() {
        return null;
    }

    public static String getCopyrights() {
        return null;
    }
}
