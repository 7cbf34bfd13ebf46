// Stand-in for Firebase Auth's FirebaseUser (no registry serves firebase-auth): the signed-in user; the stand-in never has one.
package com.google.firebase.auth;

public abstract class FirebaseUser {
}
