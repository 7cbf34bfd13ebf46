package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The mistake of sending feedback with no stars: nothing is sent, and the screen goes on to the main screen. */
@RunWith(TaxophoneTestRunner.class)
public class FinishWithoutRatingTest {

    @Test
    public void sendsNothingWithoutARating() {
        String phone = "79001112207";
        Activity finish = FollowSteps.finishScreen(FollowSteps.crewScreen(phone));
        assertNotNull(finish);

        assertTrue(AppDriver.tapText(finish, "Apply"));
        AppDriver.settle();

        assertFalse("no feedback at the server", FollowSteps.order(phone).has("feedback"));
        assertTrue(finish.isFinishing());
        assertNotNull(FollowSteps.open(finish, "MainActivity"));
    }
}
