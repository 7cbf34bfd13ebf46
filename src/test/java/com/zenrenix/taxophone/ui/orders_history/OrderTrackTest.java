/*
 * Checks that, after one finished ride, the order's detail in the history draws the driven track
 * on the map. The ride's `order_track` is read from the server's record of the finished order.
 * After "Show on the map" is tapped, the helper `line` searches the window's view tree for the
 * map's first polyline. The test then compares the two point by point, in latitude and longitude,
 * each within 1e-6 degrees.
 */
package com.zenrenix.taxophone.ui.orders_history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

import java.util.List;

/** The track of a finished order, opened from its detail in the orders history: the line the crew drove, on the map. */
@RunWith(TaxophoneTestRunner.class)
public class OrderTrackTest {

    private static final String PHONE = "79001112256";

    @Test
    public void drawsTheTrackOnTheMap() throws InterruptedException {
        Activity history = HistorySteps.historyAfterRides(PHONE, 1);
        // Read before the detail is opened, so the expected points come from the server and not
        // from the screen.
        JsonArray track = HistorySteps.finished(PHONE, 0).getAsJsonArray("order_track");
        HistorySteps.openFirst(history);
        assertTrue(AppDriver.tapText(history, "Show on the map"));
        // The fixed wait gives the map screen time to build its overlays before the view tree is
        // searched.
        AppDriver.wait(1500);
        List<GeoPoint> line = line(history.getWindow().getDecorView());
        assertNotNull("a line on the map", line);
        // Sizes are compared first, so a track of 5 points against a line of 4 fails here instead
        // of throwing inside the loop.
        assertEquals(track.size(), line.size());
        for (int i = 0; i < track.size(); i++) {
            assertEquals(track.get(i).getAsJsonObject().get("lat").getAsDouble(), line.get(i).getLatitude(), 1e-6);
            assertEquals(track.get(i).getAsJsonObject().get("lon").getAsDouble(), line.get(i).getLongitude(), 1e-6);
        }
    }

    /** The points of the first line on the map shown under the view, or null. */
    private static List<GeoPoint> line(View view) {
        // A map view's own overlays are searched before its children, and only the first
        // `Polyline` in overlay order counts.
        if (view instanceof MapView) {
            for (Overlay overlay : ((MapView) view).getOverlays()) {
                if (overlay instanceof Polyline) {
                    return ((Polyline) overlay).getActualPoints();
                }
            }
        }
        // The `instanceof` test in the loop condition skips leaf views, so they fall through to
        // null; the first match found depth-first wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            List<GeoPoint> found = line(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
