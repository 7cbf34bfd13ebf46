/*
 * Opens "About the company" from the main screen's drawer after a city is chosen, which first
 * leads to a service list. The test picks the first service, confirms it, and checks that the
 * company page shows the name, phone, mail and site anywhere in its window.
 */
package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** "About the company" from the drawer in Omsk (two services): the service is picked, then its page shows its contacts. */
@RunWith(TaxophoneTestRunner.class)
public class TaxiCompanyTest {

    @Test
    public void companyPageShowsPhoneMailAndSite() {
        Activity main = AppDriver.chooseCity();
        // The logo click is settled before the drawer's about-company item is clicked.
        main.findViewById(R.id.taxi_company_logo_clickable).performClick();
        AppDriver.settle();
        main.findViewById(R.id.nav_item_about_company).performClick();
        AppDriver.wait(200);

        Activity services = AppDriver.next(main);
        assertTrue(String.valueOf(services), services instanceof SelectVtmActivity);
        // A row is tapped before the confirm button is clicked; in StartTest the same button stays
        // disabled until a row is chosen.
        AppDriver.tapItem(services.findViewById(R.id.select_city_recycler), 0);
        services.findViewById(R.id.select_city_button).performClick();
        AppDriver.settle();

        Activity page = AppDriver.next(services);
        assertTrue(String.valueOf(page), page instanceof TaxiCompanyActivity);
        View root = page.getWindow().getDecorView();
        // findText gives null when no view shows the text, so each check fails on its own missing
        // contact.
        assertNotNull(AppDriver.findText(root, "City Taxi"));
        assertNotNull(AppDriver.findText(root, "+79990000001"));
        assertNotNull(AppDriver.findText(root, "office@city-taxi.example"));
        assertNotNull(AppDriver.findText(root, "https://city-taxi.example"));
    }
}
