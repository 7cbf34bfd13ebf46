/*
 * Sends each sign-in step through ApiClient.authRequest under a step name such as "check",
 * "sign_up" or "login", with a JSON body and the current phone taken from AuthManager. Each answer
 * is a JSON object with an integer "code" and an optional "data" object: code() reads the code and
 * maps any missing or failed response to -1000, and data() returns the data only when the code is
 * 0. checkAuth, signUp, login and socialSignIn hand the raw code back to the caller, verifyPhone
 * runs processResult itself, and checkPhone, checkAuthStatus, loadAgreements and sendAgreements
 * throw an IOException (or UncheckedIOException) whose message is the code. signUp and verifyPhone
 * record progress in AuthErrors.prefs(), and remember stores the last phone and e-mail for signUp,
 * login, verifyPhone and socialSignIn.
 */
package com.zenrenix.taxophone.provider.auth_provider.internal;

import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.auth_provider.models.UserAgreement;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import api.ApiClient;
import app.auth.AuthManager;
import retrofit2.Response;

/**
 * The sign-in requests. Each answers the server's code (0 = done); processResult turns a code into
 * the AuthErrors exception the screens show. The progress (phone, e-mail, code sent, verified) is
 * kept in AuthErrors' store.
 */
public class AuthRequestsHelper {

    /**
     * One Gson instance for parsing and building the agreements.
     */
    private final Gson gson = new Gson();

    /** Throws the error the server's code stands for; code 0 passes. */
    public void processResult(int code) {
        // Example: code 120 throws AuthBlockedException, and the -1000 that code() gives for a
        // failed response lands in default as a plain AuthError(-1000).
        switch (code) {
            case 0:
                return;
            case 5:
                throw new AuthErrors.AuthError5Exception(code);
            case 100:
                throw new AuthErrors.AuthStartException(code);
            case 101:
                throw new AuthErrors.AuthEndError101Exception(code);
            case 102:
                throw new AuthErrors.AuthEndError102Exception(code);
            case 103:
                throw new AuthErrors.AuthCodeExpiredException(code);
            case 104:
                throw new AuthErrors.AuthIncorrectLoginException(code);
            case 110:
                throw new AuthErrors.AuthResetStartException(code);
            case 111:
                throw new AuthErrors.AuthResetForbiddenException(code);
            case 112:
                throw new AuthErrors.AuthResetPhoneNotExistsException(code);
            case 113:
                throw new AuthErrors.AuthResetMailNotExistsException(code);
            case 120:
                throw new AuthErrors.AuthBlockedException(code);
            case 121:
                throw new AuthErrors.AuthNotFoundException(code);
            case 122:
                throw new AuthErrors.AuthNoPermissionException(code);
            case 123:
                throw new AuthErrors.AuthActiveOrderException(code);
            case 124:
                throw new AuthErrors.AuthUnauthorizedException(code);
            case 170:
                throw new AuthErrors.NotFoundException(code);
            case 187:
                // The one code that maps to an exception without the code and outside the
                // AuthError hierarchy.
                throw new AuthErrors.UnauthorizedException();
            default:
                throw new AuthErrors.AuthError(code);
        }
    }

