/*
 * Drives one ride to its end, reads the finished order from the server, and opens the history's
 * first row. The detail must show the order's number, the Finished state, its two-line route and
 * its total.
 */
package com.zenrenix.taxophone.ui.orders_history;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A finished order opened from the orders history: its number, state, route and sum. */
@RunWith(TaxophoneTestRunner.class)
public class OrderDetailTest {

    private static final String PHONE = "79001112253";

    @Test
    public void showsTheOrderInDetail() throws InterruptedException {
        Activity history = HistorySteps.historyAfterRides(PHONE, 1);
        JsonObject order = HistorySteps.finished(PHONE, 0);
        HistorySteps.openFirst(history);
        View screen = history.getWindow().getDecorView();
        // The route is the departure with its second entrance over the destination. The total uses
        // Locale.US with two decimals, so 449.0 reads "Total: 449.00", with a dot whatever the
        // device locale.
        for (String shown : new String[]{"Order " + order.get("order_id").getAsLong(), "Finished", "Lenina, 1, 2\nMira, 5",
                "Total: " + String.format(java.util.Locale.US, "%.2f", order.get("total_sum").getAsDouble())}) {
            assertNotNull(shown, AppDriver.findText(screen, shown));
        }
    }
}
