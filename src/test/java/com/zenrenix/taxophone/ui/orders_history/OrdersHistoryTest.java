package com.zenrenix.taxophone.ui.orders_history;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.utils.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;

import time.TimeProvider;

/** The orders history from the drawer: after two rides ordered on the main screen and moved on to their end, both listed with route, date and cost. */
@RunWith(TaxophoneTestRunner.class)
public class OrdersHistoryTest {

    private static final String PHONE = "79001112251";

    @Test
    public void listsTheTwoFinishedOrders() throws InterruptedException {
        Activity history = HistorySteps.historyAfterRides(PHONE, 2);
        RecyclerView list = history.findViewById(R.id.history_recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        for (int i = 0; i < 2; i++) {
            JsonObject order = HistorySteps.finished(PHONE, i);
            View row = HistorySteps.row(list, i);
            assertEquals("finished", order.get("state").getAsString());
            assertEquals("Lenina, 1, 2", HistorySteps.text(row, R.id.departure_title));
            assertEquals("Omsk", HistorySteps.text(row, R.id.departure_subtitle));
            assertEquals("Mira, 5", HistorySteps.text(row, R.id.arrival_title));
            // The server's clock in the zone of the departure, shown in the device's.
            assertEquals(DateUtils.formatDateTime(TimeProvider.getInstance().toLocal(DateUtils.parseDate(order.get("create_time").getAsString()))),
                    HistorySteps.text(row, R.id.order_item_header));
            assertEquals(String.format(java.util.Locale.US, "%.2f", order.get("total_sum").getAsDouble()),
                    HistorySteps.text(row, R.id.total_amount));
        }
    }
}
