package com.zenrenix.taxophone.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;

import com.zenrenix.taxophone.TaxophoneApplication;

/**
 * Drawables loaded and tinted from resources, and bitmaps made from views, drawables and other
 * bitmaps. A colour argument may be a colour resource (R.color.*) or a colour value; resources are
 * resolved against the given context.
 */
public final class BitmapUtils {

    /** Where setButtonIcon puts the icon relative to the text. */
    public enum IconPosition {
        START, TOP, END, BOTTOM
    }

    private BitmapUtils() {
    }

    // --- Colours ---

    /** A colour resource id is resolved; any other value is taken as the colour itself. */
    private static int resolveColor(Context context, int color) {
        if (context != null && isResourceId(color)) {
            try {
                return ContextCompat.getColor(context, color);
            } catch (Resources.NotFoundException ignored) {
                // not a resource after all
            }
        }
        return color;
    }

    private static boolean isResourceId(int value) {
        int packageId = value >>> 24;
        return packageId >= 0x01 && packageId <= 0x7f && ((value >>> 16) & 0xff) != 0;
    }

    /** Perceived brightness of a colour, 0 (black) to 255 (white). */
    public static int getLuminance(int color) {
        return (int) (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color));
    }

    // --- Drawables from resources ---

    /** A fresh (mutable) copy of the drawable resource, so tinting it leaves the shared one alone. */
    public static Drawable getDrawable(Context context, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        return drawable == null ? null : drawable.mutate();
    }

    public static Drawable loadDrawable(Context context, int drawableRes) {
        return getDrawable(context, drawableRes);
    }

    public static Drawable getVectorDrawable(Context context, int drawableRes) {
        return getDrawable(context, drawableRes);
    }

    public static Drawable loadVectorDrawable(Context context, int drawableRes) {
        return getDrawable(context, drawableRes);
    }

    public static Drawable getIconDrawable(Context context, int drawableRes) {
        return getDrawable(context, drawableRes);
    }

    public static Drawable getSelectedDrawable(Context context, int drawableRes) {
        return getDrawable(context, drawableRes);
    }

    // --- Tinted with one colour ---

    public static Drawable getTintedDrawable(Context context, int drawableRes, int color) {
        Drawable drawable = getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        Drawable wrapped = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrapped, resolveColor(context, color));
        return wrapped;
    }

    public static Drawable createTintedDrawable(Context context, int drawableRes, int color) {
        return getTintedDrawable(context, drawableRes, color);
    }

    public static Drawable loadTintedDrawable(Context context, int drawableRes, int color) {
        return getTintedDrawable(context, drawableRes, color);
    }

    public static Drawable getTintedVectorDrawable(Context context, int drawableRes, int color) {
        return getTintedDrawable(context, drawableRes, color);
    }

    public static Drawable loadTintedVectorDrawable(Context context, int drawableRes, int color) {
        return getTintedDrawable(context, drawableRes, color);
    }

    public static Drawable getTintedIconDrawable(Context context, int drawableRes, int color) {
        return getTintedDrawable(context, drawableRes, color);
    }

    public static Drawable getTintedIcon(Context context, int drawableRes, int color) {
        return getTintedDrawable(context, drawableRes, color);
    }

    public static Drawable tintDrawable(Context context, int drawableRes, int color) {
        return getTintedDrawable(context, drawableRes, color);
    }

    /** A tinted copy of the drawable; the colour may be a resource (resolved by the application). */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }
        Drawable copy = drawable.getConstantState() != null
                ? drawable.getConstantState().newDrawable().mutate()
                : drawable.mutate();
        Drawable wrapped = DrawableCompat.wrap(copy);
        DrawableCompat.setTint(wrapped, resolveColor(appContext(), color));
        return wrapped;
    }

    /** Tints the image of the view with a colour value. */
    public static void setTint(ImageView view, int color) {
        if (view != null) {
            ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(color));
        }
    }

    // --- Tinted by state: the normal colour, the pressed one while pressed ---

    public static Drawable getTintedDrawable(Context context, int drawableRes, int color, int pressedColor) {
        Drawable drawable = getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        int normal = resolveColor(context, color);
        int pressed = resolveColor(context, pressedColor);
        ColorStateList tint = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_selected},
                        new int[]{}
                },
                new int[]{pressed, pressed, normal});
        Drawable wrapped = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrapped, tint);
        return wrapped;
    }

    public static Drawable createTintedDrawable(Context context, int drawableRes, int color, int pressedColor) {
        return getTintedDrawable(context, drawableRes, color, pressedColor);
    }

    public static Drawable createSelectorDrawable(Context context, int drawableRes, int color, int pressedColor) {
        return getTintedDrawable(context, drawableRes, color, pressedColor);
    }

    public static Drawable createStateDrawable(Context context, int drawableRes, int color, int pressedColor) {
        return getTintedDrawable(context, drawableRes, color, pressedColor);
    }

    /** A state list of two tinted copies: the pressed colour while pressed, the normal one otherwise. */
    public static StateListDrawable createStateListDrawable(Context context, int drawableRes, int color, int pressedColor) {
        StateListDrawable states = new StateListDrawable();
        Drawable pressed = getTintedDrawable(context, drawableRes, pressedColor);
        Drawable normal = getTintedDrawable(context, drawableRes, color);
        if (pressed != null) {
            states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        }
        if (normal != null) {
            states.addState(new int[]{}, normal);
        }
        return states;
    }

    public static Drawable createBackground(Context context, int drawableRes, int color, int pressedColor) {
        return getTintedDrawable(context, drawableRes, color, pressedColor);
    }

    public static Drawable getColoredStateDrawable(Context context, int drawableRes, int color, int pressedColor) {
        return getTintedDrawable(context, drawableRes, color, pressedColor);
    }

    public static Drawable getIconWithBackground(Context context, int drawableRes, int color, int pressedColor) {
        return getTintedDrawable(context, drawableRes, color, pressedColor);
    }

    public static Drawable getSelectorDrawable(Context context, int drawableRes, int color, int pressedColor) {
        return getTintedDrawable(context, drawableRes, color, pressedColor);
    }

    public static Drawable getTintedSelectorDrawable(Context context, int drawableRes, int color, int pressedColor) {
        return getTintedDrawable(context, drawableRes, color, pressedColor);
    }

    // --- Tinted icon on a round background of a colour value ---

    public static Drawable getTintedDrawableOnBackground(int drawableRes, int color, int backgroundColor) {
        Context context = appContext();
        Drawable icon = getTintedDrawable(context, drawableRes, color);
        if (icon == null) {
            return null;
        }
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(resolveColor(context, backgroundColor));
        return new LayerDrawable(new Drawable[]{background, icon});
    }

    public static Drawable getTintedDrawableWithBackground(int drawableRes, int color, int backgroundColor) {
        return getTintedDrawableOnBackground(drawableRes, color, backgroundColor);
    }

    public static Drawable loadTintedDrawableOnBackground(int drawableRes, int color, int backgroundColor) {
        return getTintedDrawableOnBackground(drawableRes, color, backgroundColor);
    }

    /** Puts the drawable beside the button's text, at the given side (START/END follow the layout direction). */
    public static void setButtonIcon(TextView button, int drawableRes, IconPosition position, Context context) {
        if (button == null) {
            return;
        }
        Drawable icon = getDrawable(context, drawableRes);
        Drawable start = position == IconPosition.START ? icon : null;
        Drawable top = position == IconPosition.TOP ? icon : null;
        Drawable end = position == IconPosition.END ? icon : null;
        Drawable bottom = position == IconPosition.BOTTOM ? icon : null;
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
    }

    // --- Bitmaps ---

    /** Draws the view into a bitmap of its size, measuring and laying it out first when it has none. */
    public static Bitmap fromView(View view) {
        if (view == null) {
            return null;
        }
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(spec, spec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        int width = Math.max(1, view.getWidth());
        int height = Math.max(1, view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap viewToBitmap(View view) {
        return fromView(view);
    }

    public static Bitmap createBitmapFromView(View view) {
        return fromView(view);
    }

    /** The drawable at its intrinsic size (1 px when it has none). */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return drawableToBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** The bitmap turned by the angle in degrees around its centre. */
    public static Bitmap createRotatedBitmap(Bitmap source, float degrees, boolean filter) {
        if (source == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, filter);
    }

    public static Bitmap rotate(Bitmap source, float degrees) {
        return createRotatedBitmap(source, degrees, true);
    }

    /** The heading a crew marker is drawn with when the crew reports none: north. */
    public static float getDefaultRotation() {
        return 0f;
    }

    /** The bitmap scaled to the given height and width (height first). */
    public static Bitmap getResizedBitmap(Bitmap source, int newHeight, int newWidth) {
        if (source == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(source, Math.max(1, newWidth), Math.max(1, newHeight), true);
    }

    /** The bitmap cut to a circle of its smaller side. */
    public static Bitmap getCircleBitmap(Bitmap source) {
        if (source == null) {
            return null;
        }
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix shift = new Matrix();
        shift.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(shift);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    /**
     * The second bitmap drawn behind the first, both centred on a canvas as large as the larger of
     * the two (a selection ring behind a marker).
     */
    public static Bitmap overlay(Bitmap front, Bitmap back) {
        if (front == null) {
            return back;
        }
        if (back == null) {
            return front;
        }
        int width = Math.max(front.getWidth(), back.getWidth());
        int height = Math.max(front.getHeight(), back.getHeight());
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(back, (width - back.getWidth()) / 2f, (height - back.getHeight()) / 2f, null);
        canvas.drawBitmap(front, (width - front.getWidth()) / 2f, (height - front.getHeight()) / 2f, null);
        return result;
    }

    public static Bitmap mergeBitmaps(Bitmap front, Bitmap back) {
        return overlay(front, back);
    }

    /**
     * Average perceived brightness (0-255) of the bitmap's pixels, reading every step-th pixel in
     * each direction; 0 for a null bitmap.
     */
    public static int getBrightness(Bitmap bitmap, int step) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return 0;
        }
        int stride = Math.max(1, step);
        long sum = 0;
        long count = 0;
        for (int y = 0; y < bitmap.getHeight(); y += stride) {
            for (int x = 0; x < bitmap.getWidth(); x += stride) {
                sum += getLuminance(bitmap.getPixel(x, y));
                count++;
            }
        }
        return (int) (sum / count);
    }

    public static int getAverageColor(Bitmap bitmap, int step) {
        return getBrightness(bitmap, step);
    }

    public static int getRotationAngle(Bitmap bitmap, int step) {
        return getBrightness(bitmap, step);
    }

    private static Context appContext() {
        return TaxophoneApplication.instance();
    }
}
