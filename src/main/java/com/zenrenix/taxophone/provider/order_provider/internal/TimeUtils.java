package com.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.Gson;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.taxophone.utils.DateUtils;

import java.util.Objects;

/** Comparisons of special orders and the server's times. */
public final class TimeUtils {

    private static final Gson GSON = new Gson();

    private TimeUtils() {
    }

    /** A server time that can be read. */
    public static boolean isValidDate(String date) {
        if (date == null || date.isEmpty()) {
            return false;
        }
        try {
            return DateUtils.parseServerDate(date) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The two orders hold the same data. */
    public static boolean isOrderUnchanged(JaldaToOrder2 from, JaldaToOrder2 to) {
        return Objects.equals(GSON.toJson(from), GSON.toJson(to));
    }

    /** The order has to be made anew when its departure changed. */
    public static boolean shouldRecreateOrder(JaldaToOrder2 from, JaldaToOrder2 to) {
        if (from == null || to == null) {
            return true;
        }
        return !Objects.equals(GSON.toJson(from.getDepartureAddress()), GSON.toJson(to.getDepartureAddress()));
    }
}
