package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Cancelling the order for one of the operator's reasons: the server cancels it with that reason and the main screen opens. */
@RunWith(TaxophoneTestRunner.class)
public class CancelOrderTest {

    @Test
    public void cancelsWithTheReasonChosen() {
        String phone = "79001112203";
        Activity screen = FollowSteps.crewScreen(phone);
        View cancel = screen.findViewById(R.id.order_cancel_button);
        for (int i = 0; i < 15 && !cancel.isShown(); i++) {
            AppDriver.wait(1000);
        }
        cancel.findViewById(R.id.order_button_clickable_back).performClick();
        AppDriver.settle();

        assertNotNull(FollowSteps.waitForText(screen, "Cancel the order?", 5));
        assertTrue(AppDriver.tapText(screen, "Waited too long"));
        AppDriver.settle();

        JsonObject order = FollowSteps.order(phone);
        assertEquals("aborted", order.get("state").getAsString());
        assertEquals("Waited too long", order.get("abort_reason").getAsString());
        assertTrue(screen.isFinishing());
        assertNotNull(FollowSteps.open(screen, "MainActivity"));
    }
}
