/*
 * Opens the news from the drawer and finds the item titled Night rides. The server first reports
 * the first news item as unread. Tapping the item's clickable part expands its text into a
 * WebView. The shown HTML must contain the body the server holds, and the server must then mark
 * that item read.
 */
package com.zenrenix.taxophone.ui.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

/** The news from the drawer: a tap opens an item's text, and the server learns it was read. */
@RunWith(TaxophoneTestRunner.class)
public class NewsTest {

    private static final String PHONE = "79007778899";

    @Test
    public void aNewsItemIsOpened() {
        Activity main = AppDriver.signIn(PHONE);
        AppDriver.openDrawer(main);
        main.findViewById(R.id.news_container).performClick();
        AppDriver.wait(300);
        Activity news = AppDriver.next(main);
        View item = (View) AppDriver.findText(news.getWindow().getDecorView(), "Night rides").getParent();
        // This is checked before the tap, so the later true can only come from opening the item.
        assertFalse(first(PHONE).get("was_read").getAsBoolean());

        item.findViewById(R.id.news_item_clickable_0).performClick();
        // Running the screen's pending frames lets the expanded item be laid out before it is
        // looked up.
        AppDriver.frames(news);

        // The row is found again from its title after the tap instead of reusing the earlier view.
        item = (View) AppDriver.findText(news.getWindow().getDecorView(), "Night rides").getParent();
        WebView text = item.findViewById(R.id.web_view);
        assertEquals(View.VISIBLE, text.getVisibility());
        // The Robolectric shadow keeps the arguments of the last loadDataWithBaseURL call; its
        // data is the HTML the item rendered.
        String shown = Shadows.shadowOf(text).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains(first(PHONE).get("body").getAsString()));
        assertTrue(first(PHONE).get("was_read").getAsBoolean());
    }

    private static JsonObject first(String phone) {
        // Each call fetches the list for Omsk afresh as the client, so was_read reflects the
        // server's state at that moment.
        return AppDriver.server("news?city=Omsk", phone).getAsJsonObject().getAsJsonArray("news").get(0).getAsJsonObject();
    }
}
