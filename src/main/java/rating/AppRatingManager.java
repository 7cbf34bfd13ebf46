/*
 * Process-wide holder of the client's promotion state. loadForClient reloads the client list, then
 * fetches the promo answer for one client and keeps its data object. Most getters read one field
 * of that object by name and return "", 0.0 or false when it is missing or null. Codes the client
 * enters or gets from a link are kept in memory. The action counter, the rated and declined marks,
 * the stored and last applied referral codes and the last share time live in the private "rating"
 * preferences. clear drops the loaded answer and the in-memory codes but keeps clientId, the
 * rating flag and the preferences.
 */
package rating;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import com.zenrenix.taxophone.provider.promotion_provider.models.CompareTaxiLink;
import com.zenrenix.taxophone.provider.promotion_provider.models.PromoCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import api.ApiClient;
import app.auth.AuthManager;
import app.client.ClientInfoRepository;
import app.order.OrderFacade;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import retrofit2.Response;

/**
 * The client's promotions: promo codes, the referral (invite-a-friend) code and its link, the
 * sharing texts, and the request to rate the app. The operator's values come with the promo answer
 * of the server for the client; the client's own choices are kept in the "rating" preferences.
 */
public class AppRatingManager {

    /**
     * Keys in the private "rating" preferences file. Their values survive clear() and process
     * restarts.
     */
    private static final String PREFS = "rating";
    private static final String RATED = "rated";
    private static final String DECLINED = "declined";
    private static final String ACTIONS = "actions";
    private static final String STORED_REF_CODE = "stored_ref_code";
    private static final String LAST_APPLIED_REF_CODE = "last_applied_ref_code";
    private static final String LAST_SHARE_TIME = "last_share_time";

    /**
     * volatile so that the double-checked getInstance never hands another thread a partly built
     * object.
     */
    private static volatile AppRatingManager instance;

    private final Gson gson = new Gson();

    /**
     * volatile because loadForClient replaces it on a background thread while getters read it
     * elsewhere. This class only replaces the object whole and never edits it in place.
     */
    private volatile JsonObject promo = new JsonObject();
    private boolean loaded;
    private int clientId;
    private String enteredPromoCode;
    private String referralCode;
    private boolean referralCodePending;
    private boolean ratingPending;
    private List<PromoCode> promoCodes = new ArrayList<>();

