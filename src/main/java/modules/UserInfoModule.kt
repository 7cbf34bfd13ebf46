/*
 * Builds a new user-info presenter and view on each call from one Context, each returned under its
 * declared type.
 */
package modules

import android.content.Context
import com.zenrenix.taxophone.ui.user_info.UserInfoPresenter
import com.zenrenix.taxophone.ui.user_info.UserInfoPresenter2
import app.userinfo.UserInfoView
import app.userinfo.UserInfoViewImpl

class UserInfoModule(private val context: Context) {

    fun createUserInfoPresenter() : UserInfoPresenter {
        // Callers see UserInfoPresenter, but the object built is UserInfoPresenter2.
        return UserInfoPresenter2(context)
    }

    fun createUserInfoView() : UserInfoView {
        return UserInfoViewImpl(context)
    }
}
