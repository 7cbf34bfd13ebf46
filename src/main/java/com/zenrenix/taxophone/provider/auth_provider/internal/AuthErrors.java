/*
 * Keeps the sign-in progress in a private SharedPreferences store named "auth_state" and declares
 * the exceptions that sign-in failures are thrown as. The store is reached through prefs(), which
 * AuthRequestsHelper in the same package also uses to write the last phone and e-mail, the sent
 * and verified times and the code-requested flag; this class reads them back and sets the
 * signed-in and phone-checked flags. Writes go through apply(), which updates the in-memory values
 * at once and saves them to disk later, so a read right after a write already sees the new value.
 * Most exceptions extend AuthError and carry the server's code; UnauthorizedException and
 * AlreadyAuthorizedException are plain RuntimeExceptions with no code.
 */
package com.zenrenix.taxophone.provider.auth_provider.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrenix.taxophone.TaxophoneApplication;

import io.reactivex.rxjava3.core.Single;

/**
 * The sign-in errors the server's codes map to, and the sign-in progress kept between screens (the
 * last phone and e-mail used, when a code was sent and verified, whether the user signed in).
 */
public class AuthErrors {

    /**
     * File name of the preferences store; every key below lives in it.
     */
    private static final String PREFS = "auth_state";
    /**
     * These keys are package-private because AuthRequestsHelper writes them directly.
     */
    static final String LAST_PHONE = "last_phone";
    static final String LAST_EMAIL = "last_email";
    static final String LAST_SENT_TIME = "last_sent_time";
    static final String LAST_VERIFIED_TIME = "last_verified_time";
    static final String CODE_REQUESTED = "code_requested";
    private static final String SIGNED_IN = "signed_in";
    private static final String PHONE_CHECKED = "phone_checked";

    /**
     * The store is fetched again on each call, so the application instance must already exist
     * before any method here runs.
     */
    static SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void markSignedIn() {
        prefs().edit().putBoolean(SIGNED_IN, true).apply();
    }

    public void markPhoneChecked() {
        prefs().edit().putBoolean(PHONE_CHECKED, true).apply();
    }

    public String getLastEmail() {
        return prefs().getString(LAST_EMAIL, null);
    }

    public String getLastPhone() {
        return prefs().getString(LAST_PHONE, null);
    }

    public void clearLastPhone() {
        prefs().edit().remove(LAST_PHONE).apply();
    }

    /** When the last sign-in code was sent (ms), or null. */
    public Long getLastSentTime() {
        SharedPreferences prefs = prefs();
        // The contains check is needed because getLong's default of 0 could not tell a missing
        // time apart from a stored one.
        return prefs.contains(LAST_SENT_TIME) ? prefs.getLong(LAST_SENT_TIME, 0L) : null;
    }

    public Long getLastVerifiedTime() {
        SharedPreferences prefs = prefs();
        return prefs.contains(LAST_VERIFIED_TIME) ? prefs.getLong(LAST_VERIFIED_TIME, 0L) : null;
    }

    /**
     * Tests only whether a sent time was ever stored; AuthRequestsHelper.signUp stores one only
     * when the server answers 0.
     */
    public boolean isSmsSent() {
        return prefs().contains(LAST_SENT_TIME);
    }

    public boolean isCodeRequested() {
        return prefs().getBoolean(CODE_REQUESTED, false);
    }

    /** True once the user signed in on this device. */
    public Single<Boolean> checkAuthorized() {
        // fromCallable defers the read until subscription, so the flag is read when the Single is
        // subscribed to; it is false when the flag was never stored.
        return Single.fromCallable(() -> prefs().getBoolean(SIGNED_IN, false));
    }

    // ---- errors ----

    /** A sign-in error; code is the server's. */
    public static class AuthError extends RuntimeException {
        private final int code;

        /**
         * Gives code 0, which processResult treats as success, so this error never comes from a
         * server code.
         */
        public AuthError() {
            this(0);
        }

        public AuthError(int code) {
            // The message carries the code, e.g. "auth error 120" for a blocked client.
            super("auth error " + code);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /** A request needs a signed-in client and there is none (or the server no longer knows it). */
    public static class UnauthorizedException extends RuntimeException {
        /**
         * Not a subclass of AuthError, so a handler that catches only AuthError misses it;
         * processResult throws it for code 187.
         */
        public UnauthorizedException() {
            super("unauthorized");
        }
    }

    /**
     * Also a plain RuntimeException without a code.
     */
    public static class AlreadyAuthorizedException extends RuntimeException {
        public AlreadyAuthorizedException() {
            super("already authorized");
        }
    }

    public static class NotFoundException extends AuthError {
        public NotFoundException(int code) {
            super(code);
        }
    }

    public static class AuthStartException extends AuthError {
        public AuthStartException(int code) {
            super(code);
        }
    }

    public static class AuthResetStartException extends AuthError {
        public AuthResetStartException(int code) {
            super(code);
        }
    }

    public static class AuthUnauthorizedException extends AuthError {
        public AuthUnauthorizedException(int code) {
            super(code);
        }
    }

    public static class AuthBlockedException extends AuthError {
        public AuthBlockedException(int code) {
            super(code);
        }
    }

    public static class AuthNotFoundException extends AuthError {
        public AuthNotFoundException(int code) {
            super(code);
        }
    }

    public static class AuthNoPermissionException extends AuthError {
        public AuthNoPermissionException(int code) {
            super(code);
        }
    }

    public static class AuthResetForbiddenException extends AuthError {
        public AuthResetForbiddenException(int code) {
            super(code);
        }
    }

    public static class AuthActiveOrderException extends AuthError {
        public AuthActiveOrderException(int code) {
            super(code);
        }
    }

    public static class AuthEndError101Exception extends AuthError {
        public AuthEndError101Exception(int code) {
            super(code);
        }
    }

    public static class AuthEndError102Exception extends AuthError {
        public AuthEndError102Exception(int code) {
            super(code);
        }
    }

    public static class AuthResetPhoneNotExistsException extends AuthError {
        public AuthResetPhoneNotExistsException(int code) {
            super(code);
        }
    }

    public static class AuthResetMailNotExistsException extends AuthError {
        public AuthResetMailNotExistsException(int code) {
            super(code);
        }
    }

    public static class AuthCodeExpiredException extends AuthError {
        public AuthCodeExpiredException(int code) {
            super(code);
        }
    }

    public static class AuthIncorrectLoginException extends AuthError {
        public AuthIncorrectLoginException(int code) {
            super(code);
        }
    }

    public static class AuthError5Exception extends AuthError {
        public AuthError5Exception(int code) {
            super(code);
        }
    }
}
