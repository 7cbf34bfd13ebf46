package com.zenrenix.taxophone.view.activities;

import app.analytics.Analytics;
import app.auth.AuthManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import logging.ErrorLogger;

public abstract class FireBaseActivity extends GooglePayBaseActivity {

    /**
     * A successful task with getCurrentUser() still null is logged as an error. Otherwise analytics user data
     * is cleared when a phone is known, or the session is reset when not.
     */
    private static void handleAnonymousAuth(FirebaseAuth firebaseAuth, AuthManager authManager, Task<?> task) {
        if (task.isSuccessful()) {
            if (firebaseAuth.getCurrentUser() == null) {
                Exception error = new Exception("Anonymous user authorization error");
                ErrorLogger.getInstance().logException(error);
            } else if (authManager.hasPhone()){
                Analytics.getInstance().clearUserData();
            } else {
                Analytics.getInstance().resetSession();
            }
        } else {
            ErrorLogger.getInstance().logException(task.getException());
        }
    }

    protected void signInAnonymously(){
        AuthManager authManager = AuthManager.getInstance();
        FirebaseAuth firebaseAuth = authManager.getFirebaseAuth();

        // Skips sign-in when getCurrentUser() is already set, so repeated calls start no second request.
        if (firebaseAuth.getCurrentUser() != null) {
            return;
        }

        // The listener is scoped to this activity by the Play Services Task API.
        firebaseAuth.signInAnonymously()
                .addOnCompleteListener(this, task -> handleAnonymousAuth(firebaseAuth, authManager, task));
    }
}
