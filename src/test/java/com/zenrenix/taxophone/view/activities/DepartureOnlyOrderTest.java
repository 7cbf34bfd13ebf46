package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.Shadows;

/**
 * An order with a departure alone (City Taxi in Omsk needs no destination): the footer's Order opens the requirements
 * page, then the entrance step with the cost and the time a car can come; its Back returns to the address boxes, its
 * Apply makes the order, which the server holds from that departure and its entrance, with no destination; Back from the
 * crew screen shows the address boxes.
 */
@RunWith(TaxophoneTestRunner.class)
public class DepartureOnlyOrderTest {

    private static final String PHONE = "79001112266";

    @Test
    public void aDepartureAloneIsOrdered() {
        Activity main = AppDriver.signIn(PHONE);
        long before = estimate();
        AppDriver.tap(main.findViewById(R.id.departure_address_container).findViewById(R.id.compound_simple_clickable));
        MainScreenOrders.type(main, R.id.departure_address_container, "Lenina");
        assertTrue(AppDriver.tapText(main, "Lenina, 10"));
        AppDriver.wait(1000);
        AppDriver.tapItem(main.findViewById(R.id.address_recycler), 1);
        AppDriver.wait(1000);
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
            // screens the main screen opened on its own before (news): not the order's
        }

        // The entrance step shows when a car can come as the app shows an order's time (the server's estimate, taken
        // between the departure's pick and now).
        toEntranceStep(main);
        String shown = ((TextView) main.findViewById(R.id.order_details_arrival)).getText().toString();
        java.util.List<String> window = new java.util.ArrayList<>();
        for (long t = before / 60000 * 60000, after = estimate(); t <= after; t += 60000) {
            window.add(new java.text.SimpleDateFormat("dd.MM HH:mm", java.util.Locale.US).format(new java.util.Date(t)));
        }
        assertTrue(shown + " in " + window, window.contains(shown));

        // Its Back: the address boxes again, the departure kept.
        main.findViewById(R.id.order_details_back).performClick();
        AppDriver.wait(1000);
        assertNotNull(AppDriver.findText(main.findViewById(R.id.departure_address_container), "Lenina, 10"));
        assertTrue(main.findViewById(R.id.arrival_address_container).isShown());
        // The system Back there does the same, at once.
        toEntranceStep(main);
        main.onBackPressed();
        AppDriver.wait(1000);
        assertTrue(main.findViewById(R.id.arrival_address_container).isShown());

        // Its Apply orders: the crew screen opens on the order the server holds, from Lenina, 10 (entrance 2) alone.
        toEntranceStep(main);
        assertTrue(AppDriver.tapText(main, "Apply"));
        MainScreenOrders.back(MainScreenOrders.crewScreen(main));
        JsonObject order = AppDriver.server("orders", PHONE).getAsJsonObject().getAsJsonArray("orders").get(0).getAsJsonObject();
        assertEquals(1, order.getAsJsonArray("addresses").size());
        JsonObject departure = order.getAsJsonArray("addresses").get(0).getAsJsonObject();
        assertEquals("Lenina, 10/2", departure.get("title").getAsString() + "/" + departure.get("entrance").getAsString());
        // Back from the crew screen: the address boxes, not the entrance step of the order sent.
        AppDriver.wait(1000);
        assertTrue(main.findViewById(R.id.departure_address_container).isShown());
        assertTrue(main.findViewById(R.id.arrival_address_container).isShown());
    }

    /** The footer's Order twice: the requirements page, then the entrance step, whose footer reads Apply. */
    private static void toEntranceStep(Activity main) {
        for (int i = 0; i < 2; i++) {
            assertTrue(AppDriver.tapText(main, main.getString(R.string.create_order_btn_text)));
            AppDriver.wait(1000);
        }
        assertNotNull(AppDriver.findText(main.findViewById(R.id.footer_button), "Apply"));
    }

    /** When the server says an Economy car can come to Lenina, 10 now (its clock's milliseconds). */
    private static long estimate() {
        String time = FollowSteps.post("orders/calc_cost", PHONE, "{\"addresses\": [{\"lat\": 54.986, \"lon\": 73.372}], \"crew_group_id\": 1}")
                .getAsJsonArray("costs").get(0).getAsJsonObject().get("estimated_source_time").getAsString();
        try {
            return new java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US).parse(time).getTime();
        } catch (java.text.ParseException e) {
            throw new AssertionError(e);
        }
    }
}
