/*
 * Static helpers over the map from each special-transport bundle to its orders. They rebuild that
 * map after bundles or orders are reloaded, look up a bundle or an order by id, and check whether
 * a new bundle can be sent. Ids are compared through String.valueOf, so an id held as an Object
 * matches a long with the same digits. The merge methods return a new ConcurrentHashMap and do not
 * change the map passed in.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.internal;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.settings.CrewTypeRepository;

/** Helpers for the bundles and their orders that JaldaToOrderManager keeps. */
public final class JaldaToUtils {

    private JaldaToUtils() {
    }

    /**
     * An id of Long 42 or String "42" matches 42; a null id never matches.
     */
    private static boolean sameId(Object id, long other) {
        return id != null && String.valueOf(id).equals(String.valueOf(other));
    }

    /** The loaded bundles, each with the orders already known for it (matched by id). */
    public static ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> mergeBundles(List<OrderBundle> bundles,
                                                                             Map<OrderBundle, List<JaldaToOrder>> known) {
        // Keys are the freshly loaded bundle objects, so the old keys from known drop out even
        // when their ids match.
        ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> result = new ConcurrentHashMap<>();
        if (bundles == null) {
            return result;
        }
        for (OrderBundle bundle : bundles) {
            if (bundle == null) {
                continue;
            }
            List<JaldaToOrder> orders = new ArrayList<>();
            if (known != null) {
                // Scans every known entry, and the last match iterated wins. Its list is reused as
                // is, not copied.
                for (Map.Entry<OrderBundle, List<JaldaToOrder>> entry : known.entrySet()) {
                    if (String.valueOf(entry.getKey().getId()).equals(String.valueOf(bundle.getId())) && entry.getValue() != null) {
                        orders = entry.getValue();
                    }
                }
            }
            // A bundle with no known match gets a new empty list; null bundles are skipped.
            result.put(bundle, orders);
        }
        return result;
    }

    /** Puts the loaded orders under the bundle with the id. */
    public static ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> mergeBundleOrders(List<JaldaToOrder> orders,
                                                                                  Map<OrderBundle, List<JaldaToOrder>> known,
                                                                                  long bundleId) {
        ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> result = new ConcurrentHashMap<>();
        if (known != null) {
            // Starts from a shallow copy of known, so the other bundles keep their lists.
            result.putAll(known);
        }
        // The bundle is looked up in the copy, so the existing key object is reused. An unknown id
        // leaves the result equal to known.
        OrderBundle bundle = findBundle(bundleId, result);
        if (bundle != null) {
            // The orders are copied into a new list; null orders give an empty list.
            result.put(bundle, orders != null ? new ArrayList<>(orders) : new ArrayList<>());
        }
        return result;
    }

    /**
     * Linear search over the keys by id; answers null when the map is null or no key matches.
     */
    public static OrderBundle findBundle(long bundleId, Map<OrderBundle, List<JaldaToOrder>> bundles) {
        if (bundles != null) {
            for (OrderBundle bundle : bundles.keySet()) {
                if (bundle != null && sameId(bundle.getId(), bundleId)) {
                    return bundle;
                }
            }
        }
        return null;
    }

    /** The bundle's order with the current order's id; else the bundle's first order. */
    public static JaldaToOrder findSpecialOrder(Map<OrderBundle, List<JaldaToOrder>> bundles, OrderBundle bundle,
                                                JaldaToOrder current) {
        // With nothing to look in, the current order comes back as given, possibly null.
        if (bundles == null || bundle == null) {
            return current;
        }
        List<JaldaToOrder> orders = bundles.get(bundle);
        if (orders == null || orders.isEmpty()) {
            return current;
        }
        if (current != null) {
            for (JaldaToOrder order : orders) {
                // Matches by id as text, so the bundle's stored order object is returned in place
                // of current.
                if (order != null && String.valueOf(order.getId()).equals(String.valueOf(current.getId()))) {
                    return order;
                }
            }
        }
        // With no current order or no match, the first order is answered; orders with ids [7, 9]
        // and a current order 4 answer order 7.
        return orders.get(0);
    }

    /** Each kind of work goes back to its default duration. */
    public static void resetWorkTypes(List<WorkType> workTypes) {
        if (workTypes == null) {
            return;
        }
        for (WorkType workType : workTypes) {
            if (workType != null) {
                // Changes each WorkType in place, so every holder of these objects sees the reset.
                workType.setDuration(workType.getDefaultDuration());
            }
        }
    }

    /** The server offered cars for the bundle, and a kind of work and a departure are chosen. */
    public static boolean isBundleValid(CarsForOrderBundle bundle, UncreatedOrder order, WorkType workType) {
        // All must hold: a successful reply with at least one transport item, a chosen work type,
        // and an order with a departure address. Any null among them answers false.
        return bundle != null && bundle.isSuccess() && bundle.getTransportItems() != null
                && !bundle.getTransportItems().isEmpty() && workType != null
                && order != null && order.getDepartureAddress() != null;
    }

    /**
     * Unlike JaldaToTypes.findTypeByGroupId, answers the crew type whether or not it is special
     * transport.
     */
    public static CrewType getCrewType(int groupId) {
        return CrewTypeRepository.getInstance().getCrewTypeById(groupId);
    }
}
