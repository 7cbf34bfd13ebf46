package com.zenrenix.taxophone.ui.orders_history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.view.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/**
 * A finished order repeated from its detail in the orders history: a new order on the same route reaches the server, and the
 * main screen opens without telling of a failure.
 */
@RunWith(TaxophoneTestRunner.class)
public class RepeatOrderTest {

    private static final String PHONE = "79001112255";

    @Test
    public void ordersTheSameRouteAgain() throws InterruptedException {
        Activity history = HistorySteps.historyAfterRides(PHONE, 1);
        JsonObject first = HistorySteps.finished(PHONE, 0);
        HistorySteps.openFirst(history);
        assertTrue(AppDriver.tapText(history, "Repeat the order"));
        AppDriver.settle();
        JsonArray live = AppDriver.server("orders", PHONE).getAsJsonObject().getAsJsonArray("orders");
        assertEquals(1, live.size());
        assertEquals(route(first), route(live.get(0).getAsJsonObject()));
        // The main screen opens on it, and no error tells the client the order failed.
        Activity main = AppDriver.next(history);
        assertEquals(MainActivity.class, main.getClass());
        AppDriver.wait(1500);
        assertEquals("1", ((android.widget.TextView) main.findViewById(R.id.orders_count)).getText().toString());
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing() && AppDriver.findText(dialog.getWindow().getDecorView(),
                    main.getString(R.string.update_order_error_message)) != null);
        }
    }

    /** The order's addresses: title and point of each. */
    private static java.util.List<String> route(JsonObject order) {
        java.util.List<String> route = new java.util.ArrayList<>();
        for (com.google.gson.JsonElement address : order.getAsJsonArray("addresses")) {
            JsonObject point = address.getAsJsonObject();
            route.add(point.get("title").getAsString() + " " + point.get("lat").getAsDouble() + " " + point.get("lon").getAsDouble());
        }
        return route;
    }
}
