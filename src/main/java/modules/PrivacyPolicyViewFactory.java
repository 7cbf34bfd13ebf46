package modules;

import app.di2.ActivityModule;
import ui.privacy.PrivacyPolicyScreen;

import dagger.internal.Preconditions;

/**
 * Hands out what ActivityModule.createPrivacyPolicyView builds; nothing is cached, each call asks the module again.
 */
public final class PrivacyPolicyViewFactory {
    private PrivacyPolicyViewFactory() {
    }

    public static PrivacyPolicyScreen provide(ActivityModule module) {
        return Preconditions.checkNotNullFromProvides(module.createPrivacyPolicyView());
    }
}
