package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Right after the sign-in the order's own payment options (the main screen's payment tab) choose the personal account;
 * the drawer's payment methods bind a card and choose cash, the personal account and the card in turn; the order's
 * options then choose cash and the card. The main screen's label shows each choice at once and the next order uses the last.
 */
@RunWith(TaxophoneTestRunner.class)
public class PaymentOptionsTest {

    private static final String PHONE = "79001230007";

    @Test
    public void cashThePersonalAccountAndACardAreChosenInTurn() {
        Activity main = com.zenrenix.taxophone.AppDriver.signIn(PHONE);
        String personal = main.getString(R.string.activity_balance_item_client_type_individual);
        assertEquals(personal + " ", choose(main, personal));
        Activity options = PaymentScreens.open(main);
        PaymentScreens.addCard(options, "4111 1111 1111 1111", "12/30");
        String[] choices = {options.getString(R.string.statistics_cash_text),
                options.getString(R.string.activity_balance_item_client_type_individual), "**** 1111"};

        for (String choice : choices) {
            PaymentScreens.tapOption(options, choice);
            for (String shown : choices) {
                assertEquals(choice + " chosen, " + shown, choice.equals(shown), isChosen(options, shown));
            }
        }

        // The next order on the main screen is paid with the last choice, the card.
        PaymentScreens.back(main, options);
        // Back on the main screen, the panel's payment label shows the card chosen, on the client's own account (no family).
        assertEquals(choices[1] + " " + choices[2], label(main));
        // Chosen in the order's own options, each shows on the label at once.
        assertEquals(choices[0] + " ", choose(main, choices[0]));
        assertEquals(choices[1] + " " + choices[2], choose(main, choices[2]));
        PreOrderTimeTest.route(main, R.id.departure_address_container, "Lenina", "Lenina, 1");
        PreOrderTimeTest.route(main, R.id.arrival_address_container, "Mira", "Mira, 5");
        while (org.robolectric.Shadows.shadowOf(main).getNextStartedActivity() != null) {
            // screens the main screen opened on its own before (news): not the order's
        }
        com.zenrenix.taxophone.AppDriver.tapText(main, main.getString(R.string.create_order_btn_text));
        com.zenrenix.taxophone.AppDriver.wait(1000);
        com.zenrenix.taxophone.ui.current_orders.MainScreenOrders.declineChecks(main);
        assertEquals("card", com.zenrenix.taxophone.AppDriver.server("orders", PHONE).getAsJsonObject()
                .getAsJsonArray("orders").get(0).getAsJsonObject().get("pay_system").getAsString());
    }

    /** One tap on the main screen's payment tab opens the order's payment options; the option tapped there: the label after it. */
    private static String choose(Activity main, String option) {
        main.findViewById(R.id.select_payment_options_tab_view).performClick();
        com.zenrenix.taxophone.AppDriver.frames(main);
        android.view.View list = main.findViewById(R.id.lifecycle_page_payment_options);
        assertTrue(option, list != null && list.isShown());
        PaymentScreens.tapOption(main, option);
        return label(main);
    }

    /** The panel's payment label: who pays (or how) and the card. */
    private static String label(Activity main) {
        return ((TextView) main.findViewById(R.id.payment_type)).getText() + " "
                + ((TextView) main.findViewById(R.id.payment_type_subtitle)).getText();
    }

    /** A chosen option's title is drawn in the primary text colour, the others in the secondary one. */
    private static boolean isChosen(Activity options, String title) {
        TextView titleView = PaymentScreens.option(options, title).findViewById(R.id.item_payment_options_title);
        return titleView.getCurrentTextColor() == ContextCompat.getColor(options, R.color.primary_text_color);
    }
}
