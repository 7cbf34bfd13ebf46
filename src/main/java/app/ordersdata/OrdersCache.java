/*
 * Keeps order-related objects, crew lists and order photos in two stores: an ObjectCache addressed
 * by string keys and file names, and a CrewListCache holding the crew list and the selected crews.
 * addCrew writes a crew to both stores. List getters never return null and fall back to a fresh
 * empty list.
 */
package app.ordersdata;

import android.graphics.Bitmap;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.reactivex.rxjava3.core.Single;

import cache.ObjectCache;
import cache.CrewListCache;

public class OrdersCache {
    private final ObjectCache objectCache;
    private final CrewListCache crewCache;

    public OrdersCache() {
        this.objectCache = new ObjectCache();
        this.crewCache = new CrewListCache();
    }

    /**
     * Keys combine the runtime class's simple name with ids. Order 42 gives
     * "OrdersHistoryItem_42", and crew 12 with driver 7 gives "CrewInfo_12_7". Any other object
     * gets only its class name, so two such objects of one class share a key. A null obj throws.
     */
    private String cacheKey(Object obj) {
        if (obj instanceof OrdersHistoryItem) {
            OrdersHistoryItem item = (OrdersHistoryItem) obj;
            return item.getClass().getSimpleName() + "_" + item.getOrderId();
        } else if (obj instanceof CrewInfo) {
            CrewInfo crew = (CrewInfo) obj;
            return crew.getClass().getSimpleName() + "_" + crew.getId() + "_" + crew.getDriverId();
        }
        return obj.getClass().getSimpleName();
    }

    private String photoFileName(OrdersHistoryItem item, int statusType) {
        // Locale.US keeps the digits ASCII; order 42 with status 2 gives "photo_42_2.png".
        return String.format(Locale.US, "photo_%d_%d.png", item.getOrderId(), statusType);
    }

    public void store(Object obj) {
        objectCache.put(obj, cacheKey(obj));
    }

    public void clearObjects() {
        objectCache.clear();
    }

    public void clearPhotos() {
        objectCache.clearFiles();
    }

    public void clearCrews() {
        crewCache.clear();
    }

    public CrewInfo loadCrew(CrewInfo crewParam) {
        return objectCache.get(cacheKey(crewParam));
    }

    public List getCrews() {
        List<CrewInfo> result = crewCache.getCrews();
        // A null or empty result is replaced by a new empty list, which callers can change without
        // touching the cache.
        if (result != null && !result.isEmpty()) {
            return result;
        }
        return new ArrayList();
    }

    public Single loadPhoto(OrdersHistoryItem ordersHistoryItem) {
        return Single.just(objectCache.load(cacheKey(ordersHistoryItem)));
    }

    public List getSelectedCrews() {
        List<CrewInfo> result = crewCache.getSelectedCrews();
        if (result != null && !result.isEmpty()) {
            return result;
        }
        return new ArrayList();
    }

    public String getPhotoPath(OrdersHistoryItem ordersHistoryItem, int statusType) {
        // A null item or a status type of zero or below yields null instead of a path.
        if (ordersHistoryItem != null && statusType > 0) {
            return objectCache.getFilePath(photoFileName(ordersHistoryItem, statusType));
        }
        return null;
    }

    public boolean containsCrew(CrewInfo crew, List crews) {
        if (crews == null || crews.isEmpty()) {
            return false;
        }

        // Crews match on id and driver id together; null entries are skipped, but a null crew
        // argument throws once the list is non-empty.
        for (CrewInfo item : (List<CrewInfo>) crews) {
            if (item != null) {
                if (item.getId() == crew.getId() && item.getDriverId() == crew.getDriverId()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void addCrew(CrewInfo crew) {
        if (crew == null) {
            return;
        }

        final List crewInfo = crewCache.getCrews();
        // If the crew cache has no list, the crew is added to no list but is still stored in the
        // object cache below.
        if (crewInfo != null && !containsCrew(crew, crewInfo)) {
            crewInfo.add(crew);
        }

        objectCache.put(crew, cacheKey(crew));
    }

    public void removeCrew(Object obj) {
        crewCache.remove(obj);
    }

    public Single loadObject(Object obj) {
        Object result;
        if (obj != null) {
            // Loads by removing the entry under obj's key; a null obj short-circuits to
            // Boolean.TRUE.
            result = objectCache.remove(cacheKey(obj));
        } else {
            result = Boolean.TRUE;
        }

        return Single.just(result);
    }

    public String savePhoto(Bitmap bitmap, OrdersHistoryItem ordersHistoryItem, int photoType) {
        // A null or empty bitmap, a null item or a non-positive type returns null without saving.
        if (bitmap == null || bitmap.getByteCount() <= 0 || ordersHistoryItem == null || photoType <= 0) {
            return null;
        }
        return objectCache.saveBitmap(bitmap, photoFileName(ordersHistoryItem, photoType));
    }

    public void saveCrews(List list) {
        crewCache.setCrews(list);
    }
}
