/*
 * Drives a signed-in client from the drawer's header to the client's details and on to the delete
 * screen. There, typing the phone again enables the delete button, and confirming the dialog
 * deletes the account. The test then checks that the server refuses the phone's session, that the
 * details screen finishes, and that the drawer shows a guest's items. The recursive find picks the
 * delete form's button and input by type rather than by id.
 */
package com.zenrenix.taxophone.ui.account_delete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** Account delete from the client's details: the phone typed again, confirmed; the server forgets the client. */
@RunWith(TaxophoneTestRunner.class)
public class AccountDeleteTest {

    @Test
    public void deletesTheAccountAtTheServer() {
        Activity main = AppDriver.signIn("79004445566");
        AppDriver.openDrawer(main);
        // The header opens the client's details; frames lets the screen change run before the next
        // screen is taken.
        main.findViewById(R.id.menu_header_clickable).performClick();
        AppDriver.frames(main);
        Activity info = AppDriver.next(main);
        assertTrue(AppDriver.tapText(info, info.getString(R.string.top_menu_layout_account_delete_text)));
        AppDriver.frames(info);
        Activity delete = AppDriver.next(info);

        View form = delete.findViewById(R.id.content_container);
        Button button = find(form, Button.class);
        assertEquals(delete.getString(R.string.top_menu_layout_account_delete_text), button.getText().toString());
        // The button stays disabled while the phone has not been typed again.
        assertFalse(button.isEnabled());
        // The phone is typed with a plus, spaces and a dash, and still enables the button for the
        // signed-in 79004445566.
        find(form, EditText.class).setText("+7 900 444-55-66");
        assertTrue(button.isEnabled());
        button.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the delete request and its answer run before the screens and the server are
        // checked.
        AppDriver.settle();

        assertTrue(delete.isFinishing());
        AppDriver.close(delete);
        try {
            AppDriver.server("client/clients", "79004445566");
            fail("the server still knows the client's session");
        } catch (AssertionError refused) {
            // not signed in: the account and its session are gone
        }
        // The deleted client's details close with it.
        assertTrue(info.isFinishing());
        AppDriver.close(info);
        AppDriver.openDrawer(main);
        assertNotNull(AppDriver.findText(main.findViewById(R.id.nav_view), main.getString(R.string.menu_top_item_user_anon)));
        // A guest's drawer: the client's items are gone.
        assertNull(AppDriver.findText(main.findViewById(R.id.nav_view), main.getString(R.string.nav_item_payments_methods)));
    }

    /**
     * Depth-first search in child order: the root itself is returned if it is of the type,
     * otherwise the first match found in its subtree, or null when there is none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        // The instanceof test in the loop condition ends the loop at once for a view that holds no
        // children.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
