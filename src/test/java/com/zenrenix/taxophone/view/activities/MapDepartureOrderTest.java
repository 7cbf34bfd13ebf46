package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.ui.current_orders.MainScreenOrders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.osmdroid.util.GeoPoint;

/**
 * The departure chosen on the map: the departure box's map button, a finger dragging the map until the pin stands on the
 * place (two drags, resting 2 s between them; the map stays where each left it), and Apply; the box shows the place's
 * address. Twice (Gagarina, 3, then Lermontova, 20), then the destination
 * with its own button (Mira, 5): the footer's cost and the crew-type row's time are the typed route's; Back from the map
 * search without a drag keeps them; the order then made goes from Lermontova, 20 to Mira, 5 at that cost.
 */
@RunWith(TaxophoneTestRunner.class)
public class MapDepartureOrderTest {

    private static final String PHONE = "79001112267";

    @Test
    public void theDepartureChosenOnTheMapIsOrdered() {
        Activity main = AppDriver.signIn(PHONE);
        // The main screen settles: the box reads the device's place and the footer its cost.
        View departure = main.findViewById(R.id.departure_address_container);
        TextView cost = main.findViewById(R.id.footer_button_text_0);
        for (int i = 0; i < 15 && (AppDriver.findText(departure, "Lenina, 1") == null || cost.getText().length() == 0); i++) {
            AppDriver.wait(1000);
        }
        // The pin stands on the device's place, Lenina, 1, as the box reads.
        Point pin = map(main).getProjection().toPixels(new GeoPoint(54.9893, 73.3682), null);
        String[] places = {"Gagarina, 3", "Lermontova, 20", "Mira, 5"};
        double[][] points = {{54.983, 73.376}, {54.975, 73.395}, {55.018, 73.295}};
        int[][] boxes = {{R.id.departure_address_container, R.id.departure_search_on_map_btn},
                {R.id.departure_address_container, R.id.departure_search_on_map_btn},
                {R.id.arrival_address_container, R.id.arrival_search_on_map_btn}};
        for (int p = 0; p < 3; p++) {
            View box = main.findViewById(boxes[p][0]);
            if (p != 1) { // the box's search opens; the second departure is picked from it still open
                AppDriver.tap(box.findViewById(R.id.compound_simple_clickable));
            }
            main.findViewById(boxes[p][1]).performClick();
            AppDriver.wait(1000);
            View apply = main.findViewById(R.id.geocoding_finish);
            assertTrue(apply.isShown());
            // Two drags toward the place, the hand resting between them while the in-between spot's address comes.
            Point place = map(main).getProjection().toPixels(new GeoPoint(points[p][0], points[p][1]), null);
            Point half = new Point((pin.x + place.x) / 2, (pin.y + place.y) / 2);
            drag(main, half, place);
            AppDriver.wait(2000);
            drag(main, pin, half);
            // Apply takes the tap once the pin's address has come.
            for (int i = 0; i < 10 && !apply.isEnabled(); i++) {
                AppDriver.wait(500);
            }
            assertTrue(apply.isEnabled());
            apply.performClick();
            AppDriver.wait(1000);
            assertNotNull(places[p], AppDriver.findText(box, places[p]));
        }

        // The footer and the crew-type row show the cost and time of the route as typed (Lermontova, 20 to Mira, 5).
        View crewTypes = main.findViewById(R.id.crew_types_view_container);
        for (int i = 0; i < 15 && AppDriver.findText(crewTypes, "~243.00") == null; i++) {
            AppDriver.wait(1000);
        }
        assertEquals("~243.00", cost.getText().toString());
        assertNotNull(AppDriver.findText(crewTypes, "5 min"));
        // The destination's map search left with Back, no drag: the box and the cost stay.
        main.findViewById(R.id.arrival_search_on_map_btn).performClick();
        AppDriver.wait(1000);
        main.onBackPressed();
        AppDriver.wait(1000);
        assertNotNull(AppDriver.findText(main.findViewById(R.id.arrival_address_container), "Mira, 5"));
        assertEquals("~243.00", cost.getText().toString());

        while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
            // screens the main screen opened on its own before (news): not the order's
        }
        assertTrue(AppDriver.tapText(main, main.getString(R.string.create_order_btn_text)));
        AppDriver.wait(1000);
        MainScreenOrders.crewScreen(main);
        JsonObject order = AppDriver.server("orders", PHONE).getAsJsonObject().getAsJsonArray("orders").get(0).getAsJsonObject();
        assertEquals(243, order.get("total_sum").getAsDouble(), 0.01);
        JsonArray addresses = order.getAsJsonArray("addresses");
        assertEquals("Lermontova, 20", addresses.get(0).getAsJsonObject().get("title").getAsString());
        assertEquals("Mira, 5", addresses.get(1).getAsJsonObject().get("title").getAsString());
    }

    private static org.osmdroid.views.MapView map(Activity main) {
        return main.findViewById(R.id.osm_map_view);
    }

    /**
     * A finger on the map (its touch layer, over the map) drags the place's point to the pin in whole pixels, the gesture
     * centred on the screen; it rests before it lifts. A way longer than half the screen is dragged in halves.
     */
    private static void drag(Activity main, Point pin, Point place) {
        View layer = main.findViewById(R.id.map_view_touchable_layer);
        int dx = pin.x - place.x;
        int dy = pin.y - place.y;
        if (Math.abs(dx) > layer.getWidth() / 2 || Math.abs(dy) > layer.getHeight() / 2) {
            Point half = new Point(place.x + dx / 2, place.y + dy / 2);
            drag(main, half, place);
            drag(main, pin, half);
            return;
        }
        float x = Math.round((layer.getWidth() - dx) / 2f);
        float y = Math.round((layer.getHeight() - dy) / 2f);
        long down = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            AppDriver.wait(20);
            layer.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + Math.round(dx * i / 10f), y + Math.round(dy * i / 10f), 0));
        }
        AppDriver.wait(200);
        layer.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
