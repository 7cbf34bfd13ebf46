/*
 * Creates the injector for BundleSimpleStateActivity from an AnimationCallbacks object that serves
 * as its module. The Builder takes it through animationCallbacks(), and build() checks that it was
 * given. Each time inject runs, it calls injectMembers, and the Impl writes the activity's
 * presenter and view fields from that object.
 */
package app.di;

import com.zenrenix.taxophone.ui.bundle_simple_state.BundleSimpleStateActivity;
import dagger.internal.Preconditions;
import modules.AnimationCallbacks;

/**
 * Entry point for the BundleSimpleStateActivity injector; the only path to a Builder is builder().
 */
public abstract class BundleSimpleStateComponent implements BundleSimpleStateActivityInjector {
    public static Builder builder() {
        return new Builder();
    }

    public void inject(BundleSimpleStateActivity bundleSimpleStateActivity) {
        injectMembers(bundleSimpleStateActivity);
    }

    private static final class BundleSimpleStateComponentImpl extends BundleSimpleStateComponent {
        private final AnimationCallbacks module;

        private BundleSimpleStateComponentImpl(AnimationCallbacks animationCallbacks) {
            this.module = animationCallbacks;
        }

        /**
         * Presenter and view come from the same module; nothing is cached, so each injection calls
         * the module again.
         */
        @Override
        public void injectMembers(BundleSimpleStateActivity bundleSimpleStateActivity) {
            // Both fields are assigned directly from another package, so they must be public on
            // the activity.
            bundleSimpleStateActivity.presenter = module.createBundleSimpleStateRouter();
            bundleSimpleStateActivity.view = module.createBundleSimpleStateView();
        }
    }

    public static final class Builder {
        private AnimationCallbacks module;

        private Builder() {
        }

        public Builder animationCallbacks(AnimationCallbacks animationCallbacks) {
            // A null argument fails at once rather than at build time.
            this.module = Preconditions.checkNotNull(animationCallbacks);
            return this;
        }

        public BundleSimpleStateComponent build() {
            // build() throws when animationCallbacks() was skipped.
            Preconditions.checkBuilderRequirement(this.module, AnimationCallbacks.class);
            return new BundleSimpleStateComponentImpl(this.module);
        }
    }
}
