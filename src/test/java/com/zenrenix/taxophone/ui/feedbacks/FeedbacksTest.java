/*
 * Signs a client in and opens Feedback from the drawer. Checks that the Telegram and WhatsApp
 * entries are listed, then taps Call. The dial intent it starts must carry the dispatcher phone
 * that the server's order settings give.
 */
package com.zenrenix.taxophone.ui.feedbacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

/** Feedback from the drawer: the ways the taxi service can be reached, each opening its channel. */
@RunWith(TaxophoneTestRunner.class)
public class FeedbacksTest {

    @Test
    public void theServicesChannelsAreListed() {
        Activity main = AppDriver.signIn("79006667788");
        AppDriver.openDrawer(main);
        main.findViewById(R.id.nav_item_feedback).performClick();
        AppDriver.wait(300);
        Activity feedbacks = AppDriver.next(main);
        assertNotNull(AppDriver.findText(feedbacks.getWindow().getDecorView(), "Telegram"));
        assertNotNull(AppDriver.findText(feedbacks.getWindow().getDecorView(), "WhatsApp"));

        assertTrue(AppDriver.tapText(feedbacks, "Call"));
        // Robolectric records the started intent instead of launching it, so the dial request can
        // be inspected.
        Intent dial = Shadows.shadowOf(feedbacks).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The settings are read with no client phone, so the number does not depend on who is
        // signed in.
        String phone = AppDriver.server("orders/settings", null).getAsJsonObject().get("dispatcher_phone").getAsString();
        assertEquals("tel:" + phone, dial.getDataString());
    }
}
