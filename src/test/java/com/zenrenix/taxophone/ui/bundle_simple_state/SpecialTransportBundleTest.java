package com.zenrenix.taxophone.ui.bundle_simple_state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersTest;
import com.zenrenix.taxophone.utils.DateUtils;
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Shadows;

import time.TimeProvider;

/**
 * A special-transport bundle made on the main screen by a signed-in client (signed out, Special isn't offered): Special
 * on the crew-type switch, the request page with its work type (changed from Lifting to Towing), then the footer; the
 * bundle's state screen opens on it and the server holds the bundle with that work type, its requirements and duration;
 * the screen's Orders lists the bundle with its time and address; back on the state screen, two Backs leave the app.
 */
@RunWith(TaxophoneTestRunner.class)
public class SpecialTransportBundleTest {

    private static final String PHONE = "79001112244";

    @Test
    public void createsABundleFromTheMainScreen() {
        // Signed out, the main screen offers no special transport: its crew-type switch has no Special.
        Activity out = AppDriver.chooseCity();
        AppDriver.wait(3000);
        assertFalse(out.findViewById(R.id.crew_types_switch_spec).isShown());

        Activity main = AppDriver.signIn(PHONE);
        for (int i = 0; i < 6; i++) {
            AppDriver.wait(500); // the departure comes from the map's centre (Lenina, 1)
        }
        // The sign-in was at a later start: its pre-screen stays until the client opens the main screen.
        AppDriver.leavePreScreen(main);
        main.findViewById(R.id.crew_types_switch_spec).performClick();
        AppDriver.wait(1000);
        footer(main, main.getString(R.string.button_next));

        // The request page: Lifting first (its requirement 8, 2 h), then the client changes it to Towing (none, 1 h).
        workType(main, "Lifting", "2 h", true);
        workType(main, "Towing", "1 h", false);
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
            // screens the main screen opened on its own before (news): not the bundle's
        }

        // The request page's footer makes the bundle; its state screen opens on it.
        footer(main, main.getString(R.string.button_next));
        Activity state = AppDriver.next(main);
        assertTrue(String.valueOf(state), state instanceof BundlesStatusActivity);
        AppDriver.wait(1000);
        assertNotNull(AppDriver.findText(state.getWindow().getDecorView(), "Searching for a vehicle"));
        assertFalse(state.findViewById(R.id.select_crew_image_container).isShown()); // no crew photo yet

        JsonArray bundles = AppDriver.server("bundles", PHONE).getAsJsonObject().getAsJsonArray("order_bundles");
        assertEquals(1, bundles.size());
        JsonObject bundle = bundles.get(0).getAsJsonObject();
        assertEquals("new", bundle.get("state").getAsString());
        assertEquals("Lenina, 1", bundle.getAsJsonArray("addresses").get(0).getAsJsonObject().get("title").getAsString());
        assertEquals(2, bundle.get("type_id").getAsInt());
        assertEquals(1, bundle.get("duration").getAsInt());
        assertEquals(0, bundle.getAsJsonArray("attribute_values").size());
        // The state screen's map has taken its place: the departure above the map's middle, where its pin points.
        double departure = bundle.getAsJsonArray("addresses").get(0).getAsJsonObject().get("lat").getAsDouble();
        assertTrue(departure - map(state.getWindow().getDecorView()).getMapCenter().getLatitude() > 0.001);

        // The state screen's Orders opens the current bundles: the bundle's row reads its time as a date and time, its address.
        state.findViewById(R.id.orders_clickable).performClick();
        AppDriver.settle();
        Activity list = AppDriver.next(state);
        RecyclerView rows = CurrentOrdersTest.recycler(list.getWindow().getDecorView());
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        assertEquals("#" + bundle.get("id").getAsLong() + "  " + DateUtils.formatDateTime(TimeProvider.getInstance().toLocal(
                        DateUtils.parseDate(bundle.get("start_time").getAsString()))) + "\nLenina, 1",
                ((TextView) rows.findViewHolderForAdapterPosition(0).itemView).getText().toString());

        // Back there goes back to the state screen, whose Back is the app's exit press: the second leaves the app.
        list.onBackPressed();
        state = AppDriver.next(list);
        assertTrue(String.valueOf(state), state instanceof BundlesStatusActivity);
        AppDriver.wait(1000);
        int exits = TaxophoneTestRunner.Exit.count();
        state.onBackPressed();
        AppDriver.settle();
        assertFalse(state.isFinishing());
        state.onBackPressed();
        assertTrue(state.isFinishing());
        AppDriver.close(state);
        assertEquals(exits + 1, TaxophoneTestRunner.Exit.count());
    }

    /** Picks the work type from the request page's list and applies it; the request page shows it, its duration and requirements. */
    static void workType(Activity main, String name, String duration, boolean requirements) {
        main.findViewById(R.id.work_type_hint_clickable).performClick();
        AppDriver.wait(1000);
        View row = AppDriver.findText(main.getWindow().getDecorView(), name);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        RecyclerView list = (RecyclerView) row.getParent();
        AppDriver.tapItem(list, list.getChildAdapterPosition(row));
        AppDriver.wait(1000);
        footer(main, main.getString(R.string.fragment_referral_code_checked_button));
        assertEquals(name, ((TextView) main.findViewById(R.id.work_type_hint)).getText().toString());
        assertEquals(duration, ((TextView) main.findViewById(R.id.duration)).getText().toString());
        assertEquals(requirements, main.findViewById(R.id.attrs_group).getVisibility() == View.VISIBLE);
    }

    /** The map shown under the view, or null. */
    private static MapView map(View view) {
        for (int i = 0; !(view instanceof MapView) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MapView found = map(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof MapView ? (MapView) view : null;
    }

    /** Taps the footer, which shows the text. */
    private static void footer(Activity main, String text) {
        assertEquals(text, ((TextView) main.findViewById(R.id.footer_button_text_1)).getText().toString());
        assertTrue(AppDriver.tapText(main, text));
        AppDriver.wait(1000);
    }
}
