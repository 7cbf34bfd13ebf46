package com.zenrenix.taxophone.ui.orders_history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.ui.current_orders.MainScreenOrders;
import com.zenrenix.taxophone.utils.DateUtils;
import com.zenrenix.taxophone.view.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

/**
 * The orders history from the drawer: empty for a new client; after two rides that the server moved on to their end, both
 * listed with route, date and cost; one opened: its detail, its chat, and repeated.
 */
@RunWith(TaxophoneTestRunner.class)
public class OrdersHistoryTest {

    private static final String PHONE = "79001112251";

    @Test
    public void showsTheFinishedOrdersAndOneInDetail() throws InterruptedException {
        Activity main = AppDriver.signIn(PHONE);
        Activity history = openHistory(main);
        assertNotNull("empty state", AppDriver.findText(history.getWindow().getDecorView(),
                history.getString(R.string.activity_address_history_empty_msg)));
        history.onBackPressed();
        AppDriver.close(history);

        MainScreenOrders.order(main);
        MainScreenOrders.order(main);
        Thread.sleep(20500); // each of the order's five steps holds 4 s at the stand-in server
        history = openHistory(main);
        JsonArray orders = AppDriver.server("orders?type=history", PHONE).getAsJsonObject().getAsJsonArray("orders");
        assertEquals(2, orders.size());
        RecyclerView list = history.findViewById(R.id.history_recycler);
        for (int i = 0; i < 2; i++) {
            JsonObject order = orders.get(i).getAsJsonObject();
            View row = row(list, i);
            assertEquals("finished", order.get("state").getAsString());
            assertEquals("Lenina, 1", text(row, R.id.departure_placeholder));
            assertEquals("Mira, 5", text(row, R.id.arrival_placeholder));
            assertEquals(DateUtils.formatDateTime(DateUtils.parseDate(order.get("create_time").getAsString())), text(row, R.id.order_item_header));
            assertEquals(String.format(java.util.Locale.US, "%.2f", order.get("total_sum").getAsDouble()), text(row, R.id.total_amount));
        }

        JsonObject first = orders.get(0).getAsJsonObject();
        AppDriver.tapItem(list, 0);
        AppDriver.settle();
        assertNotNull(AppDriver.findText(history.getWindow().getDecorView(), "Order " + first.get("order_id").getAsLong()));

        assertTrue(AppDriver.tapText(history, "Chat with the driver"));
        AppDriver.wait(1000);
        RecyclerView chat = history.findViewById(R.id.messages_recycler);
        String said = first.getAsJsonArray("chat_messages").get(0).getAsJsonObject().get("text").getAsString();
        assertNotNull(said, AppDriver.findText(row(chat, 0), said));
        history.onBackPressed();
        AppDriver.settle();

        assertTrue(AppDriver.tapText(history, "Repeat the order"));
        AppDriver.settle();
        JsonArray live = AppDriver.server("orders", PHONE).getAsJsonObject().getAsJsonArray("orders");
        assertEquals(1, live.size());
        assertEquals(route(first), route(live.get(0).getAsJsonObject()));
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(history).getNextStartedActivity().getComponent().getClassName());
    }

    /** The drawer's orders history item, as a user taps it. */
    private static Activity openHistory(Activity main) {
        AppDriver.openDrawer(main);
        main.findViewById(R.id.nav_item_orders_history).performClick();
        AppDriver.wait(300);
        return AppDriver.next(main);
    }

    /** The list's row at the position, laid out on a phone's screen. */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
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
