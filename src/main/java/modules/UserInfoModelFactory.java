package modules;

import com.zenrenix.taxophone.ui.user_info.UserInfoPresenter;

import dagger.internal.Preconditions;

/**
 * Hands out what UserInfoModule.createUserInfoPresenter builds; nothing is cached, each call asks the module again.
 */
public final class UserInfoModelFactory {
    private UserInfoModelFactory() {
    }

    public static UserInfoPresenter provide(UserInfoModule module) {
        return Preconditions.checkNotNullFromProvides(module.createUserInfoPresenter());
    }
}
