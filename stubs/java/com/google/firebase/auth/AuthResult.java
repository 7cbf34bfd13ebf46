// Stand-in for Firebase Auth's AuthResult (no registry serves firebase-auth): the result of a sign-in, never produced here.
package com.google.firebase.auth;

public interface AuthResult {
}
