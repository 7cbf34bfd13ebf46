package com.zenrenix.taxophone.ui.bundle_simple_state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.ui.current_orders.MainScreenOrders;
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import com.zenrenix.taxophone.view.activities.PreOrderTimeTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * Special after a taxi order at Comfort, its row tapped: a typed route (Lermontova, 20 to Mira, 5)
 * ordered and Back from the crew screen,
 * then Special: once the map's departure (Lenina, 1) shows, the footer reads "Next" and opens the request page; its
 * footer with no work type tells "Not selected" and makes no bundle; with Lifting for 3 h it makes the bundle.
 */
@RunWith(TaxophoneTestRunner.class)
public class SpecialAfterOrderTest {

    private static final String PHONE = "79001112291";

    @Test
    public void specialAfterAnOrderOpensTheRequestPage() {
        Activity main = AppDriver.signIn(PHONE);
        AppDriver.leavePreScreen(main);
        PreOrderTimeTest.route(main, R.id.departure_address_container, "Lermontova", "Lermontova, 20");
        PreOrderTimeTest.route(main, R.id.arrival_address_container, "Mira", "Mira, 5");
        MainScreenOrders.crewType(main, 1); // Comfort
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
            // screens the main screen opened on its own before (news): not the order's
        }
        assertTrue(AppDriver.tapText(main, main.getString(R.string.create_order_btn_text)));
        AppDriver.wait(1000);
        MainScreenOrders.back(MainScreenOrders.crewScreen(main));
        JsonObject order = AppDriver.server("orders", PHONE).getAsJsonObject().getAsJsonArray("orders").get(0).getAsJsonObject();
        assertEquals("Lermontova, 20", order.getAsJsonArray("addresses").get(0).getAsJsonObject().get("title").getAsString());
        assertEquals(2, order.get("crew_group_id").getAsInt());

        // Special: the map fills the departure in (it was empty after Back), and the footer follows it.
        AppDriver.tap(main.findViewById(R.id.crew_types_switch_spec));
        View departure = main.findViewById(R.id.departure_address_container);
        for (int i = 0; i < 10 && AppDriver.findText(departure, "Lenina, 1") == null; i++) {
            AppDriver.wait(500);
        }
        assertNotNull(AppDriver.findText(departure, "Lenina, 1"));
        AppDriver.wait(1000);
        footer(main, main.getString(R.string.button_next));
        assertTrue(main.findViewById(R.id.work_type_hint).isShown());

        // The request page's footer with no work type: "Not selected", no bundle.
        footer(main, main.getString(R.string.special_transport_create_order));
        Dialog warning = ShadowDialog.getLatestDialog(); // read a moment after the tap, as a user does
        assertTrue(warning != null && warning.isShowing());
        assertNotNull(AppDriver.findText(warning.getWindow().getDecorView(), main.getString(R.string.special_transport_request_type_not_selected)));
        AppDriver.findText(warning.getWindow().getDecorView(), main.getString(android.R.string.ok)).performClick();
        AppDriver.wait(1000);
        assertEquals(0, AppDriver.server("bundles", PHONE).getAsJsonObject().getAsJsonArray("order_bundles").size());

        // Lifting for 3 h (its default is 2): the footer makes the bundle, whose state screen opens.
        SpecialTransportBundleTest.workType(main, "Lifting", "2 h", true);
        TextView duration = main.findViewById(R.id.duration);
        duration.performClick();
        duration.setText("3");
        AppDriver.wait(1000);
        assertEquals("3 h", duration.getText().toString());
        footer(main, main.getString(R.string.button_next));
        Activity state = AppDriver.next(main);
        assertTrue(String.valueOf(state), state instanceof BundlesStatusActivity);
        JsonArray bundles = AppDriver.server("bundles", PHONE).getAsJsonObject().getAsJsonArray("order_bundles");
        assertEquals(1, bundles.size());
        JsonObject bundle = bundles.get(0).getAsJsonObject();
        assertEquals("Lenina, 1", bundle.getAsJsonArray("addresses").get(0).getAsJsonObject().get("title").getAsString());
        assertEquals(1, bundle.get("type_id").getAsInt());
        assertEquals(3, bundle.get("duration").getAsInt());
    }

    /** Taps the footer, which shows the text and takes the tap. */
    private static void footer(Activity main, String text) {
        View button = main.findViewById(R.id.footer_button);
        assertEquals(text, ((TextView) main.findViewById(R.id.footer_button_text_1)).getText().toString());
        assertTrue("the footer is greyed", button.isEnabled());
        assertTrue(AppDriver.tapText(main, text));
        AppDriver.wait(1000);
    }
}
