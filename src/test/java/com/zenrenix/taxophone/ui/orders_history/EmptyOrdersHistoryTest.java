/*
 * Signs in a client with no rides and opens the orders history from the drawer through
 * HistorySteps. Checks that the server's history list is empty and that the screen shows the
 * empty-list message.
 */
package com.zenrenix.taxophone.ui.orders_history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The orders history of a client with no finished ride shows its empty state. */
@RunWith(TaxophoneTestRunner.class)
public class EmptyOrdersHistoryTest {

    private static final String PHONE = "79001112252";

    @Test
    public void showsTheEmptyState() {
        Activity history = HistorySteps.openHistory(AppDriver.signIn(PHONE));
        // The server is checked first: if it held any finished order, a missing empty message
        // would not prove anything about the screen.
        assertEquals(0, AppDriver.server("orders?type=history", PHONE).getAsJsonObject().getAsJsonArray("orders").size());
        assertNotNull("empty state", AppDriver.findText(history.getWindow().getDecorView(),
                history.getString(R.string.activity_address_history_empty_msg)));
    }
}
