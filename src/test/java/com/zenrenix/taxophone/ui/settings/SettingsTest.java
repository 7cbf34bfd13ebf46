/*
 * Drives the settings screen that a signed-in client reaches from the drawer, checks that each row
 * shows its label or value, then flips the location, notifications, mail, SMS and calls switches
 * and the theme. The FCM service is handed a device token before sign-in, so the push switch's
 * state can later be read back from the server's token check by that token and the phone. Server
 * state is read through AppDriver.server. The one ActivityController is kept throughout, so the
 * activity it holds after the theme change is the one whose switches are checked last.
 */
package com.zenrenix.taxophone.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;
import android.view.View;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.provider.push_provider.internal.fcm.FcmMsgListenerService;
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

    /**
     * The client's phone: used to sign in and as the second argument of every server query in this
     * test.
     */
    private static final String PHONE = "79004445566";
    /**
     * The device token the push server knows this install by; the notifications check queries the
     * server with it.
     */
    private static final String TOKEN = "settings-device";

    @Test
    public void rowsShowTheirValuesAndKeepChanges() {
        // Registers TOKEN through the FCM service's onNewToken ahead of sign-in; the token check
        // in the notifications step looks the device up by this token together with PHONE.
        Robolectric.setupService(FcmMsgListenerService.class).onNewToken(TOKEN);
        Activity main = AppDriver.signIn(PHONE);
        AppDriver.openDrawer(main);
        main.findViewById(R.id.nav_item_settings).performClick();
        AppDriver.wait(200);
        // The screen is recreated when the theme changes: the controller follows it.
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup();
        AppDriver.settle();
        Activity settings = screen.get();
        View root = settings.getWindow().getDecorView();
        // English labels and the values shown beside them: "Omsk" is the city row's value and "As
        // in the system" the theme before it is changed; each assertion's message names the
        // missing text.
        for (String shown : new String[] {"City", "Omsk", "Language", "English", "Theme", "As in the system", "Location",
                "Notifications", "Mail notifications", "SMS", "Calls"}) {
            assertNotNull(shown, AppDriver.findText(root, shown));
        }

        // Location: allowed at the sign-in; switched off, the app's system settings open, where it is withdrawn.
        TaxophoneCheckbox location = settings.findViewById(R.id.layout_settings_geo_location);
        assertTrue(location.isChecked());
        location.findViewById(R.id.taxophone_checkbox_switch).performClick();
        AppDriver.settle();
        // Switching location off does not clear it in the app; the next started activity must be
        // the system's application details screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Shadows.shadowOf(settings).getNextStartedActivity().getAction());
        // Pause then resume plays the return from those system settings with nothing withdrawn, so
        // the switch is expected to be on again.
        screen.pause().resume();
        assertTrue(location.isChecked());

        // Notifications: switched off, kept and told to the push server.
        TaxophoneCheckbox push = settings.findViewById(R.id.layout_settings_push_info);
        assertTrue(push.isChecked());
        push.findViewById(R.id.taxophone_checkbox_switch).performClick();
        AppDriver.settle();
        // The server's token check answers with an enabled flag for this token and phone; false
        // proves the switch-off reached the server.
        assertFalse(AppDriver.server("api/v1/tokens/check?token=" + TOKEN + "&phone=" + PHONE, PHONE)
                .getAsJsonObject().get("enabled").getAsBoolean());

        // Mail on, SMS and calls off: each switch reaches the client's account at the server.
        for (int row : new int[] {R.id.layout_settings_mail_info, R.id.layout_settings_disable_sms, R.id.layout_settings_disable_calls}) {
            // One click per row: mail goes from off to on, while SMS and calls go from on to off,
            // which the server stores as disable flags.
            settings.findViewById(row).findViewById(R.id.taxophone_checkbox_switch).performClick();
            AppDriver.settle();
        }
        JsonObject client = AppDriver.server("client/clients", PHONE).getAsJsonObject().getAsJsonArray("clients")
                .get(0).getAsJsonObject();
        // The whole client record is the failure message, so a failing run shows every field the
        // server holds.
        assertTrue(client.toString(), client.get("use_email_informing").getAsBoolean());
        assertTrue(client.get("disable_sms").getAsBoolean());
        assertTrue(client.get("disable_callback").getAsBoolean());

        // Theme: the night theme is picked; back closes the picker, the screen comes back in it.
        ((LinkToOtherViewView) settings.findViewById(R.id.day_night_change_anchor)).getClickable().performClick();
        AppDriver.settle();
        assertTrue(AppDriver.tapText(settings, "Night"));
        settings.onBackPressed();
        AppDriver.settle();
        // The reference taken before the theme change belongs to the replaced activity; the rows
        // below are looked up on the new one.
        settings = screen.get();
        assertNotNull(AppDriver.findText(settings.getWindow().getDecorView(), "Night"));
        assertFalse(((TaxophoneCheckbox) settings.findViewById(R.id.layout_settings_push_info)).isChecked());
        assertTrue(((TaxophoneCheckbox) settings.findViewById(R.id.layout_settings_mail_info)).isChecked());
        // A checked SMS or calls row means the channel is allowed, so the true disable_sms and
        // disable_callback flags show here as unchecked rows.
        assertFalse(((TaxophoneCheckbox) settings.findViewById(R.id.layout_settings_disable_sms)).isChecked());
        assertFalse(((TaxophoneCheckbox) settings.findViewById(R.id.layout_settings_disable_calls)).isChecked());
        settings.onBackPressed();
        // Back is pressed before the lifecycle is run to destroy, so isFinishing shows that back
        // itself closed the screen.
        screen.pause().stop().destroy();
        assertTrue(settings.isFinishing());
    }
}
