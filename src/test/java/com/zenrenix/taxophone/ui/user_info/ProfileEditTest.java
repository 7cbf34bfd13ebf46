/*
 * Signs a client in and opens the client's details from the drawer header, then opens the profile
 * editor by tapping the phone number. It types a name and a mail and saves them. The saved values
 * are checked in the server's client record and, after going back and reopening the details
 * through openUserInfo, in the name the details show.
 */
package com.zenrenix.taxophone.ui.user_info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The profile: from the drawer's header to the client's details, a tap on them edits the name and mail, which the server keeps. */
@RunWith(TaxophoneTestRunner.class)
public class ProfileEditTest {

    @Test
    public void nameAndMailAreStoredAtTheServer() {
        Activity main = AppDriver.signIn("79002223344");
        Activity info = openUserInfo(main);
        // The details show the phone as bare digits; tapping that text opens the editor, which
        // shows it formatted.
        assertTrue(AppDriver.tapText(info, "79002223344"));
        Activity profile = AppDriver.next(info);
        assertEquals("+7 (900) 222-33-44", ((TextView) profile.findViewById(R.id.user_phone)).getText().toString());

        ((TextView) profile.findViewById(R.id.user_name)).setText("Anna");
        ((TextView) profile.findViewById(R.id.user_mail)).setText("anna@example.com");
        // The editor's save control has the id auth_view_start_auth; a successful save finishes
        // the editor.
        profile.findViewById(R.id.auth_view_start_auth).performClick();
        AppDriver.wait(500);

        assertTrue(profile.isFinishing());
        AppDriver.close(profile);
        JsonObject client = AppDriver.server("client/clients", "79002223344").getAsJsonObject()
                .getAsJsonArray("clients").get(0).getAsJsonObject();
        assertEquals("Anna", client.get("name").getAsString());
        assertEquals("anna@example.com", client.get("email").getAsString());
        info.onBackPressed();
        AppDriver.close(info);
        // A freshly opened details screen must show the new name.
        assertNotNull(AppDriver.findText(openUserInfo(main).getWindow().getDecorView(), "Anna"));
    }

    /**
     * Opens the drawer, taps its header and returns the activity that tap started.
     */
    private static Activity openUserInfo(Activity main) {
        AppDriver.openDrawer(main);
        main.findViewById(R.id.menu_header_clickable).performClick();
        AppDriver.frames(main);
        return AppDriver.next(main);
    }
}
