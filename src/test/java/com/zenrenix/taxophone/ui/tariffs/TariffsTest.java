package com.zenrenix.taxophone.ui.tariffs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

/** Tariffs from the drawer: the page of the chosen service's tariffs, as its server gives them. */
@RunWith(TaxophoneTestRunner.class)
public class TariffsTest {

    @Test
    public void tariffsShowTheServicesTariffs() {
        Activity main = AppDriver.chooseCity();
        main.findViewById(R.id.taxi_company_logo_clickable).performClick();
        AppDriver.settle();
        main.findViewById(R.id.nav_item_tariffs).performClick();
        AppDriver.wait(200);

        Activity tariffs = AppDriver.next(main);
        assertTrue(String.valueOf(tariffs), tariffs instanceof TariffsActivity);
        WebView page = find(tariffs.getWindow().getDecorView());
        String html = Shadows.shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<b>Economy</b> base: 100 per km: 18"));
        assertTrue(html, html.contains("<b>Special transport</b> per hour: 1500"));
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
