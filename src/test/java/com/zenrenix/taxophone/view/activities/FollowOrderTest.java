package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Following an order: the crew screen shows the crew, its car and arrival time, then each state the server moves the order to. */
@RunWith(TaxophoneTestRunner.class)
public class FollowOrderTest {

    @Test
    public void showsTheCrewAndEachStateUntilTheFinishScreen() {
        String phone = "79001112201";
        Activity screen = FollowSteps.crewScreen(phone);

        TextView info = screen.findViewById(R.id.order_content_info_text);
        // Polls once a second for up to 20 seconds and stops early at the first matching text; if
        // the text never comes, the check below fails and shows what the screen read instead.
        for (int i = 0; i < 20 && !info.getText().toString().startsWith("A car is on its way"); i++) {
            AppDriver.wait(1000);
        }
        assertTrue(info.getText().toString(), info.getText().toString().matches("A car is on its way, arrives in ~\\d+ min"));
        assertEquals("cancelling now costs", 50, FollowSteps.order(phone).get("cancel_cost").getAsInt());
        assertNull("no penalty told of", AppDriver.findText(screen.getWindow().getDecorView(), screen.getString(R.string.penalty_snackbar_msg)));
        JsonObject crew = FollowSteps.order(phone).getAsJsonObject("crew_info");
        assertEquals(crew.get("driver_name").getAsString(), ((TextView) screen.findViewById(R.id.crew_info_name)).getText().toString());
        // The car line is the server's mark and model joined by one space.
        assertEquals(crew.get("car_mark").getAsString() + " " + crew.get("car_model").getAsString(),
                ((TextView) screen.findViewById(R.id.crew_info_car)).getText().toString());
        assertEquals(crew.get("car_number").getAsString(), ((TextView) screen.findViewById(R.id.crew_info_number)).getText().toString());

        // Each state gets its own 20 seconds and is checked in the order the server moves through
        // them; waitForText gives null on timeout, so a missed state fails here.
        assertNotNull(FollowSteps.waitForText(screen, "The car is waiting for you", 20));
        assertNotNull(FollowSteps.waitForText(screen, "On the way", 20));
        // finishScreen waits up to 60 seconds for the crew screen to start the finish screen.
        assertNotNull("the finish screen opens", FollowSteps.finishScreen(screen));
        assertEquals("finished", FollowSteps.order(phone).get("state").getAsString());
        assertTrue(screen.isFinishing());
    }
}
