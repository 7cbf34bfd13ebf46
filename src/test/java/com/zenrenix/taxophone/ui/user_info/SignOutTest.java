package com.zenrenix.taxophone.ui.user_info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubServer;

/** Sign out from the client's details: the drawer is a guest's again, and a second phone signs in. */
@RunWith(TaxophoneTestRunner.class)
public class SignOutTest {

    @Test
    public void signsOutThenASecondPhoneSignsIn() {
        Activity main = AppDriver.signIn("79003334455");
        AppDriver.openDrawer(main);
        main.findViewById(R.id.menu_header_clickable).performClick();
        AppDriver.frames(main);
        Activity info = AppDriver.next(main);
        assertTrue(AppDriver.tapText(info, info.getString(R.string.top_menu_layout_account_exit_text)));
        AppDriver.frames(info);
        assertTrue(info.isFinishing());
        AppDriver.close(info);

        AppDriver.openDrawer(main);
        View drawer = main.findViewById(R.id.nav_view);
        assertNotNull(AppDriver.findText(drawer, main.getString(R.string.menu_top_item_user_anon)));
        // A guest's drawer: none of the client's items (achievements, payment methods, family account).
        for (int item : new int[] {R.string.achievements_view_title, R.string.nav_item_payments_methods, R.string.nav_item_favorites_family_msg}) {
            assertNull(main.getString(item), AppDriver.findText(drawer, main.getString(item)));
        }

        main.findViewById(R.id.menu_header_clickable).performClick();
        AppDriver.frames(main);
        Activity auth = AppDriver.next(main);
        AppDriver.askCode(auth, "79005556677");
        AppDriver.typeCode(auth, StubServer.codeFor("79005556677"));
        assertTrue(auth.isFinishing());
        AppDriver.close(auth);
        AppDriver.openDrawer(main);
        assertNotNull(AppDriver.findText(main.findViewById(R.id.nav_view), main.getString(R.string.activity_auth_title_profile)));
        assertEquals("79005556677", AppDriver.server("client/clients", "79005556677").getAsJsonObject()
                .getAsJsonArray("clients").get(0).getAsJsonObject().get("phone").getAsString());
    }
}
