/*
 * Builds a FundsFillingInjector that sets a FundsFillingActivity's presenter and view from a
 * FundsFillingModule, with the presenter coming from a state-handler factory. The module must be
 * set first, then build() called, and each injection calls both factories again.
 */
package app.di;

import com.zenrenix.taxophone.ui.solrevio.FundsFillingActivity;
import dagger.internal.Preconditions;
import app.di2.FundsFillingModule;
import modules.FundsFillingStateHandlerFactory;
import modules.FundsFillingViewFactory;

public abstract class FundsFillingActivityComponent {
    public static Builder builder() {
        return new Builder();
    }

    private static final class FundsFillingActivityComponentImpl implements FundsFillingInjector {
        private final FundsFillingActivityComponentImpl self = this;
        private final FundsFillingModule module;

        private FundsFillingActivityComponentImpl(FundsFillingModule fundsFillingModule) {
            this.module = fundsFillingModule;
        }

        private FundsFillingActivity injectFundsFillingActivity(FundsFillingActivity fundsFillingActivity) {
            // Fully qualified because the simple name FundsFillingInjector in this package is the
            // interface this impl implements; these static helpers belong to app.solrevio.
            app.solrevio.FundsFillingInjector.injectPresenter(fundsFillingActivity, FundsFillingStateHandlerFactory.provide(this.module));
            app.solrevio.FundsFillingInjector.injectView(fundsFillingActivity, FundsFillingViewFactory.provide(this.module));
            return fundsFillingActivity;
        }

        @Override
        public void inject(FundsFillingActivity fundsFillingActivity) {
            injectFundsFillingActivity(fundsFillingActivity);
        }
    }

    public static final class Builder {
        private FundsFillingModule module;

        private Builder() {
        }

        public FundsFillingInjector build() {
            // Throws if fundsFillingModule was never called; otherwise each build returns a fresh
            // impl.
            Preconditions.checkBuilderRequirement(this.module, FundsFillingModule.class);
            return new FundsFillingActivityComponentImpl(this.module);
        }

        public Builder fundsFillingModule(FundsFillingModule fundsFillingModule) {
            // Null throws here, and calling again replaces the module for later builds.
            this.module = (FundsFillingModule) Preconditions.checkNotNull(fundsFillingModule);
            return this;
        }
    }
}
