package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.ui.polls.PollTest;
import com.zenrenix.taxophone.ui.polls.PollsActivity;

/**
 * Leaving the app from the main screen at rest: the first back asks for a second one, the second closes the screen and the
 * app; so too for a signed-in client at a later start (its poll stopped).
 */
@RunWith(TaxophoneTestRunner.class)
public class ExitTest {

    @Test
    public void twoBacksLeaveTheApp() {
        leave(AppDriver.chooseCity());

        leave(laterStart("79001112247"));
    }

    /** The client signs in, the app ends and starts again from the launcher; the poll it offers is stopped. */
    public static Activity laterStart(String phone) {
        AppDriver.signIn(phone);
        Activity start = AppDriver.launch();
        AppDriver.tapText(start, "Not now");
        Activity main = AppDriver.next(start);
        Activity polls = PollTest.nextOver(main);
        assertTrue(String.valueOf(polls), polls instanceof PollsActivity);
        main = PollTest.goThrough(main, polls);
        AppDriver.wait(3000);
        return main;
    }

    /** The first Back asks for a second one, which closes the main screen and the app. */
    public static void leave(Activity main) {
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        int exits = TaxophoneTestRunner.Exit.count();

        main.onBackPressed();
        AppDriver.settle();
        assertFalse(main.isFinishing());
        assertNotNull(AppDriver.findText(main.getWindow().getDecorView(), "Press back again to exit"));

        main.onBackPressed();
        assertTrue(main.isFinishing());
        AppDriver.close(main);
        assertEquals(exits + 1, TaxophoneTestRunner.Exit.count());
    }
}
