package com.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The payment screens as a user works them, for the payment jobs' tests. */
public final class PaymentScreens {

    private PaymentScreens() {
    }

    /** Signs in with the phone and opens "Payment methods" from the drawer; answers that screen. */
    public static Activity open(String phone) {
        Activity main = AppDriver.signIn(phone);
        return open(main);
    }

    /** From the main screen: opens the drawer and taps its "Payment methods". */
    public static Activity open(Activity main) {
        AppDriver.openDrawer(main);
        View item = main.findViewById(R.id.nav_item_payment_methods);
        if (!item.isShown()) {
            throw new AssertionError("the drawer shows no payment methods");
        }
        item.performClick();
        AppDriver.wait(300);
        return AppDriver.next(main);
    }

    /** The row of the payment options list whose title is the text, or null when none shows. */
    public static View option(Activity options, String title) {
        return row(options.findViewById(R.id.lifecycle_page_payment_options), title);
    }

    /** The payment row under root whose title is the text, or null when none shows. */
    public static View row(View root, String title) {
        View view = AppDriver.findText(root, title);
        while (view != null && view.findViewById(R.id.item_payment_options_view) == null) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps the row with the title (its clickable area). */
    public static void tapOption(Activity options, String title) {
        View row = option(options, title);
        if (row == null) {
            throw new AssertionError("no option " + title);
        }
        row.findViewById(R.id.item_payment_options_view).performClick();
        AppDriver.settle();
    }

    /** Selects the personal account and taps its "Top up"; answers the screen that opens. */
    public static Activity openTopUp(Activity options) {
        String personal = options.getString(R.string.activity_balance_item_client_type_individual);
        tapOption(options, personal);
        option(options, personal).findViewById(R.id.item_payment_options_add_funds).performClick();
        return nextWhenStarted(options);
    }

    /** Taps "Add a card"; answers the screen that opens (the gate's card page). */
    public static Activity openAddCard(Activity options) {
        tapOption(options, "Add a card");
        return nextWhenStarted(options);
    }

    /** The screen this one starts once the server has answered (the settles it takes), opened as next() does. */
    public static Activity nextWhenStarted(Activity from) {
        for (int i = 0; i < 10 && Shadows.shadowOf(from).peekNextStartedActivity() == null; i++) {
            AppDriver.settle();
        }
        return AppDriver.next(from);
    }

    /** The address the screen's web page shows. */
    public static String page(Activity screen) {
        return Shadows.shadowOf(find(screen.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }

    /**
     * What the user sends from the web page the screen shows (the gate's card form or its 3-D Secure
     * form): the host draws no page, so the form's fields go to the page's address as it posts them.
     * Answers the gate's reply.
     */
    public static JsonObject submit(Activity screen, String fieldsJson) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(page(screen)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(fieldsJson.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The card form's fields as the gate's page posts them. */
    public static String card(String number, String expiry) {
        return "{\"card\": {\"number\": \"" + number + "\", \"expiry\": \"" + expiry + "\"}}";
    }

    /** Leaves the screen with its top bar's back button; the screen below gets its result and comes back. */
    public static void back(Activity below, Activity screen) {
        View back = screen.findViewById(R.id.top_bar_back_button_image_view);
        if (back != null && back.isShown()) {
            back.performClick();
        } else {
            screen.onBackPressed();
        }
        ShadowActivity finished = Shadows.shadowOf(screen);
        ShadowActivity.IntentForResult started = Shadows.shadowOf(below).getNextStartedActivityForResult();
        if (started != null) {
            Shadows.shadowOf(below).receiveResult(started.intent, finished.getResultCode(), finished.getResultIntent());
        }
        AppDriver.close(screen);
        AppDriver.settle();
    }

    /** Adds the card on the gate's page from the screen's "Add a card" and comes back to it. */
    public static void addCard(Activity screen, String number, String expiry) {
        row(screen.getWindow().getDecorView(), "Add a card").findViewById(R.id.item_payment_options_view).performClick();
        AppDriver.settle();
        Activity page = nextWhenStarted(screen);
        submit(page, card(number, expiry));
        back(screen, page);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
