package com.zenrenix.taxophone.ui.solrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.view.activities.PaymentScreens;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The personal account is topped up from the payment options with a card added on the top-up screen: sums outside the
 * limits are refused.
 */
@RunWith(TaxophoneTestRunner.class)
public class FundsFillingTest {

    private static final String PHONE = "79001230003";

    @Test
    public void anEmptySumAndOneBelowTheMinimumAreRefusedAndThreeHundredFillsTheAccount() {
        Activity funds = PaymentScreens.openTopUp(PaymentScreens.open(PHONE));
        View screen = funds.getWindow().getDecorView();
        PaymentScreens.addCard(funds, "4111 1111 1111 1111", "12/30");
        assertNotNull(PaymentScreens.row(screen, "**** 1111"));
        EditText sum = funds.findViewById(R.id.bonus_selected_value);
        String refused = funds.getString(R.string.solrevio_screen_amount_error);

        for (String wrong : new String[]{"", "50"}) {
            sum.setText(wrong);
            funds.findViewById(R.id.action_button).performClick();
            AppDriver.settle();
            assertNotNull(wrong, AppDriver.findText(screen, refused));
        }
        assertEquals(0, cashless(), 0.001);

        sum.setText("300");
        funds.findViewById(R.id.action_button).performClick();
        assertTrue(PaymentScreens.shown(funds, funds.getString(R.string.transfer_confirmed_msg)).isShown());
        assertNull(AppDriver.findText(screen, funds.getString(R.string.select_payment_options_add_card)));
        assertEquals(300, cashless(), 0.001);
    }

    private static double cashless() {
        return AppDriver.server("client/clients", PHONE).getAsJsonObject().getAsJsonArray("clients").get(0)
                .getAsJsonObject().get("cashless_value").getAsDouble();
    }
}
