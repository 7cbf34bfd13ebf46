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

        // The main screen the finish opens orders again.
        Activity main = FollowSteps.open(finish, "MainActivity");
        MainScreenOrders.onMainScreen(main);
        MainScreenOrders.declineChecks(main);
        assertNotNull(FollowSteps.open(main, "SelectCrewActivity"));
        assertEquals("new", FollowSteps.order(phone).get("state").getAsString());
    }
}
