package modules;

import app.di2.ActivityModule;
import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyView;

import dagger.internal.Preconditions;

/**
 * Hands out what ActivityModule.createPrivacyPolicyRouter builds; nothing is cached, each call asks the module again.
 */
public final class PrivacyPolicyPresenterFactory {
    private PrivacyPolicyPresenterFactory() {
    }

    public static PrivacyPolicyView provide(ActivityModule module) {
        return Preconditions.checkNotNullFromProvides(module.createPrivacyPolicyRouter());
    }
}
