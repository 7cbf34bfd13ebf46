package com.zenrenix.taxophone.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.view.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Sign-in from the drawer's header with a phone and the code the server sent by SMS. */
@RunWith(TaxophoneTestRunner.class)
public class SignInTest {

    @Test
    public void signsInWithPhoneAndCode() {
        Activity main = AppDriver.signIn("79001234567");

        assertTrue(String.valueOf(main), main instanceof MainActivity);
        AppDriver.openDrawer(main);
        android.view.View header = main.findViewById(R.id.nav_view);
        assertNotNull(AppDriver.findText(header, main.getString(R.string.activity_auth_title_profile)));
        assertNull(AppDriver.findText(header, main.getString(R.string.menu_top_item_user_anon)));
        // The server holds the session: the client is answered to the phone's token.
        assertEquals("79001234567", AppDriver.server("client/clients", "79001234567").getAsJsonObject()
                .getAsJsonArray("clients").get(0).getAsJsonObject().get("phone").getAsString());
    }
}
