/*
 * Builds a BalanceDetailActivityInjector that sets a BalanceDetailActivity's detail presenter and
 * detail view from one BalanceDetailModule. The required order is builder(), then setModule, then
 * build(). Each injectMembers call runs both factories anew with that module.
 */
package app.di;

import ui.bindings.BalanceDetailActivityBinder;
import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;
import dagger.internal.Preconditions;
import app.di2.BalanceDetailModule;
import modules.BalanceDetailPresenterFactory;
import modules.BalanceDetailViewFactory;

public abstract class BalanceDetailActivityComponent {
    public static Builder builder() {
        return new Builder();
    }

    private static final class BalanceDetailActivityComponentImpl implements BalanceDetailActivityInjector {
        private final BalanceDetailActivityComponentImpl self = this;
        private final BalanceDetailModule module;

        private BalanceDetailActivityComponentImpl(BalanceDetailModule balanceDetailModule) {
            this.module = balanceDetailModule;
        }

        /**
         * The presenter is set before the view. Neither factory result is cached, so every
         * injected activity gets whatever provide returns at that moment.
         */
        private BalanceDetailActivity injectBalanceDetailActivity(BalanceDetailActivity balanceDetailActivity) {
            BalanceDetailActivityBinder.setDetailPresenter(balanceDetailActivity, BalanceDetailPresenterFactory.provide(this.module));
            BalanceDetailActivityBinder.setDetailView(balanceDetailActivity, BalanceDetailViewFactory.provide(this.module));
            return balanceDetailActivity;
        }

        @Override
        public void injectMembers(BalanceDetailActivity balanceDetailActivity) {
            injectBalanceDetailActivity(balanceDetailActivity);
        }
    }

    public static final class Builder {
        private BalanceDetailModule module;

        private Builder() {
        }

        public Builder setModule(BalanceDetailModule balanceDetailModule) {
            // Null fails here rather than at build time, and calling again swaps the module for
            // later builds only.
            this.module = (BalanceDetailModule) Preconditions.checkNotNull(balanceDetailModule);
            return this;
        }

        public BalanceDetailActivityInjector build() {
            // Without a prior setModule call this throws and no injector is made.
            Preconditions.checkBuilderRequirement(this.module, BalanceDetailModule.class);
            return new BalanceDetailActivityComponentImpl(this.module);
        }
    }
}
