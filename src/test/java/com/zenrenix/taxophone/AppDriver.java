package com.zenrenix.taxophone;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app as a user would: runs what is queued on the main thread, then opens the screen the last one started. */
public final class AppDriver {

    private AppDriver() {
    }

    /** Lets the app's background work answer (the stand-in server is local), then runs the main looper. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Starts the launcher (the manifest's MAIN activity) and settles. */
    public static Activity launch() {
        Activity activity = Robolectric.buildActivity(com.zenrenix.taxophone.view.activities.load.InitialActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Opens the screen that the given one started last (null when it started none), and settles. */
    @SuppressWarnings("unchecked")
    public static Activity next(Activity from) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
