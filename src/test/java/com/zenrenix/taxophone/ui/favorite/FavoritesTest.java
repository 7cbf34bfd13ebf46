package com.zenrenix.taxophone.ui.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.ui.favorite.views.FavoriteAddressEditTextView;

/**
 * Favourite addresses from the drawer: a new client's empty list, two added through the search, one renamed, one
 * deleted; then the one left is taken as the departure on the main screen.
 */
@RunWith(TaxophoneTestRunner.class)
public class FavoritesTest {

    private static final String PHONE = "79001112244";

    private Activity favorites;

    @Test
    public void keepsFavouriteAddresses() {
        Activity main = AppDriver.signIn(PHONE);
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
            // the news the main screen opened on its own at the start
        }
        AppDriver.openDrawer(main);
        assertTrue(AppDriver.tapText(main, main.getString(R.string.menu_item_favorite_addresses)));
        AppDriver.wait(200);
        favorites = AppDriver.next(main);
        assertTrue(String.valueOf(favorites), favorites instanceof FavoriteActivity);
        assertShown(favorites.getString(R.string.favorite_addr_activity_empty_list_msg));

        add("Lermontova", "Lermontova, 20", "Home");
        add("Mira", "Mira, 5", "Work");
        assertShown("Home");
        assertShown("Work");
        assertEquals(2, saved().size());

        // Renamed: the row opens its form.
        assertTrue(AppDriver.tapText(favorites, "Work"));
        assertEquals("Work", text(R.id.favorite_input_name));
        setText(R.id.favorite_input_name, "Office");
        tapAction(R.string.favorite_addr_activity_save);
        assertShown("Office");
        assertNull(AppDriver.findText(root(), "Work"));

        // Deleted: the row's delete mark.
        View home = (View) AppDriver.findText(root(), "Home").getParent().getParent();
        ((ViewGroup) home).getChildAt(1).performClick();
        AppDriver.wait(1000);
        assertNull(AppDriver.findText(root(), "Home"));
        JsonArray saved = saved();
        assertEquals(1, saved.size());
        assertEquals("Office", saved.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("Mira, 5", saved.get(0).getAsJsonObject().get("title").getAsString());

        // Back on the main screen, the favourite is offered for the departure and taken.
        favorites.onBackPressed();
        AppDriver.close(favorites);
        AppDriver.wait(3000); // the main screen back settles (its map's place and address) before the client picks
        AppDriver.tap(main.findViewById(R.id.departure_address_container).findViewById(R.id.compound_simple_clickable));
        AppDriver.wait(1000);
        assertTrue(AppDriver.tapText(main, "Office"));
        AppDriver.wait(1000);
        TextView departure = main.findViewById(R.id.departure_address_container).findViewById(R.id.compound_simple_title);
        assertEquals("Mira, 5", departure.getText().toString());
    }

    /** Add: the search finds the address, the found row is taken, the name typed, the form saved. */
    private void add(String query, String found, String name) {
        tapAction(R.string.favorite_addr_activity_new_addr_add);
        setText(((FavoriteAddressEditTextView) favorites.findViewById(R.id.favorite_input)).getSearchEditText(), query);
        AppDriver.wait(1000);
        assertTrue(AppDriver.tapText(favorites, found));
        setText(R.id.favorite_input_name, name);
        tapAction(R.string.favorite_addr_activity_save);
    }

    private void tapAction(int label) {
        TextView action = favorites.findViewById(R.id.favorite_action_button);
        assertEquals(favorites.getString(label), action.getText().toString());
        action.performClick();
        AppDriver.wait(1000);
    }

    private void setText(int id, String text) {
        setText((TextView) favorites.findViewById(id), text);
    }

    private void setText(TextView field, String text) {
        field.requestFocus();
        field.setText(text);
        AppDriver.settle();
    }

    private String text(int id) {
        return ((TextView) favorites.findViewById(id)).getText().toString();
    }

    private View root() {
        return favorites.getWindow().getDecorView();
    }

    private void assertShown(String text) {
        assertNotNull(text, AppDriver.findText(root(), text));
    }

    private JsonArray saved() {
        return AppDriver.server("addresses", PHONE).getAsJsonObject().getAsJsonArray("saved");
    }
}
