// Stand-in for Firebase Auth's FirebaseAuth (no registry serves firebase-auth): sign-in is not available here. No user is
// ever signed in, and every sign-in operation completes with a failure saying so.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return null;
    }

    public Task<AuthResult> signInAnonymously() {
        return Tasks.forException(notAvailable());
    }

    public Task<Void> sendSignInLinkToEmail(String email, ActionCodeSettings actionCodeSettings) {
        return Tasks.forException(notAvailable());
    }

    private static Exception notAvailable() {
        return new UnsupportedOperationException("Firebase Auth is not available");
    }
}
