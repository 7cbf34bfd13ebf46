package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** A trip ordered with a bound card: at its end the card pays the order's sum once, and the finish screen asks for the rating. */
@RunWith(TaxophoneTestRunner.class)
public class CardPaidFinishTest {

    @Test
    public void theCardPaysTheTripOnceAndTheFinishScreenShows() {
        String phone = "79001112291";
        Activity main = PaymentScreens.cardTrip(phone);
        assertTrue(AppDriver.tapText(main, main.getString(R.string.create_order_btn_text)));
        AppDriver.wait(1000);
        // The client keeps the bonuses for another ride.
        AppDriver.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.app_no)).performClick();
        AppDriver.wait(1000);
        Activity finish = FollowSteps.finishScreen(FollowSteps.open(main, "SelectCrewActivity"));
        assertNotNull(finish);
        // The screen loads the order's state every 5 seconds and pays by the card at each: the gate charges once.
        AppDriver.wait(11000);

        assertTrue(finish.findViewById(R.id.finish_order_rating).isShown());
        assertNotNull(AppDriver.findText(finish.getWindow().getDecorView(), "Rate the trip"));
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue("no error dialog", !shown.isShowing());
        JsonObject order = FollowSteps.order(phone);
        JsonObject payment = AppDriver.server("payments/state?order_id=" + order.get("order_id").getAsString(), phone).getAsJsonObject();
        assertEquals("success", payment.get("status").getAsString());
        assertEquals(order.get("card_id").getAsString(), payment.get("card_id").getAsString());
        assertEquals(order.get("total_sum").getAsDouble(), payment.get("sum").getAsDouble(), 0.001);
        assertEquals(order.get("total_sum").getAsDouble(), order.get("paid_sum").getAsDouble(), 0.001);
    }
}
