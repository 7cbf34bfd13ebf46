/*
 * Works on lists of ClientInfo: drops nulls and repeated ids, tests for company clients, finds a
 * client by payment gate owner, orders clients by name, and turns the two request objects into
 * JSON trees. The one shared state is paymentGateClient, written by setPaymentGate and read by
 * getSelected. Both check membership with list.contains, which uses ClientInfo.equals over id,
 * employeeId and clientType.
 */
package com.zenrenix.taxophone.provider.client_info_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** List helpers and request bodies for ClientInfoRepository. */
public final class ClientInfoUtils {

    private static final Gson GSON = new Gson();

    /** The client whose payment gate account pays, set by setPaymentGate. */
    private static volatile ClientInfo paymentGateClient;

    private ClientInfoUtils() {
    }

    /** A copy without null entries or repeated ids. */
    public static List<ClientInfo> prepare(List<ClientInfo> list) {
        return filter(list);
    }

    /**
     * Keeps the first entry for each id, in input order, by scanning what is already kept; ids [3,
     * null, 5, 3] give [3, 5]. Only getId is compared, so entries that equals tells apart by
     * employeeId or type still count as repeats.
     */
    public static List<ClientInfo> filter(List<ClientInfo> list) {
        List<ClientInfo> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (ClientInfo client : list) {
            if (client == null) {
                continue;
            }
            boolean repeated = false;
            for (ClientInfo kept : result) {
                if (kept.getId() == client.getId()) {
                    repeated = true;
                    break;
                }
            }
            if (!repeated) {
                result.add(client);
            }
        }
        return result;
    }

    /** The clients the user may act as; empty while nothing is loaded. */
    public static List<ClientInfo> getCurrent(List<ClientInfo> list) {
        return filter(list);
    }

    public static boolean hasCorporate(List<ClientInfo> list) {
        if (list != null) {
            for (ClientInfo client : list) {
                if (client != null && client.getClientType() == ClientInfo.ClientType.ENTITY) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores client only when list contains it; any other call, including a null client or list,
     * clears the stored one.
     */
    public static void setPaymentGate(List<ClientInfo> list, ClientInfo client) {
        paymentGateClient = client != null && list != null && list.contains(client) ? client : null;
    }

    /** The payment gate client when it is in the list, else the first client. */
    public static ClientInfo getSelected(List<ClientInfo> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        ClientInfo selected = paymentGateClient;
        // A stored client absent from this list falls back to list.get(0).
        return selected != null && list.contains(selected) ? selected : list.get(0);
    }

    /**
     * Returns the first match. A client with a null owner id never matches, and a null argument
     * returns null at once.
     */
    public static ClientInfo findByPaymentGate(List<ClientInfo> list, String paymentGateOwnerId) {
        if (list != null && paymentGateOwnerId != null) {
            for (ClientInfo client : list) {
                if (client != null && Objects.equals(paymentGateOwnerId, client.getPaymentGateOwnerId())) {
                    return client;
                }
            }
        }
        return null;
    }

    /**
     * Never returns null: a null client or null favourites gives an immutable empty list;
     * otherwise the client's own list is returned, not a copy.
     */
    public static List favouritesOf(ClientInfo client) {
        if (client == null || client.getFavourites() == null) {
            return Collections.emptyList();
        }
        return client.getFavourites();
    }

    /** Orders clients by name. */
    public static Comparator<ClientInfo> comparator() {
        // Null clients and null names sort as "", ahead of any named client; case is ignored, so
        // "anna" and "Anna" compare equal.
        return (first, second) -> {
            String a = first == null || first.getName() == null ? "" : first.getName();
            String b = second == null || second.getName() == null ? "" : second.getName();
            return a.compareToIgnoreCase(b);
        };
    }

    public static JsonObject buildEmployeeJson(ChangeEmployeeRequest request) {
        return GSON.toJsonTree(request).getAsJsonObject();
    }

    /**
     * Gson skips null fields by default, so the phone form sends only phone and name, and the id
     * form only client_id and family_client_id.
     */
    public static JsonObject buildFamilyJson(ChangeFamilyAccountRequest request) {
        return GSON.toJsonTree(request).getAsJsonObject();
    }
}
