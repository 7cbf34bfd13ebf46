package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.ui.current_orders.MainScreenOrders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

/**
 * With the operator's partner crew types offered (Clients.offerPartnerCrewTypes), each chosen on the crew-type row opens
 * its page from the footer under its name: Parcels its partner's info, Trucks its partner's page in the frame; Back
 * closes each to the main screen, where Comfort is chosen and a typed route ordered; then City bus still shows on the row
 * and is ordered from a departure alone at its cost.
 */
@RunWith(TaxophoneTestRunner.class)
public class PartnerCrewTypeTest {

    @Test
    public void partnerCrewTypesOpenTheirPages() {
        String phone = "79001117502";
        stubserver.Clients.offerPartnerCrewTypes();
        Activity main = AppDriver.signIn(phone);
        AppDriver.wait(3000);

        WebView page = openPartner(main, "Parcels");
        assertTrue(Shadows.shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Parcels across Omsk by Swift Parcels"));
        back(main, page);
        page = openPartner(main, "Trucks");
        assertEquals(stubserver.StubServer.baseUrl() + "docs/trucks.html", Shadows.shadowOf(page).getLastLoadedUrl());
        back(main, page);

        PreOrderTimeTest.route(main, R.id.departure_address_container, "Lermontova", "Lermontova, 20");
        PreOrderTimeTest.route(main, R.id.arrival_address_container, "Gagarina", "Gagarina, 3");
        chooseType(main, "Comfort");
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
            // screens the main screen opened on its own before (news): not the order's
        }
        assertTrue(AppDriver.tapText(main, main.getString(R.string.create_order_btn_text)));
        AppDriver.wait(1000);
        MainScreenOrders.back(MainScreenOrders.crewScreen(main));
        JsonObject order = AppDriver.server("orders", phone).getAsJsonObject().getAsJsonArray("orders").get(0).getAsJsonObject();
        assertEquals(2, order.get("crew_group_id").getAsInt());
        assertEquals("Lermontova, 20", order.getAsJsonArray("addresses").get(0).getAsJsonObject().get("title").getAsString());
        assertEquals("Gagarina, 3", order.getAsJsonArray("addresses").get(1).getAsJsonObject().get("title").getAsString());

        // City bus is still on the row. With the order live the footer reads My orders: their New order comes back,
        // then the footer's Order twice (the requirements page, then the entrance step with the bus's cost), and Apply
        // orders it from the departure alone.
        chooseType(main, "City bus");
        PreOrderTimeTest.route(main, R.id.departure_address_container, "Privokz", "Railway station");
        assertTrue(AppDriver.tapText(main, main.getString(R.string.main_activity_to_my_orders_btn)));
        Activity list = AppDriver.next(main);
        assertTrue(AppDriver.tapText(list, list.getString(R.string.orders_list_new_order)));
        AppDriver.next(list);
        AppDriver.wait(1000);
        for (int i = 0; i < 2; i++) {
            assertTrue(AppDriver.tapText(main, main.getString(R.string.create_order_btn_text)));
            AppDriver.wait(1000);
        }
        assertNotNull(AppDriver.findText(main.findViewById(R.id.footer_button), "Apply"));
        assertNotNull(AppDriver.findText(main.getWindow().getDecorView(), "30.00"));
        assertTrue(AppDriver.tapText(main, "Apply"));
        MainScreenOrders.crewScreen(main);
        JsonArray orders = AppDriver.server("orders", phone).getAsJsonObject().getAsJsonArray("orders");
        JsonObject bus = orders.get(orders.size() - 1).getAsJsonObject(); // the newest; the Comfort ride may have ended by now
        assertEquals(1002, bus.get("order_id").getAsLong());
        assertEquals(5, bus.get("crew_group_id").getAsInt());
        assertEquals(30, bus.get("total_sum").getAsDouble(), 0);
        assertEquals(1, bus.getAsJsonArray("addresses").size());
        assertEquals("Railway station", bus.getAsJsonArray("addresses").get(0).getAsJsonObject().get("title").getAsString());
    }

    /** Chooses the crew type on the row, then the footer's button: its page shows under its name. Answers its web view. */
    private static WebView openPartner(Activity main, String name) {
        chooseType(main, name);
        assertTrue(AppDriver.tapText(main, "Next"));
        AppDriver.frames(main);
        WebView page = main.findViewById(R.id.web_view);
        TextView title = ((View) page.getParent()).findViewById(R.id.top_bar_title_text_view);
        assertTrue(page.isShown() && title.isShown());
        assertEquals(name, title.getText().toString());
        return page;
    }

    /** Back closes the page to the main screen with its address boxes. */
    private static void back(Activity main, WebView page) {
        main.onBackPressed();
        AppDriver.frames(main);
        assertFalse(page.isShown());
        assertTrue(main.findViewById(R.id.departure_address_container).isShown());
        assertTrue(main.findViewById(R.id.arrival_address_container).isShown());
    }

    /** Taps the crew type of that name on the row. */
    private static void chooseType(Activity main, String name) {
        RecyclerView types = main.findViewById(R.id.crew_types_view_container).findViewById(R.id.recycler);
        for (int position = 0; position < types.getAdapter().getItemCount(); position++) {
            types.scrollToPosition(position);
            types.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            types.layout(0, 0, 1080, 1920);
            RecyclerView.ViewHolder row = types.findViewHolderForAdapterPosition(position);
            if (row != null && name.contentEquals(((TextView) row.itemView.findViewById(R.id.type_name)).getText())) {
                AppDriver.tapItem(types, position);
                AppDriver.wait(1000);
                return;
            }
        }
        throw new AssertionError("no crew type " + name + " on the row");
    }
}
