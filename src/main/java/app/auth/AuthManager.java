/*
 * Acts as one shared entry point for sign-in. Phone checks, sign-up, login, social sign-in, phone
 * verification, agreement loading and sending, and an auth-status check become lazy RxJava
 * Singles. Each Single calls AuthRequestsHelper and records the outcome in the manager's own
 * fields and in AuthErrors, SessionStorage or AuthPreferences. Most other methods pass straight
 * through to those stores, to UserSession, to the AuthProviderKeys phone codec, or to the location
 * and rating singletons. Many UserSession calls are skipped when ServiceHub has no current
 * instance. Shared state lives on the one manager that instance() returns, and a true auth-status
 * answer discards it so the next caller gets a fresh one.
 */
package app.auth;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthProviderKeys;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthRequestsHelper;
import com.zenrenix.taxophone.provider.auth_provider.internal.data_provider.AuthHelper;
import com.zenrenix.taxophone.provider.auth_provider.models.PhoneParams;
import com.zenrenix.taxophone.provider.auth_provider.models.UserAgreement;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.ui.auth.models.AuthParams;
import com.zenrenix.taxophone.utils.CollectionUtils;

import app.auth2.AuthStep;
import app.client.ClientInfoRepository;

import db.AuthPreferences;
import db.SessionStorage;
import db.UserSession;

import logging.ErrorLogger;

import errors.ProviderError;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import app.firebase.ServiceHub;

import profile.ProfileResponse;

import rating.AppRatingManager;

import location.LocationProvider;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * Every field lives on the single instance, so dropping it through resetInstance also drops the
 * cached agreements, auth params, auth step, chosen country code and completion subject for the
 * next caller.
 */
public class AuthManager {

    private boolean ready;

    /**
     * Holds screen-scoped subscriptions. closeScreen calls CompositeDisposable.clear, which
     * disposes what is held but leaves the container open for new additions, unlike dispose.
     */
    private final CompositeDisposable screen =
            new CompositeDisposable();

    private AuthManager() {
    }

    /**
     * Compared with SessionStorage's saved version in needsPhoneCheck and written there by
     * saveStoredCode.
     */
    private int getCurrentVersion() {
        return AuthPreferences.getCurrentVersion();
    }

    /**
     * Double-checked locking. The unlocked read serves the common case, and the second read under
     * the class lock stops two threads from both building a manager. The volatile field makes the
     * finished object visible to other threads, and the local copy means the fast path reads that
     * field only once.
     */
    public static AuthManager instance() {
        AuthManager current = singleton;
        if (current == null) {
            synchronized (AuthManager.class) {
                current = singleton;
                if (current == null) {
                    current = new AuthManager();
                    singleton = current;
                }
            }
        }
        return current;
    }

    /** The name most callers use for instance(). */
    public static AuthManager getInstance() {
        return instance();
    }

    // A provider error code marks the manager as blocked and aborts the chain.
    private SingleSource checkAuthResult(Integer value) throws ProviderError {
        // Inside startAuth's flatMap the throw becomes the Single's error, so subscribers get
        // ProviderError after blocked is already true. Otherwise zero maps to true and any other
        // non-error code maps to false.
        boolean isExpired = ProviderError.isErrorCode(value);
        if (isExpired) {
            setBlocked(true);
            throw new ProviderError();
        } else {
            return Single.just(value == 0);
        }
    }

    /**
     * startAuth passes SessionStorage's stored token here, and it is put through formatPhone
     * before checkAuth sees it.
     */
    private Integer requestAuth(String phone) {
        return requestsHelper.checkAuth(formatPhone(phone));
    }

    /**
     * Only a true answer clears the token, profile, user data, credentials and session data, in
     * that order, and then drops the singleton. The flag is passed on unchanged, and whoever still
     * holds this instance can keep using it.
     */
    private Boolean handleSignOut(Boolean isOperationAllowed) {
        if (isOperationAllowed) {
            SessionStorage.clearAuthToken();
            SessionStorage.clearProfileData();
            SessionStorage.clearUserData();
            SessionStorage.clearCredentials();
            SessionStorage.clearSessionData();
            resetInstance();
        }
        return isOperationAllowed;
    }

    private Integer requestSignUp(String phone, String name, String surname, String email, Boolean isActive, String token) {
        return requestsHelper.signUp(formatPhone(phone), name, surname, email, isActive, token);
    }

    /**
     * Unlike handleLoginResult, every code, zero included, goes to processResult first; only zero
     * counts as success.
     */
    private Boolean handleSignUpResult(Integer responseCode) {
        requestsHelper.processResult(responseCode);
        return responseCode == 0;
    }

    /**
     * Raises the flag only on success, and a failure leaves an earlier true in place.
     */
    private void onSignUpSuccess(Boolean success) {
        if (success) {
            authorized = true;
        }
    }

    private Integer requestLogin(String phone, String name, String surname, String email, String code, String pass, Boolean codeSent, String validFlag) {
        return requestsHelper.login(formatPhone(phone), name, surname, email, code, pass, codeSent, validFlag);
    }

    /**
     * Only non-zero codes are handed to processResult.
     */
    private Boolean handleLoginResult(Integer result) {
        if (result != 0) {
            requestsHelper.processResult(result);
        }
        return result == 0;
    }

