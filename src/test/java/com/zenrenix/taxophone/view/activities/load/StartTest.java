/*
 * Drives the first launch from the city list through the service list and a loading screen to the
 * main screen. It then launches again and expects the main screen at once. The second launch
 * relies on the city and service kept by the first, so the two halves cannot be split or
 * reordered.
 */
package com.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.SelectCityActivity;
import com.zenrenix.taxophone.view.activities.SelectVtmActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The first start: the launcher offers the server's cities, then the taxi services of the chosen
 * city, and opens the main screen; the next start opens the main screen at once.
 */
@RunWith(TaxophoneTestRunner.class)
public class StartTest {

    @Test
    public void firstStartChoosesCityAndServiceThenOpensMainScreen() {
        Activity city = AppDriver.next(AppDriver.launch());
        assertTrue(city instanceof SelectCityActivity);
        RecyclerView cities = city.findViewById(R.id.select_city_recycler);
        // The list is filled from the server, which answers two cities here.
        assertEquals(2, cities.getAdapter().getItemCount());

        // After the tap, a 300 wait lets the next screen start before AppDriver.next takes it.
        AppDriver.tapItem(cities, 0);
        AppDriver.wait(300);
        Activity service = AppDriver.next(city);
        assertTrue(service instanceof SelectVtmActivity);
        RecyclerView services = service.findViewById(R.id.select_city_recycler);
        assertEquals(2, services.getAdapter().getItemCount());
        TextView select = service.findViewById(R.id.select_city_button);
        // The confirm button starts disabled and is enabled by tapping a service row, so it is
        // clicked only after the row.
        assertFalse(select.isEnabled());

        AppDriver.tapItem(services, 0);
        assertTrue(select.isEnabled());
        select.performClick();
        AppDriver.settle();
        Activity loading = AppDriver.next(service);
        assertTrue(loading instanceof InitialActivity);
        Activity main = AppDriver.next(loading);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        TextView company = main.findViewById(R.id.nav_item_about_company_name);
        // The drawer's company name shows that the picked service reached the main screen.
        assertEquals("City Taxi", company.getText().toString());

        // The next start: the kept city and service open the main screen.
        Activity again = AppDriver.next(AppDriver.launch());
        assertTrue(String.valueOf(again), again instanceof MainActivity);
    }
}
