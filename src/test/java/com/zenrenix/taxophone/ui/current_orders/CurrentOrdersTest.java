package com.zenrenix.taxophone.ui.current_orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.utils.DateUtils;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import time.TimeProvider;

/**
 * The client's current orders: with one order live (Lenina, 1 → Mira, 5), back on the same main screen (its departure the
 * device's place again) a new route typed there (Gagarina, 3 → Lermontova, 20) turns the footer into "My orders", which
 * opens them; their New order goes back to that one main screen, where the route is the second order (the footer's
 * Order, not "My orders"). The orders button then lists both with route, state, cost and time (the first has
 * its car by the time the second is made); each opens on its crew screen. Back on the main screen, its Orders count
 * follows the second cancelled from another phone and the first ride ending by itself.
 */
@RunWith(TaxophoneTestRunner.class)
public class CurrentOrdersTest {

    private static final String PHONE = "79001112241";

    @Test
    public void listsTheTwoOrdersAndOpensEachOnItsCrewScreen() {
        Activity main = AppDriver.signIn(PHONE);
        // The first ride lasts while the client makes the second (each state 20 s, not the stand-in's 6 s).
        stubserver.Orders.stepEvery(20000);
        MainScreenOrders.order(main);
        // Back on the same main screen: its departure box shows the device's place again, as at the start, and the footer
        // (greyed while the box was empty) takes the tap again.
        View departure = main.findViewById(R.id.departure_address_container);
        View footer = main.findViewById(R.id.footer_button);
        for (int i = 0; i < 5 && (AppDriver.findText(departure, "Lenina, 1") == null || !footer.isEnabled()); i++) {
            AppDriver.wait(1000);
        }
        assertNotNull(AppDriver.findText(departure, "Lenina, 1"));
        assertTrue(footer.isEnabled());
        // With the order live, a new route turns the footer into My orders, which opens the current orders: the live one.
        route(main, "Gagarina", "Gagarina, 3", "Lermontova", "Lermontova, 20");
        assertTrue(AppDriver.tapText(main, main.getString(R.string.main_activity_to_my_orders_btn)));
        Activity list = AppDriver.next(main);
        RecyclerView rows = recycler(list.getWindow().getDecorView());
        assertEquals(1, rows.getAdapter().getItemCount());
        assertTrue(row(rows, 0), row(rows, 0).startsWith("Lenina, 1, 2 → Mira, 5\n"));
        // The list's New order goes back to the one main screen, which keeps the route typed: another order beside the live one.
        AppDriver.tapText(list, list.getString(R.string.orders_list_new_order));
        assertSame(main, AppDriver.next(list));
        AppDriver.wait(1000);
        assertNotNull(AppDriver.findText(main.findViewById(R.id.arrival_address_container), "Lermontova, 20"));
        assertNull(AppDriver.findText(main.getWindow().getDecorView(), main.getString(R.string.main_activity_to_my_orders_btn)));
        // Requirements: Pet ticked, Child seat ticked and unticked (the live order's moving crew redraws its route meanwhile).
        main.findViewById(R.id.select_requirements_tab_view).performClick();
        AppDriver.wait(1000);
        for (String name : new String[] {"Pet", "Child seat", "Child seat"}) {
            ((View) AppDriver.findText(main.getWindow().getDecorView(), name).getParent()).findViewById(R.id.image_view).performClick();
            AppDriver.wait(500);
        }
        // The footer takes the tap once the route's cost is in (while the first order's car is on its way).
        for (int i = 0; i < 10 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++) {
            AppDriver.wait(1000);
            if (footer.isEnabled()) {
                assertTrue(AppDriver.tapText(main, main.getString(R.string.create_order_btn_text)));
            }
        }
        MainScreenOrders.back(MainScreenOrders.crewScreen(main));
        // The orders as the server has them now, then kept while the client looks at them: a state the list shows must not
        // move on before its crew screen opens.
        JsonArray orders = AppDriver.server("orders", PHONE).getAsJsonObject().getAsJsonArray("orders");
        stubserver.Orders.stepEvery(3600000);

        AppDriver.tap(main.findViewById(R.id.orders_clickable));
        list = AppDriver.next(main);
        assertEquals(2, orders.size());
        rows = recycler(list.getWindow().getDecorView());
        assertEquals(2, rows.getAdapter().getItemCount());
        String[] states = new String[2];
        for (int i = 0; i < 2; i++) {
            JsonObject order = orders.get(i).getAsJsonObject();
            assertEquals(order.get("state").getAsString(), i == 0, order.has("crew_id"));
            // The time: the server's clock in the zone of the departure, shown in the device's.
            JsonArray route = order.getAsJsonArray("addresses");
            JsonObject from = route.get(0).getAsJsonObject();
            assertEquals(i == 0 ? "Lenina, 1" : "Gagarina, 3", from.get("title").getAsString());
            // The first order has its car by now (on its way, or already riding): its state line is the car's.
            String shown = row(rows, i);
            String state = states[i] = shown.split("\n")[1];
            assertEquals(shown, i == 1, state.equals("Looking for a car"));
            assertEquals(from.get("title").getAsString() + (from.has("entrance") ? ", " + from.get("entrance").getAsString() : "")
                            + " → " + (i == 0 ? "Mira, 5" : "Lermontova, 20") + "\n" + state + "\n"
                            + String.format(java.util.Locale.US, "%.2f", order.get("total_sum").getAsDouble())
                            + "  " + DateUtils.formatDateTime(TimeProvider.getInstance().toLocal(DateUtils.parseDate(order.get("source_time").getAsString()))),
                    shown);
        }

        // Each order opens on its crew screen, which tells the order's state as the list does. The list closes as it opens
        // one; Back from the crew screen shows the main screen, whose Orders opens the list again.
        for (int i = 1; i >= 0; i--) {
            AppDriver.tapItem(rows, i);
            AppDriver.settle();
            Activity crew = AppDriver.next(list);
            assertTrue(list.isFinishing());
            assertEquals(SelectCrewActivity.class, crew.getClass());
            AppDriver.wait(2000);
            String info = ((TextView) crew.findViewById(R.id.order_content_info_text)).getText().toString();
            assertTrue(info, info.startsWith(states[i]));
            // The crew screen's Orders badge counts the client's two live orders.
            assertEquals("2", ((TextView) crew.findViewById(R.id.orders_count)).getText().toString());
            MainScreenOrders.back(crew);
            AppDriver.tap(main.findViewById(R.id.orders_clickable));
            list = AppDriver.next(main);
            rows = recycler(list.getWindow().getDecorView());
        }

        // Back on the main screen its Orders count follows them: the second cancelled from another phone of the client, then
        // the first ride ending by itself (each within a crews refresh, 10 s).
        MainScreenOrders.back(list);
        TextView count = main.findViewById(R.id.orders_count);
        assertEquals("2", count.getText().toString());
        JsonObject cancel = new JsonObject();
        cancel.add("order_id", orders.get(1).getAsJsonObject().get("order_id"));
        com.zenrenix.taxophone.view.activities.FollowSteps.post("orders/cancel", PHONE, cancel.toString());
        for (int i = 0; i < 30 && !count.getText().toString().equals("1"); i++) {
            AppDriver.wait(1000);
        }
        assertEquals("1", count.getText().toString());
        stubserver.Orders.stepEvery(1000);
        for (int i = 0; i < 30 && count.isShown(); i++) {
            AppDriver.wait(1000);
        }
        assertFalse("no order counted", count.isShown());
        assertEquals(0, AppDriver.server("orders", PHONE).getAsJsonObject().getAsJsonArray("orders").size());
    }

    /** The route typed into the main screen's address boxes: the departure's second entrance, the destination's first. */
    static void route(Activity main, String from, String fromPlace, String to, String toPlace) {
        int[] boxes = {R.id.departure_address_container, R.id.arrival_address_container};
        String[] words = {from, fromPlace, to, toPlace};
        AppDriver.tap(main.findViewById(boxes[0]).findViewById(R.id.compound_simple_clickable));
        for (int i = 0; i < 2; i++) {
            TextView input = main.findViewById(boxes[i]).findViewById(R.id.address_name);
            input.requestFocus();
            input.setText(words[2 * i]);
            AppDriver.wait(2000);
            assertTrue(AppDriver.tapText(main, words[2 * i + 1]));
            AppDriver.wait(1000);
            AppDriver.tapItem(main.findViewById(R.id.address_recycler), 1 - i);
            AppDriver.wait(1000);
        }
    }

    /** The text of the list's row, laid out on a 1080 × 1920 screen. */
    private static String row(RecyclerView rows, int i) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        return ((TextView) rows.findViewHolderForAdapterPosition(i).itemView).getText().toString();
    }

    /** The first list on the screen. */
    public static RecyclerView recycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = recycler(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
