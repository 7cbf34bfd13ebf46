package com.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.ui.current_orders.MainScreenOrders;
import com.zenrenix.taxophone.view.activities.PreOrderTimeTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

/**
 * The footer's order in cash from a departure typed and picked from the search (not the map's centre): the client
 * declines paying from the account and using bonuses; the server holds it in cash from that departure.
 */
@RunWith(TaxophoneTestRunner.class)
public class CashOrderTest {

    private static final String PHONE = "79001112277";

    @Test
    public void aCashOrderReachesTheServer() {
        Activity main = AppDriver.signIn(PHONE);
        PreOrderTimeTest.route(main, R.id.departure_address_container, "Gagarina", "Gagarina, 3");
        PreOrderTimeTest.route(main, R.id.arrival_address_container, "Mira", "Mira, 5");
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
            // screens the main screen opened on its own before (news): not the order's
        }
        assertTrue(AppDriver.tapText(main, main.getString(R.string.create_order_btn_text)));
        AppDriver.wait(1000);
        MainScreenOrders.decline(main, "Pay for the trip from the personal account ?", 10);
        MainScreenOrders.decline(main, "You have 0 bonuses", 1);

        assertEquals("Gagarina, 3", ((TextView) main.findViewById(R.id.departure_address_container)
                .findViewById(R.id.compound_simple_title)).getText().toString());
        JsonArray orders = AppDriver.server("orders", PHONE).getAsJsonObject().getAsJsonArray("orders");
        assertEquals(1, orders.size());
        JsonObject order = orders.get(0).getAsJsonObject();
        assertEquals("cash", order.get("pay_system").getAsString());
        assertEquals("Gagarina, 3", order.getAsJsonArray("addresses").get(0).getAsJsonObject().get("title").getAsString());
    }
}
