/*
 * Tops up a new client's personal account through the payment options and the top-up screen,
 * checking the balance both on screen and in the server's cashless_value. A card is added first.
 * An empty sum and then 99 must each bring the amount error and move no money. Then 300 and 700
 * are paid one after the other, so the expected balance accumulates to 1000.00. After each top-up
 * the test goes back to the options and on to the main screen, then reopens the options, so the
 * balance is also checked on a fresh screen.
 */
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
import com.zenrenix.taxophone.view.activities.PaymentAuthActivity;
import com.zenrenix.taxophone.view.activities.PaymentScreens;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The personal account is topped up twice from the payment options with a card added on the top-up screen: sums
 * outside the limits are refused, and the new balance shows on the payment options and again as the drawer opens them.
 */
@RunWith(TaxophoneTestRunner.class)
public class FundsFillingTest {

    private static final String PHONE = "79001230003";

    @Test
    public void anEmptySumAnd99AreRefusedAndEachTopUpShowsItsBalance() {
        Activity main = AppDriver.signIn(PHONE);
        Activity options = PaymentScreens.open(main);
        // A newly signed-in client starts with a zero balance on the options screen.
        assertEquals("0.00", balance(options));
        Activity funds = PaymentScreens.openTopUp(options);
        View screen = funds.getWindow().getDecorView();
        PaymentScreens.addCard(funds, "4111 1111 1111 1111", "12/30");
        // The added card is listed by its last four digits only.
        assertNotNull(PaymentScreens.row(screen, "**** 1111"));
        // The error text comes from the app's resources, so the check follows the app's own
        // wording.
        String refused = funds.getString(R.string.solrevio_screen_amount_error);
        for (String wrong : new String[]{"", "99"}) {
            ((EditText) funds.findViewById(R.id.bonus_selected_value)).setText(wrong);
            funds.findViewById(R.id.action_button).performClick();
            AppDriver.settle();
            assertNotNull(wrong, AppDriver.findText(screen, refused));
        }
        // Neither refused attempt changed the server's balance.
        assertEquals(0, cashless(), 0.001);

        // Each pair holds the sum typed and the balance expected after it; the second is
        // cumulative: 300 + 700 = 1000.00.
        String[][] topUps = {{"300", "300.00"}, {"700", "1000.00"}};
        for (String[] topUp : topUps) {
            // From the second pass on, funds is null because the previous pass went back from the
            // top-up screen, so it is opened again from the options.
            if (funds == null) {
                funds = PaymentScreens.openTopUp(options);
            }
            ((EditText) funds.findViewById(R.id.bonus_selected_value)).setText(topUp[0]);
            funds.findViewById(R.id.action_button).performClick();
            if (topUp[0].equals("700")) {
                // Above 400 the bank asks for a confirmation on the gate's page.
                Activity auth = PaymentScreens.nextWhenStarted(funds, PaymentAuthActivity.class);
                // The gate's submit answers with JSON whose code must be 0 for the confirmation to
                // be taken.
                assertEquals(0, PaymentScreens.submit(auth, "{\"confirmation\": \"1357\"}").get("code").getAsInt());
                assertTrue(AppDriver.tapText(auth, auth.getString(R.string.app_ok)));
            }
            assertTrue(PaymentScreens.shown(funds, funds.getString(R.string.transfer_confirmed_msg)).isShown());
            assertNull(AppDriver.findText(funds.getWindow().getDecorView(), refused));
            // No add-card prompt may show after the payment, so the saved card paid it.
            assertNull(AppDriver.findText(funds.getWindow().getDecorView(), funds.getString(R.string.select_payment_options_add_card)));
            // The expected string is parsed for the server comparison, e.g. "1000.00" becomes
            // 1000.0, compared within 0.001.
            assertEquals(Double.parseDouble(topUp[1]), cashless(), 0.001);

            PaymentScreens.back(options, funds);
            funds = null;
            assertEquals(topUp[1], balance(options));
            PaymentScreens.back(main, options);
            // Reopened from the main screen, so the second balance check reads a freshly built
            // options screen.
            options = PaymentScreens.open(main);
            assertEquals(topUp[1], balance(options));
        }
    }

    /** The amount the personal account's row shows (on screen, not behind its loading placeholder). */
    private static String balance(Activity options) {
        AppDriver.frames(options);
        // The personal account's row is found by its label from the app's resources.
        View row = PaymentScreens.option(options, options.getString(R.string.activity_balance_item_client_type_individual));
        android.widget.TextView amount = row.findViewById(R.id.item_payment_options_amount);
        assertTrue(amount.isShown());
        return String.valueOf(amount.getText());
    }

    /**
     * Returns the cashless_value of the first client the server lists for PHONE, as a double.
     */
    private static double cashless() {
        return AppDriver.server("client/clients", PHONE).getAsJsonObject().getAsJsonArray("clients").get(0)
                .getAsJsonObject().get("cashless_value").getAsDouble();
    }
}
