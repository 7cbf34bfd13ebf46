package com.zenrenix.taxophone.ui.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.view.view.TaxophoneCheckbox;
import com.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Settings from the drawer: each row shows its value, and a change is kept. */
@RunWith(TaxophoneTestRunner.class)
public class SettingsTest {

    @Test
    public void rowsShowTheirValuesAndKeepChanges() {
        Activity main = AppDriver.chooseCity();
        main.findViewById(R.id.taxi_company_logo_clickable).performClick();
        AppDriver.settle();
        main.findViewById(R.id.nav_item_settings).performClick();
        AppDriver.wait(200);
        // The screen is recreated when the theme changes: the controller follows it.
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup();
        AppDriver.settle();
        Activity settings = screen.get();
        View root = settings.getWindow().getDecorView();
        for (String shown : new String[] {"City", "Omsk", "Language", "English", "Theme", "As in the system", "Location"}) {
            assertNotNull(shown, AppDriver.findText(root, shown));
        }

        // Location: switched on, the system asks; the user allows, the row stays on.
        TaxophoneCheckbox location = settings.findViewById(R.id.layout_settings_geo_location);
        assertFalse(location.isChecked());
        location.findViewById(R.id.taxophone_checkbox_switch).performClick();
        AppDriver.settle();
        allow(settings);
        assertTrue(location.isChecked());

        // Theme: the night theme is picked; back closes the picker, the screen comes back in it.
        ((LinkToOtherViewView) settings.findViewById(R.id.day_night_change_anchor)).getClickable().performClick();
        AppDriver.settle();
        assertTrue(AppDriver.tapText(settings, "Night"));
        settings.onBackPressed();
        AppDriver.settle();
        settings = screen.get();
        assertNotNull(AppDriver.findText(settings.getWindow().getDecorView(), "Night"));
        assertTrue(((TaxophoneCheckbox) settings.findViewById(R.id.layout_settings_geo_location)).isChecked());
        settings.onBackPressed();
        screen.pause().stop().destroy();
        assertTrue(settings.isFinishing());
    }

    /** The user allows what the system's permission dialog asks for. */
    private static void allow(Activity screen) {
        Intent asked = Shadows.shadowOf(screen).getNextStartedActivity();
        assertTrue(String.valueOf(asked), PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.getAction()));
        String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        Shadows.shadowOf(screen.getApplication()).grantPermissions(names);
        Shadows.shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]));
        AppDriver.settle();
    }
}
