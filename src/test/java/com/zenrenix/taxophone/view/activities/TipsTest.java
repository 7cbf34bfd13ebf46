/*
 * Follows an order to its finish screen, opens the tip option, adds a card, raises the tip twice
 * and pays it with that card. It then waits for the thank-you text and reads the tip from the
 * server's copy of the order.
 */
package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Tips on the finish screen: the client adds a card, chooses the amount and pays it; the server's order keeps the tip. */
@RunWith(TaxophoneTestRunner.class)
public class TipsTest {

    @Test
    public void paysTheTipWithANewCard() {
        String phone = "79001112208";
        Activity finish = FollowSteps.finishScreen(FollowSteps.crewScreen(phone));
        assertNotNull(finish);
        finish.findViewById(R.id.finish_order_award_link).findViewById(R.id.link_to_other_option_clickable).performClick();
        AppDriver.settle();
        PaymentScreens.addCard(finish, "4111111111111111", "12/30");
        View amount = finish.findViewById(R.id.award_view_award);
        // The two plus taps, counted from the view's starting amount, must add up to the 20
        // checked at the end.
        amount.findViewById(R.id.value_plus).performClick();
        amount.findViewById(R.id.value_plus).performClick();
        ((View) AppDriver.findText(finish.getWindow().getDecorView(), "**** 1111").getParent())
                .findViewById(R.id.item_payment_options_view).performClick();
        AppDriver.settle();
        assertTrue(AppDriver.tapText(finish, "Leave a tip"));
        // A null here means the thank-you text did not show within the wait's limit of 5.
        assertNotNull(FollowSteps.waitForText(finish, "Thank you! The tip has been sent", 5));
        assertEquals(20, FollowSteps.order(phone).get("tips").getAsInt());
    }
}
