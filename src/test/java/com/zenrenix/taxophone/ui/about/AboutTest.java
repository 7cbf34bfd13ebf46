package com.zenrenix.taxophone.ui.about;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

/** About from the drawer: the app's name and version, and its way to the privacy policy. */
@RunWith(TaxophoneTestRunner.class)
public class AboutTest {

    @Test
    public void theVersionIsShown() throws Exception {
        Activity main = AppDriver.signIn("79009990011");
        AppDriver.openDrawer(main);
        main.findViewById(R.id.nav_item_about).performClick();
        AppDriver.wait(300);
        Activity about = AppDriver.next(main);

        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertTrue(String.valueOf(version), version != null && !version.isEmpty());
        assertNotNull(AppDriver.findText(about.getWindow().getDecorView(), "Version " + version));
        assertTrue(AppDriver.tapText(about, "Privacy policy"));
        assertTrue(AppDriver.next(about) instanceof PrivacyPolicyActivity);
    }
}
