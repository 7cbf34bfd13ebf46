/*
 * Signs a client in and makes and confirms one bundle for that phone through server posts, before
 * any history screen is opened. It then opens the bundles history from the drawer, checks it lists
 * exactly that one bundle with a title starting "Lifting, ", and taps it. The orders screen that
 * opens must show the id of the first order the server lists for the bundle.
 */
package com.zenrenix.taxophone.ui.bundles_history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.provider.push_provider.ChatPushTest;
import com.zenrenix.taxophone.ui.bundle_simple_history.BundlesSimpleHistoryActivity;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersTest;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Both bundles histories from the drawer: the client's bundles, then the orders of the one tapped. */
@RunWith(TaxophoneTestRunner.class)
public class BundlesHistoryTest {

    private static final String PHONE = "79001112245";

    @Test
    public void listsTheBundleAndOpensItsOrders() {
        Activity main = AppDriver.signIn(PHONE);
        // The client's bundle of one special vehicle, made and confirmed from another device of the client.
        long bundleId = ChatPushTest.post("bundles/create", PHONE, "{\"type_id\": 1, \"duration\": 60, "
                + "\"transport_items\": [{\"crew_type\": {\"id\": 4}}], \"addresses\": [{\"lat\": 54.9885, \"lon\": 73.369, \"city\": \"Omsk\"}]}")
                .get("order_bundle_id").getAsLong();
        // Confirms the bundle by the id that create returned.
        ChatPushTest.post("bundles/confirm?order_id=" + bundleId, PHONE, "{}");

        AppDriver.openDrawer(main);
        main.findViewById(R.id.nav_item_bundles_history).performClick();
        AppDriver.wait(1000);
        // The screen the drawer item started from main.
        Activity history = AppDriver.next(main);
        AppDriver.wait(1000);
        RecyclerView list = CurrentOrdersTest.recycler(history.getWindow().getDecorView());
        assertEquals(1, list.getAdapter().getItemCount());
        // The first row's title is read from its android.R.id.text1 view.
        String title = ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(android.R.id.text1)).getText().toString();
        // The title is the failure message, so a mismatch shows what the row read.
        assertTrue(title, title.startsWith("Lifting, "));

        AppDriver.tapItem(list, 0);
        AppDriver.wait(1000);
        // The tapped row opens a screen of its own, started from the history list.
        Activity orders = AppDriver.next(history);
        AppDriver.wait(1000);
        assertTrue(String.valueOf(orders), orders instanceof BundlesSimpleHistoryActivity);
        // The server's first order of this bundle; its id must appear somewhere on the orders
        // screen, and the id is the failure message.
        String orderId = AppDriver.server("bundles/orders?order_id=" + bundleId, PHONE).getAsJsonObject()
                .getAsJsonArray("orders").get(0).getAsJsonObject().get("id").getAsString();
        assertNotNull(orderId, AppDriver.findText(orders.getWindow().getDecorView(), orderId));
    }
}
