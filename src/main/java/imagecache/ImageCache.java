/*
 * Holds the list of photo paths picked for sending and wraps ImageUtils for decoding, encoding,
 * resizing and saving those photos. The list is one shared ArrayList: getItems creates it on
 * demand and hands out the live list, while copyItems and its callers return snapshots that later
 * edits do not reach. Many public methods are second names for others, e.g. getImages, getPaths
 * and getSelectedImages all return the live list. Photo IDs are parsed as URIs; a null, empty or
 * unparsable ID gives a null URI.
 */
package imagecache;

import android.graphics.Bitmap;
import android.net.Uri;

import com.zenrenix.taxophone.TaxophoneApplication;

import java.io.File;
import java.util.ArrayList;

import images.ImageConfig;
import images.ImageUtils;

import logging.ErrorLogger;

import io.reactivex.rxjava3.core.Single;

public class ImageCache {
    private static ImageCache _instance = null;

    /**
     * Raw list of path strings; null until set or first read through getItems.
     */
    private ArrayList items;

    public static ImageCache getInstance() {
        if (_instance == null) {
            _instance = new ImageCache();
        }
        return _instance;
    }

    private Bitmap loadUriBitmap(Uri uri) {
        // Does the same decode as decodeUri, against the application instance; loadBitmapAsync
        // goes through this one.
        return ImageUtils.decodeUri(uri, TaxophoneApplication.instance());
    }

    private static Boolean saveBitmap(final Bitmap src, final String photoID) {
        return ImageUtils.saveBitmap(src, photoID);
    }

    private Bitmap decodeUri(Uri uri) {
        return ImageUtils.decodeUri(uri, TaxophoneApplication.instance());
    }

    private Uri parseUri(String photoID) {
        Uri uri = null;
        // Null or empty IDs skip parsing and give null.
        if (photoID != null && !photoID.isEmpty()) {
            try {
                uri = Uri.parse(photoID);
            } catch (Exception e) {
                // A parse exception is logged and also yields null, so callers see a single
                // failure value.
                ErrorLogger.getInstance().logException(e);
                uri = null;
            }
        }
        return uri;
    }
    public void setItems(final ArrayList<String> items) {
        // Stored as passed, not copied, so the caller's later edits show up here; setImages is the
        // copying variant.
        this.items = items;
    }

    public void setMediaItems(final ArrayList<String> items) {
        setItems(items);
    }

    private ImageCache() {
    }

    public void clearItems() {
        // Empties the list in place, so anyone holding the live list sees it empty while earlier
        // copies keep their entries; clearCache does the same.
        if (items != null) {
            items.clear();
        }
    }

    public void clearCache() {
        if (items != null) {
            items.clear();
        }
    }

    public File getCacheFile(String filename, String extension) {
        File cacheFile = null;
        // Both parts must be non-empty, otherwise null is returned without calling ImageUtils.
        if (filename != null && !filename.isEmpty() && extension != null && !extension.isEmpty()) {
            cacheFile = ImageUtils.createFile(filename, extension);
        }
        return cacheFile;
    }

    public String encodeBitmapToString(Bitmap bitmap) {
        return ImageUtils.encodeToBase64(bitmap);
    }

    /** The picture sent as base64 text (a crew or driver photo). */
    public Bitmap get(String encodedImage) {
        return decodeBase64Bitmap(encodedImage);
    }

    public Bitmap decodeBase64Bitmap(String encodedImage) {
        return ImageUtils.decodeFromBase64(encodedImage);
    }

    public boolean deleteCachedFile(File file) {
        return ImageUtils.deleteFile(file);
    }

    public Bitmap loadBitmap(String photoID) {
        Uri uri = parseUri(photoID);
        return decodeUri(uri);
    }

    public Bitmap loadBitmapFromPath(String filePath) {
        return ImageUtils.loadFromPath(filePath);
    }

    public double getBitmapSize(String photoID) {
        Uri uri = parseUri(photoID);
        Bitmap image = decodeUri(uri);
        // The size is the decoded bitmap's in-memory byte count, not the file length, e.g.
        // 1000×1000 ARGB_8888 gives 4,000,000; a null decode gives 0.
        return image != null ? image.getByteCount() : 0;
    }

    public int getMaxCacheMb() {
        return ImageConfig.getMaxImageSizeMb();
    }

    /** The photo file's content as the string that is sent to the server. */
    public String encodeToString(File file) {
        return readFileAsString(file);
    }

    /** Paths of the photos picked for sending. */
    @SuppressWarnings("unchecked")
    public java.util.List<String> getSelectedImages() {
        return (java.util.List<String>) getItems();
    }

