// Stand-in for Yandex MapKit's runtime ImageProvider (no registry serves MapKit): holds a marker icon bitmap.
package com.yandex.runtime.image;

import android.graphics.Bitmap;

public class ImageProvider {

    private final Bitmap bitmap;
    private final String id;

    private ImageProvider(Bitmap bitmap, String id) {
        this.bitmap = bitmap;
        this.id = id;
    }

    public static ImageProvider fromBitmap(Bitmap bitmap) {
        return new ImageProvider(bitmap, null);
    }

    public static ImageProvider fromBitmap(Bitmap bitmap, boolean cacheable, String id) {
        return new ImageProvider(bitmap, id);
    }
}
