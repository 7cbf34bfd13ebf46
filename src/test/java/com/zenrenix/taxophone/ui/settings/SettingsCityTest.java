package com.zenrenix.taxophone.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.ui.current_orders.MainScreenOrders;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.SelectCityActivity;
import com.zenrenix.taxophone.view.activities.SelectVtmActivity;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * Changing the city later, from the settings, signed in: Tara, then Omsk with its taxi service chosen, then Tara again
 * (one taxi service: the app restarts on it); an order in Omsk and one in Tara are stored with their taxi service.
 */
@RunWith(TaxophoneTestRunner.class)
public class SettingsCityTest {

    private static final String PHONE = "79001112233";

    @Test
    public void cityChangedFromSettingsWithoutSigningOut() {
        Activity city = AppDriver.next(AppDriver.launch());
        AppDriver.tapItem(city.findViewById(R.id.select_city_recycler), 1);
        AppDriver.wait(300);
        Activity main = AppDriver.next(AppDriver.next(city));
        Activity auth = AppDriver.openSignIn(main);
        AppDriver.askCode(auth, PHONE);
        AppDriver.typeCode(auth, stubserver.StubServer.codeFor(PHONE));
        AppDriver.grantPermissions(main);

        Activity settings = fromDrawer(main, R.id.nav_item_settings);
        assertTrue(String.valueOf(settings), settings instanceof SettingsActivity);
        assertNotNull(AppDriver.findText(settings.getWindow().getDecorView(), "Tara"));

        settings.findViewById(R.id.layout_settings_change_city_clickable).performClick();
        AppDriver.wait(200);
        Activity cities = AppDriver.next(settings);
        assertTrue(String.valueOf(cities), cities instanceof SelectCityActivity);
        AppDriver.tapItem(cities.findViewById(R.id.select_city_recycler), 0);
        AppDriver.wait(300);
        Activity services = AppDriver.next(cities);
        assertTrue(String.valueOf(services), services instanceof SelectVtmActivity);
        AppDriver.tapItem(services.findViewById(R.id.select_city_recycler), 0);
        services.findViewById(R.id.select_city_button).performClick();
        AppDriver.settle();

        Activity newMain = AppDriver.next(services);
        assertTrue(String.valueOf(newMain), newMain instanceof MainActivity);
        assertEquals("City Taxi", ((TextView) newMain.findViewById(R.id.nav_item_about_company_name)).getText().toString());
        assertNotNull(AppDriver.findText(newMain.findViewById(R.id.footer_button), newMain.getString(R.string.create_order_btn_text)));
        // An order in Omsk is stored with its taxi service; the client cancels it on the crew screen.
        MainScreenOrders.onMainScreen(newMain);
        Activity crew = MainScreenOrders.crewScreen(newMain);
        assertEquals("city-taxi", order().get("vtm_key").getAsString());
        View cancel = crew.findViewById(R.id.order_cancel_button);
        for (int i = 0; i < 15 && !cancel.isShown(); i++) {
            AppDriver.wait(1000);
        }
        cancel.findViewById(R.id.order_button_clickable_back).performClick();
        AppDriver.settle();
        assertTrue(AppDriver.tapText(crew, "Waited too long"));
        // The result's OK closes the crew screen, as CancelOrderTest's does.
        TextView reason = null;
        for (int i = 0; i < 10 && reason == null; i++) {
            AppDriver.wait(1000);
            Dialog result = ShadowDialog.getLatestDialog();
            reason = result.isShowing() ? AppDriver.findText(result.getWindow().getDecorView(), "Reason: Waited too long") : null;
        }
        assertNotNull("the cancel's result", reason);
        AppDriver.findText(reason.getRootView(), "OK").performClick();
        AppDriver.settle();
        AppDriver.close(crew);
        AppDriver.openDrawer(newMain);
        View drawer = newMain.findViewById(R.id.nav_view);
        assertNotNull(AppDriver.findText(drawer, newMain.getString(R.string.activity_auth_title_profile)));
        assertNull(AppDriver.findText(drawer, newMain.getString(R.string.menu_top_item_user_anon)));
        Activity again = fromDrawer(newMain, R.id.nav_item_settings);
        assertNotNull(AppDriver.findText(again.getWindow().getDecorView(), "Omsk"));

        // Back to Tara, which has one taxi service: the app restarts on it (the PIN offer put off) and the main screen orders.
        again.findViewById(R.id.layout_settings_change_city_clickable).performClick();
        AppDriver.wait(200);
        Activity tara = AppDriver.next(again);
        AppDriver.tapItem(tara.findViewById(R.id.select_city_recycler), 1);
        AppDriver.wait(300);
        AppDriver.endProcess();
        for (Intent started; (started = Shadows.shadowOf(tara).peekNextStartedActivity()) != null
                && !InitialActivity.class.getName().equals(started.getComponent().getClassName()); ) {
            Shadows.shadowOf(tara).getNextStartedActivity(); // what the screens of the ended start opened on their own
        }
        Activity launcher = AppDriver.next(tara);
        while (Shadows.shadowOf(launcher).getNextStartedActivity() != null) {
            // what the ended process's screens opened after the restart (the host keeps one queue for both)
        }
        assertTrue(String.valueOf(launcher), launcher instanceof InitialActivity);
        assertTrue(AppDriver.tapText(launcher, launcher.getString(R.string.pin_intro_skip_button)));
        Activity taraMain = AppDriver.next(launcher);
        assertTrue(String.valueOf(taraMain), taraMain instanceof MainActivity);
        for (Activity shown; (shown = AppDriver.next(taraMain)) != null; ) {
            if (shown instanceof MainActivity) {
                taraMain = shown; // the main screen the closed poll opens
                continue;
            }
            shown.onBackPressed(); // the poll the server holds opens over it: its Back asks "Stop the poll?", and Yes closes it
            AppDriver.settle();
            Dialog stop = ShadowDialog.getLatestDialog();
            if (stop.isShowing() && AppDriver.findText(stop.getWindow().getDecorView(), shown.getString(R.string.poll_cancel_dialog_msg)) != null) {
                AppDriver.findText(stop.getWindow().getDecorView(), shown.getString(R.string.app_yes)).performClick();
                AppDriver.settle();
            }
            AppDriver.close(shown);
        }
        // It opens on the restart's departure, Lenina, 2 in Tara (the pre-screen, unless the closed poll went back to the main
        // screen's boxes, then the main screen's departure box).
        if (taraMain.findViewById(R.id.pre_screen_open_main_screen) != null) {
            taraMain.findViewById(R.id.pre_screen_open_main_screen).performClick();
            AppDriver.settle();
        }
        assertNotNull(AppDriver.findText(taraMain.findViewById(R.id.departure_address_container), "Lenina, 2"));
        // An order in Tara, to Sovetskaya, 7, is stored with its one taxi service.
        MainScreenOrders.type(taraMain, R.id.arrival_address_container, "Sovetskaya");
        assertTrue(AppDriver.tapText(taraMain, "Sovetskaya, 7"));
        AppDriver.wait(1000);
        AppDriver.tapItem(taraMain.findViewById(R.id.address_recycler), 0);
        AppDriver.wait(1000);
        assertTrue(AppDriver.tapText(taraMain, taraMain.getString(R.string.create_order_btn_text)));
        AppDriver.wait(1000);
        MainScreenOrders.crewScreen(taraMain);
        assertEquals("Lenina, 2", order().getAsJsonArray("addresses").get(0).getAsJsonObject().get("title").getAsString());
        assertEquals("Sovetskaya, 7", order().getAsJsonArray("addresses").get(1).getAsJsonObject().get("title").getAsString());
        assertEquals("city-taxi", order().get("vtm_key").getAsString());
        assertNotNull(AppDriver.findText(fromDrawer(taraMain, R.id.nav_item_settings).getWindow().getDecorView(), "Tara"));
    }

    /** The client's live order at the server. */
    private static JsonObject order() {
        return AppDriver.server("orders", PHONE).getAsJsonObject().getAsJsonArray("orders").get(0).getAsJsonObject();
    }

    private static Activity fromDrawer(Activity main, int item) {
        AppDriver.openDrawer(main);
        main.findViewById(item).performClick();
        AppDriver.wait(200);
        return AppDriver.next(main);
    }
}
