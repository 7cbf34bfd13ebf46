/*
 * Hosts the family screen. onCreate inflates the layout, builds a DI component that injects the
 * view and presenter, and puts the view into the content container. It then attaches the presenter
 * and starts loading the family. The presenter reports user actions back through FamilyListener,
 * which routes them to AddCardActivity or to an external authorization intent. AddCardActivity's
 * result either hides the progress or reloads the family. A callback stored statically by start()
 * runs once when back leaves the screen. Configuration changes align night mode with the DarkMode
 * setting, then recreate the activity.
 */
package com.zenrenix.taxophone.ui.family

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import app.backpress.BackPressActivity
import app.backpress.Callback
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard
import com.zenrenix.taxophone.ui.add_card.AddCardActivity
import com.zenrenix.taxophone.utils.UrlOpener
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import app.di.FamilyActivityComponent
import javax.inject.Inject
import app.di2.FamilyModule
import screens.ScreenKeys
import app.theme.ThemeHelper

class FamilyActivity : BackPressActivity(), Callback, FamilyView.FamilyListener {

    companion object {

        /**
         * Static, so it outlives the caller between start() and the back exit; a second start()
         * overwrites it, and it is cleared after use.
         */
        private var backCallback: BaseActivity.Callback? = null

        @JvmStatic
        fun start(context: Context?, callback: BaseActivity.Callback?) {
            // A null context returns before the stored callback is replaced.
            if (context == null) return
            backCallback = callback
            val intent = Intent(context, FamilyActivity::class.java)
            context?.startActivity(intent)
        }
    }

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup

    /**
     * Both injected fields are filled by injectDependencies(); reading either before that throws
     * for an uninitialized lateinit.
     */
    @Inject lateinit var view: FamilyMemberView
    @Inject lateinit var presenter: FamilyView

    override fun getPaymentOptionsCallback(): Void? = null

    /**
     * Goes through onBackPressed, so the same presenter.isAvailable gate applies.
     */
    override fun call() {
        onBackPressed()
    }

    override fun onCancel() {
        super.logout()
    }

    // Cards that need SBOL authorization open their authorization path directly
    override fun onCardSelected(card: CommonCard?) {
        // A null card gives a null cardForGate, but any non-null card must be a CardForGate for
        // this cast.
        val cardForGate = card as CardForGate?
        if (cardForGate != null && cardForGate.needToOpenSBOL() && !cardForGate.authorizationPath.isNullOrEmpty()) {
            // authorizationPath is non-empty here by the check above; the presenter's family state
            // is passed along with it.
            UrlOpener.openResolvableIntent(this, cardForGate.authorizationPath!!, presenter.getFamilyState())
        } else {
            // The path passed here can be null, when there is no card or it has no path.
            AddCardActivity.start(this, cardForGate?.authorizationPath)
        }
    }

    private fun bindViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    fun injectDependencies() {
        FamilyActivityComponent.builder()
            .familyModule(FamilyModule(this))
            .build()
            .inject(this)
    }

    /**
     * Order matters: views are bound before view.setup uses topBarView, injection precedes any use
     * of view or presenter, and the view is attached before loading starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_family)
        bindViews()
        injectDependencies()

        view.setup(topBarView, this)
        val id = container.id
        // The injected FamilyMemberView is cast to View, so it must be one.
        showViewInContainer(id, view as View)

        presenter.attachView(view)
        presenter.setListener(this)
        presenter.showProgress()
        presenter.loadFamily()
    }

    override fun onResume() {
        super.onResume()
        // Reports this screen to the router on every resume, not only the first.
        navigateToSelf()
        // The flag is cleared after hiding progress, so each raised flag is handled once.
        if (presenter.getPaymentState().isUpdateRequired()) {
            presenter.hideProgress()
            presenter.getPaymentState().setUpdateRequired(false)
        }
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    /**
     * A null or empty phone opens AddCardActivity without one.
     */
    override fun onPhoneEntered(phone: String?) {
        if (phone.isNullOrEmpty()) {
            AddCardActivity.start(this)
        } else {
            AddCardActivity.start(this, phone)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For AddCardActivity's request, a successful result only hides the progress; any other result reloads
        // the family.
        if (requestCode == AddCardActivity.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                presenter.hideProgress()
            } else {
                presenter.refreshFamily()
            }
        }
    }

    override fun onBackPressed() {
        // While the presenter is available the press is ignored; otherwise the callback runs and
        // is cleared before the activity finishes, so it fires once.
        if (!presenter.isAvailable) {
            backCallback?.onDone()
            backCallback = null
            super.onBackPressed()
        }
    }

    // Keeps the app night mode in line with the chosen dark mode setting and the system theme
    override fun onConfigurationChanged(newConfig: Configuration) {
        // SYSTEM follows the system night flag both ways; DARK reacts only when the system turns
        // night and WHITE only when it turns day, also setting isSplashShown to true or false.
        if (ApplicationProvider.getInstance().darkMode === DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                Configuration.UI_MODE_NIGHT_NO -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        } else if (ApplicationProvider.getInstance().darkMode === DarkMode.DARK) {
            if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                ApplicationProvider.getInstance().isSplashShown = true
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (ApplicationProvider.getInstance().darkMode === DarkMode.WHITE) {
            if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                ApplicationProvider.getInstance().isSplashShown = false
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        // These steps run whatever branch was taken above.
        ThemeHelper.invalidate()
        super.onConfigurationChanged(newConfig)
        // Recreating reruns onCreate, which injects new dependencies and loads the family again.
        recreate()
    }


    private fun navigateToSelf() {
        // The screen is registered with an empty Bundle of arguments.
        presenter.getRouter().onScreenOpened(this, ScreenKeys.FAMILY, FamilyActivity::class.java, Bundle())
    }

}
