package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** With the operator offering its free crews, a client who bound and chose a card picks Ivan Petrov's car: the order is paid by that card. */
@RunWith(TaxophoneTestRunner.class)
public class AvailableCrewsCardOrderTest {

    @Test
    public void picksAFreeCrewAndOrdersWithTheBoundCard() {
        String phone = "79001112302";
        stubserver.Clients.offerAvailableCrews();
        Activity main = AppDriver.signIn(phone);
        Activity options = PaymentScreens.open(main);
        PaymentScreens.addCard(options, "5555 5555 5555 4444", "11/29");
        PaymentScreens.tapOption(options, "**** 4444");
        PaymentScreens.back(main, options);

        AvailableCrewsOrderTest.orderWith(main, phone, "Ivan Petrov");
        JsonObject order = FollowSteps.order(phone);
        assertEquals(101, order.get("crew_id").getAsInt());
        assertEquals("card", order.get("pay_system").getAsString());
        JsonObject card = AppDriver.server("cards", phone).getAsJsonObject().getAsJsonArray("cards").get(0).getAsJsonObject();
        assertEquals("**** 4444", card.get("number").getAsString());
        assertEquals(card.get("card_id").getAsString(), order.get("card_id").getAsString());
    }
}
