package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

/**
 * Mistakes on the main screen of an operator that requires a destination (River Cab): the footer's order with no
 * destination, and a destination searched that the city does not have.
 */
@RunWith(TaxophoneTestRunner.class)
public class OrderMistakesTest {

    private static final String PHONE = "79001112244";

    @Test
    public void mistakesSayWhatIsMissingAndSendNothing() {
        Activity main = signInWithRiverCab();
        assertEquals("River Cab", ((TextView) main.findViewById(R.id.nav_item_about_company_name)).getText().toString());
        assertEquals("Lenina, 1", ((TextView) main.findViewById(R.id.departure_address_container)
                .findViewById(R.id.compound_simple_title)).getText().toString());

        // No destination: the footer's order stops at the question for the destination.
        assertTrue(AppDriver.tapText(main, main.getString(R.string.create_order_btn_text)));
        AppDriver.wait(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String question = main.getString(R.string.dialog_auction_addresses_check_error, main.getString(R.string.arrival_address_lable));
        assertNotNull(question, AppDriver.findText(dialog.getWindow().getDecorView(), question));
        AppDriver.findText(dialog.getWindow().getDecorView(), main.getString(R.string.app_error_dialog_btn)).performClick();
        AppDriver.wait(1000);
        assertEquals(0, AppDriver.server("orders", PHONE).getAsJsonObject().getAsJsonArray("orders").size());

        // A search that finds nothing says so and keeps the text.
        TextView input = main.findViewById(R.id.arrival_address_container).findViewById(R.id.address_name);
        input.requestFocus();
        input.setText("Nowhere");
        AppDriver.wait(1000);
        AppDriver.wait(1000);
        assertNotNull(AppDriver.findText(main.getWindow().getDecorView(), main.getString(R.string.suggested_nothing_found_msg)));
        assertEquals("Nowhere", input.getText().toString());
    }

    /** The city, then the second taxi service (River Cab) on the app's own screens; the map's centre; then the sign-in. */
    private static Activity signInWithRiverCab() {
        Activity screen = AppDriver.launch();
        for (int step = 0; step < 8 && (screen instanceof com.zenrenix.taxophone.view.activities.load.InitialActivity
                || screen instanceof SelectCityActivity || screen instanceof SelectVtmActivity); step++) {
            if (!(screen instanceof com.zenrenix.taxophone.view.activities.load.InitialActivity)) {
                AppDriver.tapItem(screen.findViewById(R.id.select_city_recycler), screen instanceof SelectVtmActivity ? 1 : 0);
                AppDriver.wait(300);
                if (!screen.isFinishing()) {
                    screen.findViewById(R.id.select_city_button).performClick();
                    AppDriver.settle();
                }
            }
            screen = AppDriver.next(screen);
        }
        Activity main = AppDriver.walkGuides(screen);
        for (int i = 0; i < 6; i++) {
            AppDriver.wait(500);
        }
        Activity auth = AppDriver.openSignIn(main);
        AppDriver.askCode(auth, PHONE);
        AppDriver.typeCode(auth, stubserver.StubServer.codeFor(PHONE));
        AppDriver.grantPermissions(main);
        AppDriver.close(auth);
        return AppDriver.walkGuides(main);
    }
}
