/*
 * Walks the drawer to the profile, then to payment methods, and taps the add-card row, which must
 * open the add-card screen. It then asks the stub server for the headers of the last request on
 * two paths. The card-binding request must carry the gate client, session id and request number
 * headers. The client list request must lack the gate client header.
 */
package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Each server's requests go through the client its module builds: the payment gate's carry the
 * gate's own headers, the main server's do not.
 */
@RunWith(TaxophoneTestRunner.class)
public class PaymentGateHeadersTest {

    private static JsonObject headersOfTheLastRequestTo(String path) {
        // The path goes into the query unencoded, and no phone is given because the server records
        // headers per path.
        return AppDriver.server("requests/headers?path=" + path, null).getAsJsonObject();
    }

    /** Taps the row that shows the text: the row's view that takes taps lies beside the text. */
    private static void tapRow(Activity screen, String text) {
        // Assumes the text's parent is a ViewGroup; its first child with a click listener is
        // clicked, and settle lets the click's work run.
        ViewGroup row = (ViewGroup) AppDriver.findText(screen.getWindow().getDecorView(), text).getParent();
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child.hasOnClickListeners()) {
                child.performClick();
                AppDriver.settle();
                return;
            }
        }
        // Reached only when no sibling of the text takes clicks.
        throw new AssertionError("no row to tap: " + text);
    }

    @Test
    public void addingACardAsksThePaymentGateWithItsHeaders() {
        Activity main = AppDriver.signIn("79001234568");
        AppDriver.openDrawer(main);
        main.findViewById(R.id.menu_header_clickable).performClick();
        AppDriver.frames(main);
        Activity profile = AppDriver.next(main);
        assertTrue(AppDriver.tapText(profile, profile.getString(R.string.nav_item_payments_methods)));
        Activity options = AppDriver.next(profile);
        AppDriver.frames(options);
        tapRow(options, options.getString(R.string.select_payment_options_add_card));

        // The card-binding request is made by the time the add-card screen starts, so its headers
        // are checked only after this.
        assertTrue(String.valueOf(options), AppDriver.next(options) instanceof AddCardActivity);
        JsonObject gate = headersOfTheLastRequestTo("cards/bind");
        assertNotNull(gate.get("x-payment-gate-client"));
        assertNotNull(gate.get("x-platform-session-id"));
        assertNotNull(gate.get("x-platform-request-number"));
        // Null means the main server's last client request lacked the gate's header.
        assertNull(headersOfTheLastRequestTo("client/clients").get("x-payment-gate-client"));
    }
}
