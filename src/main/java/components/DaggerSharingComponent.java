package components;

import app.di.SharingActivityInjector;
import app.di2.SharingModule;
import com.zenrenix.taxophone.ui.sharing.SharingActivity;
import dagger.internal.Preconditions;

/**
 * Entry point for the SharingActivity injector; the only path to a Builder is builder().
 */
public abstract class DaggerSharingComponent implements SharingActivityInjector {
    public static Builder builder() {
        return new Builder();
    }

    public void inject(SharingActivity sharingActivity) {
        injectMembers(sharingActivity);
    }

    private static final class DaggerSharingComponentImpl extends DaggerSharingComponent {
        private final SharingModule module;

        private DaggerSharingComponentImpl(SharingModule sharingModule) {
            this.module = sharingModule;
        }

        /**
         * Presenter and view come from the same module; nothing is cached, so each injection calls
         * the module again.
         */
        @Override
        public void injectMembers(SharingActivity sharingActivity) {
            sharingActivity.presenter = module.createSharingRouter();
            sharingActivity.view = module.createSharingView();
        }
    }

    public static final class Builder {
        private SharingModule module;

        private Builder() {
        }

        public Builder sharingModule(SharingModule sharingModule) {
            this.module = Preconditions.checkNotNull(sharingModule);
            return this;
        }

        /**
         * Returns a new injector bound to the module held at this moment.
         */
        public DaggerSharingComponent build() {
            Preconditions.checkBuilderRequirement(this.module, SharingModule.class);
            return new DaggerSharingComponentImpl(this.module);
        }
    }
}
