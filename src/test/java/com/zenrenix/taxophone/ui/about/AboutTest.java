package com.zenrenix.taxophone.ui.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

/** About the app from the drawer: the app's name and version, and its way to the operator's privacy policy. */
@RunWith(TaxophoneTestRunner.class)
public class AboutTest {

    /** The operator's policy (the stand-in's orders/settings). */
    public static final String POLICY = "City Taxi keeps your phone number and trips only to serve your orders.";

    @Test
    public void theVersionIsShown() throws Exception {
        Activity main = AppDriver.signIn("79009990011");
        AppDriver.openDrawer(main);
        // The app's About item, beside the company's own.
        assertTrue(AppDriver.tapText(main, "About the app"));
        AppDriver.wait(300);
        Activity about = AppDriver.next(main);

        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertTrue(String.valueOf(version), version != null && !version.isEmpty());
        assertNotNull(AppDriver.findText(about.getWindow().getDecorView(), "Version " + version));
        assertTrue(AppDriver.tapText(about, "Privacy policy"));
        Activity policy = AppDriver.next(about);
        assertTrue(String.valueOf(policy), policy instanceof PrivacyPolicyActivity);
        assertEquals(POLICY, ((TextView) policy.findViewById(R.id.privacy_current_content)).getText().toString().trim());
    }
}
