/*
 * Builds an AuthActivityInjector that fills an AuthActivity's presenter and view from one
 * AuthModule. Callers go through builder(), must set the module, and then call build(). Each
 * injection asks both factories again with the same module, presenter first.
 */
package app.di;

import app.auth2.AuthActivityBinder;
import com.zenrenix.taxophone.ui.auth.AuthActivity;
import dagger.internal.Preconditions;
import app.di2.AuthModule;
import modules.AuthPresenterFactory;
import modules.AuthViewFactory;

public abstract class AuthActivityComponent {
    public static Builder builder() {
        return new Builder();
    }

    private static final class AuthActivityComponentImpl implements AuthActivityInjector {
        private final AuthActivityComponentImpl self = this;
        private final AuthModule module;

        private AuthActivityComponentImpl(AuthModule authModule) {
            this.module = authModule;
        }

        /**
         * Presenter and view both come from factories given the same module, and the component
         * keeps no result between calls.
         */
        private AuthActivity injectAuthActivity(AuthActivity authActivity) {
            AuthActivityBinder.setPresenter(authActivity, AuthPresenterFactory.provide(this.module));
            AuthActivityBinder.setView(authActivity, AuthViewFactory.provide(this.module));
            return authActivity;
        }

        @Override
        public void addToActivity(AuthActivity authActivity) {
            injectAuthActivity(authActivity);
        }
    }

    public static final class Builder {
        private AuthModule module;

        private Builder() {
        }

        public Builder authModule(AuthModule authModule) {
            // A null module throws at once, and a second call replaces the first module.
            this.module = (AuthModule) Preconditions.checkNotNull(authModule);
            return this;
        }

        public AuthActivityInjector build() {
            // Throws if authModule was never called, before any injector exists.
            Preconditions.checkBuilderRequirement(this.module, AuthModule.class);
            return new AuthActivityComponentImpl(this.module);
        }
    }
}
