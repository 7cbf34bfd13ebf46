package com.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.ui.current_orders.MainScreenOrders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** The footer's order in cash: the client declines paying from the account and using bonuses; the server holds it in cash. */
@RunWith(TaxophoneTestRunner.class)
public class CashOrderTest {

    private static final String PHONE = "79001112277";

    @Test
    public void aCashOrderReachesTheServer() {
        Activity main = AppDriver.signIn(PHONE);
        MainScreenOrders.onMainScreen(main);
        decline(main, "Pay for the trip from the personal account ?");
        decline(main, "You have 0 bonuses");

        JsonArray orders = AppDriver.server("orders", PHONE).getAsJsonObject().getAsJsonArray("orders");
        assertEquals(1, orders.size());
        JsonObject order = orders.get(0).getAsJsonObject();
        assertEquals("cash", order.get("pay_system").getAsString());
        assertEquals("Lenina, 1", order.getAsJsonArray("addresses").get(0).getAsJsonObject().get("title").getAsString());
    }

    /** The check's question shows, and the client answers No. */
    private static void decline(Activity main, String question) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(question, AppDriver.findText(dialog.getWindow().getDecorView(), question));
        AppDriver.findText(dialog.getWindow().getDecorView(), main.getString(R.string.app_no)).performClick();
        AppDriver.wait(1000);
    }
}
