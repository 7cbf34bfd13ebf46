package com.zenrenix.taxophone.ui.privacy_policy;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

/** The policy accepted at the sign-in is the one in force: the next start doesn't offer it again. */
@RunWith(TaxophoneTestRunner.class)
public class PrivacyPolicyTest {

    @Test
    public void thePolicyAcceptedAtSignInIsNotAskedAgain() {
        AppDriver.signIn("79008889900");
        Activity main = start();
        for (Intent started; (started = Shadows.shadowOf(main).getNextStartedActivity()) != null; ) {
            assertTrue(String.valueOf(started), !PrivacyPolicyActivity.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    /** Starts the app again (the PIN offer put off) and answers the main screen. */
    private static Activity start() {
        Activity start = AppDriver.launch();
        AppDriver.tapText(start, "Not now");
        return AppDriver.next(start);
    }
}
