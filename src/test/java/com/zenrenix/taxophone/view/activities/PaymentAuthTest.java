/*
 * Signs in, binds a card, opens the top-up from the personal account's row and asks for 6000. The
 * test then waits for the bank's confirmation screen and checks that its page lies under the stub
 * gate's payments path. It posts the confirmation straight to that page's address and taps the
 * screen's OK. It ends by checking the funds screen's confirmed message and the server's new
 * cashless balance.
 */
package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubServer;

/**
 * A top-up the bank wants confirmed (3-D Secure): the gate's confirmation page opens, the client confirms there and
 * taps OK, and the top-up completes.
 */
@RunWith(TaxophoneTestRunner.class)
public class PaymentAuthTest {

    private static final String PHONE = "79001230004";

    @Test
    public void aTopUpConfirmedOnTheBankPageFillsTheAccount() {
        Activity options = PaymentScreens.open(PHONE);
        PaymentScreens.addCard(options, "4111 1111 1111 1111", "12/30");
        Activity funds = PaymentScreens.openTopUp(options);
        ((EditText) funds.findViewById(R.id.bonus_selected_value)).setText("6000");
        funds.findViewById(R.id.action_button).performClick();

        // nextWhenStarted polls for up to 50 × 100 ms for this type, then takes whatever screen
        // was started next; the instanceof check below catches a wrong one.
        Activity auth = PaymentScreens.nextWhenStarted(funds, PaymentAuthActivity.class);
        assertTrue(String.valueOf(auth), auth instanceof PaymentAuthActivity);
        assertTrue(PaymentScreens.page(auth), PaymentScreens.page(auth).startsWith(StubServer.baseUrl() + "gate/payments/"));
        // The test host draws no web page, so the confirmation fields are posted directly to the
        // page's address; code 0 is the gate's accepting reply.
        assertEquals(0, PaymentScreens.submit(auth, "{\"confirmation\": \"2468\"}").get("code").getAsInt());
        tapped(auth.findViewById(R.id.payment_auth_button)).performClick();
        assertTrue(auth.isFinishing());

        assertTrue(PaymentScreens.shown(funds, funds.getString(R.string.transfer_confirmed_msg)).isShown());
        // The 6000 typed above must arrive whole as the account's cashless value, within 0.001.
        assertEquals(6000, AppDriver.server("client/clients", PHONE).getAsJsonObject().getAsJsonArray("clients").get(0)
                .getAsJsonObject().get("cashless_value").getAsDouble(), 0.001);
    }

    /** The view of the button that takes the tap (the footer passes its listener to its content). */
    private static View tapped(View view) {
        // A view with its own listener, or a leaf, is the answer. Otherwise the search runs
        // depth-first for the first child whose result has a listener; for a footer group holding
        // a clickable button, that gives the button.
        if (view.hasOnClickListeners() || !(view instanceof android.view.ViewGroup)) {
            return view;
        }
        for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View child = tapped(((android.view.ViewGroup) view).getChildAt(i));
            if (child.hasOnClickListeners()) {
                return child;
            }
        }
        return view;
    }
}
