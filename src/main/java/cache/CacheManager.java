package cache;

import com.zenrenix.taxophone.TaxophoneApplication;

import java.io.File;

import app.payments.PaymentManager;
import app.settings.CrewTypeRepository;

/**
 * Drops what the app has saved for reuse: the files in its cache folder and the crew types and
 * payment data kept between starts. Used before a restart that should load everything afresh.
 */
public class CacheManager {

    private static CacheManager instance;

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    /** Clears the saved data; the city's own entries go with the rest. */
    public void clearCache(String city) {
        deleteContents(TaxophoneApplication.instance().getCacheDir());
        CrewTypeRepository.getInstance().clearCache();
        PaymentManager.getInstance().clearCache();
    }

    private static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }
}
