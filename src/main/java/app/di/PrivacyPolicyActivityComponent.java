/*
 * Builds a PrivacyPolicyInjector that sets a PrivacyPolicyActivity's presenter and view, both
 * provided from an ActivityModule. Call activityModule, then build(). Each inject call asks both
 * factories again with the stored module.
 */
package app.di;

import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;
import dagger.internal.Preconditions;
import app.di2.ActivityModule;
import modules.PrivacyPolicyPresenterFactory;
import modules.PrivacyPolicyViewFactory;
import privacy.PrivacyPolicyActivityBinder;

public abstract class PrivacyPolicyActivityComponent {
    public static Builder builder() {
        return new Builder();
    }

    private static final class PrivacyPolicyActivityComponentImpl implements PrivacyPolicyInjector {
        private final PrivacyPolicyActivityComponentImpl self = this;
        private final ActivityModule module;

        private PrivacyPolicyActivityComponentImpl(ActivityModule privacyPolicyModule) {
            this.module = privacyPolicyModule;
        }

        private PrivacyPolicyActivity injectPrivacyPolicyActivity(PrivacyPolicyActivity privacyPolicyActivity) {
            // The presenter is set before the view. The component caches neither, so each activity
            // triggers two fresh provide calls.
            PrivacyPolicyActivityBinder.setPresenter(privacyPolicyActivity, PrivacyPolicyPresenterFactory.provide(this.module));
            PrivacyPolicyActivityBinder.setView(privacyPolicyActivity, PrivacyPolicyViewFactory.provide(this.module));
            return privacyPolicyActivity;
        }

        @Override
        public void inject(PrivacyPolicyActivity privacyPolicyActivity) {
            injectPrivacyPolicyActivity(privacyPolicyActivity);
        }
    }

    public static final class Builder {
        private ActivityModule module;

        private Builder() {
        }

        /**
         * Returns a new injector bound to the module held now; a later module-setter call reaches only
         * later builds.
         */
        public PrivacyPolicyInjector build() {
            // Throws if activityModule was never called, so no injector can hold a null module.
            Preconditions.checkBuilderRequirement(this.module, ActivityModule.class);
            return new PrivacyPolicyActivityComponentImpl(this.module);
        }

        public Builder activityModule(ActivityModule privacyPolicyModule) {
            // Null throws immediately, and a repeat call replaces the module for later builds.
            this.module = (ActivityModule) Preconditions.checkNotNull(privacyPolicyModule);
            return this;
        }
    }
}
