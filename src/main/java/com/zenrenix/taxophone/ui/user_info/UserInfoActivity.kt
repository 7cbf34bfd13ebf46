/*
 * Hosts a user info screen: it inflates the layout, injects a presenter and a UserInfoView, puts
 * that view into the content container and lets the presenter drive the screen through the
 * UserInfoPresenter.View callbacks. A top menu holds an exit item and, when the presenter's
 * settings allow it, a delete-account item. The menu is shown and hidden with animation, and the
 * waiting flag records whether it is open, so a back press closes the menu before it leaves the
 * screen. On resume the screen finishes if AuthManager reports no phone; otherwise it reports
 * itself to the presenter's router. Configuration changes reapply the night mode chosen in
 * ApplicationProvider and then recreate the activity.
 */
package com.zenrenix.taxophone.ui.user_info

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import app.auth.AuthManager
import app.backpress.BackPressActivity
import app.backpress.Callback
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils
import com.zenrenix.taxophone.utils.animation_utils.setVisibleAnimated
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import app.di.UserInfoActivityComponent
import javax.inject.Inject
import modules.UserInfoModule
import screens.ScreenKeys
import app.theme.ThemeHelper
import app.userinfo.UserInfoView

class UserInfoActivity : BackPressActivity(), Callback, UserInfoPresenter.View {

    @Inject
    lateinit var presenter: UserInfoPresenter

    @Inject
    lateinit var view: UserInfoView

    /**
     * True only between the end of the show animation and the end of the hide animation (or an
     * instant dismiss); onBackPressed reads it to decide between closing the menu and leaving.
     */
    private var waiting = false

    /**
     * These views are assigned in bindViews during onCreate; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var screenRootView: ConstraintLayout
    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    lateinit var topMenuBackground: View
    lateinit var topMenuLayout: LinearLayout
    lateinit var menuUserExitTextView: TextView
    lateinit var menuUserDeleteTextView: TextView
    lateinit var waitProgressBar: ProgressBar

    companion object {
        @JvmStatic
        fun start(context: Context?) {
            // A null context starts nothing and reports no error to the caller.
            if (context == null) return
            val intent = Intent(context, UserInfoActivity::class.java)

            context?.startActivity(intent)
        }
    }

    fun initDependencies() {
        // A new component is built for each activity instance, with the module given this
        // activity; the presenter and view fields stay unset until inject runs.
        val component =
            UserInfoActivityComponent.builder().userInfoModule(UserInfoModule(this)).build()

        component.inject(this)
    }

    private fun setupTopMenu() {
        // The menu starts hidden and appears only through showMenu.
        topMenuBackground.visibility = View.GONE
        topMenuLayout.visibility = View.GONE

        menuUserExitTextView.text = getText(R.string.top_menu_layout_account_exit_text)
        // The delete item gets its text and icon only when account deletion is available;
        // otherwise it is hidden at the end of this method.
        if (presenter.settings.isAccountDeletionAvailable) {
            menuUserDeleteTextView.text = getText(R.string.top_menu_layout_account_delete_text)
        }

        topMenuBackground.setOnClickListener { onMenuBackgroundClicked(this, it) }

        val itemIcon = BitmapUtils.getTintedDrawable(
            this,
            R.drawable.ic_remove_user_data,
            R.color.auth_view_toolbar_action_color
        )
        menuUserExitTextView.setCompoundDrawablesWithIntrinsicBounds(itemIcon, null, null, null)
        if (presenter.settings.isAccountDeletionAvailable) {
            val deleteIcon =
                BitmapUtils.getTintedDrawable(this, R.drawable.ic_profile_delete, R.color.favorite_heart_color)
            menuUserDeleteTextView.setCompoundDrawablesWithIntrinsicBounds(
                deleteIcon,
                null,
                null,
                null
            )
        }

        // Both widths are measured after the text and icon are set, so the icon's width is part of
        // each measurement.
        val exitTextWidth = ViewLayoutUtils.measureWidth(menuUserExitTextView)
        val deleteTextWidth = ViewLayoutUtils.measureWidth(menuUserDeleteTextView)

        // Both menu items take the width of the wider one
        ViewLayoutUtils.setViewWidth(menuUserExitTextView, exitTextWidth.coerceAtLeast(deleteTextWidth))
        ViewLayoutUtils.setViewWidth(menuUserDeleteTextView, exitTextWidth.coerceAtLeast(deleteTextWidth))

        // The listeners are lambdas, so the helpers receive this activity and the clicked view.
        menuUserExitTextView.setOnClickListener { onExitClicked(this, it) }
        menuUserDeleteTextView.setOnClickListener { onDeleteClicked(this, it) }

        menuUserDeleteTextView.visibility =
            if (presenter.settings.isAccountDeletionAvailable) View.VISIBLE else View.GONE
    }

    private fun bindViews() {
        screenRootView = findViewById(R.id.screen_root)
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        topMenuBackground = findViewById(R.id.top_menu_background)
        topMenuLayout = findViewById(R.id.top_menu_layout)
        menuUserExitTextView = findViewById(R.id.top_menu_layout_account_exit)
        menuUserDeleteTextView = findViewById(R.id.top_menu_layout_account_delete)
        waitProgressBar = findViewById(R.id.wait_progress)
    }

    private fun onMenuBackgroundClicked(activity: UserInfoActivity, view: View) = activity.hideMenu()
    /**
     * Logout is deferred to the hide animation's end callback, so it runs only after the menu has
     * gone.
     */
    private fun onExitClicked(activity: UserInfoActivity, view: View) = activity.hideMenu { activity.presenter.logout() }
    private fun onDeleteClicked(activity: UserInfoActivity, view: View) = activity.asDelete()
    private fun UserInfoActivity.asDelete() {
        // The flag is checked again at click time, so a delete click without permission does
        // nothing and leaves the menu open.
        if (presenter.settings.isAccountDeletionAvailable) {
            hideMenu { presenter.deleteAccount() }
        }
    }

