package com.zenrenix.taxophone.ui.privacy_policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

/** The changed privacy policy is offered at the start after the sign-in; once accepted, the next start doesn't offer it. */
@RunWith(TaxophoneTestRunner.class)
public class PrivacyPolicyTest {

    @Test
    public void theChangedPolicyIsAccepted() {
        AppDriver.signIn("79008889900");
        Activity main = start();
        Activity policy = AppDriver.next(main);
        for (int i = 0; i < 4 && !(policy instanceof PrivacyPolicyActivity); i++) {
            policy = AppDriver.next(main);
        }
        assertTrue(String.valueOf(policy), policy instanceof PrivacyPolicyActivity);
        assertTrue(AppDriver.findText(policy.getWindow().getDecorView(), "The privacy policy has changed. Please read it and accept.") != null);
        assertEquals("Privacy policy changes\n\n" + com.zenrenix.taxophone.ui.about.AboutTest.POLICY,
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
