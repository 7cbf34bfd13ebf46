package com.zenrenix.taxophone.ui.privacy_policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import stubserver.Clients;

/**
 * The operator changes its privacy policy after the client's sign-in: the next start asks the client to accept the
 * changed policy, and once it is accepted the start after doesn't ask again.
 */
@RunWith(TaxophoneTestRunner.class)
public class PrivacyPolicyTest {

    private static final String PHONE = "79008889900";
    private static final String POLICY = "City Taxi keeps your phone number, trips and cards only to serve your orders.";

    @Test
    public void theChangedPolicyIsAskedOnce() {
        AppDriver.signIn(PHONE);
        Clients.changePolicy("<p>" + POLICY + "</p>");
        // The stand-in keeps the changed policy under the agreements' next version.
        JsonObject settings = AppDriver.server("orders/settings", PHONE).getAsJsonObject();
        assertEquals(3, settings.get("auth_agreements_version").getAsInt());

        Activity main = start();
        Activity policy = AppDriver.next(main);
        // The poll the server holds may open first (PollTest): the client closes it for now.
        while (policy instanceof com.zenrenix.taxophone.ui.polls.PollsActivity) {
            com.zenrenix.taxophone.ui.polls.PollTest.goThrough(main, policy);
            policy = AppDriver.next(main);
        }
        assertTrue(String.valueOf(policy), policy instanceof PrivacyPolicyActivity);
        assertNotNull(AppDriver.findText(policy.getWindow().getDecorView(), "The privacy policy has changed. Please read it and accept."));
        assertEquals("Privacy policy changes\n\n" + POLICY,
                ((TextView) policy.findViewById(R.id.privacy_current_content)).getText().toString().trim());
        policy.findViewById(R.id.privacy_accept).performClick();
        AppDriver.settle();
        assertTrue(policy.isFinishing());

        main = start();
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
