/*
 * Makes the client's order wait for a crew, then raises the offer from the crew screen's
 * acceleration panel. The server's order total_sum is read before and after the raise. The applied
 * amount must appear in attribute_values as the entry with id 4, whose value holds current_value
 * 100.
 */
package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Acceleration: while the order waits for a crew the client raises the offer by an amount; the server's order carries it and costs more. */
@RunWith(TaxophoneTestRunner.class)
public class AccelerationTest {

    @Test
    public void sendsTheAmountChosen() {
        String phone = "79001112207";
        // The economy cars are taken by other callers' orders, so the client's order waits for a crew.
        for (int crew = 101; crew <= 102; crew++) {
            FollowSteps.post("orders/create", "", "{\"crew_group_id\": 1, \"crew\": {\"id\": " + crew + "}, \"addresses\": [{\"lat\": 54.97, \"lon\": 73.39}]}");
        }
        Activity screen = FollowSteps.crewScreen(phone);
        // The order's cost before acceleration, kept for the final comparison.
        double cost = FollowSteps.order(phone).get("total_sum").getAsDouble();
        View button = screen.findViewById(R.id.acceleration_button);
        // Polls up to five times at 500 ms for the button to show; if it never does, the click
        // still runs and the panel assertion below fails.
        for (int i = 0; i < 5 && !button.isShown(); i++) {
            AppDriver.wait(500);
        }
        button.findViewById(R.id.order_button_clickable_back).performClick();
        AppDriver.settle();

        View plus = screen.findViewById(R.id.value_plus);
        assertTrue("the acceleration panel shows", plus != null && plus.isShown());
        // Two taps on plus must bring the amount field to 100.
        plus.performClick();
        plus.performClick();
        AppDriver.settle();
        assertEquals("100", ((TextView) screen.findViewById(R.id.number_value)).getText().toString());
        assertTrue(AppDriver.tapText(screen, "Apply acceleration"));
        // The Apply button's disappearance is taken as the server having accepted the
        // acceleration.
        assertNull("the server took it", AppDriver.findText(screen.getWindow().getDecorView(), "Apply acceleration"));

        JsonObject order = FollowSteps.order(phone);
        JsonObject acceleration = null;
        // Keeps the last attribute whose id is 4; acceleration stays null if none matches.
        for (JsonElement value : order.getAsJsonArray("attribute_values")) {
            acceleration = value.getAsJsonObject().get("id").getAsInt() == 4 ? value.getAsJsonObject() : acceleration;
        }
        assertNotNull("the update carries the acceleration", acceleration);
        assertEquals(100, acceleration.getAsJsonObject("value").get("current_value").getAsInt());
        // The total must be strictly greater than before the raise.
        assertTrue("the server's cost grows", order.get("total_sum").getAsDouble() > cost);
    }
}
