/*
 * Creates the injector for AccountDeleteActivity. builder() gives a Builder; module() must be
 * called on it with a non-null AccountDeleteModule; build() then wraps that module in
 * AccountDeleteComponentImpl. That class's injectMembers fills the activity through
 * AccountDeleteInjector, and the public inject just delegates to it.
 */
package app.di;

import accountdelete.AccountDeleteInjector;
import com.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity;
import dagger.internal.Preconditions;
import modules.AccountDeleteModule;

/**
 * Entry point for the AccountDeleteActivity injector; the only path to a Builder is builder().
 */
public abstract class AccountDeleteComponent implements AccountDeleteActivityInjector {
    public static Builder builder() {
        return new Builder();
    }

    public void inject(AccountDeleteActivity accountDeleteActivity) {
        injectMembers(accountDeleteActivity);
    }

    private static final class AccountDeleteComponentImpl extends AccountDeleteComponent {
        private final AccountDeleteModule module;

        private AccountDeleteComponentImpl(AccountDeleteModule accountDeleteModule) {
            this.module = accountDeleteModule;
        }

        /**
         * Presenter and view come from the same module; nothing is cached, so each injection calls
         * the module again.
         */
        @Override
        public void injectMembers(AccountDeleteActivity accountDeleteActivity) {
            // The state handler is set before the view, and the module makes each one fresh on
            // this call.
            AccountDeleteInjector.injectStateHandler(accountDeleteActivity, module.createAccountDeletePresenter());
            AccountDeleteInjector.injectView(accountDeleteActivity, module.createAccountDeleteView());
        }
    }

    public static final class Builder {
        private AccountDeleteModule module;

        private Builder() {
        }

        public Builder module(AccountDeleteModule accountDeleteModule) {
            // A null module fails here with an exception rather than at build time.
            this.module = Preconditions.checkNotNull(accountDeleteModule);
            return this;
        }

        public AccountDeleteComponent build() {
            // Throws if module() was never called, so an Impl never holds a null module.
            Preconditions.checkBuilderRequirement(this.module, AccountDeleteModule.class);
            return new AccountDeleteComponentImpl(this.module);
        }
    }
}
