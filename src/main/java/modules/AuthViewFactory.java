package modules;

import app.auth2.AuthView;
import app.di2.AuthModule;

import dagger.internal.Preconditions;

/**
 * Hands out what AuthModule.createAuthRepository builds; nothing is cached, each call asks the module again.
 */
public final class AuthViewFactory {
    private AuthViewFactory() {
    }

    public static AuthView provide(AuthModule module) {
        return Preconditions.checkNotNullFromProvides(module.createAuthRepository());
    }
}
