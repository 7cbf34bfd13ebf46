/*
 * Drives a card-paid order from the crew-type list through the bank's confirmation page to the
 * finish screen. It then checks against the stub server that the payment succeeded for the order's
 * full total. Ordering opens the crew screen, which is polled until it starts the confirmation
 * screen. Submitting the confirmation and tapping OK there must finish that screen before the
 * finish screen is looked for.
 */
package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** A card-paid trip whose sum the bank wants confirmed: at the ride's end its page opens, the client confirms, the finish screen follows. */
@RunWith(TaxophoneTestRunner.class)
public class CardConfirmationTest {

    @Test
    public void theClientConfirmsTheCardPaymentAtTheEnd() {
        String phone = "79001112292";
        Activity main = PaymentScreens.cardTrip(phone);
        androidx.recyclerview.widget.RecyclerView crewTypes = main.findViewById(R.id.crew_types_view_container)
                .findViewById(R.id.recycler);
        // The list is scrolled to index 2, the third crew type, before that item is tapped, so the
        // item is laid out when the tap lands.
        crewTypes.scrollToPosition(2);
        AppDriver.tapItem(crewTypes, 2);
        AppDriver.wait(1000);
        assertTrue(AppDriver.tapText(main, main.getString(R.string.create_order_btn_text)));
        AppDriver.wait(1000);
        // The dialog that follows the order is answered with the app's No string.
        AppDriver.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.app_no)).performClick();
        AppDriver.wait(1000);
        Activity crew = FollowSteps.open(main, "SelectCrewActivity");
        Activity auth = null;
        // Each pass waits a second, so the confirmation screen has up to 60 s to start. If it
        // never opens, auth stays null and the next assert fails.
        for (int i = 0; i < 60 && auth == null; i++) {
            AppDriver.wait(1000);
            auth = FollowSteps.open(crew, "PaymentAuthActivity");
        }
        assertNotNull(auth);
        assertTrue(PaymentScreens.page(auth), PaymentScreens.page(auth).startsWith(StubServer.baseUrl() + "gate/payments/"));
        assertEquals(0, PaymentScreens.submit(auth, "{\"confirmation\": \"2468\"}").get("code").getAsInt());
        assertTrue(AppDriver.tapText(auth, auth.getString(R.string.app_ok)));
        assertTrue(auth.isFinishing());
        Activity finish = FollowSteps.finishScreen(crew);
        assertNotNull(finish);
        // The 6 s wait comes before the rating view and the latest dialog are checked, so they are
        // read after the screen has had time to settle.
        AppDriver.wait(6000);

        assertTrue(finish.findViewById(R.id.finish_order_rating).isShown());
        assertTrue("no error dialog", !ShadowDialog.getLatestDialog().isShowing());
        JsonObject order = FollowSteps.order(phone);
        JsonObject payment = AppDriver.server("payments/state?order_id=" + order.get("order_id").getAsString(), phone).getAsJsonObject();
        assertEquals("success", payment.get("status").getAsString());
        // The trip total is expected to be 431. Both the gate's payment sum and the order's paid
        // sum must equal it within 0.001.
        assertEquals(431, order.get("total_sum").getAsDouble(), 0.001);
        assertEquals(order.get("total_sum").getAsDouble(), payment.get("sum").getAsDouble(), 0.001);
        assertEquals(order.get("total_sum").getAsDouble(), order.get("paid_sum").getAsDouble(), 0.001);
    }
}
