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

/** Leaving the app from the main screen: the first back asks for a second one, the second closes the screen and the app. */
@RunWith(TaxophoneTestRunner.class)
public class ExitTest {

    @Test
    public void twoBacksLeaveTheApp() {
        Activity main = AppDriver.chooseCity();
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
