package com.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** Steps the order-following tests share: the signed-in client's order opened on the crew screen, and waiting for what it shows. */
final class FollowSteps {

    private FollowSteps() {
    }

    /**
     * Signs in, has the client's order made (until the main screen's ordering runs here, by the client's request to the
     * server, as from another device), and opens it as the program does: the main screen's "Orders", then the order.
     */
    static Activity crewScreen(String phone) {
        return crewScreen(phone, 1);
    }

    /** The same, for an order of the given crew type. */
    static Activity crewScreen(String phone, int crewType) {
        Activity main = AppDriver.signIn(phone);
        post("orders/create", phone, "{\"crew_group_id\": " + crewType + ", \"addresses\": ["
                + "{\"lat\": 54.9885, \"lon\": 73.369, \"city\": \"Omsk\"}, {\"lat\": 54.975, \"lon\": 73.395, \"city\": \"Omsk\"}]}");
        main.findViewById(R.id.orders_clickable).performClick();
        AppDriver.settle();
        Activity list = open(main, "CurrentOrdersActivity");
        AppDriver.tapItem(shownList(list.getWindow().getDecorView()), 0);
        AppDriver.settle();
        return open(list, "SelectCrewActivity");
    }

    /** Follows the order on the crew screen until the ride ends and opens the finish screen it starts (null when it does not). */
    static Activity finishScreen(Activity crewScreen) {
        Activity finish = null;
        for (int i = 0; i < 60 && finish == null; i++) {
            AppDriver.wait(1000);
            finish = open(crewScreen, "FinishOrderActivity");
        }
        return finish;
    }

    /** The client's order as the server keeps it. */
    static JsonObject order(String phone) {
        JsonObject live = AppDriver.server("orders", phone).getAsJsonObject();
        JsonObject found = live.getAsJsonArray("orders").size() > 0 ? live : AppDriver.server("orders?type=history", phone).getAsJsonObject();
        return found.getAsJsonArray("orders").get(0).getAsJsonObject();
    }

    /** Builds the screen the given one started with the named activity (other screens started meanwhile are skipped). */
    @SuppressWarnings("unchecked")
    static Activity open(Activity from, String simpleName) {
        AppDriver.grantPermissions(from);
        for (Intent intent; (intent = Shadows.shadowOf(from).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().endsWith("." + simpleName)) {
                try {
                    Activity activity = Robolectric.buildActivity((Class<? extends Activity>)
                            Class.forName(intent.getComponent().getClassName()), intent).setup().get();
                    AppDriver.settle();
                    return activity;
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    /** Lets the app run until the screen shows the text (null when it does not within the seconds given). */
    static TextView waitForText(Activity screen, String text, int seconds) {
        TextView found = AppDriver.findText(screen.getWindow().getDecorView(), text);
        for (int i = 0; i < seconds && found == null; i++) {
            AppDriver.wait(1000);
            found = AppDriver.findText(screen.getWindow().getDecorView(), text);
        }
        return found;
    }

    /** The first list shown under root, or null. */
    static View shownList(View root) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof androidx.recyclerview.widget.RecyclerView) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = shownList(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A request of the client (the phone's session) to the stand-in server: its answer's data. */
    static JsonObject post(String path, String phone, String json) {
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection)
                    new java.net.URL(stubserver.StubServer.baseUrl() + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("X-Auth-Token", phone);
            connection.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            try (java.io.InputStream in = connection.getInputStream()) {
                return com.google.gson.JsonParser.parseString(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("data");
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
