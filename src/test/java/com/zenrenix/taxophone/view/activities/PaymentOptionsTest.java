package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The drawer's payment methods: cash, the personal account and a stored card are chosen in turn. */
@RunWith(TaxophoneTestRunner.class)
public class PaymentOptionsTest {

    private static final String PHONE = "79001230007";

    @Test
    public void cashThePersonalAccountAndACardAreChosenInTurn() {
        Activity options = PaymentScreens.open(PHONE);
        PaymentScreens.addCard(options, "4111 1111 1111 1111", "12/30");
        String[] choices = {options.getString(R.string.statistics_cash_text),
                options.getString(R.string.activity_balance_item_client_type_individual), "**** 1111"};

        for (String choice : choices) {
            PaymentScreens.tapOption(options, choice);
            for (String shown : choices) {
                assertEquals(choice + " chosen, " + shown, choice.equals(shown), isChosen(options, shown));
            }
        }
    }

    /** A chosen option's title is drawn in the primary text colour, the others in the secondary one. */
    private static boolean isChosen(Activity options, String title) {
        TextView titleView = PaymentScreens.option(options, title).findViewById(R.id.item_payment_options_title);
        return titleView.getCurrentTextColor() == ContextCompat.getColor(options, R.color.primary_text_color);
    }
}