    public static AppRatingManager getInstance() {
        if (instance == null) {
            synchronized (AppRatingManager.class) {
                if (instance == null) {
                    instance = new AppRatingManager();
                }
            }
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A missing or JSON-null field gives "", so callers test isEmpty rather than null.
     */
    private String string(String name) {
        JsonElement value = promo.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /**
     * A missing or null field gives 0.0. A numeric string such as "15" is parsed by Gson to 15.0.
     */
    private double number(String name) {
        JsonElement value = promo.get(name);
        return value == null || value.isJsonNull() ? 0.0 : value.getAsDouble();
    }

    /**
     * A missing or null field gives false. Gson reads the string "true" as true.
     */
    private boolean flag(String name) {
        JsonElement value = promo.get(name);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    /**
     * An HTTP failure or empty body becomes IOException("-1000"). Otherwise the body's "code" must
     * be 0, and a missing code counts as -1000. A missing or non-object "data" yields an empty
     * object, so the getters fall back to their defaults.
     */
    private static JsonObject data(Response<JsonObject> response) throws IOException {
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException(String.valueOf(-1000));
        }
        JsonObject body = response.body();
        int code = body.has("code") ? body.get("code").getAsInt() : -1000;
        if (code != 0) {
            throw new IOException(String.valueOf(code));
        }
        return body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : new JsonObject();
    }

    // ---- loading ----

    /** Loads the client again (its balances, by the repository's own load), then its promotions; true when loaded. */
    public Single<Boolean> loadForClient(int clientId) {
        // The client reload must complete first; its value is ignored, and its error ends the
        // chain before the promo request. clientId is stored before the request, so refresh reuses
        // it even if this request fails.
        return ClientInfoRepository.getInstance().loadClientsFromServer().ignoreElement().andThen(Single.fromCallable(() -> {
            this.clientId = clientId;
            // This is a blocking call. fromCallable runs it on whatever scheduler the subscriber
            // chooses; refresh uses io.
            JsonObject data = data(ApiClient.getInstance().getPromo(AuthManager.getInstance().getPhone(), clientId));
            promo = data;
            List<PromoCode> codes = new ArrayList<>();
            // If "codes" is missing or not an array, the list is empty. Each element is mapped to
            // a PromoCode by Gson.
            if (data.has("codes") && data.get("codes").isJsonArray()) {
                for (JsonElement element : data.getAsJsonArray("codes")) {
                    codes.add(gson.fromJson(element, PromoCode.class));
                }
            }
            promoCodes = codes;
            // loaded is set only here, after success. A failure throws before this point and
            // leaves the earlier answer and flag in place.
            loaded = true;
            return Boolean.TRUE;
        }));
    }

    public Single<List<PromoCode>> loadPromoCodes(int clientId) {
        // Returns a copy, so a caller that edits the list does not change promoCodes.
        return loadForClient(clientId).map(ok -> new ArrayList<>(promoCodes));
    }

    public void refresh() {
        // Runs in the background and turns errors into false, which is dropped. Before any load,
        // clientId is the default 0, so the request is made for client 0.
        loadForClient(clientId).subscribeOn(Schedulers.io()).onErrorReturnItem(Boolean.FALSE).subscribe();
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isActive() {
        return loaded;
    }

    /**
     * clientId, ratingPending and every preference are kept, so a later refresh reloads the same
     * client.
     */
    public void clear() {
        promo = new JsonObject();
        promoCodes = new ArrayList<>();
        loaded = false;
        enteredPromoCode = null;
        referralCode = null;
        referralCodePending = false;
    }

    // ---- promo codes ----

    /** The promo code applied to orders; "" when none. */
    public String getPromoCode() {
        // An entered code wins even when it is "". Only null falls back to the server's
        // promo_code.
        if (enteredPromoCode != null) {
            return enteredPromoCode;
        }
        return string("promo_code");
    }

    public String getEnteredPromoCode() {
        return enteredPromoCode;
    }

    public boolean hasPromoCodeEntered() {
        return enteredPromoCode != null && !enteredPromoCode.isEmpty();
    }

    public void clearPromoCode() {
        enteredPromoCode = null;
    }

    public void clearPendingCode() {
        enteredPromoCode = null;
    }

    public boolean isPromoEnabled() {
        return flag("promo_enabled");
    }

    public boolean isPromoApplied() {
        // Needs both a non-empty server promo_code and the status "applied". An entered code alone
        // does not count.
        return !string("promo_code").isEmpty() && "applied".equals(getPromoCodeStatus());
    }

    public boolean isPromoInvalid() {
        return "invalid".equals(getPromoCodeStatus());
    }

    /** A fixed sum off (rather than a percentage). */
    public boolean isPromoFixed() {
        return flag("promo_fixed");
    }

    public String getPromoValue() {
        return string("promo_value");
    }

    public String getPromoTitle() {
        return string("promo_title");
    }

    public String getPromoCodeStatus() {
        return string("promo_status");
    }

    public String getSelectedCode() {
        return enteredPromoCode;
    }

    public String getDefaultCode() {
        return string("default_code");
    }

    /** Checks a code (promo or referral) with the server. */
    public Single<CodeResponse> checkCode(String code) {
        return Single.fromCallable(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("code", code);
            body.addProperty("client_id", clientId);
            CodeResponse response = gson.fromJson(data(ApiClient.getInstance().promoRequest(
                    AuthManager.getInstance().getPhone(), "check", body)), CodeResponse.class);
            // The code is stored as entered only after the server accepts the check. An error
            // throws before this line and keeps the earlier code.
            enteredPromoCode = code;
            return response;
        });
    }

    /** Activates a referral code for the client. */
    public Single<CodeResponse> activateRefCode(String code) {
        return Single.fromCallable(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("code", code);
            body.addProperty("client_id", clientId);
            CodeResponse response = gson.fromJson(data(ApiClient.getInstance().promoRequest(
                    AuthManager.getInstance().getPhone(), "activate", body)), CodeResponse.class);
            // Runs only after a successful activation. It records the code as last applied and
            // removes the stored link code. On failure data() throws first, so both keys stay as
            // they were.
            prefs().edit().putString(LAST_APPLIED_REF_CODE, code).remove(STORED_REF_CODE).apply();
            return response;
        });
    }

    // ---- referral ----

    /** A referral code came with a link; it is applied once the client is signed in. */
    public void setReferralCode(String code) {
        // Kept in memory for hasPendingReferral and getReferralStatus, and in preferences, where
        // getStoredRefCode can read it after the process ends.
        this.referralCode = code;
        prefs().edit().putString(STORED_REF_CODE, code).apply();
    }

    public void setReferralCodePending(boolean pending) {
        this.referralCodePending = pending;
    }

    public boolean hasPendingReferral() {
        // Needs both the pending flag and a code. A flag without a code, or a code without the
        // flag, is not pending.
        return referralCodePending && referralCode != null;
    }

    /** Sends the pending referral code. */
    public void applyReferralCode() {
        if (!hasPendingReferral()) {
            return;
        }
        String code = referralCode;
        // The flag is cleared before sending, so a second call does nothing even if this
        // activation fails. onErrorComplete swallows the error.
        referralCodePending = false;
        activateRefCode(code).ignoreElement().subscribeOn(Schedulers.io()).onErrorComplete().subscribe();
    }

    /** The client's own code to invite friends with; else a code from a link. */
    public String getReferralCode() {
        String own = string("referral_code");
        // The server's own code wins. Without one it falls back to the link code, which may be
        // null.
        return own.isEmpty() ? referralCode : own;
    }

    public String getUserRefCode() {
        return string("referral_code");
    }

    public String getStoredRefCode() {
        return prefs().getString(STORED_REF_CODE, null);
    }

    public void clearStoredRefCode() {
        prefs().edit().remove(STORED_REF_CODE).apply();
    }

    public String getLastAppliedRefCode() {
        return prefs().getString(LAST_APPLIED_REF_CODE, null);
    }

    public double getReferralBonus() {
        return number("referral_bonus");
    }

    /** REF_OKAY, REF_NOT_OPENED_FROM_LINK, REF_ALREADY_USED, REF_NOT_AUTH or REF_WRONG_VTM. */
    public String getReferralStatus() {
        // The checks run in order: link code, then sign-in, then the server's status. For example,
        // a signed-in client with a link code and no referral_status gets REF_OKAY.
        if (referralCode == null) {
            return "REF_NOT_OPENED_FROM_LINK";
        }
        if (!AuthManager.getInstance().isAuthorized()) {
            return "REF_NOT_AUTH";
        }
        String status = string("referral_status");
        return status.isEmpty() ? "REF_OKAY" : status;
    }

    public String getReferralOwnerName() {
        return string("referral_owner_name");
    }

    public String getWrongVtmMessage(Context context) {
        String company = string("referral_company");
        String message = string("wrong_vtm_message");
        // The server's message wins, and the company name is the fallback. Both may be "".
        return message.isEmpty() ? company : message;
    }

    public String getReferralLink() {
        return string("referral_link");
    }

    public boolean isReferralEnabled() {
        return flag("referral_enabled");
    }

    public boolean isInviteFriendsEnabled() {
        return flag("invite_friends_enabled");
    }

    public CompareTaxiLink getCompareTaxiLink() {
        return CompareTaxiLink.getInstance();
    }

    // ---- sharing ----

    public String getPromotionLink() {
        return string("promotion_link");
    }

    public String getShareMessage() {
        return string("share_message");
    }

    public void setLastShareTime(long time) {
        prefs().edit().putLong(LAST_SHARE_TIME, time).apply();
    }

    public boolean isSharingFromTaxometer() {
        return flag("sharing_from_taxometer");
    }

    public String getFirstLineText() {
        return string("line1_text");
    }

    public double getSecondLineValue() {
        return number("line2_value");
    }

    public double getSecondLinePercent() {
        return number("line2_percent");
    }

    public double getThirdLineValue() {
        return number("line3_value");
    }

    public double getThirdLinePercent() {
        return number("line3_percent");
    }

    public double getFourLineValue() {
        return number("line4_value");
    }

    public double getFourLinePercent() {
        return number("line4_percent");
    }

    // ---- menu entries ----

    public String getBecomeDriverUrl() {
        return string("become_driver_url");
    }

    public String getBecomeDriverLink() {
        return getBecomeDriverUrl();
    }

    public boolean isBecomeDriverEnabled() {
        return flag("become_driver_enabled");
    }

    public boolean isPaymentSubtitleEnabled() {
        return flag("payment_subtitle_enabled");
    }

    public boolean isPendingArrivalEnabled() {
        return flag("pending_arrival_enabled");
    }

    public boolean isAddressInitiallyLoaded() {
        return OrderFacade.getInstance().getDepartureAddress() != null;
    }

    public boolean isOrderCreated() {
        return OrderFacade.getInstance().getCurrentOrder() != null;
    }

    // ---- rating the app ----

    /** Counts what the client did; after the operator's number of them the app asks to be rated. */
    public void onActionDone() {
        // Reads and then writes the counter, so the first call stores 1. apply writes to disk
        // later but updates the in-memory preferences at once, so the next read sees the new
        // count.
        prefs().edit().putInt(ACTIONS, prefs().getInt(ACTIONS, 0) + 1).apply();
    }

    public void showIfNeeded() {
        // The operator's threshold arrives as a number and is truncated, so 4.9 becomes 4. A value
        // of 0 or a missing one turns the prompt off. With a threshold of 5, 5 counted actions and
        // no rated or declined mark, the pending flag is set.
        int needed = (int) number("rating_after_actions");
        if (needed > 0 && prefs().getInt(ACTIONS, 0) >= needed && !isRatedOrDeclined()) {
            ratingPending = true;
        }
    }

    public boolean shouldShowRating() {
        // The preferences are checked again, so a client who rated or declined after showIfNeeded
        // no longer gets the prompt.
        return ratingPending && !isRatedOrDeclined();
    }

    public boolean isRatingShown() {
        return ratingPending;
    }

    public boolean isRated() {
        return prefs().getBoolean(RATED, false);
    }

    public boolean isRatedOrDeclined() {
        return isRated() || prefs().getBoolean(DECLINED, false);
    }

    public void resetRatingState() {
        // Drops only the in-memory flag. The counter still meets the threshold, so the next
        // showIfNeeded sets the flag again straight away.
        ratingPending = false;
    }

    public void resetRating() {
        // Removes the rated and declined marks and resets the counter to 0, so the prompt returns
        // only once the threshold is reached again.
        prefs().edit().remove(RATED).remove(DECLINED).remove(ACTIONS).apply();
        ratingPending = false;
    }
}
