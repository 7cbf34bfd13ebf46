/*
 * Reaches the main screen of a first start through the city choice. The guides screen must open
 * next and show its three page titles in order, each followed by a Next tap. The last Next
 * finishes it, and a second start through the city choice opens nothing after the main screen.
 */
package com.zenrenix.taxophone.ui.guides;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A first start shows the guides over the main screen; Next walks their pages to the end, and they don't show again. */
@RunWith(TaxophoneTestRunner.class)
public class GuidesTest {

    @Test
    public void theGuidesAreWalkedToTheEnd() {
        Activity main = AppDriver.chooseCityBeforeGuides();
        Activity guides = AppDriver.next(main);
        assertTrue(String.valueOf(guides), guides instanceof GuidesActivity);
        View page = guides.getWindow().getDecorView();
        for (String title : new String[] {"Where from and where to", "Choose the car", "Order"}) {
            assertNotNull(title, AppDriver.findText(page, title));
            assertTrue(AppDriver.tapText(guides, "Next"));
        }
        // After the third Next no page is left, so the screen is already finishing.
        assertTrue(guides.isFinishing());
        AppDriver.close(guides);

        // next gives null here, meaning the second start opened no screen at all, guides included.
        assertNull(AppDriver.next(AppDriver.chooseCityBeforeGuides()));
    }
}