    private void onLoginSuccess(Boolean success) {
        if (success) {
            authorized = true;
        }
    }

    private Pair requestPhoneVerification(String errorMessage, String contactInformation, String type) {
        return requestsHelper.verifyPhone(errorMessage, contactInformation, type);
    }

    /**
     * Sets authorized whatever the pair holds; a failed request arrives as an error and never
     * reaches this doOnSuccess step.
     */
    private void onPhoneVerified(Pair result) {
        authorized = true;
    }

    /**
     * Caches the list for getAgreements and hasUnacceptedAgreements and ensures a device id exists
     * before passing the list on unchanged.
     */
    private List onAgreementsLoaded(List codes) {
        agreements = codes;
        ensureDeviceId();
        return codes;
    }

    private Boolean sendAgreements(JsonObject flagName) throws IOException {
        return requestsHelper.sendAgreements(flagName);
    }

    /**
     * A true answer drops the cached list, so hasUnacceptedAgreements turns false until agreements
     * are loaded again; false keeps them for a retry.
     */
    private Boolean onAgreementsSent(Boolean value) {
        if (value) {
            agreements = null;
        }
        return value;
    }

    /**
     * The code must not be null, because it is unboxed. Zero marks the user signed in and returns
     * true; any other code goes to processResult and returns false. The two checks cover disjoint
     * cases, so exactly one side effect runs.
     */
    private Boolean checkIfInvitedByFriend(Integer errorCode) {
        if (errorCode.equals(0)) {
            authStorage.markSignedIn();
        }
        if (errorCode != 0) {
            requestsHelper.processResult(errorCode);
        }
        return errorCode.equals(0);
    }

    /**
     * Only the first argument is run through formatPhone; the rest reach socialSignIn unchanged
     * and in the same positions.
     */
    private Integer requestSocialSignIn(String authorizationResult, String errorMessage, String contactInformation, String phone, String validFlag) {
        return requestsHelper.socialSignIn(formatPhone(authorizationResult), errorMessage, contactInformation, phone, validFlag);
    }

    /**
     * Because this runs inside signInWithSocial's flatMap, the throw ends that chain with an
     * error. Otherwise fromCallable defers the request until subscription.
     */
    private SingleSource startSocialSignIn(String phone, String surname, String loginStatus, String client, String fragmentTag, Boolean codeSent) {
        if (codeSent) {
            throw new AuthErrors.AlreadyAuthorizedException();
        }
        return Single.fromCallable((() -> requestSocialSignIn(phone, surname, loginStatus, client, fragmentTag)));
    }

    private Boolean requestPhoneCheck(String phone) {
        return requestsHelper.checkPhone(phone);
    }

    /**
     * A clear check is recorded in AuthErrors, and a false result records nothing.
     */
    private Boolean onPhoneChecked(Boolean clear) {
        if (clear) {
            authStorage.markPhoneChecked();
        }
        return clear;
    }

    /**
     * Assumes the stored id is never null, since isEmpty is called on it. An empty id is replaced
     * by a random UUID that stays until clearDeviceId.
     */
    private static void ensureDeviceId() {
        if (SessionStorage.getDeviceId().isEmpty()) {
            SessionStorage.setDeviceId(UUID.randomUUID().toString());
        }
    }

    public void cancelAuth() {
        if (ServiceHub.getCurrent() != null) {
            userSession.cancelAuth();
        }
    }

