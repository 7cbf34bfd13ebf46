package drawables;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * An icon bitmap drawn at the density of the given resources (as compound drawable of a text).
 */
public class IconDrawable extends BitmapDrawable {

    public IconDrawable(Resources resources, Bitmap icon) {
        super(resources, icon);
    }
}
