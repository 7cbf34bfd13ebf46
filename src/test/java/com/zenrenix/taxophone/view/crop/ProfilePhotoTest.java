package com.zenrenix.taxophone.view.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.util.Base64;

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

/** A new profile photo: taken with the camera from the profile, cropped, and uploaded to the server. */
@RunWith(TaxophoneTestRunner.class)
public class ProfilePhotoTest {

    private static final String PHONE = "79003334455";

    @Test
    public void aPhotoTakenAndCroppedIsUploaded() {
        Activity main = AppDriver.signIn(PHONE);
        AppDriver.openDrawer(main);
        main.findViewById(R.id.menu_header_clickable).performClick();
        AppDriver.frames(main);
        Activity info = AppDriver.next(main);
        assertTrue(AppDriver.tapText(info, PHONE));
        Activity profile = AppDriver.next(info);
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
        picture.eraseColor(Color.BLUE);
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

        JsonObject client = AppDriver.server("client/clients", PHONE).getAsJsonObject().getAsJsonArray("clients").get(0).getAsJsonObject();
        String uploaded = AppDriver.server("client/photo?client_id=" + client.get("id").getAsInt(), PHONE)
                .getAsJsonObject().get("photo").getAsString();
        byte[] bytes = Base64.decode(uploaded, Base64.DEFAULT);
        assertTrue(BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth() > 0);
    }
}
