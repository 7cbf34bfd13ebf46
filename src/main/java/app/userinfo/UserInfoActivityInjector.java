/*
 * Static setters that write a UserInfoActivity's presenter and view fields; setUserInfoModel
 * stores a UserInfoPresenter into the presenter field.
 */
package app.userinfo;

import com.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import com.zenrenix.taxophone.ui.user_info.UserInfoPresenter;

public abstract class UserInfoActivityInjector {

    public static void setUserInfoModel(UserInfoActivity obj, UserInfoPresenter value) {
        obj.presenter = value;
    }

    public static void setUserInfoView(UserInfoActivity obj, UserInfoView value) {
        obj.view = value;
    }
}
