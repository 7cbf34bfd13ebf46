/*
 * Contract that UserInfoActivityComponent builds; inject sets a UserInfoActivity's model and view.
 */
package app.di;

import com.zenrenix.taxophone.ui.user_info.UserInfoActivity;

public interface UserInfoActivityInjector {
    void inject(UserInfoActivity userInfoActivity);
}