    /** A copy of the picked paths, for adapters that must not see later changes. */
    @SuppressWarnings("unchecked")
    public java.util.List<String> getSelectedImagesStubs() {
        return (java.util.List<String>) copyItems();
    }

    public String readFileAsString(File file) {
        // A null or missing file gives null without reaching ImageUtils.
        if (file != null && file.exists()) {
            return ImageUtils.readAsString(file);
        }
        return null;
    }

    public ArrayList<String> getItems() {
        // Lazy creation means getItems never returns null, unlike the raw field copyItems reads.
        if (items == null) {
            items = new ArrayList();
        }
        return items;
    }

    public ArrayList copyItems() {
        // Copies whatever the field holds at this moment; the result is detached from later
        // changes.
        return ImageUtils.copyList(items);
    }

    public Single<Bitmap> loadBitmapAsync(String fileName) {
        Uri contentUri = parseUri(fileName);
        // Parsing happens at call time and only decoding waits for subscription, so an unparsable
        // name yields an already failed Single.
        if (contentUri != null){
            return Single.fromCallable(() -> loadUriBitmap(contentUri));
        }else{
            return Single.error(new Exception("cant parse contentUri error"));
        }
    }

    public void removeItem(int i) {
        // Only null and empty lists are skipped; an index outside the list still throws
        // IndexOutOfBoundsException from ArrayList.remove.
        if (items != null && !items.isEmpty()) {
            items.remove(i);
        }
    }

    public Single<Boolean> saveBitmapAsync(final Bitmap src, String photoID) {
        // Inputs are checked before a Single is built, so bad input yields an error on
        // subscription without attempting the save.
        if (src == null) {
            return Single.error(new IllegalArgumentException("bitmap cant be null"));
        }
        if (photoID == null || photoID.isEmpty()) {
            return Single.error(new IllegalArgumentException("filename cant be null or empty"));
        }

        // fromCallable picks no scheduler; the save runs wherever the subscriber subscribes.
        return Single.fromCallable(() -> saveBitmap(src, photoID));
    }

    public void storeBitmap(String filePath, Bitmap bitmap) {
        if (filePath != null && !filePath.isEmpty() && bitmap != null) {
            ImageUtils.storeBitmap(filePath, bitmap);
        }
    }

    public Bitmap resizeBitmap(Bitmap bitmap, int maxPixels) {
        // A null bitmap or a limit of zero or less returns the input unchanged.
        if (bitmap != null && maxPixels > 0) {
            return ImageUtils.resizeBitmap(bitmap, maxPixels);
        }
        return bitmap;
    }

    public Bitmap loadBitmapWithinLimit(String photoID) {
        Uri uri = parseUri(photoID);
        Bitmap bitmap = decodeUri(uri);
        // The megabyte limit is turned into bytes in int arithmetic, e.g. 5 gives 5 × 1024 × 1024
        // = 5,242,880, and is passed as resizeBitmap's maxPixels argument.
        int maxSize = getMaxCacheMb() * 1024 * 1024;
        return bitmap != null ? ImageUtils.resizeBitmap(bitmap, maxSize) : null;
    }

    /** The picked photo paths, under the names the finish screen uses. */
    @SuppressWarnings("unchecked")
    public java.util.List<String> getImages() {
        return (java.util.List<String>) getItems();
    }

    @SuppressWarnings("unchecked")
    public void setImages(java.util.List<String> images) {
        // The incoming list is copied, so the caller's later changes do not reach the cache; null
        // stays null, and getItems then creates an empty list.
        setItems(images != null ? new ArrayList<String>(images) : null);
    }

    public ArrayList getPaths() {
        return getItems();
    }

    @SuppressWarnings("unchecked")
    public void setPaths(ArrayList paths) {
        setItems(paths);
    }

    /** A copy of the paths for the preview list. */
    public ArrayList getPreviewPaths() {
        return copyItems();
    }

    public void removeAt(int position) {
        removeItem(position);
    }

    public void clear() {
        clearItems();
    }

    public String toBase64(Bitmap bitmap) {
        return encodeBitmapToString(bitmap);
    }

    /** The largest decoded photo, in bytes, that is sent without downscaling. */
    public double getMaxFileSize() {
        // Computed in doubles, e.g. 5 gives 5,242,880.0, the same figure loadBitmapWithinLimit
        // derives in ints.
        return getMaxCacheMb() * 1024.0 * 1024.0;
    }

    public double getFileSize(String photoID) {
        return getBitmapSize(photoID);
    }

    public Bitmap decodeBitmap(String photoID) {
        return loadBitmap(photoID);
    }

    public Bitmap decodeScaledBitmap(String photoID) {
        return loadBitmapWithinLimit(photoID);
    }
}
