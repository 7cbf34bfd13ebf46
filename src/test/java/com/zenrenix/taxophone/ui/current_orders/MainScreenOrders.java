package com.zenrenix.taxophone.ui.current_orders;

import android.app.Activity;
import android.widget.TextView;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;

import org.robolectric.Shadows;

/**
 * The signed-in client's order from Lenina, 1 to Mira, 5. Until the crew screen creates the order it opens on (asked of the
 * part "follow": SelectCrewActivity.updateOrderMode takes no branch for it), the client's other device makes it at the
 * stand-in server; then the main screen's steps (onMainScreen) make it, as a user does.
 */
public final class MainScreenOrders {

    private MainScreenOrders() {
    }

    public static void order(Activity main) {
        post();
    }

    /** Orders on the main screen: Lenina, 1 (its second entrance) to Mira, 5, then the footer's order button; answers the crew screen. */
    public static Activity onMainScreen(Activity main) {
        main.findViewById(R.id.departure_address_container).findViewById(R.id.compound_simple_clickable).performClick();
        AppDriver.settle();
        type(main, R.id.departure_address_container, "Lenina");
        AppDriver.tapText(main, "Lenina, 1");
        AppDriver.wait(1000);
        AppDriver.tapItem(main.findViewById(R.id.address_recycler), 1);
        AppDriver.wait(1000);
        type(main, R.id.arrival_address_container, "Mira");
        AppDriver.tapText(main, "Mira, 5");
        AppDriver.wait(1000);
        AppDriver.tapItem(main.findViewById(R.id.address_recycler), 0);
        AppDriver.wait(1000);
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
            // screens the main screen opened on its own before (news): not the order's
        }
        AppDriver.tapText(main, main.getString(R.string.create_order_btn_text));
        AppDriver.wait(1000);
        return AppDriver.next(main);
    }

    private static void post() {
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection)
                    new java.net.URL(stubserver.StubServer.baseUrl() + "orders/create").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("X-Auth-Token", app.auth.AuthManager.getInstance().getPhone());
            connection.getOutputStream().write(("{\"crew_group_id\": 1, \"addresses\": [{\"lat\": 54.9885, \"lon\": 73.369, \"title\": \"Lenina, 1\"},"
                    + " {\"lat\": 54.975, \"lon\": 73.395, \"title\": \"Mira, 5\"}]}").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            connection.getInputStream().close();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Types into the address box of the container, as the keyboard does, and lets the search answer. */
    private static void type(Activity main, int container, String text) {
        TextView input = main.findViewById(container).findViewById(R.id.address_name);
        input.requestFocus();
        input.setText(text);
        AppDriver.wait(2000);
    }
}
