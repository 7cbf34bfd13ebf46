/*
 * Drives one ride to its end through historyAfterRides, which waits about 30 s of real time. Reads
 * the first chat message of the first finished order from the server, then opens that order's
 * detail and its chat with the driver. The chat's first row must show that same text.
 */
package com.zenrenix.taxophone.ui.orders_history;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The chat of a finished order, opened from its detail in the orders history: what the driver wrote. */
@RunWith(TaxophoneTestRunner.class)
public class OrderChatTest {

    private static final String PHONE = "79001112254";

    @Test
    public void showsWhatTheDriverWrote() throws InterruptedException {
        Activity history = HistorySteps.historyAfterRides(PHONE, 1);
        String said = HistorySteps.finished(PHONE, 0).getAsJsonArray("chat_messages").get(0).getAsJsonObject().get("text").getAsString();
        HistorySteps.openFirst(history);
        assertTrue(AppDriver.tapText(history, "Chat with the driver"));
        AppDriver.wait(1000);
        // row measures and lays out the message list at 1080×1920, so a view holder exists for
        // position 0 before its text is searched.
        assertNotNull(said, AppDriver.findText(HistorySteps.row(history.findViewById(R.id.messages_recycler), 0), said));
    }
}
