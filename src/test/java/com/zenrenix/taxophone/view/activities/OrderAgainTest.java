package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.ui.current_orders.MainScreenOrders;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * From the start the client orders, goes back from the crew screen with the system's Back and finds the main screen
 * taking its departure from the device's place again; the order is cancelled from another phone of the client, the main
 * screen's orders count follows within a crews refresh, and the client orders again from the same main screen.
 */
@RunWith(TaxophoneTestRunner.class)
public class OrderAgainTest {

    private static final String PHONE = "79001112250";

    @Test
    public void ordersAgainAfterBackFromTheCrewScreen() {
        Activity main = AppDriver.signIn(PHONE);
        route(main, "Lenina", "Lenina, 10", "Gagarina", "Gagarina, 3");
        back(MainScreenOrders.crewScreen(main));
        JsonObject first = FollowSteps.order(PHONE);
        assertEquals("Lenina, 10", title(first, 0));
        // The same main screen: the departure from the device's place again, as at the start; one order live.
        assertNotNull(FollowSteps.waitForText(main, "Lenina, 1", 5));
        assertNotNull(AppDriver.findText(main.findViewById(R.id.departure_address_container), "Lenina, 1"));
        TextView count = main.findViewById(R.id.orders_count);
        assertEquals("1", count.getText().toString());

        // Cancelled from another phone of the client: the count follows within a crews refresh (10 s).
        JsonObject cancel = new JsonObject();
        cancel.add("order_id", first.get("order_id"));
        cancel.addProperty("reason", "Plans changed");
        FollowSteps.post("orders/cancel", PHONE, cancel.toString());
        for (int i = 0; i < 12 && count.isShown(); i++) {
            AppDriver.wait(1000);
        }
        assertFalse("no order counted", count.isShown());

        // The same main screen orders again, on a route of its own.
        route(main, "Lermontova", "Lermontova, 20", "Mira", "Mira, 5");
        MainScreenOrders.crewScreen(main);
        JsonObject second = FollowSteps.order(PHONE);
        assertEquals("new", second.get("state").getAsString());
        assertEquals("Lermontova, 20", title(second, 0));
        assertEquals("Mira, 5", title(second, 1));
    }

    private static String title(JsonObject order, int i) {
        return order.getAsJsonArray("addresses").get(i).getAsJsonObject().get("title").getAsString();
    }

    /** The system's Back on the crew screen, pressed as the user does until it closes. */
    private static void back(Activity crew) {
        for (int i = 0; i < 3 && !crew.isFinishing(); i++) {
            crew.onBackPressed();
            AppDriver.wait(1000);
        }
        assertTrue("the crew screen closed", crew.isFinishing());
        AppDriver.close(crew);
    }

    /** The route typed into the main screen's boxes (each place's first entrance), then the footer's Order. */
    private static void route(Activity main, String from, String fromPlace, String to, String toPlace) {
        main.findViewById(R.id.departure_address_container).findViewById(R.id.compound_simple_clickable).performClick();
        AppDriver.settle();
        MainScreenOrders.type(main, R.id.departure_address_container, from);
        assertTrue(AppDriver.tapText(main, fromPlace));
        AppDriver.wait(1000);
        AppDriver.tapItem(main.findViewById(R.id.address_recycler), 0);
        AppDriver.wait(1000);
        MainScreenOrders.type(main, R.id.arrival_address_container, to);
        assertTrue(AppDriver.tapText(main, toPlace));
        AppDriver.wait(1000);
        AppDriver.tapItem(main.findViewById(R.id.address_recycler), 0);
        AppDriver.wait(1000);
        assertTrue(AppDriver.tapText(main, main.getString(R.string.create_order_btn_text)));
        AppDriver.wait(1000);
    }
}
