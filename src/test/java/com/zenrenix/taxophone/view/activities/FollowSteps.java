package com.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;

import org.robolectric.Shadows;

/** Steps the order-following tests share: the signed-in client's order opened on the crew screen, and waiting for what it shows. */
public final class FollowSteps {

    private FollowSteps() {
    }

    /**
     * Signs in, orders on the main screen (Lenina, 1 to Mira, 5, in cash: the client declines paying from the account
     * and using bonuses) and opens the crew screen the footer's order starts.
     */
    static Activity crewScreen(String phone) {
        Activity main = AppDriver.signIn(phone);
        com.zenrenix.taxophone.ui.current_orders.MainScreenOrders.onMainScreen(main);
        com.zenrenix.taxophone.ui.current_orders.MainScreenOrders.declineChecks(main);
        return open(main, "SelectCrewActivity");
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

    /**
     * Opens the screen the given one started with the named activity, which is paused and stopped below it as on a device
     * (other screens started meanwhile are skipped).
     */
    static Activity open(Activity from, String simpleName) {
        AppDriver.grantPermissions(from);
        for (Intent intent; (intent = Shadows.shadowOf(from).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().endsWith("." + simpleName)) {
                return AppDriver.start(intent, from);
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

    /** A request of the client (the phone's session) to the stand-in server: its answer's data. */
    public static JsonObject post(String path, String phone, String json) {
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
