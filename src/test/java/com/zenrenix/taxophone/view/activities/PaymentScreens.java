package com.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;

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
        return nextWhenStarted(main, PaymentOptionsActivity.class);
    }

    /** Signs in, binds a card and chooses it, and routes Lenina, 1 → Mira, 5: the main screen, ready to order. */
    public static Activity cardTrip(String phone) {
        Activity main = AppDriver.signIn(phone);
        Activity options = open(main);
        addCard(options, "4111 1111 1111 1111", "12/30");
        tapOption(options, "**** 1111");
        back(main, options);
        PreOrderTimeTest.route(main, R.id.departure_address_container, "Lenina", "Lenina, 1");
        PreOrderTimeTest.route(main, R.id.arrival_address_container, "Mira", "Mira, 5");
        return main;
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
        return nextWhenStarted(options, com.zenrenix.taxophone.ui.solrevio.FundsFillingActivity.class);
    }

    /** Taps "Add a card"; answers the screen that opens (the gate's card page). */
    public static Activity openAddCard(Activity options) {
        tapOption(options, "Add a card");
        return nextWhenStarted(options, AddCardActivity.class);
    }

    /**
     * The screen of the type this one starts once the server has answered, opened as next() does: time passes until it
     * is the last one started (a screen started before, such as the news opened on start, is not it).
     */
    public static Activity nextWhenStarted(Activity from, Class<? extends Activity> type) {
        for (int i = 0; i < 50; i++) {
            android.content.Intent intent = Shadows.shadowOf(from).peekNextStartedActivity();
            if (intent != null && intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                break;
            }
            AppDriver.wait(100);
        }
        return AppDriver.next(from);
    }

    /** The text once the screen shows it (null if it doesn't within some seconds): time passes as the user waits. */
    public static android.widget.TextView shown(Activity screen, String text) {
        for (int i = 0; i < 50 && AppDriver.findText(screen.getWindow().getDecorView(), text) == null; i++) {
            AppDriver.wait(100);
        }
        AppDriver.frames(screen);
        return AppDriver.findText(screen.getWindow().getDecorView(), text);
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

    /** Adds the card on the gate's page from the screen's "Add a card" and comes back to it once it lists the card. */
    public static void addCard(Activity screen, String number, String expiry) {
        row(screen.getWindow().getDecorView(), "Add a card").findViewById(R.id.item_payment_options_view).performClick();
        AppDriver.settle();
        Activity page = nextWhenStarted(screen, AddCardActivity.class);
        submit(page, card(number, expiry));
        back(screen, page);
        shown(screen, "**** " + number.substring(number.length() - 4));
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
