package com.zenrenix.taxophone.view.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.provider.push_provider.internal.service.ProfileImageWorkerService;
import com.zenrenix.taxophone.view.camera.CameraActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * Profile photos in turn: one taken with the camera, a cancelled camera (no message), two picked from the gallery; each
 * is cropped, uploaded, kept at the server and shown.
 */
@RunWith(TaxophoneTestRunner.class)
public class ProfilePhotoTest {

    private static final String PHONE = "79003334455";

    @Test
    public void eachPhotoTakenOrPickedIsKeptAndShown() throws Exception {
        Activity main = AppDriver.signIn(PHONE);
        AppDriver.openDrawer(main);
        main.findViewById(R.id.menu_header_clickable).performClick();
        AppDriver.frames(main);
        Activity info = AppDriver.next(main);
        assertTrue(AppDriver.tapText(info, PHONE));
        Activity profile = AppDriver.next(info);
        photo(profile, Color.BLUE, false, Activity.RESULT_OK);
        assertShown(profile, Color.BLUE);

        // A cancelled camera saves nothing and says nothing.
        Activity camera = photo(profile, Color.BLACK, false, Activity.RESULT_CANCELED);
        assertTrue(camera.isFinishing());
        assertNull(AppDriver.findText(profile.getWindow().getDecorView(), profile.getString(R.string.image_picker_saving_error)));
        assertShown(profile, Color.BLUE);

        photo(profile, Color.GREEN, true, Activity.RESULT_OK);
        assertShown(profile, Color.GREEN);
        photo(profile, Color.RED, true, Activity.RESULT_OK);
        assertShown(profile, Color.RED);
    }

    /** The server keeps the photo of the colour, and the profile shows it. */
    private static void assertShown(Activity profile, int color) {
        JsonObject client = AppDriver.server("client/clients", PHONE).getAsJsonObject().getAsJsonArray("clients").get(0).getAsJsonObject();
        String uploaded = AppDriver.server("client/photo?client_id=" + client.get("id").getAsInt(), PHONE)
                .getAsJsonObject().get("photo").getAsString();
        byte[] bytes = Base64.decode(uploaded, Base64.DEFAULT);
        assertColor(color, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getPixel(0, 0));
        ImageView icon = profile.findViewById(R.id.auth_view_user_icon);
        assertColor(color, ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(10, 10));
    }

    private static void assertColor(int color, int pixel) {
        String seen = Integer.toHexString(pixel);
        assertTrue(seen, Math.abs(Color.red(pixel) - Color.red(color)) < 50 && Math.abs(Color.green(pixel) - Color.green(color)) < 50
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 50);
    }

    /** Taps the photo sheet's row labelled so. */
    private static void tapSheet(String label) {
        AppDriver.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label).performClick();
        AppDriver.settle();
    }

    /**
     * From the profile's photo sheet: the gallery answers a picture of the colour (or the camera takes one, answering
     * the result given), the crop keeps it, and the upload service runs. Answers the camera's screen (null: the gallery).
     */
    private static Activity photo(Activity profile, int color, boolean gallery, int result) throws Exception {
        profile.findViewById(R.id.auth_view_user_icon).performClick();
        AppDriver.settle();
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        Activity camera = null;
        if (gallery) {
            tapSheet(profile.getString(R.string.user_photo_select_dialog_gallery));
            // The platform's gallery answers the pick with a JPEG file of its own.
            Intent pick = Shadows.shadowOf(profile).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
            File file = new File(profile.getExternalCacheDir(), "gallery-" + Integer.toHexString(color) + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            Shadows.shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } else {
            tapSheet(profile.getString(R.string.user_photo_select_dialog_camera));
            // The platform's camera answers the capture request with a picture.
            camera = AppDriver.next(profile);
            assertTrue(String.valueOf(camera), camera instanceof CameraActivity);
            Intent capture = Shadows.shadowOf(camera).getNextStartedActivity();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
            Shadows.shadowOf(camera).receiveResult(capture, result, new Intent().putExtra("data", picture));
        }
        AppDriver.settle();
        if (result != Activity.RESULT_OK) {
            AppDriver.close(camera);
            return camera;
        }

        Activity crop = AppDriver.next(profile);
        assertTrue(String.valueOf(crop), crop instanceof CropImageActivity);
        assertTrue(AppDriver.tapText(crop, crop.getString(R.string.app_ok)));
        assertTrue(crop.isFinishing());

        // The system runs the upload service the app started with the new photo.
        for (Intent service; (service = Shadows.shadowOf(crop.getApplication()).getNextStartedService()) != null; ) {
            if (service.getComponent().getClassName().equals(ProfileImageWorkerService.class.getName())) {
                Robolectric.buildService(ProfileImageWorkerService.class, service).create().startCommand(0, 1);
            }
        }
        AppDriver.settle();
        AppDriver.close(crop);
        if (camera != null) {
            AppDriver.close(camera);
        }
        return camera;
    }
}
