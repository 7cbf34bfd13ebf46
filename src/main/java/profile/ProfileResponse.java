package profile;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user's profile as the server sends it; the referral code is the one the user was
 * invited with.
 */
@Keep
public class ProfileResponse {

    @SerializedName("referral_code")
    private String referralCode;

    public String getReferralCode() {
        return referralCode;
    }

    public boolean hasReferralCode() {
        return !TextUtils.isEmpty(referralCode);
    }
}
