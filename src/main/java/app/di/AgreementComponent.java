package app.di;

import app.di2.ProfileModule;
import com.zenrenix.taxophone.ui.agreement.AgreementActivity;
import dagger.internal.Preconditions;

/**
 * Entry point for the AgreementActivity injector; the only path to a Builder is builder().
 */
public abstract class AgreementComponent implements AgreementActivityInjector {
    public static Builder builder() {
        return new Builder();
    }

    public void addToActivity(AgreementActivity agreementActivity) {
        injectMembers(agreementActivity);
    }

    private static final class AgreementComponentImpl extends AgreementComponent {
        private final ProfileModule module;

        private AgreementComponentImpl(ProfileModule profileModule) {
            this.module = profileModule;
        }

        /**
         * Presenter and view come from the same module; nothing is cached, so each injection calls
         * the module again.
         */
        @Override
        public void injectMembers(AgreementActivity agreementActivity) {
            agreementActivity.presenter = module.createProfileRouter();
            agreementActivity.view = module.createProfileRepository();
        }
    }

    public static final class Builder {
        private ProfileModule module;

        private Builder() {
        }

        public Builder profileModule(ProfileModule profileModule) {
            this.module = Preconditions.checkNotNull(profileModule);
            return this;
        }

        /**
         * Returns a new injector bound to the module held at this moment.
         */
        public AgreementComponent build() {
            Preconditions.checkBuilderRequirement(this.module, ProfileModule.class);
            return new AgreementComponentImpl(this.module);
        }
    }
}