    /** Runs a sign-in step (for the signed-in client, if any); a failed connection is rethrown unchecked, as the callers expect. */
    private static Response<JsonObject> call(String step, JsonObject body) {
        try {
            // The phone sent with the request is AuthManager's, not the phone in the step's body.
            return ApiClient.getInstance().authRequest(AuthManager.getInstance().getPhone(), step, body);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Wraps data()'s checked IOException so that checkPhone and verifyPhone can fail without
     * declaring it.
     */
    private static JsonObject dataOrThrow(Response<JsonObject> response) {
        try {
            return data(response);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static int code(Response<JsonObject> response) {
        // The checks run in this order so body() is read only after the response exists and
        // succeeded; an HTTP error or a body with no "code" gives -1000.
        if (response == null || !response.isSuccessful() || response.body() == null || !response.body().has("code")) {
            return -1000;
        }
        return response.body().get("code").getAsInt();
    }

    private static JsonObject data(Response<JsonObject> response) throws IOException {
        int code = code(response);
        if (code != 0) {
            // The exception's message is the code, e.g. "124".
            throw new IOException(String.valueOf(code));
        }
        JsonElement data = response.body().get("data");
        // A missing or non-object "data" becomes an empty object, so the callers' has() checks
        // fall back to false, the phone as login, or an empty list.
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }

    private static void remember(String phone, String email) {
        android.content.SharedPreferences.Editor editor = AuthErrors.prefs().edit();
        // A null phone or an empty e-mail leaves the stored value as it was.
        if (phone != null) {
            editor.putString(AuthErrors.LAST_PHONE, phone);
        }
        if (email != null && !email.isEmpty()) {
            editor.putString(AuthErrors.LAST_EMAIL, email);
        }
        // Both values are saved in one apply.
        editor.apply();
    }

    /** Asks whether the phone may sign in (0: it may). */
    public Integer checkAuth(String phone) {
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        // The raw code is returned without processResult; 0 means the phone may sign in.
        return code(call("check", body));
    }

    /** Asks the server to send the phone a sign-in code (the client is made on its first request). */
    public Integer signUp(String phone, String name, String deviceId, String pushToken, Boolean isActive, String agreements) {
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        body.addProperty("name", name);
        body.addProperty("device_id", deviceId);
        body.addProperty("push_token", pushToken);
        body.addProperty("is_active", isActive);
        body.addProperty("agreements", agreements);
        // The phone is stored before the request, so it is kept even when the request fails.
        remember(phone, null);
        int code = code(call("sign_up", body));
        // Only a successful send stores the time, which makes AuthErrors.isSmsSent true, and marks
        // the code as requested.
        if (code == 0) {
            AuthErrors.prefs().edit()
                    .putLong(AuthErrors.LAST_SENT_TIME, System.currentTimeMillis())
                    .putBoolean(AuthErrors.CODE_REQUESTED, true)
                    .apply();
        }
        return code;
    }

    /** Signs in with the code sent to the phone, or with a login and password. */
    public Integer login(String phone, String name, String login, String password, String code, String deviceId,
                         Boolean codeSent, String agreements) {
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        body.addProperty("name", name);
        body.addProperty("login", login);
        body.addProperty("password", password);
        body.addProperty("code", code);
        body.addProperty("device_id", deviceId);
        body.addProperty("code_sent", codeSent);
        body.addProperty("agreements", agreements);
        // As in signUp, the phone is remembered before the answer is known.
        remember(phone, null);
        return code(call("login", body));
    }

    /** Checks the code sent to the phone; answers the login and password the session uses. */
    public Pair<String, String> verifyPhone(String phone, String email, String code) {
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        body.addProperty("email", email);
        body.addProperty("code", code);
        Response<JsonObject> response = call("verify_phone", body);
        // Any non-zero code throws here, so dataOrThrow below is reached only with code 0.
        processResult(code(response));
        JsonObject data = dataOrThrow(response);
        // Verification stores its time and clears the code-requested flag that signUp set.
        AuthErrors.prefs().edit()
                .putLong(AuthErrors.LAST_VERIFIED_TIME, System.currentTimeMillis())
                .putBoolean(AuthErrors.CODE_REQUESTED, false)
                .apply();
        remember(phone, email);
        // Without a "login" in the data the phone serves as login; without a "password" the
        // password is null.
        String login = data.has("login") ? data.get("login").getAsString() : phone;
        String pass = data.has("password") ? data.get("password").getAsString() : null;
        return new Pair<>(login, pass);
    }

    public Integer socialSignIn(String phone, String token, String email, String providerPhone, String validFlag) {
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        body.addProperty("token", token);
        body.addProperty("email", email);
        body.addProperty("provider_phone", providerPhone);
        body.addProperty("valid_flag", validFlag);
        // The e-mail is stored only when it is non-empty.
        remember(phone, email);
        return code(call("social", body));
    }

    /** True when the phone is known to the server. */
    public Boolean checkPhone(String phone) {
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        JsonObject data = dataOrThrow(call("check_phone", body));
        // A missing "exists" counts as unknown to the server.
        return data.has("exists") && data.get("exists").getAsBoolean();
    }

    /** True when the server ended the session (the local one is then cleared). */
    public Boolean checkAuthStatus() throws IOException {
        // Unlike checkPhone, a non-zero code comes out as the declared IOException.
        JsonObject data = data(call("status", new JsonObject()));
        return data.has("signed_out") && data.get("signed_out").getAsBoolean();
    }

    /** The agreements the user has to accept. */
    public List<UserAgreement> loadAgreements() throws IOException {
        JsonObject data = data(call("agreements", new JsonObject()));
        List<UserAgreement> agreements = new ArrayList<>();
        // A missing or non-array "agreements" gives an empty list; each element is parsed into a
        // UserAgreement.
        if (data.has("agreements") && data.get("agreements").isJsonArray()) {
            for (JsonElement element : data.getAsJsonArray("agreements")) {
                agreements.add(gson.fromJson(element, UserAgreement.class));
            }
        }
        return agreements;
    }

    /**
     * Builds {"agreements": [...]}; with a raw List, Gson serializes each element by its runtime
     * type.
     */
    public JsonObject buildAgreementsJson(List agreements) {
        JsonObject body = new JsonObject();
        body.add("agreements", gson.toJsonTree(agreements));
        return body;
    }

    /**
     * The same body as buildAgreementsJson, as a JSON string.
     */
    public String encodeAgreements(List agreements) {
        return gson.toJson(buildAgreementsJson(agreements));
    }

    /** Sends the accepted agreements. */
    public Boolean sendAgreements(JsonObject agreements) throws IOException {
        // The answer's data is ignored; only the code counts, so the method returns TRUE or
        // throws.
        data(call("accept_agreements", agreements));
        return Boolean.TRUE;
    }
}
