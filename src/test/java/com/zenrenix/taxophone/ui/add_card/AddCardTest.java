package com.zenrenix.taxophone.ui.add_card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.view.activities.PaymentScreens;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Cards are added on the payment gate's card page, opened from the order's own payment options (the main screen's
 * payment tab), with no card bound and with one; the tab lists them. At the operator's limit of cards no more is added.
 */
@RunWith(TaxophoneTestRunner.class)
public class AddCardTest {

    private static final String PHONE = "79001230001";

    @Test
    public void twoCardsAddedOnTheGatePageAreListed() {
        Activity main = AppDriver.signIn(PHONE);
        main.findViewById(R.id.select_payment_options_tab_view).performClick();
        AppDriver.frames(main);

        Activity page = PaymentScreens.openAddCard(main);
        assertEquals(400, PaymentScreens.submit(page, PaymentScreens.card("4111 1111", "12/30")).get("code").getAsInt());
        PaymentScreens.back(main, page);
        assertNull(PaymentScreens.option(main, "**** 1111"));

        PaymentScreens.addCard(main, "4111 1111 1111 1111", "12/30");
        PaymentScreens.addCard(main, "5555 5555 5555 4444", "11/29");

        assertNotNull(PaymentScreens.option(main, "**** 1111"));
        assertNotNull(PaymentScreens.option(main, "**** 4444"));
        assertEquals(2, AppDriver.server("cards", PHONE).getAsJsonObject().getAsJsonArray("cards").size());

        // The operator's limit is 5 cards: with 5 bound, "Add a card" tells of the limit and binds no more.
        for (String number : new String[]{"4012 8888 8888 1881", "4242 4242 4242 4242", "6011 1111 1111 1117"}) {
            PaymentScreens.addCard(main, number, "10/31");
        }
        PaymentScreens.tapOption(main, "Add a card");
        assertNotNull(PaymentScreens.shown(main, main.getString(R.string.activity_add_card_limit)));
        assertEquals(5, AppDriver.server("cards", PHONE).getAsJsonObject().getAsJsonArray("cards").size());
    }
}
