package com.zenrenix.taxophone.provider.order_provider.internal;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.taxophone.utils.DateUtils;

import java.util.Date;

/** Small steps shared by the special order screens. */
public final class OrderHelper {

    private OrderHelper() {
    }

    /** A departure time already past is moved to now. */
    public static String adjustDepartureTime(String time) {
        Date date = time == null ? null : DateUtils.parseServerDate(time);
        Date now = new Date();
        if (date == null || date.before(now)) {
            return DateUtils.formatServerDate(now);
        }
        return time;
    }

    /** Gives the target copies of the source's addresses. */
    public static void copyOrderDetails(JaldaToOrder2 from, JaldaToOrder2 to) {
        if (from == null || to == null) {
            return;
        }
        Gson gson = new Gson();
        JaldaToOrder2 copy = gson.fromJson(gson.toJson(from), JaldaToOrder2.class);
        to.setAddresses(copy.getAddresses());
    }

    /** Tells the client that the order is no longer there. */
    public static void onOrderMissing(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, message != null ? message : context.getString(R.string.order_not_found_error),
                    Toast.LENGTH_LONG).show();
        }
    }
}
