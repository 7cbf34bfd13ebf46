package com.zenrenix.taxophone.ui.current_orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.ui.polls.PollTest;
import com.zenrenix.taxophone.ui.polls.PollsActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The next start with an order live (Comfort) opens the current orders by themselves; their New order opens the main screen,
 * over which the poll opens; stopped, it goes back to that main screen, where a new route (Mira, 5 → Lermontova, 20, after a
 * search that finds nothing) is ordered at the crew type chosen, with a requirement, while the live order goes on.
 */
@RunWith(TaxophoneTestRunner.class)
public class RestartWithOrderTest {

    private static final String PHONE = "79001112246";

    @Test
    public void theMainScreenAfterThePollOrders() {
        Activity main = AppDriver.signIn(PHONE);
        stubserver.Orders.stepEvery(20000);
        // The first order at Comfort takes its one crew: no Comfort crew stays free beside it.
        MainScreenOrders.onMainScreen(main, 1);
        MainScreenOrders.back(MainScreenOrders.crewScreen(main));
        Activity start = AppDriver.launch();
        AppDriver.tapText(start, start.getString(R.string.pin_intro_skip_button));
        // The current orders open by themselves; their New order opens the main screen, over which the poll opens.
        Activity list = AppDriver.next(start);
        assertTrue(String.valueOf(list), list instanceof CurrentOrdersActivity);
        assertTrue(AppDriver.tapText(list, list.getString(R.string.orders_list_new_order)));
        main = AppDriver.next(list);
        AppDriver.close(list);
        Activity polls = PollTest.nextOver(main);
        assertTrue(String.valueOf(polls), polls instanceof PollsActivity);
        // Stopped, the poll goes back to that one main screen, its route boxes shown: a new route, whose cost the footer
        // shows; it still takes the tap after the live order's next state (its crew moved meanwhile) and a requirement ticked
        // while the opened requirements still move the map.
        assertSame(main, PollTest.goThrough(main, polls));
        // The ride's addresses (from Lenina, 1's second entrance) are recent ones, no favourites: each its title over its city.
        assertEquals(Arrays.asList("Mira, 5 | Omsk", "Lenina, 1 | Omsk"), MainScreenOrders.departureRows(main));
        MainScreenOrders.type(main, R.id.departure_address_container, "Miraa");
        assertNotNull(AppDriver.findText(main.getWindow().getDecorView(), main.getString(R.string.suggested_nothing_found_msg)));
        MainScreenOrders.route(main, new String[][] {{"Mira", "Mira, 5"}, {"Lermontova", "Lermontova, 20"}});
        View footer = main.findViewById(R.id.footer_button);
        for (int i = 0; i < 20 && !footer.isEnabled(); i++) {
            AppDriver.wait(1000);
        }
        AppDriver.wait(25000);
        main.findViewById(R.id.select_requirements_tab_view).performClick();
        AppDriver.wait(100);
        ((View) AppDriver.findText(main.getWindow().getDecorView(), "Pet").getParent()).findViewById(R.id.image_view).performClick();
        // The footer keeps the crew type chosen (Comfort) through the crews' news and the map's reset: the route's cost with the
        // pet's 100, then the order and its questions.
        TextView cost = main.findViewById(R.id.footer_button_text_0);
        for (int i = 0; i < 10 && !(footer.isEnabled() && cost.getText().toString().equals("~449.00")); i++) {
            AppDriver.wait(1000);
        }
        assertEquals("~449.00", cost.getText().toString());
        assertTrue(footer.isEnabled());
        assertTrue(AppDriver.tapText(main, main.getString(R.string.create_order_btn_text)));
        AppDriver.wait(1000);
        MainScreenOrders.back(MainScreenOrders.crewScreen(main));
        JsonArray orders = AppDriver.server("orders", PHONE).getAsJsonObject().getAsJsonArray("orders");
        assertEquals(2, orders.size());
        JsonObject order = orders.get(1).getAsJsonObject();
        JsonArray route = order.getAsJsonArray("addresses");
        assertEquals("Mira, 5", route.get(0).getAsJsonObject().get("title").getAsString());
        assertEquals("Lermontova, 20", route.get(1).getAsJsonObject().get("title").getAsString());
        // Comfort (2) with the pet ticked, at the cost the footer read.
        assertEquals(2, order.get("crew_group_id").getAsInt());
        JsonObject pet = order.getAsJsonArray("attribute_values").get(1).getAsJsonObject();
        assertEquals("Pet true", pet.get("name").getAsString() + " " + pet.getAsJsonObject("value").get("current_value"));
        assertEquals(449.0, order.get("total_sum").getAsDouble(), 0.001);
    }
}
