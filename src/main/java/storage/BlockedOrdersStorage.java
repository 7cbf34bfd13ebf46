package storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrenix.taxophone.TaxophoneApplication;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Notes kept on the device for special transport orders, one per order id and login. An order
 * with a note counts as blocked until the server reports it finished or no longer lists it.
 */
public final class BlockedOrdersStorage {

    private static final String PREFS = "blocked_orders";
    private static final String SEPARATOR = ":";

    private BlockedOrdersStorage() {
    }

    private static SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String key(String orderId, String login) {
        return orderId + SEPARATOR + (login != null ? login : "");
    }

    public static boolean contains(String orderId, String login) {
        return prefs().contains(key(orderId, login));
    }

    /** The note, or "" when none is kept. */
    public static String get(String orderId, String login) {
        return prefs().getString(key(orderId, login), "");
    }

    public static void put(String orderId, String login, String note) {
        prefs().edit().putString(key(orderId, login), note).apply();
    }

    /** The ids of all orders that have a note, whatever the login. */
    public static Set<String> getBlockedOrderIds() {
        Set<String> ids = new LinkedHashSet<>();

        for (String key : prefs().getAll().keySet()) {
            int end = key.indexOf(SEPARATOR);
            ids.add(end >= 0 ? key.substring(0, end) : key);
        }

        return ids;
    }

    /** Drops the notes of this order for every login. */
    public static void removeBlockedOrder(Long orderId) {
        if (orderId == null) {
            return;
        }

        String prefix = orderId + SEPARATOR;
        SharedPreferences.Editor editor = prefs().edit();

        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                editor.remove(entry.getKey());
            }
        }

        editor.apply();
    }
}
