package com.zenrenix.taxophone.ui.orders_history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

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
 * A finished order's feedback in the orders history, with the photo the client sent with it (from another phone of the
 * client: the finish screen's photo button is off here): the photo tapped opens in the photo viewer.
 */
@RunWith(TaxophoneTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewerTest {

    private static final String PHONE = "79001112258";

    @Test
    public void opensTheFeedbackPhoto() throws Exception {
        Activity main = AppDriver.signIn(PHONE);
        MainScreenOrders.order(main);
        Thread.sleep(30500); // each of the order's five steps holds 6 s at the stand-in server
        long id = HistorySteps.finished(PHONE, 0).get("order_id").getAsLong();
        String photo = photo();
        FollowSteps.post("orders/feedback", PHONE, "{\"order_id\": " + id + ", \"rating\": 2, \"comment\": \"Dirty seats\"}");
        FollowSteps.post("orders/photo", PHONE, "{\"order_id\": " + id + ", \"photo_order\": 1, \"image\": \"" + photo + "\"}");
        assertEquals("data:image/jpeg;base64," + photo,
                HistorySteps.finished(PHONE, 0).getAsJsonObject("feedback").getAsJsonArray("photos").get(0).getAsString());

        Activity history = HistorySteps.openHistory(main);
        HistorySteps.openFirst(history);
        assertTrue(AppDriver.tapText(history, "Your feedback"));
        AppDriver.wait(1000);
        RecyclerView photos = history.findViewById(R.id.order_statistics_selected_photos);
        assertTrue(photos.isShown());
        assertEquals(1, photos.getAdapter().getItemCount());
        HistorySteps.row(photos, 0).findViewById(R.id.order_statistics_remove_photo_title).performClick();
        Activity viewer = AppDriver.next(history);
        assertEquals(PhotoViewerActivity.class, viewer.getClass());
        AppDriver.wait(1000);
        // The viewer shows the orange landscape picture, fitted to the screen.
        ViewGroup content = viewer.findViewById(R.id.content_container);
        Bitmap shown = ((BitmapDrawable) ((ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getDrawable()).getBitmap();
        assertTrue(shown.getWidth() > shown.getHeight());
        assertEquals(Color.rgb(0xFF, 0x88, 0x00), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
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
