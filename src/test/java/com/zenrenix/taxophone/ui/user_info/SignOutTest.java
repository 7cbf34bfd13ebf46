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
import com.zenrenix.taxophone.view.activities.PaymentScreens;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubServer;

/**
 * Sign out from the client's details: the drawer is a guest's again, and a second phone signs in with none of the first
 * phone's cards; the first phone signed in again has its card, loaded from the server.
 */
@RunWith(TaxophoneTestRunner.class)
public class SignOutTest {

    private static final String FIRST = "79003334455";
    private static final String SECOND = "79005556677";

    @Test
    public void signsOutThenASecondPhoneSignsIn() {
        Activity main = AppDriver.signIn(FIRST);
        Activity options = PaymentScreens.open(main);
        PaymentScreens.addCard(options, "4111 1111 1111 1111", "12/30");
        PaymentScreens.back(main, options);
        signOut(main);

        AppDriver.openDrawer(main);
        View drawer = main.findViewById(R.id.nav_view);
        assertNotNull(AppDriver.findText(drawer, main.getString(R.string.menu_top_item_user_anon)));
        // A guest's drawer: none of the client's items (achievements, payment methods, family account).
        for (int item : new int[] {R.string.achievements_view_title, R.string.nav_item_payments_methods, R.string.nav_item_favorites_family_msg}) {
            assertNull(main.getString(item), AppDriver.findText(drawer, main.getString(item)));
        }

        signIn(main, SECOND);
        AppDriver.openDrawer(main);
        assertNotNull(AppDriver.findText(main.findViewById(R.id.nav_view), main.getString(R.string.activity_auth_title_profile)));
        main.onBackPressed(); // the drawer closes
        assertEquals(SECOND, AppDriver.server("client/clients", SECOND).getAsJsonObject()
                .getAsJsonArray("clients").get(0).getAsJsonObject().get("phone").getAsString());
        assertNull(cardRow(main));

        signOut(main);
        signIn(main, FIRST);
        assertNotNull(cardRow(main));
    }

    /** From the main screen: the drawer's header, then "Sign out" on the client's details. */
    private static void signOut(Activity main) {
        AppDriver.openDrawer(main);
        main.findViewById(R.id.menu_header_clickable).performClick();
        AppDriver.frames(main);
        Activity info = AppDriver.next(main);
        assertTrue(AppDriver.tapText(info, info.getString(R.string.top_menu_layout_account_exit_text)));
        AppDriver.frames(info);
        assertTrue(info.isFinishing());
        AppDriver.close(info);
    }

    /** A guest's drawer header opens the sign-in: the phone and its code. */
    private static void signIn(Activity main, String phone) {
        AppDriver.openDrawer(main);
        main.findViewById(R.id.menu_header_clickable).performClick();
        AppDriver.frames(main);
        Activity auth = AppDriver.next(main);
        AppDriver.askCode(auth, phone);
        AppDriver.typeCode(auth, StubServer.codeFor(phone));
        assertTrue(auth.isFinishing());
        AppDriver.close(auth);
    }

    /** The main screen's payment tab, opened by a tap (its options listed) and closed by choosing cash: its row of the first phone's card. */
    private static View cardRow(Activity main) {
        AppDriver.wait(1000); // the sign-in's loads answer
        AppDriver.tap(main.findViewById(R.id.select_payment_options_tab_view));
        AppDriver.frames(main);
        assertNotNull(PaymentScreens.shown(main, "Add a card"));
        View row = PaymentScreens.option(main, "**** 1111");
        PaymentScreens.tapOption(main, "Cash"); // the tab closes with the choice
        return row;
    }
}
