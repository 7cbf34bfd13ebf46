package com.zenrenix.taxophone.ui.bundle_simple_state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.ui.polls.PollTest;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Back from the special-transport request page at a later start (issue 67): the first Back closes the page to Special on
 * the main screen, then Back asks for a second one, which leaves the app; no bundle is made.
 */
@RunWith(TaxophoneTestRunner.class)
public class SpecialTransportBackTest {

    private static final String PHONE = "79001112269";

    @Test
    public void backLeavesTheRequestPageThenTheApp() {
        AppDriver.signIn(PHONE);
        Activity start = AppDriver.launch();
        AppDriver.tapText(start, "Not now");
        Activity main = AppDriver.next(start);
        main = PollTest.goThrough(main, PollTest.nextOver(main));
        AppDriver.wait(3000);
        View preScreen = main.findViewById(R.id.pre_screen_open_main_screen);
        if (preScreen != null && preScreen.isShown()) {
            preScreen.performClick();
            AppDriver.wait(1000);
        }
        main.findViewById(R.id.crew_types_switch_spec).performClick();
        AppDriver.wait(1000);
        String next = main.getString(R.string.button_next);
        assertTrue(AppDriver.tapText(main, next));
        AppDriver.wait(1000);
        assertTrue(main.findViewById(R.id.work_type_hint).isShown());

        // Back #1: the request page closes to Special on the main screen; Back #2 asks for a second one, which leaves.
        int exits = TaxophoneTestRunner.Exit.count();
        main.onBackPressed();
        AppDriver.wait(1000);
        View page = main.findViewById(R.id.work_type_hint);
        assertTrue(page == null || !page.isShown());
        assertTrue(main.findViewById(R.id.crew_types_switch_spec).isShown());
        assertEquals(next, ((TextView) main.findViewById(R.id.footer_button_text_1)).getText().toString());
        assertNull(AppDriver.findText(main.getWindow().getDecorView(), "Press back again to exit"));
        main.onBackPressed();
        AppDriver.settle();
        assertFalse(main.isFinishing());
        assertNotNull(AppDriver.findText(main.getWindow().getDecorView(), "Press back again to exit"));
        main.onBackPressed();
        assertTrue(main.isFinishing());
        AppDriver.close(main);
        assertEquals(exits + 1, TaxophoneTestRunner.Exit.count());
        assertEquals(0, AppDriver.server("bundles", PHONE).getAsJsonObject().getAsJsonArray("order_bundles").size());
    }
}
