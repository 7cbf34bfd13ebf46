package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.ui.current_orders.MainScreenOrders;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * From the start the client orders, goes back from the crew screen with the system's Back and finds the main screen
 * taking its departure from the device's place again, as at the start; there the client types another route and orders it.
 */
@RunWith(TaxophoneTestRunner.class)
public class OrderAgainTest {

    private static final String PHONE = "79001112250";

    @Test
    public void ordersAgainAfterBackFromTheCrewScreen() {
        Activity main = AppDriver.signIn(PHONE);
        stubserver.Orders.stepEvery(20000); // the first ride lasts while the client makes the second
        route(main, "Lenina", "Lenina, 10", "Gagarina", "Gagarina, 3", R.string.create_order_btn_text);
        back(MainScreenOrders.crewScreen(main));
        JsonObject first = FollowSteps.order(PHONE);
        assertEquals("Lenina, 10", title(first, 0));
        // The same main screen: the departure from the device's place again, as at the start; one order live.
        assertNotNull(FollowSteps.waitForText(main, "Lenina, 1", 5));
        assertNotNull(AppDriver.findText(main.findViewById(R.id.departure_address_container), "Lenina, 1"));

        // The same main screen orders again, on a route of its own: with one order live its footer's My orders opens the
        // current orders, whose New order opens the main screen keeping that route (its pre-screen), and that orders it.
        route(main, "Lermontova", "Lermontova, 20", "Mira", "Mira, 5", R.string.main_activity_to_my_orders_btn);
        Activity list = AppDriver.next(main);
        assertTrue(AppDriver.tapText(list, list.getString(R.string.orders_list_new_order)));
        Activity again = AppDriver.next(list);
        AppDriver.close(list);
        again.findViewById(R.id.pre_screen_open_main_screen).performClick();
        AppDriver.wait(1000);
        assertNotNull(AppDriver.findText(again.findViewById(R.id.arrival_address_container), "Mira, 5"));
        assertTrue(AppDriver.tapText(again, again.getString(R.string.create_order_btn_text)));
        AppDriver.wait(1000);
        MainScreenOrders.crewScreen(again);
        JsonArray orders = AppDriver.server("orders", PHONE).getAsJsonObject().getAsJsonArray("orders");
        assertEquals(2, orders.size());
        JsonObject second = orders.get(title(orders.get(0).getAsJsonObject(), 0).equals("Lenina, 10") ? 1 : 0).getAsJsonObject();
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

    /** The route typed into the main screen's boxes (each place's first entrance), then the footer's button. */
    private static void route(Activity main, String from, String fromPlace, String to, String toPlace, int footer) {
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
        assertTrue(AppDriver.tapText(main, main.getString(footer)));
        AppDriver.wait(1000);
    }
}