    override fun showMenu() {
        topMenuBackground.setVisibleAnimated(true, null)
        // The waiting flag is set only when the show animation finishes, so a back press during
        // the animation goes to the default back handling.
        topMenuLayout.setVisibleAnimated(true) {
            waiting = true
        }
    }

    override fun hideMenu(onHidden: (() -> Unit)?) {
        topMenuBackground.setVisibleAnimated(false, null)
        topMenuLayout.setVisibleAnimated(false) {
            // The caller's action runs before waiting is cleared.
            onHidden?.invoke()
            waiting = false
        }
    }

    override fun dismissMenu() {
        dismissScreen()
    }

    /** Takes the menu away at once, without the hide animation. */
    private fun dismissScreen() {
        topMenuBackground.visibility = View.GONE
        topMenuLayout.visibility = View.GONE
        // Unlike hideMenu, no onHidden action runs here.
        waiting = false
    }

    override fun setMenuVisible(visible: Boolean) {
        // The background and the progress bar are shown or hidden together; topMenuLayout is left
        // as it is.
        topMenuBackground.visibility = if (visible) View.VISIBLE else View.GONE
        waitProgressBar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun getPaymentOptionsCallback(): Void? = null

    override fun closeScreen() {
        finish()
    }

    override fun applyWindowInset(newInsetTop: Int) {
        // The inset replaces the root's top padding rather than adding to it, so repeated inset
        // updates do not stack.
        applyTopInset(screenRootView, newInsetTop, false)
    }

    /** The view's top padding becomes the inset, or grows by it when additive. */
    private fun applyTopInset(view: View, insetTop: Int, additive: Boolean) {
        // With paddingTop 8 and insetTop 24, the result is 32 when additive and 24 otherwise.
        val top = if (additive) view.paddingTop + insetTop else insetTop
        view.setPadding(view.paddingLeft, top, view.paddingRight, view.paddingBottom)
    }

    override fun startIntent(intent: Intent?) {
        if (intent != null) {
            startActivity(intent)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        when {
            // The mask keeps only the night bits of uiMode. In SYSTEM mode the app night mode
            // follows the device, and any value other than YES or NO changes nothing.
            ApplicationProvider.instance.darkMode == DarkMode.SYSTEM -> when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                Configuration.UI_MODE_NIGHT_NO -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
            ApplicationProvider.instance.darkMode == DarkMode.DARK -> {
                // In DARK mode only a switch of the device to night sets MODE_NIGHT_YES and
                // splashShown; a switch to day leaves both as they are.
                if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
                    ApplicationProvider.instance.splashShown = true
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
            ApplicationProvider.instance.darkMode == DarkMode.WHITE -> {
                // In WHITE mode, the mirror case: only a switch to day sets MODE_NIGHT_NO and
                // clears splashShown.
                if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_NO) {
                    ApplicationProvider.instance.splashShown = false
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        }

        // The theme is reloaded after any night mode change and before the activity is recreated,
        // so the new instance picks it up.
        ThemeHelper.reloadTheme()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    override fun onBackPressed() {
        // With the menu open, back closes it and keeps the screen.
        if (waiting) {
            hideMenu()
        } else {
            super.onBackPressed()
        }
    }

    override fun call() {
        // The back-press Callback goes through the same menu check as the system back button.
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)
        // The order matters: views must be bound and dependencies injected before setupTopMenu
        // reads the views and presenter.settings.
        bindViews()
        initDependencies()
        setupTopMenu()
        // The injected view is handed to setViewById together with the content container's id.
        setViewById(container.id, view as View)
        // The presenter is attached before it is given the views and started, and it is detached
        // in onDestroy.
        presenter.attachView(this)
        presenter.setUserInfoView(view)
        presenter.setupTopBar(topBarView, this)
        presenter.onViewCreated()
        presenter.start()
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // After the account's delete (its screen above this one) no client is left to show.
        if (!AuthManager.getInstance().hasPhone()) return finish()
        navigateHere()
    }


    private fun navigateHere() {
        // The screen is reported under ScreenKeys.USER_INFO on each resume, with an empty Bundle.
        presenter.router.onScreenResumed(this, ScreenKeys.USER_INFO, UserInfoActivity::class.java, Bundle())
    }
}
