package com.zenrenix.taxophone.ui.tariffs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.view.activities.ExitTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

/**
 * Tariffs from the drawer: the page of the chosen service's tariffs, as its server gives them; after the operator adds its
 * partner crew types, a later start's page lists them with their tariffs.
 */
@RunWith(TaxophoneTestRunner.class)
public class TariffsTest {

    @Test
    public void tariffsShowTheServicesTariffs() {
        String html = tariffs(AppDriver.chooseCity());
        assertTrue(html, html.contains("<b>Economy</b> base: 100 per km: 18"));
        assertTrue(html, html.contains("<b>Special transport</b> per hour: 1500"));
        assertFalse(html, html.contains("Parcels"));

        // The operator adds its partner crew types with their tariffs; a later start shows them beside the others.
        stubserver.Clients.offerPartnerCrewTypes();
        html = tariffs(ExitTest.laterStart("79001118102"));
        assertTrue(html, html.contains("<b>Parcels</b> base: 200 per km: 10"));
        assertTrue(html, html.contains("<b>Trucks</b> base: 900 per km: 40"));
        assertTrue(html, html.contains("<b>Economy</b> base: 100 per km: 18"));
        String stored = AppDriver.server("vtm/company?vtm_key=city-taxi", null).getAsJsonObject()
                .getAsJsonObject("taxi_company").get("tariffs").getAsString();
        assertTrue(stored, stored.contains("<b>Parcels</b>") && html.contains(stored));
    }

    /** Drawer, then Tariffs: the page the tariffs screen shows. */
    private static String tariffs(Activity main) {
        AppDriver.openDrawer(main);
        main.findViewById(R.id.nav_item_tariffs).performClick();
        AppDriver.wait(200);

        Activity tariffs = AppDriver.next(main);
        assertTrue(String.valueOf(tariffs), tariffs instanceof TariffsActivity);
        WebView page = find(tariffs.getWindow().getDecorView());
        return Shadows.shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    private static WebView find(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
