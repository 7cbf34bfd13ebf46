/*
 * Builds an injector that fills a BundlesSimpleHistoryActivity's presenter and view from a
 * BundlesSimpleHistoryModule. Callers get a Builder from builder(), pass the module to
 * bundlesSimpleHistoryModule, then call build. inject forwards to injectMembers, which the private
 * subclass implements by asking the module for a router and a details view.
 */
package app.di;

import com.zenrenix.taxophone.ui.bundle_simple_history.BundlesSimpleHistoryActivity;
import dagger.internal.Preconditions;
import modules.BundlesSimpleHistoryModule;

/**
 * Entry point for the BundlesSimpleHistoryActivity injector; the only path to a Builder is builder().
 */
public abstract class BundlesSimpleHistoryComponent implements BundlesSimpleHistoryActivityInjector {
    public static Builder builder() {
        return new Builder();
    }

    public void inject(BundlesSimpleHistoryActivity bundlesSimpleHistoryActivity) {
        injectMembers(bundlesSimpleHistoryActivity);
    }

    private static final class BundlesSimpleHistoryComponentImpl extends BundlesSimpleHistoryComponent {
        /**
         * Final and set once in the constructor, so a built component keeps the module the builder
         * held at build time; later builder calls do not change it.
         */
        private final BundlesSimpleHistoryModule module;

        private BundlesSimpleHistoryComponentImpl(BundlesSimpleHistoryModule bundlesSimpleHistoryModule) {
            this.module = bundlesSimpleHistoryModule;
        }

        /** Nothing is cached, so each injection calls the module again. */
        @Override
        public void injectMembers(BundlesSimpleHistoryActivity bundlesSimpleHistoryActivity) {
            bundlesSimpleHistoryActivity.presenter = module.createBundlesSimpleHistoryRouter();
            bundlesSimpleHistoryActivity.view = module.createBundlesSimpleHistoryDetailsView();
        }
    }

    public static final class Builder {
        private BundlesSimpleHistoryModule module;

        private Builder() {
        }

        public Builder bundlesSimpleHistoryModule(BundlesSimpleHistoryModule bundlesSimpleHistoryModule) {
            // checkNotNull throws at once on a null module, so a null never reaches build.
            this.module = Preconditions.checkNotNull(bundlesSimpleHistoryModule);
            return this;
        }

        /**
         * Returns a new injector bound to the module held at this moment.
         */
        public BundlesSimpleHistoryComponent build() {
            // Throws IllegalStateException when the setter was never called, before any component
            // is created.
            Preconditions.checkBuilderRequirement(this.module, BundlesSimpleHistoryModule.class);
            return new BundlesSimpleHistoryComponentImpl(this.module);
        }
    }
}
