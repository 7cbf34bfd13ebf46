package com.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Closes the app: started with FLAG_ACTIVITY_CLEAR_TOP over the app's screens, it ends its own
 * task without showing anything.
 */
public class ExitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
    }
}
