package com.zenrenix.taxophone.ui.bundle_simple_state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.view.activities.ExitTest;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Back from the special-transport request page at a later start, with no work type, then Lifting, none
 * and Towing chosen: each "Next" opens the page in place of the address boxes, each first Back closes it to Special on the
 * main screen; then Back asks for a second one, which leaves the app; no bundle is made.
 */
@RunWith(TaxophoneTestRunner.class)
public class SpecialTransportBackTest {

    private static final String PHONE = "79001112269";

    @Test
    public void backLeavesTheRequestPageThenTheApp() {
        Activity main = ExitTest.laterStart(PHONE);
        AppDriver.leavePreScreen(main);
        main.findViewById(R.id.crew_types_switch_spec).performClick();
        AppDriver.wait(1000);
        backFromTheRequestPage(main, null, null);
        backFromTheRequestPage(main, "Lifting", "2 h");
        backFromTheRequestPage(main, null, null);
        backFromTheRequestPage(main, "Towing", "1 h");
        assertNull(AppDriver.findText(main.getWindow().getDecorView(), "Press back again to exit"));
        ExitTest.leave(main);
        assertEquals(0, AppDriver.server("bundles", PHONE).getAsJsonObject().getAsJsonArray("order_bundles").size());
    }

    /** "Next" opens the request page where the address boxes were, the work type (if any) is picked from its list and applied, then Back closes the page. */
    private static void backFromTheRequestPage(Activity main, String workType, String duration) {
        String next = main.getString(R.string.button_next);
        assertTrue(AppDriver.tapText(main, next));
        AppDriver.wait(1000);
        assertTrue(main.findViewById(R.id.work_type_hint).isShown());
        View boxes = main.findViewById(R.id.departure_address_container);
        assertTrue(boxes == null || !boxes.isShown());
        if (workType != null) {
            SpecialTransportBundleTest.workType(main, workType, duration, duration.equals("2 h"));
        }

        main.onBackPressed();
        AppDriver.wait(1000);
        View page = main.findViewById(R.id.work_type_hint);
        assertTrue(page == null || !page.isShown());
        assertTrue(main.findViewById(R.id.crew_types_switch_spec).isShown());
        assertTrue(main.findViewById(R.id.departure_address_container).isShown());
        assertEquals(next, ((TextView) main.findViewById(R.id.footer_button_text_1)).getText().toString());
    }
}
