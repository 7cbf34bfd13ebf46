package cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.zenrenix.taxophone.TaxophoneApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import logging.ErrorLogger;

/**
 * Objects kept in memory under string keys, and photo files kept in the "orders" folder of the
 * app's cache directory.
 */
public class ObjectCache {

    private static final String FOLDER = "orders";

    private final Map<String, Object> objects = new HashMap<>();

    public synchronized void put(Object obj, String key) {
        objects.put(key, obj);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(String key) {
        return (T) objects.get(key);
    }

    /** The object under the key, or Boolean.FALSE when none is kept (a stream cannot carry null). */
    public synchronized Object load(String key) {
        Object obj = objects.get(key);
        return obj != null ? obj : Boolean.FALSE;
    }

    /** Takes the object out; Boolean.FALSE when none was kept under the key. */
    public synchronized Object remove(String key) {
        Object obj = objects.remove(key);
        return obj != null ? obj : Boolean.FALSE;
    }

    public synchronized void clear() {
        objects.clear();
    }

    private File folder() {
        Context context = TaxophoneApplication.instance();
        File dir = new File(context.getCacheDir(), FOLDER);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public String getFilePath(String fileName) {
        return new File(folder(), fileName).getAbsolutePath();
    }

    /** Writes the bitmap as PNG under the name; the file's path, or null when writing failed. */
    public String saveBitmap(Bitmap bitmap, String fileName) {
        File file = new File(folder(), fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            ErrorLogger.getInstance().logException(e);
            return null;
        }
    }

    public void clearFiles() {
        File[] files = folder().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
