/*
 * Hosts the feedback screen. onCreate inflates the layout, binds the top bar and container, and
 * builds the injection component. It then places the injected links object in the container and
 * hands it to the presenter. onResume registers the screen under its key each time it comes to the
 * front, and onDestroy detaches the view from the presenter. A configuration change is mapped onto
 * the app-wide night mode from the stored DarkMode choice, and then the theme is refreshed and the
 * activity recreated.
 */
package com.zenrenix.taxophone.ui.feedbacks

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatDelegate

import app.backpress.BackPressActivity
import app.backpress.Callback
import app.di.FeedbacksActivityComponent
import app.di2.FeedbacksModule
import app.feedback.FeedbackLinksContract
import app.theme.ThemeHelper
import screens.ScreenKeys

import javax.inject.Inject

import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

class FeedbacksActivity : BackPressActivity(), Callback, FeedbacksView.Callbacks {
  companion object {
    /**
     * Static so Java callers can use it; it launches this screen with no extras.
     */
    @JvmStatic
    fun start(ctx: Context?) {
      val intent = Intent(ctx, FeedbacksActivity::class.java)
      ctx?.startActivity(intent)
    }
  }

  @Inject
  lateinit var presenter: FeedbacksView
  @Inject
  lateinit var view: FeedbackLinksContract
  lateinit var topBarView: TopBarView
  lateinit var container: ViewGroup
  /**
   * Always null, so this screen supplies no payment options callback.
   */
  override fun getPaymentOptionsCallback(): Void? =
    null

  private fun initViews() {
    topBarView = findViewById(R.id.standard_top_bar)
    container = findViewById(R.id.content_container)
  }

  /**
   * Called from onResume, so the current screen key is set again, with an empty Bundle as its
   * arguments, each time this activity returns to the foreground.
   */
  private fun navigateToSelf() {
    presenter.presenter.setCurrentScreen(
            this,
            ScreenKeys.feedback_activity_key,
            FeedbacksActivity::class.java,
            Bundle()
    )
  }

  fun injectDependencies() {
    val feedbacksActivityComponent = FeedbacksActivityComponent.builder()
        .feedbacksModule(FeedbacksModule(this))
        .build()
    feedbacksActivityComponent.inject(this)
  }

  /**
   * Always uses the dispatcher dialog type and passes the caller's listener straight through.
   */
  override fun setCallBackListener(listener: PhoneCallBackWaitDialog.Listener) {
    showPhoneCallBackWaitDialog(PhoneCallBackWaitDialog.Type.DISPATCHER, listener)
  }

  override fun onBack() {
    finish()
  }

  /**
   * Goes through onBackPressed, so the base class's back handling runs, unlike onBack, which
   * finishes directly.
   */
  override fun call() {
    onBackPressed()
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    // Follow the system night mode, or keep the stored flag in sync when the system switches to the chosen mode
    if (ApplicationProvider.getInstance().darkMode === DarkMode.SYSTEM) {
      // Only the night bits of uiMode are compared. For example, with SYSTEM stored and the device
      // turning dark, the mask gives UI_MODE_NIGHT_YES and the app switches to MODE_NIGHT_YES. An
      // undefined value matches no branch and leaves the mode as it was.
      when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
        Configuration.UI_MODE_NIGHT_NO -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        Configuration.UI_MODE_NIGHT_YES -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
      }
    } else if (ApplicationProvider.getInstance().darkMode === DarkMode.DARK) {
      // With DARK stored, only a switch to night is acted on; a switch to day matches nothing
      // here.
      when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
        Configuration.UI_MODE_NIGHT_YES -> {
          ApplicationProvider.getInstance().splashShown = true
          AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
      }
    } else if (ApplicationProvider.getInstance().darkMode === DarkMode.WHITE) {
      when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
        Configuration.UI_MODE_NIGHT_NO -> {
          ApplicationProvider.getInstance().splashShown = false
          AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
      }
    }
    // Runs whichever branch was taken, so every configuration change refreshes the theme and
    // rebuilds this screen through recreate.
    ThemeHelper.update()
    super.onConfigurationChanged(newConfig)
    recreate()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_tariffs)
    initViews()
    injectDependencies()
    // initViews() and injectDependencies() must both run first, because setupTopBar() reads topBarView
    // and view, and reading a lateinit property before it is assigned throws.
    view.setupTopBar(topBarView, this)
    // The injected links object is cast to View; if the bound implementation is not a View, this
    // throws ClassCastException.
    setViewById(container.id, view as View)
    presenter.setCallbacks(this)
    presenter.attachView(view)
    presenter.setCallbacks(this)
    presenter.finish()
    presenter.back()
  }

  override fun onDestroy() {
    // Detaches the view that onCreate attached, before the base teardown runs.
    presenter.detachView()
    super.onDestroy()
  }

  override fun onResume() {
    super.onResume()
    navigateToSelf()
  }
}
