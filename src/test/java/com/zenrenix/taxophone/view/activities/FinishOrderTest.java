package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.ui.current_orders.MainScreenOrders;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Finishing the order: the client rates the trip, writes a comment and sends them; the server keeps the feedback; the app orders again. */
@RunWith(TaxophoneTestRunner.class)
public class FinishOrderTest {

    @Test
    public void sendsTheRatingAndTheComment() {
        String phone = "79001112206";
        Activity finish = FollowSteps.finishScreen(FollowSteps.crewScreen(phone));
        assertNotNull(finish);

        ((RatingBar) finish.findViewById(R.id.finish_order_rating)).setRating(4);
        AppDriver.settle();
        finish.findViewById(R.id.finish_order_comment_link).findViewById(R.id.link_to_other_option_clickable).performClick();
        AppDriver.settle();
        ((TextView) finish.findViewById(R.id.order_comment)).setText("Clean car, thank you");
        assertTrue(AppDriver.tapText(finish, "Apply"));
        assertNotNull(AppDriver.findText(finish.getWindow().getDecorView(), "Clean car, thank you"));
        assertTrue(AppDriver.tapText(finish, "Apply"));
        AppDriver.settle();

        JsonObject feedback = FollowSteps.order(phone).getAsJsonObject("feedback");
        assertEquals(4, feedback.get("rating").getAsInt());
        assertEquals("Clean car, thank you", feedback.get("comment").getAsString().trim());
        assertNotNull(AppDriver.findText(finish.getWindow().getDecorView(), finish.getString(R.string.finish_order_send_feedback_success)));
        assertTrue(finish.isFinishing());

        // The main screen the finish opens lists the ride's addresses (from Lenina, 1's second entrance) as recent ones,
        // each its title over its city, as the server keeps them; then the route is typed and ordered again.
        Activity main = FollowSteps.open(finish, "MainActivity");
        assertEquals(Arrays.asList("Mira, 5 | Omsk", "Lenina, 1 | Omsk"), MainScreenOrders.departureRows(main));
        assertEquals(2, AppDriver.server("addresses", phone).getAsJsonObject().getAsJsonArray("history").size());
        MainScreenOrders.route(main, new String[][] {{"Lenina", "Lenina, 1"}, {"Mira", "Mira, 5"}});
        assertTrue(AppDriver.tapText(main, main.getString(R.string.create_order_btn_text)));
        AppDriver.wait(1000);
        MainScreenOrders.declineChecks(main);
        assertNotNull(FollowSteps.open(main, "SelectCrewActivity"));
        assertEquals("new", FollowSteps.order(phone).get("state").getAsString());
    }
}
