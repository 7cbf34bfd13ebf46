package modules;

import app.userinfo.UserInfoView;

import dagger.internal.Preconditions;

/**
 * Hands out what UserInfoModule.createUserInfoView builds; nothing is cached, each call asks the module again.
 */
public final class UserInfoViewFactory {
    private UserInfoViewFactory() {
    }

    public static UserInfoView provide(UserInfoModule module) {
        return Preconditions.checkNotNullFromProvides(module.createUserInfoView());
    }
}
