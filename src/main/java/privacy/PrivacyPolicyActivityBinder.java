package privacy;

import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;
import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyView;
import ui.privacy.PrivacyPolicyScreen;

/**
 * Sets the presenter and view that PrivacyPolicyActivity's component built; each call replaces the earlier value.
 */
public abstract class PrivacyPolicyActivityBinder {
    public static void setPresenter(PrivacyPolicyActivity privacyPolicyActivity, PrivacyPolicyView presenter) {
        privacyPolicyActivity.presenter = presenter;
    }

    public static void setView(PrivacyPolicyActivity privacyPolicyActivity, PrivacyPolicyScreen view) {
        privacyPolicyActivity.view = view;
    }
}
