package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

/**
 * Ordering a taxi on the main screen, as a signed-in client: the departure from the map's centre and from a search
 * with its entrance, the destination and a stop, the crew type, requirements ticked and unticked, the cost of the
 * route, and the footer's order.
 */
@RunWith(TaxophoneTestRunner.class)
public class OrderTaxiTest {

    private static final String PHONE = "79001112233";

    private Activity main;

    @Test
    public void ordersATaxiFromTheMainScreen() {
        // The departure comes first from the map's centre (the city's centre, where Lenina 1 stands): the map is looked
        // up a second after it stops, while the client, not signed in yet, looks at it; the panel shows it once signed in.
        main = AppDriver.chooseCity();
        for (int i = 0; i < 6; i++) {
            AppDriver.wait(500);
        }
        Activity auth = AppDriver.openSignIn(main);
        AppDriver.askCode(auth, PHONE);
        AppDriver.typeCode(auth, stubserver.StubServer.codeFor(PHONE));
        AppDriver.grantPermissions(main);
        AppDriver.close(auth);
        assertEquals("Lenina, 1", boxTitle(R.id.departure_address_container));

        // The box tapped opens the departure's search: a search that finds nothing says so. The destination row tapped
        // swaps the box to the destination's search, the departure row back to the departure's.
        AppDriver.tap(main.findViewById(R.id.departure_address_container).findViewById(R.id.compound_simple_clickable));
        type(R.id.departure_address_container, "Qwzxv");
        assertNotNull(AppDriver.findText(main.getWindow().getDecorView(), main.getString(R.string.suggested_nothing_found_msg)));
        assertEquals(main.getString(R.string.arrival_address_label), boxTitle(R.id.arrival_address_container));
        AppDriver.tap(main.findViewById(R.id.arrival_address_container).findViewById(R.id.compound_simple_clickable));
        assertTrue(main.findViewById(R.id.arrival_address_container).findViewById(R.id.address_name).isShown());
        assertEquals("Lenina, 1", boxTitle(R.id.departure_address_container));
        AppDriver.tap(main.findViewById(R.id.departure_address_container).findViewById(R.id.compound_simple_clickable));

        // Then from a search: the house, then the second of its entrances.
        type(R.id.departure_address_container, "Lermontova");
        assertTrue(AppDriver.tapText(main, "Lermontova, 20"));
        AppDriver.wait(1000);
        AppDriver.tapItem(main.findViewById(R.id.address_recycler), 1);
        AppDriver.wait(1000);
        assertEquals("Lermontova, 20", boxTitle(R.id.departure_address_container));

        // The destination, then a stop after it: the route keeps both.
        type(R.id.arrival_address_container, "Mira");
        assertTrue(AppDriver.tapText(main, "Mira, 5"));
        AppDriver.wait(1000);
        AppDriver.tapItem(main.findViewById(R.id.address_recycler), 0);
        AppDriver.wait(1000);
        assertEquals("Lermontova, 20", boxTitle(R.id.departure_address_container));
        assertEquals("Mira, 5", boxTitle(R.id.arrival_address_container));
        main.findViewById(R.id.addresses_add_icon).performClick();
        AppDriver.settle();
        type(R.id.arrival_address_container, "Gagarina");
        assertTrue(AppDriver.tapText(main, "Gagarina, 3"));
        AppDriver.wait(1000);
        AppDriver.tapItem(main.findViewById(R.id.address_recycler), 0);
        AppDriver.wait(1000);
        assertEquals("Gagarina, 3", boxTitle(R.id.arrival_address_container));

        // The cost of the route shows in the footer before ordering, and follows the crew type chosen (Comfort, then
        // Minivan); each crew type's row keeps its own estimate.
        String economy = cost();
        assertTrue(economy, economy.matches("~\\d+\\.\\d\\d") && !economy.equals("~0.00"));
        androidx.recyclerview.widget.RecyclerView crewTypes = main.findViewById(R.id.crew_types_view_container)
                .findViewById(R.id.recycler);
        java.util.List<String> prices = rowPrices(crewTypes);
        for (int i = 0; i < 10 && !prices.get(0).equals(economy); i++) {
            AppDriver.wait(500);
            prices = rowPrices(crewTypes);
        }
        assertEquals(economy, prices.get(0));
        for (int type = 1; type <= 2; type++) {
            crewTypes.scrollToPosition(type);
            AppDriver.tapItem(crewTypes, type);
            AppDriver.wait(1000);
            assertEquals(prices, rowPrices(crewTypes));
            assertEquals(prices.get(type), cost());
        }

        main.findViewById(R.id.select_requirements_tab_view).performClick();
        AppDriver.wait(1000);

        // A card added and chosen on the payment methods screen: the payment tab shows it.
        Activity options = PaymentScreens.open(main);
        PaymentScreens.addCard(options, "4111 1111 1111 1111", "12/30");
        PaymentScreens.tapOption(options, "**** 1111");
        PaymentScreens.back(main, options);
        assertEquals("**** 1111", text(R.id.payment_type_subtitle));

        // Requirements on the requirements tab: two ticked, then one of them unticked; the footer's cost adds the pet's 100.
        String plainCost = cost();
        check("Child seat");
        check("Pet");
        check("Child seat");
        AppDriver.wait(1000);
        assertEquals(String.format(java.util.Locale.US, "~%.2f", Double.parseDouble(plainCost.substring(1)) + 100), cost());

        // The footer orders; the client keeps the bonuses for another ride. The server holds the order as it was made.
        drainStarted();
        assertTrue(AppDriver.tapText(main, main.getString(R.string.create_order_btn_text)));
        AppDriver.wait(1000);
        com.zenrenix.taxophone.ui.current_orders.MainScreenOrders.decline(main, "You have 0 bonuses", 10);
        JsonObject order = AppDriver.server("orders", PHONE).getAsJsonObject().getAsJsonArray("orders").get(0).getAsJsonObject();
        java.util.List<String> route = new java.util.ArrayList<>();
        for (JsonElement address : order.getAsJsonArray("addresses")) {
            route.add(address.getAsJsonObject().get("title").getAsString() + "/" + address.getAsJsonObject().get("entrance").getAsString());
        }
        assertEquals(java.util.Arrays.asList("Lermontova, 20/2", "Mira, 5/1", "Gagarina, 3/1"), route);
        assertEquals("card", order.get("pay_system").getAsString());
        assertEquals(3, order.get("crew_group_id").getAsInt()); // the crew type chosen last: Minivan, not Economy (1) or Comfort
        java.util.Map<String, String> values = new java.util.HashMap<>();
        for (JsonElement value : order.getAsJsonArray("attribute_values")) {
            values.put(value.getAsJsonObject().get("name").getAsString(),
                    String.valueOf(value.getAsJsonObject().getAsJsonObject("value").get("current_value")));
        }
        assertEquals("true", values.get("Pet"));
        assertEquals("false", values.get("Child seat"));
        // Each row showed the route's cost for its crew type, as the server prices it; the total is the order's type's and
        // the pet's 100.
        JsonObject trip = new JsonObject();
        trip.add("addresses", order.get("addresses"));
        java.util.List<String> server = new java.util.ArrayList<>();
        for (JsonElement plain : FollowSteps.post("orders/calc_cost", PHONE, trip.toString()).getAsJsonArray("costs")) {
            server.add(String.format(java.util.Locale.US, "~%.2f", plain.getAsJsonObject().get("cost").getAsDouble()));
        }
        assertEquals(server, prices.subList(0, server.size()));
        assertEquals(Double.parseDouble(prices.get(2).substring(1)) + 100, order.get("total_sum").getAsDouble(), 0.01);

        // The crew screen opens on the created order and follows it: the car the server sent to it.
        Activity crewScreen = FollowSteps.open(main, "SelectCrewActivity");
        TextView info = crewScreen.findViewById(R.id.order_content_info_text);
        for (int i = 0; i < 20 && !info.getText().toString().startsWith("A car is on its way"); i++) {
            AppDriver.wait(1000);
        }
        assertTrue(info.getText().toString(), info.getText().toString().startsWith("A car is on its way"));
        assertEquals(FollowSteps.order(PHONE).getAsJsonObject("crew_info").get("driver_name").getAsString(),
                ((TextView) crewScreen.findViewById(R.id.crew_info_name)).getText().toString());
    }

