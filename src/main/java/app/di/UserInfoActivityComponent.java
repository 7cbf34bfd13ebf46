/*
 * Builds a UserInfoActivityInjector that sets a UserInfoActivity's model and view from a
 * UserInfoModule. The module must be set first, then build() called. Each inject call reruns both
 * factories with the stored module.
 */
package app.di;

import com.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import dagger.internal.Preconditions;
import modules.UserInfoModelFactory;
import modules.UserInfoModule;
import modules.UserInfoViewFactory;

public abstract class UserInfoActivityComponent {
    public static Builder builder() {
        return new Builder();
    }

    private static final class UserInfoActivityComponentImpl implements UserInfoActivityInjector {
        private final UserInfoActivityComponentImpl self = this;
        private final UserInfoModule module;

        private UserInfoActivityComponentImpl(UserInfoModule userInfoModule) {
            this.module = userInfoModule;
        }

        private UserInfoActivity injectUserInfoActivity(UserInfoActivity userInfoActivity) {
            // Fully qualified because UserInfoActivityInjector in this package is the interface
            // being implemented; these static setters come from app.userinfo.
            app.userinfo.UserInfoActivityInjector.setUserInfoModel(userInfoActivity, UserInfoModelFactory.provide(this.module));
            // The model is set first, then the view, and the component caches neither provided
            // value.
            app.userinfo.UserInfoActivityInjector.setUserInfoView(userInfoActivity, UserInfoViewFactory.provide(this.module));
            return userInfoActivity;
        }

        @Override
        public void inject(UserInfoActivity userInfoActivity) {
            injectUserInfoActivity(userInfoActivity);
        }
    }

    public static final class Builder {
        private UserInfoModule module;

        private Builder() {
        }

        /**
         * Each call returns a new injector; later module-setter calls do not reach injectors already
         * built.
         */
        public UserInfoActivityInjector build() {
            // Throws if userInfoModule was never called.
            Preconditions.checkBuilderRequirement(this.module, UserInfoModule.class);
            return new UserInfoActivityComponentImpl(this.module);
        }

        public Builder userInfoModule(UserInfoModule userInfoModule) {
            // Null throws here rather than at build time, and the builder is returned for
            // chaining.
            this.module = (UserInfoModule) Preconditions.checkNotNull(userInfoModule);
            return this;
        }
    }
}
