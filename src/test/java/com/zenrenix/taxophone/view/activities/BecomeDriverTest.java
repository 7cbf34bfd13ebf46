package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

/**
 * The operator offers its clients to become its drivers (Clients.offerBecomeDriver), which a start of a signed-in client
 * loads with its promotions: offered with an empty link, the drawer has no "Become a driver"; with its page, the drawer's
 * item opens the panel titled "Become a driver" on the operator's page; Back closes it to the main screen with its
 * address boxes, and two more Backs leave the app.
 */
@RunWith(TaxophoneTestRunner.class)
public class BecomeDriverTest {

    @Test
    public void theDrawersBecomeADriverOpensTheOperatorsPage() {
        stubserver.Clients.offerBecomeDriver("");
        Activity main = ExitTest.laterStart("79001117501");
        AppDriver.openDrawer(main);
        assertFalse(main.findViewById(R.id.nav_item_become_driver).isShown());
        main.onBackPressed(); // the drawer closes

        stubserver.Clients.offerBecomeDriver("docs/drivers.html");
        Activity start = AppDriver.launch();
        AppDriver.tapText(start, "Not now");
        main = AppDriver.next(start);
        AppDriver.wait(3000);
        AppDriver.leavePreScreen(main);
        AppDriver.openDrawer(main);
        View item = main.findViewById(R.id.nav_item_become_driver);
        assertTrue(item.isShown());
        item.performClick();
        AppDriver.wait(500);
        AppDriver.frames(main);
        WebView page = main.findViewById(R.id.web_view);
        TextView title = ((View) page.getParent()).findViewById(R.id.top_bar_title_text_view);
        assertTrue(title.isShown());
        assertEquals("Become a driver", title.getText().toString());
        assertTrue(page.isShown());
        assertEquals(stubserver.StubServer.baseUrl() + "docs/drivers.html", Shadows.shadowOf(page).getLastLoadedUrl());

        main.onBackPressed();
        AppDriver.frames(main);
        assertFalse(title.isShown());
        assertTrue(main.findViewById(R.id.departure_address_container).isShown());
        assertTrue(main.findViewById(R.id.arrival_address_container).isShown());
        ExitTest.leave(main);
    }
}
