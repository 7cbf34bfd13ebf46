/*
 * Signs a client in and opens the achievements screen from the drawer's header. The test then
 * checks that each title the server holds for the phone is on the page, that a 0/5 progress is
 * shown, and that the text of the unable-to-cancel dialog title is absent.
 */
package com.zenrenix.taxophone.ui.achievement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.google.gson.JsonArray;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The achievements from the drawer's header: those the server holds, each with the client's progress. */
@RunWith(TaxophoneTestRunner.class)
public class AchievementsTest {

    private static final String PHONE = "79005556677";

    @Test
    public void theServersAchievementsAreListed() {
        Activity main = AppDriver.signIn(PHONE);
        AppDriver.openDrawer(main);
        main.findViewById(R.id.achievements_view_clickable).performClick();
        AppDriver.wait(300);
        Activity achievements = AppDriver.next(main);
        assertTrue(String.valueOf(achievements), achievements instanceof AchievementActivity);

        View page = achievements.getWindow().getDecorView();
        JsonArray held = AppDriver.server("client/achievements", PHONE).getAsJsonObject().getAsJsonArray("achievements");
        // The server holds exactly two achievements for this phone, so the loop below checks both
        // titles.
        assertEquals(2, held.size());
        for (int i = 0; i < held.size(); i++) {
            assertNotNull(AppDriver.findText(page, held.get(i).getAsJsonObject().get("title").getAsString()));
        }
        // No progress has been made, so at least one achievement reads 0 of 5.
        assertNotNull(AppDriver.findText(page, "0/5"));
        assertNull(AppDriver.findText(page, page.getContext().getString(R.string.dialog_about_unable_to_cancel_order_title)));
    }
}
