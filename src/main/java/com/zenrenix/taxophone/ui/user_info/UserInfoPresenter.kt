package com.zenrenix.taxophone.ui.user_info

import android.content.Intent
import app.analytics.Analytics
import app.backpress.Callback
import app.userinfo.UserInfoView
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * What the user info screen asks of its presenter; UserInfoPresenter2 is the one the app builds.
 */
interface UserInfoPresenter {

    /** What the presenter asks of the activity. */
    interface View {
        fun showMenu()

        fun hideMenu(onHidden: (() -> Unit)? = null)

        fun dismissMenu()

        fun setMenuVisible(visible: Boolean)

        fun getPaymentOptionsCallback(): Void?

        fun closeScreen()

        fun applyWindowInset(newInsetTop: Int)

        fun startIntent(intent: Intent?)
    }

    /** What the screen may offer the signed-in client. */
    interface Settings {
        val isAccountDeletionAvailable: Boolean
    }

    val settings: Settings

    val router: Analytics

    fun attachView(view: View)

    fun setUserInfoView(view: UserInfoView)

    fun setupTopBar(topBar: TopBarView, callback: Callback)

    fun onViewCreated()

    fun start()

    fun logout()

    fun deleteAccount()

    fun detachView()
}
