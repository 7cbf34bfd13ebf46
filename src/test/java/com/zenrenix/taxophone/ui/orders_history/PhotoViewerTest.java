package com.zenrenix.taxophone.ui.orders_history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.ui.current_orders.MainScreenOrders;
import com.zenrenix.taxophone.ui.photo_viewer.PhotoViewerActivity;
import com.zenrenix.taxophone.view.activities.FollowSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * A finished order's feedback in the orders history, with its rating, comment and the two photos the client sent with it
 * (from another phone of the client: the finish screen's photo button is off here): each photo tapped opens in the photo
 * viewer under its name.
 */
@RunWith(TaxophoneTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewerTest {

    private static final String PHONE = "79001112258";

    @Test
    public void showsTheFeedbackAndOpensItsPhotos() throws Exception {
        Activity main = AppDriver.signIn(PHONE);
        MainScreenOrders.order(main);
        stubserver.Orders.stepEvery(1000);
        Thread.sleep(5500); // the order's five steps, now 1 s each at the stand-in server
        long id = HistorySteps.finished(PHONE, 0).get("order_id").getAsLong();
        FollowSteps.post("orders/feedback", PHONE, "{\"order_id\": " + id + ", \"rating\": 2, \"comment\": \"Dirty seats, smelly\"}");
        String photo = photo();
        for (int n = 1; n <= 2; n++) {
            FollowSteps.post("orders/photo", PHONE, "{\"order_id\": " + id + ", \"photo_order\": " + n + ", \"image\": \"" + photo + "\"}");
        }
        assertEquals(2, HistorySteps.finished(PHONE, 0).getAsJsonObject("feedback").getAsJsonArray("photos").size());

        Activity history = HistorySteps.openHistory(main);
        HistorySteps.openFirst(history);
        assertTrue(AppDriver.tapText(history, "Your feedback"));
        AppDriver.wait(1000);
        // The feedback as it was sent: its rating and comment, nothing left to add or send.
        assertEquals(2f, ((RatingBar) history.findViewById(R.id.finish_order_rating)).getRating(), 0f);
        assertNotNull(AppDriver.findText(history.getWindow().getDecorView(), "Dirty seats, smelly"));
        assertFalse(history.findViewById(R.id.order_statistics_add_photo).isShown());
        assertFalse(history.findViewById(R.id.finish_order_comment_send).isShown());
        RecyclerView photos = history.findViewById(R.id.order_statistics_selected_photos);
        assertTrue(photos.isShown());
        assertEquals(2, photos.getAdapter().getItemCount());
        for (int i = 0; i < 2; i++) {
            String name = id + "_" + (i + 1) + ".jpg";
            photos.scrollToPosition(i); // as the client swipes the photos' row
            assertEquals(name, HistorySteps.text(HistorySteps.row(photos, i), R.id.order_statistics_remove_photo_title));
            HistorySteps.row(photos, i).findViewById(R.id.order_statistics_remove_photo_title).performClick();
            Activity viewer = AppDriver.next(history);
            assertEquals(PhotoViewerActivity.class, viewer.getClass());
            AppDriver.wait(1000);
            assertNotNull(AppDriver.findText(viewer.getWindow().getDecorView(), name));
            // The viewer shows the orange landscape picture, fitted to the screen.
            ViewGroup content = viewer.findViewById(R.id.content_container);
            Bitmap shown = ((BitmapDrawable) ((ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getDrawable()).getBitmap();
            assertTrue(shown.getWidth() > shown.getHeight());
            assertEquals(Color.rgb(0xFF, 0x88, 0x00), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
            viewer.onBackPressed();
            AppDriver.close(viewer);
        }
    }

    /** The photo the client took: an orange picture 64 × 48, as the JPEG (base64) the app sends. */
    private static String photo() throws java.io.IOException {
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = picture.getGraphics();
        graphics.setColor(new java.awt.Color(0xFF8800));
        graphics.fillRect(0, 0, 64, 48);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(picture, "jpg", out);
        return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
