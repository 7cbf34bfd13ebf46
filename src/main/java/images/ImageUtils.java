package images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.zenrenix.taxophone.TaxophoneApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import logging.ErrorLogger;

/**
 * Bitmap and file work of the image cache: decoding, scaling, saving as JPEG in the app's cache
 * folder, Base64 and plain file reads. Failures are logged and answered with null or false.
 */
public final class ImageUtils {

    private static final int JPEG_QUALITY = 90;

    private ImageUtils() {
    }

    public static Bitmap decodeUri(Uri uri, Context context) {
        if (uri == null || context == null) {
            return null;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logException(e);
            return null;
        }
    }

    public static Bitmap loadFromPath(String filePath) {
        return filePath == null ? null : BitmapFactory.decodeFile(filePath);
    }

    /** Saves the bitmap as JPEG at the file path it is given (the picked profile photo's). */
    public static Boolean saveBitmap(Bitmap bitmap, String filePath) {
        return writeJpeg(new File(filePath), bitmap);
    }

    public static void storeBitmap(String filePath, Bitmap bitmap) {
        writeJpeg(new File(filePath), bitmap);
    }

    /** The file "<name>.<extension>" in the app's cache folder (not created on disk). */
    public static File createFile(String name, String extension) {
        Context context = TaxophoneApplication.instance();
        if (context == null || name == null) {
            return null;
        }
        return new File(context.getCacheDir(), name + "." + extension);
    }

    public static boolean deleteFile(File file) {
        return file != null && file.exists() && file.delete();
    }

    public static String readAsString(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            ErrorLogger.getInstance().logException(e);
            return null;
        }
    }

    public static String encodeToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap decodeFromBase64(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            ErrorLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Scales the bitmap down, keeping its proportions, until it takes at most maxBytes in memory;
     * a smaller bitmap comes back as it is.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int maxBytes) {
        if (bitmap == null || maxBytes <= 0 || bitmap.getByteCount() <= maxBytes) {
            return bitmap;
        }
        double scale = Math.sqrt((double) maxBytes / bitmap.getByteCount());
        int width = Math.max(1, (int) (bitmap.getWidth() * scale));
        int height = Math.max(1, (int) (bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static ArrayList copyList(ArrayList items) {
        return items == null ? null : new ArrayList(items);
    }

    private static boolean writeJpeg(File file, Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            ErrorLogger.getInstance().logException(e);
            return false;
        }
    }
}
