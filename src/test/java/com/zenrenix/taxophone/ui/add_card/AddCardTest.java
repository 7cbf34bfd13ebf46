package com.zenrenix.taxophone.ui.add_card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.view.activities.PaymentScreens;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Cards are added on the payment gate's card page, opened from the payment options; the list shows them. */
@RunWith(TaxophoneTestRunner.class)
public class AddCardTest {

    private static final String PHONE = "79001230001";

    @Test
    public void twoCardsAddedOnTheGatePageAreListed() {
        Activity options = PaymentScreens.open(PHONE);

        Activity page = PaymentScreens.openAddCard(options);
        assertEquals(400, PaymentScreens.submit(page, PaymentScreens.card("4111 1111", "12/30")).get("code").getAsInt());
        PaymentScreens.back(options, page);
        assertNull(PaymentScreens.option(options, "**** 1111"));

        PaymentScreens.addCard(options, "4111 1111 1111 1111", "12/30");
        PaymentScreens.addCard(options, "5555 5555 5555 4444", "11/29");

        assertNotNull(PaymentScreens.option(options, "**** 1111"));
        assertNotNull(PaymentScreens.option(options, "**** 4444"));
        assertEquals(2, AppDriver.server("cards", PHONE).getAsJsonObject().getAsJsonArray("cards").size());
    }
}