    /** Types into the address box of the container, as the keyboard does, and lets the search answer. */
    private void type(int container, String text) {
        TextView input = main.findViewById(container).findViewById(R.id.address_name);
        input.requestFocus();
        input.setText(text);
        AppDriver.wait(1000);
        AppDriver.wait(1000);
    }

    /** The address a box shows: the row's title, or the text of the box being edited. */
    private String boxTitle(int container) {
        View box = main.findViewById(container);
        TextView title = box.findViewById(R.id.compound_simple_title);
        return (title != null ? title : (TextView) box.findViewById(R.id.address_name)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private String cost() {
        return ((TextView) main.findViewById(R.id.footer_button_text_0)).getText().toString();
    }

    /** The price each crew-type row shows, in the rows' order, each scrolled to on a 1080 × 1920 screen. */
    private static java.util.List<String> rowPrices(androidx.recyclerview.widget.RecyclerView crewTypes) {
        java.util.List<String> prices = new java.util.ArrayList<>();
        for (int i = 0; i < crewTypes.getAdapter().getItemCount(); i++) {
            crewTypes.scrollToPosition(i);
            crewTypes.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            crewTypes.layout(0, 0, 1080, 1920);
            prices.add(((TextView) crewTypes.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.min_price)).getText().toString());
        }
        return prices;
    }

    /** Ticks the check mark of the requirement row with the name. */
    private void check(String name) {
        ((View) AppDriver.findText(main.getWindow().getDecorView(), name).getParent())
                .findViewById(R.id.image_view).performClick();
        AppDriver.wait(500);
    }

    private void drainStarted() {
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
            // screens the main screen opened on its own before (news): not the order's
        }
    }
}
