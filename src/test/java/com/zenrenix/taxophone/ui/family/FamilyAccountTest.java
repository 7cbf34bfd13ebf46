/*
 * Signs the owner in and opens the family screen from the drawer, then drives its invite form the
 * way a user does. Each step is checked twice: on screen through the texts it shows, and at the
 * server through members(). A seven-digit phone is refused and leaves the server's list at one
 * entry. Two valid invitations raise it to three. Removing one member, once the confirmation is
 * tapped, brings it back to two.
 */
package com.zenrenix.taxophone.ui.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The family account from the drawer: two members invited by phone (a short phone refused), one removed after a confirmation. */
@RunWith(TaxophoneTestRunner.class)
public class FamilyAccountTest {

    private static final String OWNER = "79001112233";

    @Test
    public void membersAreInvitedAndRemovedAtTheServer() {
        Activity main = AppDriver.signIn(OWNER);
        AppDriver.openDrawer(main);
        main.findViewById(R.id.nav_item_favorites_family).performClick();
        AppDriver.wait(300);
        Activity family = AppDriver.next(main);
        View page = family.getWindow().getDecorView();

        assertTrue(AppDriver.tapText(family, "Add a family member"));
        // The field hint only matches once the add form is open, so this confirms the Add tap
        // worked.
        assertEquals("Name", ((TextInputLayout) family.findViewById(R.id.family_payments_name_layout)).getHint().toString());
        // This phone is too short, so the form shows an error and nothing reaches the server; the
        // count stays at its starting one.
        send(family, "Anna", "7900555");
        assertNotNull(AppDriver.findText(page, "The phone number is incorrect"));
        assertEquals(1, members().size());

        // No Add tap comes before this send, because the form stayed open after the refusal; later
        // members go through invite, which reopens it.
        send(family, "Anna", "79005556677");
        assertNotNull(AppDriver.findText(page, "The invitation has been sent"));
        AppDriver.wait(1600);
        invite(family, "Boris", "79005556688");
        AppDriver.wait(1600);
        assertEquals(3, members().size());
        assertNotNull(AppDriver.findText(page, "Anna"));

        // Two parent hops from the name reach that member's row, so the Remove found next belongs
        // to this member rather than to the first row on the page.
        android.view.ViewGroup boris = (android.view.ViewGroup) AppDriver.findText(page, "Boris").getParent().getParent();
        assertTrue(AppDriver.findText(boris, "Remove").performClick());
        AppDriver.settle();
        // The confirmation's button names the member, so tapping it proves the dialog is about the
        // right row.
        assertTrue(AppDriver.tapText(family, "Remove Boris from the family account"));
        AppDriver.wait(300);
        assertNull(AppDriver.findText(page, "Boris"));
        assertNotNull(AppDriver.findText(page, "Anna"));
        JsonArray left = members();
        assertEquals(2, left.size());
        // The member still in the list is at index 1 of the server's array, after the entry at
        // index 0.
        assertEquals("Anna", left.get(1).getAsJsonObject().get("name").getAsString());
    }

    private static void invite(Activity family, String name, String phone) {
        assertTrue(AppDriver.tapText(family, "Add a family member"));
        send(family, name, phone);
    }

    /** Fills the form in and taps its button. */
    private static void send(Activity family, String name, String phone) {
        ((TextView) family.findViewById(R.id.family_payments_name_value)).setText(name);
        ((TextView) family.findViewById(R.id.family_payments_phone_value)).setText(phone);
        // Settling after the click lets the send's result reach the screen before the caller
        // checks its texts or the server's list.
        family.findViewById(R.id.family_payments_invite_send).performClick();
        AppDriver.settle();
    }

    private static JsonArray members() {
        // Reads the whole list as the owner (all=true), fresh on each call, so every count
        // reflects the server at that moment.
        return AppDriver.server("client/clients?all=true", OWNER).getAsJsonObject().getAsJsonArray("clients");
    }
}
