package cache;

/**
 * In-memory data kept for the signed-in user; dropped when the user's caches are cleared.
 */
public class DataCache {
    private static volatile DataCache _instance = null;

    private Object data;

    public static DataCache getInstance() {
        if (_instance == null) {
            synchronized (DataCache.class) {
                if (_instance == null) {
                    _instance = new DataCache();
                }
            }
        }
        return _instance;
    }

    private DataCache() {
    }

    public synchronized void clear() {
        data = null;
    }

    public synchronized void setData(Object data) {
        this.data = data;
    }
}
