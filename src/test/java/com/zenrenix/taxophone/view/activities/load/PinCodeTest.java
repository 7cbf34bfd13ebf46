/*
 * Sets a PIN after sign-in, enters it at the next start, changes it in the settings and checks the
 * new one at the start after. Each launch relies on what the earlier part stored, so the steps
 * must run in this order. PINs are typed through the keypad helper, and each screen is checked by
 * its shown text.
 */
package com.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.view.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The PIN code: offered at the start after the sign-in, asked at the next start (a wrong one refused), changed in the settings. */
@RunWith(TaxophoneTestRunner.class)
public class PinCodeTest {

    @Test
    public void pinIsSetAskedAtTheNextStartAndChanged() {
        AppDriver.signIn("79001112233");

        Activity start = AppDriver.launch();
        assertTrue(AppDriver.tapText(start, start.getString(R.string.pin_intro_set_button)));
        // The same PIN is typed twice: once to set it and once to confirm it.
        typePin(start, "1234");
        typePin(start, "1234");
        assertTrue(AppDriver.next(start) instanceof MainActivity);

        start = AppDriver.launch();
        assertShows(start, R.string.pin_code_enter_title);
        // A wrong PIN keeps the entry screen and shows the error; the right one typed next must
        // still be accepted.
        typePin(start, "9999");
        assertShows(start, R.string.pin_code_wrong);
        typePin(start, "1234");
        Activity main = AppDriver.next(start);
        // The poll the server holds opens over the first main screen at its crews count (PollTest): closed for now.
        for (; main instanceof com.zenrenix.taxophone.ui.polls.PollsActivity; main = AppDriver.next(start)) {
            com.zenrenix.taxophone.ui.polls.PollTest.goThrough(start, main);
        }
        assertTrue(String.valueOf(main), main instanceof MainActivity);

        AppDriver.openDrawer(main);
        assertTrue(AppDriver.tapText(main, main.getString(R.string.nav_item_settings)));
        AppDriver.frames(main);
        Activity settings = AppDriver.next(main);
        settings.findViewById(R.id.layout_settings_code_reset).findViewById(R.id.link_to_other_clickable).performClick();
        AppDriver.settle();
        Activity change = AppDriver.next(settings);
        // The change screen takes the current PIN, then the new one twice; it finishes only when
        // all three are accepted.
        typePin(change, "1234");
        typePin(change, "5678");
        typePin(change, "5678");
        assertTrue(change.isFinishing());
        AppDriver.close(change);

        start = AppDriver.launch();
        // The old PIN is now refused, which proves the change was stored, not only accepted.
        typePin(start, "1234");
        assertShows(start, R.string.pin_code_wrong);
        typePin(start, "5678");
        assertTrue(AppDriver.next(start) instanceof MainActivity);
    }

    private static void assertShows(Activity screen, int text) {
        assertNotNull(AppDriver.findText(screen.getWindow().getDecorView(), screen.getString(text)));
    }

    /** Taps the digits on the keypad, then its enter key. */
    private static void typePin(Activity screen, String pin) {
        // The array index matches the digit, so position 0 holds button 0.
        int[] keys = {R.id.auth_view_button_0, R.id.auth_view_button_1, R.id.auth_view_button_2, R.id.auth_view_button_3,
                R.id.auth_view_button_4, R.id.auth_view_button_5, R.id.auth_view_button_6, R.id.auth_view_button_7,
                R.id.auth_view_button_8, R.id.auth_view_button_9};
        for (char digit : pin.toCharArray()) {
            // Subtracting '0' turns the character into its index: '7' - '0' = 7 picks
            // auth_view_button_7. Any non-digit character gives an index outside 0..9 and throws.
            screen.findViewById(keys[digit - '0']).performClick();
        }
        // The enter key is clicked only after all digits, then settled so the next check sees the
        // result.
        screen.findViewById(R.id.auth_view_button_enter).performClick();
        AppDriver.settle();
    }
}
