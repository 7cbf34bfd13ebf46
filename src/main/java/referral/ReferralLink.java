package referral;

import android.text.TextUtils;

/**
 * A referral (invite-a-friend) link the app was opened with: the code it carries and the code last
 * applied for this client. It is valid while it carries a code not applied yet.
 */
public class ReferralLink {

    private final String code;
    private final String lastAppliedCode;

    public ReferralLink(String code, String lastAppliedCode) {
        this.code = code;
        this.lastAppliedCode = lastAppliedCode;
    }

    public String getCode() {
        return code;
    }

    public boolean hasCode() {
        return !TextUtils.isEmpty(code);
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(code) && !code.equals(lastAppliedCode);
    }
}
