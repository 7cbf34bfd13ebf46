package com.zenrenix.taxophone.ui.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.ui.polls.PollTest;
import com.zenrenix.taxophone.ui.polls.PollsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

/** The client's referral code from the drawer at the next start (the news closed, the changed privacy policy accepted, a poll stopped): shown as the server gives it, copied, and shared. */
@RunWith(TaxophoneTestRunner.class)
public class SharingTest {

    private static final String PHONE = "79004445566";

    @Test
    public void theReferralCodeIsShownCopiedAndShared() {
        AppDriver.signIn(PHONE);
        Activity start = AppDriver.launch();
        AppDriver.tapText(start, "Not now");
        Activity main = AppDriver.next(start);
        // The poll the server holds opens at the main screen's first crews count (PollTest): the client stops it for now.
        for (int i = 0; i < 20; i++) {
            Activity shown = AppDriver.next(main);
            if (shown instanceof PollsActivity) {
                main = PollTest.goThrough(main, shown);
                break;
            }
            main = shown == null ? main : PollTest.goThrough(main, shown);
            AppDriver.wait(500);
        }
        AppDriver.openDrawer(main);
        main.findViewById(R.id.nav_item_my_code).performClick();
        AppDriver.wait(300);
        Activity sharing = AppDriver.next(main);
        String code = AppDriver.server("promo", PHONE).getAsJsonObject().get("referral_code").getAsString();
        View page = sharing.getWindow().getDecorView();
        assertNotNull(AppDriver.findText(page, code));

        assertTrue(AppDriver.tapText(sharing, "Copy"));
        ClipboardManager clipboard = (ClipboardManager) sharing.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertTrue(AppDriver.tapText(sharing, "Share the code"));
        Intent chooser = Shadows.shadowOf(sharing).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(code));
    }
}
