package modules;

import app.di2.AuthModule;
import com.zenrenix.taxophone.ui.auth.AuthContract;

import dagger.internal.Preconditions;

/**
 * Hands out what AuthModule.createAuthRouter builds; nothing is cached, each call asks the module again.
 */
public final class AuthPresenterFactory {
    private AuthPresenterFactory() {
    }

    public static AuthContract provide(AuthModule module) {
        return Preconditions.checkNotNullFromProvides(module.createAuthRouter());
    }
}
