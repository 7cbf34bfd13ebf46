package com.zenrenix.taxophone.ui.polls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** At the next start, the poll the server holds for the client opens over the main screen (after the news and the changed privacy policy); its answer reaches the server and closes it. */
@RunWith(TaxophoneTestRunner.class)
public class PollTest {

    private static final String PHONE = "79003334455";

    @Test
    public void thePollIsAnswered() {
        AppDriver.signIn(PHONE);
        Activity start = AppDriver.launch();
        AppDriver.tapText(start, "Not now");
        Activity main = AppDriver.next(start);
        Activity polls = nextOver(main);
        for (int i = 0; i < 4 && polls != null && !(polls instanceof PollsActivity); i++) {
            main = goThrough(main, polls);
            polls = nextOver(main);
        }
        assertTrue(String.valueOf(polls), polls instanceof PollsActivity);
        View page = polls.getWindow().getDecorView();
        assertNotNull(AppDriver.findText(page, "How do you like the app?"));
        // Not the preselected "Good": "Could be better", whose comment its dialog asks for.
        ((View) AppDriver.findText(page, "Could be better").getParent()).findViewById(R.id.question_clickable).performClick();
        AppDriver.wait(1000);
        AlertDialog comment = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(comment.isShowing());
        input(comment.getWindow().getDecorView()).setText("Slow at night");
        comment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.wait(300);
        assertNotNull(AppDriver.findText(page, "Slow at night"));
        assertTrue(AppDriver.tapText(polls, "Apply"));
        AppDriver.wait(300);

        assertTrue(polls.isFinishing());
        assertEquals(0, AppDriver.server("polls", PHONE).getAsJsonObject().getAsJsonArray("polls").size());
        JsonObject answer = AppDriver.server("polls/answers", PHONE).getAsJsonObject().getAsJsonArray("answers").get(0).getAsJsonObject();
        assertEquals(2, answer.get("result_code").getAsInt());
        assertEquals("Slow at night", answer.get("result_comment").getAsString());
    }

    /** Goes through a screen the start shows first as a user does; answers the main screen shown after it. */
    public static Activity goThrough(Activity main, Activity shown) {
        if (shown instanceof PrivacyPolicyActivity) {
            // The changed privacy policy, accepted, opens the main screen again.
            shown.findViewById(R.id.privacy_accept).performClick();
            Activity again = AppDriver.next(shown);
            AppDriver.close(shown);
            return again;
        }
        shown.onBackPressed();
        if (shown instanceof PollsActivity) {
            // Back asks whether to stop the poll: Yes, once it shows, skips it, and the poll opens the main screen again.
            AppDriver.wait(1000);
            AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(question.isShowing());
            assertNotNull(AppDriver.findText(question.getWindow().getDecorView(), shown.getString(R.string.poll_cancel_dialog_msg)));
            question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            for (int i = 0; i < 10 && !shown.isFinishing(); i++) {
                AppDriver.wait(500);
            }
            Activity again = AppDriver.next(shown);
            AppDriver.close(shown);
            return again;
        }
        AppDriver.close(shown);
        return main;
    }

    /** The text field under the view. */
    private static EditText input(View view) {
        if (view instanceof EditText || !(view instanceof ViewGroup)) {
            return view instanceof EditText ? (EditText) view : null;
        }
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = input(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The screen the main screen opens next, once it opens one (the polls show when it counts the crews around). */
    public static Activity nextOver(Activity main) {
        for (int i = 0; i < 60 && Shadows.shadowOf(main).peekNextStartedActivity() == null; i++) {
            AppDriver.wait(500);
        }
        return AppDriver.next(main);
    }
}
