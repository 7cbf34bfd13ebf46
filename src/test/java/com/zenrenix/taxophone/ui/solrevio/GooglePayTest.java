package com.zenrenix.taxophone.ui.solrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentsClient;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.view.activities.PaymentScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Google Pay is offered only when the wallet answers that it can pay; here the wallet is not ready, and when a test
 * makes it ready it still pays nothing (billing stays unpaid). A wallet that pays hands a token that the screen doesn't show.
 */
@RunWith(TaxophoneTestRunner.class)
public class GooglePayTest {

    private static final String PHONE = "79001230005";

    @After
    public void walletUnpaidAgain() {
        PaymentsClient.setTestAnswers(false, null);
    }

    @Test
    public void googlePayIsOfferedOnlyAsTheWalletAnswersAndPaysNothing() {
        Activity options = PaymentScreens.open(PHONE);
        PaymentScreens.addCard(options, "4111 1111 1111 1111", "12/30");
        assertNull(PaymentScreens.option(options, "Google Pay"));
        Activity funds = PaymentScreens.openTopUp(options);
        assertNull(AppDriver.findText(funds.getWindow().getDecorView(), "Google Pay"));
        funds.onBackPressed();

        PaymentsClient.setTestAnswers(true, null);
        funds = PaymentScreens.openTopUp(options);
        View screen = funds.getWindow().getDecorView();
        View googlePay = AppDriver.findText(screen, "Google Pay");
        assertNotNull(googlePay);
        while (googlePay.findViewById(R.id.item_payment_options_view) == null) {
            googlePay = (View) googlePay.getParent();
        }
        googlePay.findViewById(R.id.item_payment_options_view).performClick();
        AppDriver.settle();
        ((EditText) funds.findViewById(R.id.bonus_selected_value)).setText("300");
        funds.findViewById(R.id.action_button).performClick();
        AppDriver.settle();
        AppDriver.frames(funds);

        assertNull(AppDriver.findText(screen, funds.getString(R.string.transfer_confirmed_msg)));
        assertEquals(0, AppDriver.server("client/clients", PHONE).getAsJsonObject().getAsJsonArray("clients").get(0)
                .getAsJsonObject().get("cashless_value").getAsDouble(), 0.001);

        // A wallet that pays: its token is no sum, and the screen shows it nowhere.
        String token = "{\"signedMessage\": \"7\"}";
        PaymentsClient.setTestAnswers(true, PaymentData.fromJson("{\"paymentMethodData\": {\"info\": {\"cardDetails\": \"1111\"}, "
                + "\"tokenizationData\": {\"token\": " + new com.google.gson.JsonPrimitive(token) + "}}}"));
        funds.findViewById(R.id.action_button).performClick();
        AppDriver.frames(funds);
        assertNull(AppDriver.findText(screen, token));
    }
}
