package com.zenrenix.taxophone.ui.bundle_simple_state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.ui.current_orders.MainScreenOrders;
import com.zenrenix.taxophone.view.activities.ExitTest;
import com.zenrenix.taxophone.view.activities.FollowSteps;
import com.zenrenix.taxophone.view.activities.PreOrderTimeTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

/**
 * Minivan's row tapped, then Special, then "Taxi" on the crew-type switch: once from Special's menu, once after its request page ("Next",
 * then Back). Each time the main screen keeps its address boxes and "Order"; a route typed there (Mira, 5 to Lenina, 10)
 * is ordered as a taxi, stored with a taxi crew type at the route's cost; then two Backs leave the app.
 */
@RunWith(TaxophoneTestRunner.class)
public class SpecialThenTaxiTest {

    private static final String PHONE = "79001112287";

    @Test
    public void taxiAfterSpecialOrdersATaxi() {
        Activity main = ExitTest.laterStart(PHONE);
        AppDriver.leavePreScreen(main);

        MainScreenOrders.crewType(main, 2); // Minivan, then Special: the footer's Special
        AppDriver.tap(main.findViewById(R.id.crew_types_switch_spec));
        AppDriver.wait(1000);
        assertEquals(main.getString(R.string.button_next), footer(main));
        taxi(main);

        AppDriver.tap(main.findViewById(R.id.crew_types_switch_spec));
        AppDriver.wait(1000);
        assertTrue(AppDriver.tapText(main, main.getString(R.string.button_next)));
        AppDriver.wait(1000);
        assertTrue(main.findViewById(R.id.work_type_hint).isShown());
        main.onBackPressed();
        AppDriver.wait(1000);
        assertEquals(main.getString(R.string.button_next), footer(main));
        taxi(main);

        // A route of the client's own, ordered with the footer in cash: the server holds it as a taxi order at its cost.
        PreOrderTimeTest.route(main, R.id.departure_address_container, "Mira", "Mira, 5");
        PreOrderTimeTest.route(main, R.id.arrival_address_container, "Lenina", "Lenina, 10");
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
            // screens the main screen opened on its own before (news): not the order's
        }
        assertTrue(AppDriver.tapText(main, main.getString(R.string.create_order_btn_text)));
        AppDriver.wait(1000);
        MainScreenOrders.back(MainScreenOrders.crewScreen(main));
        JsonObject order = AppDriver.server("orders", PHONE).getAsJsonObject().getAsJsonArray("orders").get(0).getAsJsonObject();
        assertEquals("Mira, 5", order.getAsJsonArray("addresses").get(0).getAsJsonObject().get("title").getAsString());
        assertEquals("Lenina, 10", order.getAsJsonArray("addresses").get(1).getAsJsonObject().get("title").getAsString());
        assertEquals(1, order.get("crew_group_id").getAsInt()); // Economy, the first taxi type: not Special transport (4)
        JsonObject trip = new JsonObject();
        trip.add("addresses", order.get("addresses"));
        trip.add("crew_group_id", order.get("crew_group_id"));
        double cost = FollowSteps.post("orders/calc_cost", PHONE, trip.toString()).getAsJsonArray("costs").get(0)
                .getAsJsonObject().get("cost").getAsDouble();
        assertTrue(String.valueOf(cost), cost > 0);
        assertEquals(cost, order.get("total_sum").getAsDouble(), 0.01);

        AppDriver.wait(5000);
        ExitTest.leave(main);
    }

    /** "Taxi" on the switch: the main screen with its address boxes and "Order", still there seconds later. */
    private static void taxi(Activity main) {
        AppDriver.tap(main.findViewById(R.id.crew_types_switch_usual));
        AppDriver.wait(1000);
        for (int i = 0; i < 4; i++) {
            AppDriver.wait(1000);
            assertTrue("the address boxes at second " + (i + 2), shown(main, R.id.departure_address_container)
                    && shown(main, R.id.arrival_address_container));
            assertEquals(main.getString(R.string.create_order_btn_text), footer(main));
        }
    }

    private static boolean shown(Activity main, int id) {
        View view = main.findViewById(id);
        return view != null && view.isShown();
    }

    private static String footer(Activity main) {
        return ((TextView) main.findViewById(R.id.footer_button_text_1)).getText().toString();
    }
}
