package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * With the operator offering its free crews, a client who bound two cards and chose the second picks Ivan Petrov's car: the
 * order is made with that card and paid by it.
 */
@RunWith(TaxophoneTestRunner.class)
public class AvailableCrewsCardOrderTest {

    @Test
    public void picksAFreeCrewAndOrdersWithTheBoundCard() {
        String phone = "79001112302";
        stubserver.Clients.offerAvailableCrews();
        Activity main = AppDriver.signIn(phone);
        Activity options = PaymentScreens.open(main);
        PaymentScreens.addCard(options, "4111 1111 1111 1111", "12/30");
        PaymentScreens.addCard(options, "5555 5555 5555 4444", "11/29");
        PaymentScreens.tapOption(options, "**** 4444");
        PaymentScreens.back(main, options);

        AvailableCrewsOrderTest.orderWith(main, phone, "Ivan Petrov");
        JsonObject order = FollowSteps.order(phone);
        assertEquals(101, order.get("crew_id").getAsInt());
        assertEquals("card", order.get("pay_system").getAsString());
        JsonObject card = AppDriver.server("cards", phone).getAsJsonObject().getAsJsonArray("cards").get(1).getAsJsonObject();
        assertEquals("**** 4444", card.get("number").getAsString());
        assertEquals(card.get("card_id").getAsString(), order.get("card_id").getAsString());
        for (int i = 0; i < 10 && !order.has("paid_by"); i++) {
            AppDriver.wait(500); // the crew screen pays the new order once it is made
            order = FollowSteps.order(phone);
        }
        JsonObject payment = AppDriver.server("payments/state?payment_id=" + order.get("paid_by").getAsString(), phone).getAsJsonObject();
        assertEquals(card.get("card_id").getAsString(), payment.get("card_id").getAsString());
        assertEquals(order.get("total_sum").getAsDouble(), order.get("paid_sum").getAsDouble(), 0.001);
    }
}
