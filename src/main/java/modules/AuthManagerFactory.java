package modules;

import app.di2.AuthManagerModule;
import app.auth.AuthManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the AuthManager held by AuthManagerModule; the component wraps it in DoubleCheck so it is made once.
 */
public final class AuthManagerFactory implements Factory<AuthManager> {
    private final AuthManagerModule module;

    public AuthManagerFactory(AuthManagerModule module) {
        this.module = module;
    }

    @Override
    public AuthManager get() {
        return provideAuthManager(module);
    }

    public static AuthManagerFactory create(AuthManagerModule module) {
        return new AuthManagerFactory(module);
    }

    public static AuthManager provideAuthManager(AuthManagerModule instance) {
        return Preconditions.checkNotNullFromProvides(instance.provideAuthManager());
    }
}
