package com.zenrenix.taxophone.view.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.provider.push_provider.internal.service.ProfileImageWorkerService;
import com.zenrenix.taxophone.view.camera.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Two profile photos in turn: each taken with the camera from the profile, cropped and uploaded; the second is kept. */
@RunWith(TaxophoneTestRunner.class)
public class ProfilePhotoTest {

    private static final String PHONE = "79003334455";

    @Test
    public void theSecondPhotoTakenReplacesTheFirst() {
        Activity main = AppDriver.signIn(PHONE);
        AppDriver.openDrawer(main);
        main.findViewById(R.id.menu_header_clickable).performClick();
        AppDriver.frames(main);
        Activity info = AppDriver.next(main);
        assertTrue(AppDriver.tapText(info, PHONE));
        Activity profile = AppDriver.next(info);
        photo(profile, Color.BLUE);
        photo(profile, Color.RED);

        JsonObject client = AppDriver.server("client/clients", PHONE).getAsJsonObject().getAsJsonArray("clients").get(0).getAsJsonObject();
        String uploaded = AppDriver.server("client/photo?client_id=" + client.get("id").getAsInt(), PHONE)
                .getAsJsonObject().get("photo").getAsString();
        byte[] bytes = Base64.decode(uploaded, Base64.DEFAULT);
        // The server keeps the second (red) photo, and the profile shows it.
        assertRed(BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getPixel(0, 0));
        ImageView icon = profile.findViewById(R.id.auth_view_user_icon);
        assertRed(((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(10, 10));
    }

    private static void assertRed(int pixel) {
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.blue(pixel) < 50);
    }

    /** From the profile: the camera takes a picture of the colour, the crop keeps it, and the upload service runs. */
    private static void photo(Activity profile, int color) {
        profile.findViewById(R.id.auth_view_user_icon).performClick();
        AppDriver.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.take_photo).performClick();
        AppDriver.settle();

        // The platform's camera answers the capture request with a picture.
        Activity camera = AppDriver.next(profile);
        assertTrue(String.valueOf(camera), camera instanceof CameraActivity);
        Intent capture = Shadows.shadowOf(camera).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        Shadows.shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        AppDriver.settle();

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
        AppDriver.close(camera);
    }
}
