/*
 * Adds a card on the payment options screen, clicks the card row's remove icon, and confirms the
 * dialog. It then polls until neither the card row nor the updating row is listed. Finally it
 * checks that the server holds no cards for the client.
 */
package com.zenrenix.taxophone.view.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.view.activities.PaymentScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** A stored card is removed from the payment options with its remove icon, once the client confirms. */
@RunWith(TaxophoneTestRunner.class)
public class RemoveCardTest {

    private static final String PHONE = "79001230002";

    @Test
    public void aCardRemovedAfterTheConfirmationLeavesTheListAndTheGate() {
        Activity options = PaymentScreens.open(PHONE);
        // The number is typed with spaces; the stored row is later found by its masked last four
        // digits, "**** 1111".
        PaymentScreens.addCard(options, "4111 1111 1111 1111", "12/30");

        PaymentScreens.option(options, "**** 1111").findViewById(R.id.item_payment_card_remove).performClick();
        // getLatestDialog is null until a dialog is shown, so the test settles up to 10 times
        // waiting for the confirmation.
        for (int i = 0; i < 10 && ShadowDialog.getLatestDialog() == null; i++) {
            AppDriver.settle();
        }
        Dialog confirmation = ShadowDialog.getLatestDialog();
        assertNotNull(AppDriver.findText(confirmation.getWindow().getDecorView(), options.getString(R.string.dialog_card_delete_msg)));
        // android.R.id.button1 is the dialog's positive button, which confirms the removal.
        confirmation.findViewById(android.R.id.button1).performClick();
        String updating = options.getString(R.string.select_payment_options_updating_cards);
        // The list may show an updating row while cards reload, so the loop waits, up to 50 times
        // by 100, until both the card and that row are gone.
        for (int i = 0; i < 50 && (PaymentScreens.option(options, "**** 1111") != null
                || PaymentScreens.option(options, updating) != null); i++) {
            AppDriver.wait(100);
        }

        assertNull(PaymentScreens.option(options, "**** 1111"));
        assertNull(PaymentScreens.option(options, updating));
        // The server's empty card list shows the removal reached the server, not only the screen.
        assertEquals(0, AppDriver.server("cards", PHONE).getAsJsonObject().getAsJsonArray("cards").size());
    }
}
