/*
 * Checks that a language chosen in the settings survives a restart and reaches the server. After
 * sign-in, `settings` opens the settings screen from the drawer, and from there the language list.
 * There the test taps "Deutsch" and confirms with "Select". It expects `InitialActivity` next,
 * skips the PIN offer, and opens settings again on the new main screen to find "Deutsch". The
 * server check reads the session key that the app sent with `client/options`, then fetches the
 * options stored under that key and expects `de`.
 */
package com.zenrenix.taxophone.ui.select_lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.ui.settings.SettingsActivity;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;
import com.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** The language chosen in the settings: the app restarts and shows it. */
@RunWith(TaxophoneTestRunner.class)
public class SelectLangTest {

    private static final String PHONE = "79007778899";

    @Test
    public void languageChangedAndSeenAfterTheRestart() {
        Activity settings = settings(AppDriver.signIn(PHONE));
        ((LinkToOtherViewView) settings.findViewById(R.id.layout_settings_change_language)).getClickable().performClick();
        // The language screen must have been started before `next` reads it from the settings
        // screen.
        AppDriver.settle();
        Activity languages = AppDriver.next(settings);
        assertTrue(String.valueOf(languages), languages instanceof SelectLangActivity);

        assertTrue(AppDriver.tapText(languages, "Deutsch"));
        // The latest dialog is the confirmation opened by tapping "Deutsch".
        Dialog confirm = ShadowDialog.getLatestDialog();
        View select = AppDriver.findText(confirm.getWindow().getDecorView(), "Select");
        select.performClick();
        AppDriver.wait(600);

        // The restart is started from the language screen, so the launcher is read from
        // `languages`, not from `settings`.
        Activity launcher = AppDriver.next(languages);
        assertTrue(String.valueOf(launcher), launcher instanceof InitialActivity);
        // The signed-in client is offered a PIN code at the start: not now.
        assertTrue(AppDriver.tapText(launcher, launcher.getString(R.string.pin_intro_skip_button)));
        Activity main = AppDriver.next(launcher);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        // A new settings screen is opened from the main screen after the restart, so the label is
        // read as the restarted app shows it.
        assertNotNull(AppDriver.findText(settings(main).getWindow().getDecorView(), "Deutsch"));
        // The server holds it under the app's session key, the one the app sent it with.
        String key = AppDriver.server("requests/headers?path=client/options", null).getAsJsonObject()
                .get("x-auth-token").getAsString();
        // The options are looked up by the session key and not by `PHONE`, because that key is
        // what the server stored them under.
        assertEquals("de", AppDriver.server("client/options", key).getAsJsonObject().get("language").getAsString());
    }

    /**
     * Each call opens its own settings screen from the given main screen, and fails unless the
     * next started screen is `SettingsActivity`.
     */
    private static Activity settings(Activity main) {
        AppDriver.openDrawer(main);
        main.findViewById(R.id.nav_item_settings).performClick();
        AppDriver.wait(200);
        Activity settings = AppDriver.next(main);
        assertTrue(String.valueOf(settings), settings instanceof SettingsActivity);
        return settings;
    }
}
