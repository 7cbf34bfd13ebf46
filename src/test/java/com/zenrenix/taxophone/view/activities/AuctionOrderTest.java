package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** Auction: a client allowed auctions orders at a price of their own, then raises it on the crew screen; the server keeps each price. */
@RunWith(TaxophoneTestRunner.class)
public class AuctionOrderTest {

    @Test
    public void ordersAtTheClientsPriceAndRaisesIt() {
        String phone = "79001112231";
        stubserver.Clients.allowAuctions();
        // The economy cars are taken by other callers' orders (the second while the client looks at the screen), so the
        // client's order waits for a crew.
        takeCar(101);
        Activity main = AppDriver.signIn(phone);
        TextView to = main.findViewById(R.id.arrival_address_container).findViewById(R.id.address_name);
        to.requestFocus();
        to.setText("Lermontova");
        AppDriver.wait(2000);
        assertTrue(AppDriver.tapText(main, "Lermontova, 20"));
        AppDriver.wait(1000);
        AppDriver.tapItem(main.findViewById(R.id.address_recycler), 0);
        AppDriver.wait(1000);

        // The footer's "Offer your price": a price above the tariff's range (150 + 150 %) is refused, 210 is taken.
        View offer = main.findViewById(R.id.footer_auction);
        assertEquals("By tariff", ((TextView) offer.findViewById(R.id.auction_subtitle)).getText().toString());
        offer.findViewById(R.id.auction_root).performClick();
        AppDriver.wait(1000);
        TextView price = main.findViewById(R.id.request_view_amnt);
        price.setText("900");
        AppDriver.settle();
        assertNotNull(AppDriver.findText(main.getWindow().getDecorView(), "The price is out of the allowed range"));
        price.setText("210");
        AppDriver.wait(1000);
        assertTrue(AppDriver.tapText(main, "Apply"));
        AppDriver.wait(1000);
        assertEquals("210.00", ((TextView) offer.findViewById(R.id.auction_subtitle)).getText().toString());

        // Right after the crews' refresh shows the second car taken (a refresh closes open questions), the footer's Next
        // orders it; the client declines paying from the account and using bonuses.
        TextView cars = main.findViewById(R.id.crews_count);
        String free = cars.getText().toString();
        takeCar(102);
        for (int i = 0; i < 24 && cars.getText().toString().equals(free); i++) {
            AppDriver.wait(500);
        }
        assertTrue(AppDriver.tapText(main, main.getString(R.string.button_next)));
        for (int i = 0; i < 2; i++) {
            AppDriver.wait(1000);
            Dialog question = ShadowDialog.getLatestDialog();
            assertTrue(question.isShowing());
            AppDriver.findText(question.getWindow().getDecorView(), main.getString(R.string.app_no)).performClick();
        }
        AppDriver.wait(1000);
        JsonObject order = FollowSteps.order(phone);
        assertTrue(order.get("is_auction").getAsBoolean());
        assertEquals(210, order.get("total_sum").getAsInt());
        assertEquals(150, order.get("auction_default_cost").getAsInt());

        // On the crew screen the status panel's button opens the price editor; the footer offers 260.
        Activity crew = FollowSteps.open(main, "SelectCrewActivity");
        View button = crew.findViewById(R.id.acceleration_button);
        for (int i = 0; i < 10 && !button.isShown(); i++) {
            AppDriver.wait(500);
        }
        assertTrue(button.isShown());
        TextView offered = button.findViewById(R.id.button_text);
        assertEquals("Offer 210.00", offered.getText().toString());
        button.findViewById(R.id.order_button_clickable_back).performClick();
        AppDriver.wait(1000);
        TextView raised = crew.findViewById(R.id.request_view_amnt);
        assertTrue("the price editor shows", raised.isShown());
        raised.setText("260");
        AppDriver.wait(1000);
        assertTrue(AppDriver.tapText(crew, "Apply"));
        AppDriver.wait(1000);
        assertEquals(260, FollowSteps.order(phone).get("total_sum").getAsInt());
        assertTrue("the editor closes", !raised.isShown());
        assertNull(AppDriver.findText(crew.getWindow().getDecorView(), "Apply"));
        for (int i = 0; i < 10 && !offered.getText().toString().equals("Offer 260.00"); i++) {
            AppDriver.wait(1000);
        }
        assertEquals("Offer 260.00", offered.getText().toString());
    }

    private static void takeCar(int crew) {
        FollowSteps.post("orders/create", "", "{\"crew_group_id\": 1, \"crew\": {\"id\": " + crew + "}, \"addresses\": [{\"lat\": 54.97, \"lon\": 73.39}]}");
    }
}
