/*
 * Static helpers that look up a colour value or a drawable by resource id through ContextCompat,
 * so the result follows the context passed in.
 */
package color;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/** Colours and drawables of the given context's theme. */
public final class ContextColorResolver {

    private ContextColorResolver() {
    }

    public static int resolve(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static Drawable getDrawable(Context context, int drawableRes) {
        return ContextCompat.getDrawable(context, drawableRes);
    }
}