    /**
     * Falls back to the stored name when there is no client info or its name is null or empty. A
     * name of only spaces is not empty, so it is trimmed and returned: "  Ann " gives "Ann", and "
     * " gives "".
     */
    public String getDisplayName() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getClientInfo();
        if (clientInfo == null || clientInfo.getName() == null || clientInfo.getName().isEmpty()) {
            String storedName = SessionStorage.getStoredName();
            return storedName;
        }
        String displayName = clientInfo.getName().trim();
        return displayName;
    }

    /**
     * Without a current ServiceHub the session is reported inactive and UserSession is not asked.
     */
    public boolean isSessionActive() {
        boolean active;
        if (ServiceHub.getCurrent() != null) {
            active = userSession.isActive();
        }
        else {
            active = false;
        }
        return active;
    }

    public String getUserEmail() {
        return userSession.getUserEmail();
    }

    public void restartFlow() {
        userSession.restart();
    }

    public boolean isPinEnabled() {
        return AuthPreferences.isPinEnabled();
    }

    public void cancelSession() {
        userSession.cancel();
    }

    public void reset() {
        if (ServiceHub.getCurrent() != null) {
            userSession.reset();
        }
    }

    public boolean isReady() {
        return ready;
    }

    public AuthStep getStateListener() {
        return stateListener;
    }

    /**
     * Returns the subject current at call time; after resetCompletion swaps in a new one, a caller
     * holding the old subject sees no later events.
     */
    public BehaviorSubject observeSession() {
        return completion;
    }

    public String getSessionId() {
        return userSession.getSessionId();
    }

    /**
     * A null or empty token, or no current ServiceHub, leaves the session token as it was.
     */
    public void setSessionToken(String sessionToken) {
        if (ServiceHub.getCurrent() != null && sessionToken != null && !sessionToken.isEmpty()) {
            userSession.setToken(sessionToken);
        }
    }

    public AuthParams getAuthParams() {
        return authParams;
    }

    public void refreshSession() {
        if (ServiceHub.getCurrent() != null) {
            userSession.refresh();
        }
    }

    public String getLastEmail() {
        String result = authStorage.getLastEmail();
        return result;
    }

    public void clearSessionData() {
        SessionStorage.clearSessionData();
    }

    public void closeScreen() {
        screen.clear();
    }

    public String getLastPhone() {
        return authStorage.getLastPhone();
    }

    /**
     * Login types are matched case-insensitively against the whole string, so "login_pass_code"
     * counts here but not in isPasswordLogin, which needs exactly "login_pass".
     */
    public boolean isPassCodeLogin() {
        String passCode = AuthPreferences.getLoginType();
        if (passCode == null || passCode.isEmpty()) {
            return false;
        }
        boolean isPassCode = passCode.equalsIgnoreCase("login_pass_code");
        return isPassCode;
    }

    public boolean isPasswordLogin() {
        String password = AuthPreferences.getLoginType();
        if (password == null || password.isEmpty()) {
            return false;
        }
        boolean isPassword = password.equalsIgnoreCase("login_pass");
        return isPassword;
    }

    public void setUserCallback(UserSession.AnimatorFactory callback) {
        userSession.setCallback(callback);
    }

    public boolean isRegistered() {
        return AuthPreferences.isRegistered();
    }

    public void clearCredentials() {
        SessionStorage.clearCredentials();
    }

    public boolean isPhoneVerified() {
        return AuthPreferences.isPhoneVerified();
    }

    public void clearDeviceId() {
        SessionStorage.clearDeviceId();
    }

    public void clearProfileData() {
        SessionStorage.clearProfileData();
    }

    public void setAuthParams(AuthParams authParams) {
        this.authParams = authParams;
    }

    public void setUserName(String name) {
        userSession.setUserName(name);
    }

    public boolean isTutorialShown() {
        return AuthPreferences.isTutorialShown();
    }

    public void clearAll() {
        SessionStorage.clearAll();
    }

    public boolean isAuthFlowActive() {
        return AuthPreferences.isAuthFlowActive();
    }

    /**
     * With no current ServiceHub the session counts as confirmed, the opposite default to
     * isSessionActive.
     */
    public boolean isSessionConfirmed() {
        if (ServiceHub.getCurrent() != null) {
            return userSession.isConfirmed();
        }
        return true;
    }

    /**
     * A complete profile never needs the check. Otherwise the result is whether the saved version
     * differs from the current one: saved 3 with current 4 gives true, and once saveStoredCode
     * writes 4 it gives false.
     */
    public boolean needsPhoneCheck() {
        boolean result = isProfileComplete();
        if (result) {
            return false;
        }
        result = SessionStorage.getSavedVersion() != getCurrentVersion();
        return result;
    }

    /** The stored agreements version lags the current one, so they must be accepted again. */
    public boolean needsSync() {
        return needsPhoneCheck();
    }

    public Single<Boolean> checkPhone(String phone) {
        // An invalid phone is not thrown here; the exception goes to Single.error.
        if (phone != null && !phone.isEmpty()) {
            // The request waits for subscription, and a true result is recorded through
            // onPhoneChecked before subscribers receive it.
            return Single.fromCallable((() -> requestPhoneCheck(phone))).map(code -> onPhoneChecked((Boolean) code));
        } else {
            return Single.error(new IllegalArgumentException("phone cannot be null or empty"));
        }
    }

    public String getStoredEmail() {
        return SessionStorage.getStoredEmail();
    }

    public void clearUserData() {
        SessionStorage.clearUserData();
    }

    public boolean hasDeviceId() {
        return SessionStorage.hasDeviceId();
    }

    /**
     * Null or empty tokens are dropped, so this call cannot blank an already stored token.
     */
    public void saveToken(String token) {
        if (token != null && !token.isEmpty()) {
            SessionStorage.saveToken(token);
        }
    }

    /**
     * Deferred login that runs on subscription. Arguments are regrouped for requestLogin, which
     * takes surname and email before code and pass. A non-zero code is processed and mapped to
     * false, and a true result raises authorized.
     */
    public Single loginWithCode(String phone, String name, String code, String pass, String surname, String email, Boolean codeSent, String validFlag) {
        return Single.fromCallable((() -> requestLogin(phone, name, surname, email, code, pass, codeSent, validFlag))).map(result -> handleLoginResult((Integer) result)).doOnSuccess(success -> onLoginSuccess((Boolean) success));
    }

    /**
     * Only clears the static reference, under the same lock instance() uses. This object stays
     * usable by whoever holds it, and the next instance() call builds a new manager with fresh
     * fields.
     */
    public void resetInstance() {
        synchronized (AuthManager.class) {
            singleton = null;
        }
    }

    public int getAttemptCount() {
        int result = AuthPreferences.getAttemptCount();
        return result;
    }

    /**
     * Unlike checkPhone, a null or empty list throws here synchronously instead of returning an
     * error Single. By then the list has already replaced the cached agreements and a device id
     * has been ensured.
     */
    public Single<Boolean> sendAgreementsRequest(List list) {
        this.agreements = list;
        ensureDeviceId();
        if (CollectionUtils.isEmpty(this.agreements)) {
            throw new IllegalArgumentException("agreements empty error");
        }
        // The JSON is built at call time; only the send itself waits for subscription.
        JsonObject resultedAgreementsJson = requestsHelper.buildAgreementsJson(this.agreements);
        return Single.fromCallable((() -> sendAgreements(resultedAgreementsJson))).map(resp -> onAgreementsSent((Boolean) resp));
    }

    public String encodeAgreements(List agreements) {
        return requestsHelper.encodeAgreements(agreements);
    }

    public boolean isLoggedIn() {
        return userSession.isLoggedIn();
    }

    public boolean isProfileComplete() {
        return AuthPreferences.isProfileComplete();
    }

    public void startSession() {
        if (ServiceHub.getCurrent() != null) {
            userSession.start();
        }
    }

    public void setPhone(String phone) {
        SessionStorage.setPhone(phone);
    }

    public void stopSession() {
        if (ServiceHub.getCurrent() != null) {
            userSession.stop();
        }
    }

    /**
     * Same rule as ensureDeviceId, but returns the id: the first call on an empty store creates
     * and saves a UUID, and later calls return that same value.
     */
    public String getDeviceId() {
        String deviceId = SessionStorage.getDeviceId();
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            SessionStorage.setDeviceId(deviceId);
        }
        return deviceId;
    }

    /**
     * The photo lives under the app's files directory. A missing file is skipped, and the outcome
     * of delete is not checked.
     */
    public void deleteProfilePhoto() {
        File file = new File(TaxophoneApplication.getApplication().getFilesDir(), "profile.jpg");
        if (file.exists()) {
            file.delete();
        }
    }

    public List<UserAgreement> getAgreements() {
        return agreements;
    }

    public void clearSecrets() {
        SessionStorage.clearSecrets();
    }

    public void clearSecret() {
        clearSecrets();
    }

    public void resetAuthCache() {
        SessionStorage.clearCache();
    }

    public boolean isNotFirstLaunch() {
        boolean result = !AuthPreferences.isFirstLaunch();
        return result;
    }

    public boolean isFirstLaunch() {
        // The double negation makes this equal to AuthPreferences.isFirstLaunch.
        return !isNotFirstLaunch();
    }

    /** Signed in: the session's phone is stored (sign-in stores it, sign-out clears it). */
    public boolean isAuthorized() {
        return hasPhone();
    }

    public boolean isPasswordEnabled() {
        boolean result = AuthPreferences.isPasswordEnabled();
        return result;
    }

    /** The screen asks this of a typed phone: it is complete by the country's pattern. */
    public boolean isPasswordEnabled(String phone, String regexp) {
        return isPhoneNumberValid(phone, regexp);
    }

    public boolean isPinSet() {
        return AuthPreferences.isPinSet();
    }

    public boolean isWorkDone(String email) {
        return AuthHelper.isWorkDone(email);
    }

    public boolean isSecureMode() {
        return AuthPreferences.isSecureMode();
    }

    /**
     * Assumes getAccounts returns a list rather than null. More than one stored account counts
     * only under the "phone_code" login type.
     */
    public boolean hasMultipleAccounts() {
        List accounts = getAccounts();
        return accounts.size() > 1 && isPhoneCodeLogin();
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isDeviceBlocked() {
        return blocked;
    }

    public void setClientSelectionChanged(boolean changed) {
        this.clientSelectionChanged = changed;
    }

    public boolean isNotVerified() {
        return !AuthPreferences.isVerified();
    }

    public boolean isPhoneCodeLogin() {
        String sessionId = AuthPreferences.getLoginType();
        if (sessionId == null || sessionId.isEmpty()) {
            return false;
        }
        boolean sessionIdMatched = sessionId.equalsIgnoreCase("phone_code");
        return sessionIdMatched;
    }

    /**
     * True only when no password is enabled and no auth flow is running.
     */
    public boolean needsPassCode() {
        return !AuthPreferences.isPasswordEnabled() && !isAuthFlowActive();
    }

    /**
     * The stored phone and the stored accounts list are read again on each call, and AuthHelper
     * picks the matching params from them.
     */
    public PhoneParams getPhoneParams() {
        String storedPhone = getStoredPhone();
        List clientInfos = getAccounts();
        return AuthHelper.getPhoneParams(storedPhone, clientInfos);
    }

    /**
     * Needs a current ServiceHub and a session state of exactly 1. Any other state, or no hub,
     * also makes isTokenExpired true.
     */
    public boolean isSessionValid() {
        return ServiceHub.getCurrent() != null && userSession.getState() == 1;
    }

    public List getAccounts() {
        List clientInfos = AuthPreferences.getAccounts();
        return clientInfos;
    }

    /**
     * With no current ServiceHub this returns null, so callers must handle a missing profile.
     */
    public ProfileResponse getProfileResponse() {
        if (ServiceHub.getCurrent() != null) {
            return userSession.getProfile();
        }
        return null;
    }

    public boolean checkPassword(String password) {
        return AuthPreferences.checkPassword(password);
    }

    public void saveStoredCode() {
        SessionStorage.setSavedVersion(getCurrentVersion());
    }

    /**
     * The hash takes the current auth token as well as the value, tying it to the stored phone and
     * accounts from which that token is derived.
     */
    public int computeHash(String value) {
        return codec.computeHash(value, getAuthToken());
    }

    public Long getLastSentTime() {
        Long time = authStorage.getLastSentTime();
        return time;
    }

    /**
     * Always false, whatever the stored state.
     */
    public boolean shouldShowProfile() {
        return false;
    }

    public String getStoredToken() {
        return SessionStorage.getStoredToken();
    }

    public String getUserId() {
        String sessionId = userSession.getUserId();
        return sessionId;
    }

    public void setStateListener(AuthStep listener) {
        this.stateListener = listener;
    }

    public String formatPhone(String phone) {
        return codec.formatPhone(phone);
    }

    /**
     * No separate encoding; the result is exactly formatPhone's output.
     */
    public String encodePhone(String phone) {
        return formatPhone(phone);
    }

    /** Two numbers are the same phone when they format alike. */
    public boolean isSamePhone(String phone, String otherPhone) {
        // An empty first phone never matches, even another empty one. Otherwise both are formatted
        // and compared with TextUtils.equals, which treats two nulls as equal.
        return !TextUtils.isEmpty(phone) && TextUtils.equals(formatPhone(phone), formatPhone(otherPhone));
    }

    /**
     * A number is valid when it formats to something and fills the pattern, if one is given: the
     * pattern is a mask ("+7 (XXX) XXX-XX-XX"), its digits and digit places make the number's length.
     */
    public boolean isPhoneNumberValid(String phone, String pattern) {
        // Formatting to null or empty makes any number invalid. The mask becomes a sample number
        // by putting '0' in each placeholder and is formatted the same way. Only the lengths after
        // formatting are compared, never the digits, and a null or empty pattern accepts any
        // number that formats.
        String formatted = formatPhone(phone);
        if (TextUtils.isEmpty(formatted)) {
            return false;
        }
        return TextUtils.isEmpty(pattern)
                || formatted.length() == formatPhone(pattern.replace(AuthProviderKeys.MASK_PLACEHOLDER, '0')).length();
    }

    /**
     * The template is looked up by the formatted number, not the raw input.
     */
    public String getPhoneTemplate(String phone) {
        return codec.getTemplate(formatPhone(phone));
    }

    public boolean isProfileReady() {
        return userSession.isProfileReady();
    }

    public boolean isProfileLoaded() {
        return userSession.isProfileLoaded();
    }

    /**
     * Deferred sign-up. The returned code is always processed, mapped to true only for zero, and a
     * true result raises authorized.
     */
    public Single signUp(String phone, String name, String surname, String email, Boolean isActive, String token) {
        return Single.fromCallable((() -> requestSignUp(phone, name, surname, email, isActive, token))).map(code -> handleSignUpResult((Integer) code)).doOnSuccess(isValid -> onSignUpSuccess((Boolean) isValid));
    }

    /**
     * Needs an intent that carries a data URI and session data already present in UserSession.
     * Beyond the null check, the intent's data is not inspected.
     */
    public boolean hasIntentData(Intent intent) {
        if (intent == null) {
            return false;
        }
        if (intent.getData() == null) {
            return false;
        }
        return userSession.getSessionData() != null;
    }

    /**
     * False unless the profile is complete and a non-empty list is cached. Each entry is cast to
     * UserAgreement, and null entries are skipped. The first entry not accepted returns true:
     * [accepted, null, not accepted] returns true at the third entry.
     */
    public boolean hasUnacceptedAgreements() {
        if (!isProfileComplete()) {
            return false;
        } else if (CollectionUtils.isEmpty(agreements)) {
            return false;
        } else {
            List source = agreements;
            int index = 0;
            for(int size = source.size();index < size;index++) {
                UserAgreement agreement = (UserAgreement) agreements.get(index);
                if (agreement != null && !agreement.isAccepted()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Logs, then defers the check of the stored token until subscription. checkAuthResult turns
     * the code into true for zero, false for other codes, or an error that also blocks the
     * manager.
     */
    public Single startAuth() {
        ErrorLogger.getInstance().log(AuthManager.class, "LOADING", "I started");
        String token = SessionStorage.getStoredToken();
        return Single.fromCallable((() -> requestAuth(token))).flatMap(code -> checkAuthResult((Integer) code));
    }

    /**
     * Completing the subject ends it for good. Current and later subscribers get only onComplete
     * until resetCompletion puts a new subject in place.
     */
    public void completeAuth() {
        if (completion == null) {
            completion = BehaviorSubject.create();
        }
        completion.onComplete();
    }

    public boolean hasSessionData() {
        boolean result = userSession.getSessionData() != null;
        return result;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public void saveCredentials(String login, String password) {
        AuthPreferences.saveCredentials(login, password);
    }

    public String getPhone() {
        String sessionId = SessionStorage.getPhone();
        return sessionId;
    }

    public void logout() {
        if (ServiceHub.getCurrent() != null) {
            userSession.logout();
        }
    }

    public String getUserName() {
        return userSession.getUserName();
    }

    public boolean hasUserName() {
        return !TextUtils.isEmpty(getUserName());
    }

    /** The referral link the app was opened with; null when none came. */
    public referral.ReferralLink getReferralLink() {
        // A null stored code means no link; otherwise the link pairs that code with the last
        // applied one, both read from AppRatingManager.
        String code = AppRatingManager.getInstance().getStoredRefCode();
        return code == null ? null : new referral.ReferralLink(code, AppRatingManager.getInstance().getLastAppliedRefCode());
    }

    /**
     * Clears the same stored code as clearReferralCode, so either call removes both the link and
     * the pending referral code.
     */
    public void clearReferralLink() {
        AppRatingManager.getInstance().clearStoredRefCode();
    }

    /** A referral code that came with a link and waits to be sent with the first order. */
    public String getReferralCode() {
        return AppRatingManager.getInstance().getStoredRefCode();
    }

    public void clearReferralCode() {
        AppRatingManager.getInstance().clearStoredRefCode();
    }

    public boolean isServerAvailable() {
        return !AuthPreferences.isServerDisabled();
    }

    public Long getLastVerifiedTime() {
        Long time = authStorage.getLastVerifiedTime();
        return time;
    }

    /**
     * Deferred status check. The Boolean passes through handleSignOut, so a true answer clears the
     * stored session data and drops the singleton before subscribers see it.
     */
    public Single getAuthStatus() {
        return Single.fromCallable(requestsHelper::checkAuthStatus).map(result -> handleSignOut((Boolean) result));
    }

    public String normalizePhone(String email) {
        return codec.normalizePhone(email);
    }

    public String getStoredPhone() {
        return SessionStorage.getStoredPhone();
    }

    public FirebaseAuth getFirebaseAuth() {
        return firebaseAuth;
    }

    /**
     * Caching the list and ensuring a device id happen inside map, so both occur only after a
     * successful load.
     */
    public Single<List<UserAgreement>> loadAgreements() {
        return Single.fromCallable(requestsHelper::loadAgreements).map(codes -> onAgreementsLoaded((List) codes));
    }

    public boolean isSmsSent() {
        return authStorage.isSmsSent();
    }

    public boolean isCodeRequested() {
        return authStorage.isCodeRequested();
    }

    /**
     * Phone and code must both be non-empty, while email is passed as it is. Both failures are
     * returned as error Singles, and the request waits for subscription.
     */
    public Single verifyPhone(String phone, String email, String code) {
        if (phone != null && !phone.isEmpty()) {
            if (code == null || code.isEmpty()) {
                return Single.error(new IllegalArgumentException("phone cannot be null or empty"));
            } else {
                return Single.fromCallable((() -> requestPhoneVerification(phone, email, code))).doOnSuccess(phoneParams -> onPhoneVerified((Pair) phoneParams));
            }
        } else {
            return Single.error(new IllegalArgumentException("phone cannot be null or empty"));
        }
    }

    /**
     * Recomputed by AuthHelper from the stored phone and accounts on each call; computeHash and
     * getHashedToken build on this value.
     */
    public String getAuthToken() {
        String authToken = AuthHelper.getAuthToken(getStoredPhone(), getAccounts());
        return authToken;
    }

    public String getRegistrationParams() {
        return AuthHelper.getRegistrationParams(getStoredPhone(), getAccounts());
    }

    public void clearAuthToken() {
        SessionStorage.clearAuthToken();
    }

    /**
     * AuthErrors first reports whether the user is already authorized. True makes
     * startSocialSignIn throw, ending the chain in error. False sends the request, and the
     * returned code becomes true only for zero, which also marks the user signed in.
     */
    public Single signInWithSocial(String surname, String phoneNumber, String loginStatus, String client, String expectedVersion) {
        return authStorage.checkAuthorized()
                .flatMap(result -> startSocialSignIn(phoneNumber, surname, loginStatus, client, expectedVersion, (Boolean) result))
                .map(code -> checkIfInvitedByFriend((Integer) code));
    }

    public String getHashedToken() {
        return codec.hash(getAuthToken());
    }

    public boolean hasPhoneAndPin() {
        return hasPhone() && AuthPreferences.isPinAvailable();
    }

    /**
     * A new subject is needed after completeAuth, because a completed BehaviorSubject cannot emit
     * again.
     */
    public void resetCompletion() {
        completion = BehaviorSubject.create();
    }

    public boolean hasPhone() {
        return !TextUtils.isEmpty(getPhone());
    }

    public boolean isOfflineMode() {
        return AuthPreferences.isOfflineMode();
    }

    public boolean isEmailEnabled() {
        return AuthPreferences.isEmailEnabled();
    }

    public void resetUserSession() {
        userSession.clear();
    }

    public void resumeSession() {
        userSession.resume();
    }

    public void clearAgreements() {
        agreements = null;
    }

    /**
     * This and isPhoneRequired are false once a phone is stored, whatever the preference says.
     */
    public boolean isPhoneEntryAvailable() {
        return !hasPhone() && AuthPreferences.isPhoneEntryEnabled();
    }

    public boolean isPhoneRequired() {
        return !hasPhone() && AuthPreferences.isPhoneRequired();
    }

    // ---- What the sign-in screen asks of the manager ----

    public int getAttemptsCount() {
        return getAttemptCount();
    }

    public AuthStep getAuthStep() {
        return authStep;
    }

    public void saveAuthStep(AuthStep step) {
        this.authStep = step;
    }

    public void resetAuthStep() {
        this.authStep = null;
    }

    /** The params are kept in memory and stored, so a restarted screen finds them again. */
    public void saveAuthParams(AuthParams params) {
        // The in-memory copy is set even for null, which clears it. Only a non-null object is
        // serialized and saved, and saveToken also drops an empty serialization.
        setAuthParams(params);
        if (params != null) {
            saveToken(params.toSerialize());
        }
    }

    public String getSavedAuthParams() {
        return getStoredToken();
    }

    public void resetAuthParams() {
        this.authParams = null;
    }

    public PhoneParams getSavedPhoneParams() {
        return getPhoneParams();
    }

    public String getPhoneNumber() {
        return getPhone();
    }

    /** Forgets the phone typed on the sign-in screen; the session's phone stays. */
    public void clearPhone() {
        authStorage.clearLastPhone();
    }

    public String getPhoneMask() {
        PhoneParams params = getPhoneParams();
        return params != null ? params.getPhoneMask() : null;
    }

    public String getPhonePrefix() {
        PhoneParams params = getPhoneParams();
        return params != null ? params.getPhonePrefix() : null;
    }

    /** The prefix of the stored country settings the phone starts with; of the first ones when none fits. */
    public String getPhonePrefix(String phone) {
        PhoneParams params = AuthHelper.getPhoneParams(phone, getAccounts());
        return params != null ? params.getPhonePrefix() : null;
    }

    public String getPhoneRegexp() {
        PhoneParams params = getPhoneParams();
        return params != null ? params.getPhoneRegexp() : null;
    }

    /** A country chosen on the screen wins over the one of the stored phone's params. */
    public String getCountryCode() {
        // Setting the code back to null restores the fallback to the stored phone's params.
        if (countryCode != null) {
            return countryCode;
        }
        PhoneParams params = getPhoneParams();
        return params != null ? params.getCountryCode() : null;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public CityInfo getCity() {
        return LocationProvider.getInstance().getCurrentCity();
    }

    public VtmInfo getVtm() {
        return LocationProvider.getInstance().getCurrentVtm();
    }

    public void clearCity() {
        LocationProvider.getInstance().setCurrentCity(null);
    }

    public void clearVtm() {
        LocationProvider.getInstance().setVtmKey(null);
    }

    public boolean hasMail() {
        return !TextUtils.isEmpty(getStoredEmail());
    }

    public boolean hasPassword() {
        return isPasswordEnabled();
    }

    /**
     * Raises the flag first, then completes the current completion subject; after that,
     * observeSession subscribers get only onComplete until resetCompletion.
     */
    public void onAuthorized() {
        setAuthorized(true);
        completeAuth();
    }

    /**
     * Persists the in-memory params, if any, without changing them, unlike saveAuthParams.
     */
    public void saveAuthorization() {
        if (authParams != null) {
            saveToken(authParams.toSerialize());
        }
    }

    public String formatAgreements(List agreements) {
        return encodeAgreements(agreements);
    }

    public void resetAgreements() {
        clearAgreements();
    }

    public boolean isTokenExpired() {
        return !isSessionValid();
    }

    public boolean needsPhoneEntry() {
        return isPhoneEntryAvailable();
    }

    // The requests, as the screen names them; arguments keep their positions.
    public Single<Boolean> fastAuth(String phone, String name, String surname, String email, Boolean isActive, String token) {
        // Same parameter order as signUp, so this returns the sign-up Single unchanged.
        return signUp(phone, name, surname, email, isActive, token);
    }

    /** A phone signed in with is the session's phone from then on: the next requests carry it. */
    public Single<Boolean> login(String phone, String name, String code, String pass, String surname, String email, Boolean codeSent, String validFlag) {
        // Runs after loginWithCode's own success step has raised authorized, and only for a true
        // result with a non-null phone. The phone is stored formatted, so hasPhone and
        // isAuthorized become true.
        return loginWithCode(phone, name, code, pass, surname, email, codeSent, validFlag)
                .doOnSuccess(success -> {
                    if (Boolean.TRUE.equals(success) && phone != null) {
                        setPhone(formatPhone(phone));
                    }
                });
    }

    public Single<Boolean> signIn(String surname, String phoneNumber, String loginStatus, String client, String expectedVersion) {
        return signInWithSocial(surname, phoneNumber, loginStatus, client, expectedVersion);
    }

    public Single<Pair<String, String>> requestCredentials(String phone, String email, String code) {
        return verifyPhone(phone, email, code);
    }

    /** "mm:ss" until a new code may be asked for; "00:00" when it may be asked now. */
    public String getCodeRequestTimeLeft() {
        // Counted from the last time a code was sent.
        return formatTimeLeft(getLastSentTime(), AuthPreferences.getCodeResendDelay());
    }

    /**
     * Counted from the last verification time, with the same resend delay as
     * getCodeRequestTimeLeft.
     */
    public String getResetCodeTimeLeft() {
        return formatTimeLeft(getLastVerifiedTime(), AuthPreferences.getCodeResendDelay());
    }

    /**
     * Time left is the start plus the delay minus now, clamped at zero and truncated to whole
     * seconds. Sent at 1,000,000 ms with a 60 s delay and now at 1,030,500 ms leaves 29,500 ms, so
     * 29 s and "00:29". A null or non-positive start gives "00:00". The 1000L keeps the
     * multiplication in long arithmetic.
     */
    private static String formatTimeLeft(Long since, int delaySeconds) {
        long left = 0;
        if (since != null && since > 0) {
            left = Math.max(0, since + delaySeconds * 1000L - System.currentTimeMillis()) / 1000;
        }
        return String.format(java.util.Locale.US, "%02d:%02d", left / 60, left % 60);
    }

    public String getMailLinkUrl() {
        return AuthPreferences.getMailLinkUrl();
    }

    // How the code reaches the user, as the server's auth settings say.
    public boolean isSmsCodeAuth() {
        return isCodeDelivery("sms");
    }

    public boolean isCallAuth() {
        return isCodeDelivery("call");
    }

    public boolean isCallAuthByMail() {
        return isCodeDelivery("call_mail");
    }

    public boolean isNoSmsAuth() {
        return isCodeDelivery("no_sms");
    }

    /**
     * A null delivery type matches none of the four kinds. Matching ignores case but needs the
     * whole string.
     */
    private static boolean isCodeDelivery(String type) {
        String delivery = AuthPreferences.getCodeDeliveryType();
        return delivery != null && delivery.equalsIgnoreCase(type);
    }

    public boolean isLoginPasswordAuth() {
        return isPasswordLogin();
    }

    public boolean isPhonePasswordAuth() {
        String loginType = AuthPreferences.getLoginType();
        return loginType != null && loginType.equalsIgnoreCase("phone_pass");
    }

    /**
     * True for "phone_code" or "phone_pass"; the "login_" types do not count.
     */
    public boolean isPhoneLogin() {
        return isPhoneCodeLogin() || isPhonePasswordAuth();
    }

    // The server's auth settings.
    public boolean isBirthDayEnabled() {
        return AuthPreferences.isBirthDayEnabled();
    }

    public boolean isCitySelectionEnabled() {
        return AuthPreferences.isCitySelectionEnabled();
    }

    public boolean isCountrySelectionEnabled() {
        return AuthPreferences.isCountrySelectionEnabled();
    }

    public boolean isLoginAuthEnabled() {
        return AuthPreferences.isLoginAuthEnabled();
    }

    public boolean isLoginEditEnabled() {
        return AuthPreferences.isLoginEditEnabled();
    }

    public boolean isMailConfirmationPending() {
        return AuthPreferences.isMailConfirmationPending();
    }

    public boolean isMailInputEnabled() {
        return AuthPreferences.isMailInputEnabled();
    }

    public boolean isMailLoginEnabled() {
        return AuthPreferences.isMailLoginEnabled();
    }

    public boolean isMailValidationEnabled() {
        return AuthPreferences.isMailValidationEnabled();
    }

    public boolean isNameEditable() {
        return AuthPreferences.isNameEditable();
    }

    public boolean isPasswordResetEnabled() {
        return AuthPreferences.isPasswordResetEnabled();
    }

    public boolean isPhoneChangeAllowed() {
        return AuthPreferences.isPhoneChangeAllowed();
    }

    public boolean isPhonePrefillEnabled() {
        return AuthPreferences.isPhonePrefillEnabled();
    }

    public boolean isProfileMailOptional() {
        return AuthPreferences.isProfileMailOptional();
    }

    public boolean isRegistrationMailRequired() {
        return AuthPreferences.isRegistrationMailRequired();
    }

    public boolean isRegistrationRequired() {
        return AuthPreferences.isRegistrationRequired();
    }

    public boolean isStartDialogRequired() {
        return AuthPreferences.isStartDialogRequired();
    }

    public boolean isVtmGroupEnabled() {
        return AuthPreferences.isVtmGroupEnabled();
    }

    /**
     * Filled by loadAgreements or sendAgreementsRequest, and set to null after a successful send
     * or by clearAgreements.
     */
    private List agreements;

    private AuthParams authParams;

    private AuthStep authStep;

    /**
     * Country chosen on the screen; null means getCountryCode falls back to the stored phone's
     * params.
     */
    private String countryCode;

    /**
     * Fetched when the manager is constructed, so each new singleton calls
     * FirebaseAuth.getInstance again.
     */
    private final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

    private static volatile AuthManager singleton;

    private AuthStep stateListener;

    /**
     * Holds the sign-in progress read and written here: last phone and email, last sent and
     * verified times, the signed-in and phone-checked marks, and the already-authorized check.
     */
    private final AuthErrors authStorage = new AuthErrors();

    /**
     * Created with the manager and replaced by resetCompletion; completeAuth completes whichever
     * subject is current.
     */
    private BehaviorSubject completion = BehaviorSubject.create();

    private final UserSession userSession = new UserSession();

    private final AuthProviderKeys codec = new AuthProviderKeys();

    private final AuthRequestsHelper requestsHelper = new AuthRequestsHelper();

    /**
     * Raised by successful sign-up, login, phone verification and onAuthorized. It is lowered only
     * through setAuthorized(false) or by a new singleton.
     */
    private boolean authorized;

    /**
     * Set when checkAuthResult sees a provider error code and reported by isDeviceBlocked; only
     * setBlocked clears it.
     */
    private boolean blocked;

    private boolean clientSelectionChanged;

}
