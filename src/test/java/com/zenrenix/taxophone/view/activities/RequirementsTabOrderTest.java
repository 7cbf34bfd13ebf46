package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.ui.current_orders.MainScreenOrders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

/**
 * The requirements tab: Child seat then Pet ticked, the requirements page stays shown and the footer's cost
 * has both; the order sent from the tab is stored with both, and Back from the crew screen shows the address boxes
 * (the departure the device's place again, as after an order from the boxes).
 */
@RunWith(TaxophoneTestRunner.class)
public class RequirementsTabOrderTest {

    private static final String PHONE = "79001112296";

    @Test
    public void anOrderFromTheRequirementsTabComesBackToTheAddressBoxes() {
        Activity main = AppDriver.signIn(PHONE);
        AppDriver.leavePreScreen(main);
        AppDriver.tap(main.findViewById(R.id.departure_address_container).findViewById(R.id.compound_simple_clickable));
        MainScreenOrders.route(main, new String[][] {{"Gagarina", "Gagarina, 3"}, {"Mira", "Mira, 5"}});
        MainScreenOrders.crewType(main, 1); // Comfort
        AppDriver.tap(main.findViewById(R.id.select_requirements_tab_view));
        AppDriver.wait(1000);
        View pager = AppDriver.findText(main.getWindow().getDecorView(), "Child seat");
        while (!(pager instanceof ViewPager)) {
            pager = (View) pager.getParent(); // the panel's pager of the requirements, payment and pre-order pages
        }
        int requirementsPage = ((ViewPager) pager).getCurrentItem();
        double plainCost = cost(main);
        for (String name : new String[] {"Child seat", "Pet"}) {
            AppDriver.tap(((View) AppDriver.findText(pager, name).getParent()).findViewById(R.id.image_view));
            AppDriver.wait(1000);
            assertEquals(name, requirementsPage, ((ViewPager) pager).getCurrentItem()); // the pages off screen report themselves shown too
        }
        assertEquals(plainCost + 150, cost(main), 0.01);

        while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
            // screens the main screen opened on its own before (news): not the order's
        }
        assertTrue(AppDriver.tapText(main, main.getString(R.string.create_order_btn_text)));
        AppDriver.wait(1000);
        MainScreenOrders.back(MainScreenOrders.crewScreen(main));
        // As after an order sent from the boxes: the departure box shows the device's place again, the footer takes taps.
        View departure = main.findViewById(R.id.departure_address_container);
        assertNotNull("no address boxes", departure);
        View footer = main.findViewById(R.id.footer_button);
        for (int i = 0; i < 5 && (AppDriver.findText(departure, "Lenina, 1") == null || !footer.isEnabled()); i++) {
            AppDriver.wait(1000);
        }
        assertTrue(departure.isShown());
        assertEquals("Lenina, 1", ((TextView) departure.findViewById(R.id.compound_simple_title)).getText().toString());
        assertTrue(footer.isEnabled());
        assertTrue(AppDriver.findText(footer, main.getString(R.string.main_activity_to_my_orders_btn)).isShown());

        JsonObject order = AppDriver.server("orders", PHONE).getAsJsonObject().getAsJsonArray("orders").get(0).getAsJsonObject();
        assertEquals(2, order.get("crew_group_id").getAsInt());
        java.util.Map<String, String> values = new java.util.HashMap<>();
        for (JsonElement value : order.getAsJsonArray("attribute_values")) {
            values.put(value.getAsJsonObject().get("name").getAsString(),
                    String.valueOf(value.getAsJsonObject().getAsJsonObject("value").get("current_value")));
        }
        assertEquals("true", values.get("Child seat"));
        assertEquals("true", values.get("Pet"));
    }

    private static double cost(Activity main) {
        return Double.parseDouble(((TextView) main.findViewById(R.id.footer_button_text_0)).getText().toString().substring(1));
    }
}
