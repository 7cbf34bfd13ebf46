/*
 * Sets an operator discount for card payment, opens the payment options and taps Add a card, which
 * shows the agreement dialog found by its fragment tag. The title link opens the agreement screen
 * on the gate's agreement page, whose JSON text must name the 7% discount. Coming back leaves the
 * dialog open; the prompt and OK then lead to the gate's card page, where one card is bound.
 */
package com.zenrenix.taxophone.ui.add_card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonParser;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.view.activities.AgreementActivity;
import com.zenrenix.taxophone.view.activities.PaymentScreens;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.Payments;
import stubserver.StubServer;

/**
 * With the operator's discount for paying by card, Add a card first asks to accept the card agreement: its link opens
 * the gate's agreement page, and once accepted the gate's card page binds the card.
 */
@RunWith(TaxophoneTestRunner.class)
public class CardAgreementTest {

    private static final String PHONE = "79001230011";

    @Test
    public void theAgreementIsReadAndAcceptedBeforeTheCardIsBound() throws Exception {
        // The 7 given here must come back in the agreement text as "7%".
        Payments.offerCardDiscount(7);
        Activity options = PaymentScreens.open(PHONE);
        PaymentScreens.tapOption(options, options.getString(R.string.select_payment_options_add_card));
        // The wait lets the dialog fragment be added before it is looked up by its tag.
        AppDriver.wait(1000);
        Dialog dialog = ((DialogFragment) ((FragmentActivity) options).getSupportFragmentManager()
                .findFragmentByTag("CARD_AGREEMENT_DIALOG_TAG")).getDialog();
        assertTrue(dialog.isShowing());

        View shown = dialog.getWindow().getDecorView();
        String title = options.getString(R.string.card_agreement_title);
        View link = AppDriver.findText(shown, title);
        // A raw touch down and, 100 ms later, a touch up at (1, 1) are dispatched instead of
        // performClick, so the tap reaches the link the title text carries.
        link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        link.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 1, 1, 0));
        Activity agreement = PaymentScreens.nextWhenStarted(options, AgreementActivity.class);
        assertNotNull(AppDriver.findText(agreement.getWindow().getDecorView(), title));
        assertEquals(StubServer.baseUrl() + "gate/agreement", PaymentScreens.page(agreement));
        // Fetches the agreement page straight from its URL and parses it as JSON with a text
        // field.
        String page = new String(new URL(PaymentScreens.page(agreement)).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, JsonParser.parseString(page).getAsJsonObject().get("text").getAsString().contains("7%"));
        PaymentScreens.back(options, agreement);

        AppDriver.wait(1000);
        // Reading the agreement does not accept it: the dialog is still shown after coming back.
        assertTrue(dialog.isShowing());
        // The prompt is tapped before OK.
        AppDriver.findText(shown, options.getString(R.string.card_agreement_prompt)).performClick();
        AppDriver.findText(shown, options.getString(R.string.app_ok)).performClick();
        AppDriver.settle();
        Activity gate = PaymentScreens.nextWhenStarted(options, AddCardActivity.class);
        // The card page lives under gate/cards/ on the server's base URL.
        assertTrue(PaymentScreens.page(gate), PaymentScreens.page(gate).startsWith(StubServer.baseUrl() + "gate/cards/"));
        PaymentScreens.submit(gate, PaymentScreens.card("5555 5555 5555 4444", "11/29"));
        PaymentScreens.back(options, gate);
        assertNotNull(PaymentScreens.shown(options, "**** 4444"));
        // Exactly one card is bound at the server after the single submit.
        assertEquals(1, AppDriver.server("cards", PHONE).getAsJsonObject().getAsJsonArray("cards").size());
    }
}
