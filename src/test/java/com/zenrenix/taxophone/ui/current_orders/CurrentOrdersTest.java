package com.zenrenix.taxophone.ui.current_orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

import time.TimeProvider;

/**
 * The client's current orders from the main screen's orders button: an order made on the main screen, the list's New order
 * (its main screen offers to order, not "My orders"), a second order from another phone of the client; both listed with
 * route, state, cost and time (the first has its car by then); the one still looking for a car opened.
 */
@RunWith(TaxophoneTestRunner.class)
public class CurrentOrdersTest {

    private static final String PHONE = "79001112241";

    @Test
    public void listsTheTwoOrdersAndOpensOneOnTheCrewScreen() {
        Activity main = AppDriver.signIn(PHONE);
        MainScreenOrders.order(main);
        // The list's New order: the main screen takes another order beside the live one.
        main.findViewById(R.id.orders_clickable).performClick();
        AppDriver.settle();
        Activity list = AppDriver.next(main);
        AppDriver.tapText(list, list.getString(R.string.orders_list_new_order));
        main = AppDriver.next(list);
        AppDriver.close(list);
        assertNull(AppDriver.findText(main.getWindow().getDecorView(), main.getString(R.string.main_activity_to_my_orders_btn)));
        // The second order comes from another phone of the client (the footer's order beside a live one: README).
        AppDriver.wait(6000);
        MainScreenOrders.orderElsewhere(PHONE);

        main.findViewById(R.id.orders_clickable).performClick();
        AppDriver.settle();
        list = AppDriver.next(main);
        JsonArray orders = AppDriver.server("orders", PHONE).getAsJsonObject().getAsJsonArray("orders");
        assertEquals(2, orders.size());
        RecyclerView rows = recycler(list.getWindow().getDecorView());
        assertEquals(2, rows.getAdapter().getItemCount());
        for (int i = 0; i < 2; i++) {
            JsonObject order = orders.get(i).getAsJsonObject();
            assertEquals(order.get("state").getAsString(), i == 0, order.has("crew_id"));
            // The time: the server's clock in the zone of the departure, shown in the device's.
            rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 1080, 1920);
            JsonObject from = order.getAsJsonArray("addresses").get(0).getAsJsonObject();
            assertEquals(from.get("title").getAsString() + (from.has("entrance") ? ", " + from.get("entrance").getAsString() : "")
                            + " → Mira, 5\n" + (i == 0 ? "A car is on its way" : "Looking for a car") + "\n"
                            + String.format(java.util.Locale.US, "%.2f", order.get("total_sum").getAsDouble())
                            + "  " + DateUtils.formatDateTime(TimeProvider.getInstance().toLocal(DateUtils.parseDate(order.get("source_time").getAsString()))),
                    ((TextView) rows.findViewHolderForAdapterPosition(i).itemView).getText().toString());
        }

        AppDriver.tapItem(rows, 1);
        AppDriver.settle();
        Activity crew = AppDriver.next(list);
        assertEquals(SelectCrewActivity.class, crew.getClass());
        // The crew screen follows the order: the server assigns it a crew after 6 s, the screen asks every 5 s and tells so.
        TextView info = crew.findViewById(R.id.order_content_info_text);
        for (int i = 0; i < 15 && !info.getText().toString().startsWith("A car is on its way"); i++) {
            AppDriver.wait(1000);
        }
        assertTrue(info.getText().toString(), info.getText().toString().startsWith("A car is on its way"));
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
