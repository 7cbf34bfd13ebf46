/*
 * Hosts the favorite-address screen, which is driven by an injected presenter and view. onCreate
 * inflates the layout, builds the component that injects both, puts the view into
 * content_container, attaches it and picks the starting mode from the "for_adding" extra. Resume
 * subscribes to the router and enables sorting, pause disables sorting, and destroy detaches the
 * view. Back presses pass through a chain of presenter checks that either step the screen back or
 * close the activity, returning a "change" result when a caller waits for one. The presenter calls
 * back through FavoriteView.Callbacks.
 */
package com.zenrenix.taxophone.ui.favorite

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import app.backpress.BackPressActivity
import app.di.FavoriteActivityComponent
import module.FavoriteActivityModule
import app.favorite.inject.FavoriteAddressMode
import app.favorite.inject.FavoriteAddressView
import app.theme.ThemeHelper
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import dialogs.BaseDialogFragment
import javax.inject.Inject
import io.reactivex.rxjava3.disposables.Disposable
import screens.ScreenKeys

class FavoriteActivity : BackPressActivity(), FavoriteView.Callbacks {

    /**
     * Assigned in initContainer; its id is what setViewById uses to place the injected view, so it
     * must be set first.
     */
    lateinit var container: ViewGroup

    @Inject
    lateinit var presenter: FavoriteView

    @Inject
    lateinit var view: FavoriteAddressView

    private var disposable: Disposable? = null

    companion object {

        @JvmStatic
        fun start(context: Context?) {
            // A null context starts nothing.
            if (context != null) {
                val intent = Intent(context, FavoriteActivity::class.java)
                context.startActivity(intent)
            }
        }

        @JvmStatic
        fun startForAdding(context: Context?) {
            // Only an AppCompatActivity can launch it; any other context does nothing. The extra
            // makes onCreate open in SEARCH_MANUAL mode.
            if (context is AppCompatActivity) {
                val intent = Intent(context, FavoriteActivity::class.java).apply {
                    putExtra("for_adding", true)
                }

                // startForResult uses the same request code 457, so a caller cannot tell the two
                // launches apart by request code.
                context.startActivityForResult(intent, 457)
            }
        }

        @JvmStatic
        fun startForResult(context: Context) {
            val intent = Intent(context, FavoriteActivity::class.java)
            if (context is AppCompatActivity) {
                context.startActivityForResult(intent, 457)
            }
        }
    }

    /**
     * The inferred return type is Nothing?, so this can only ever yield null.
     */
    fun getToolbarView() = null

    override fun createEditIntent(orderId: Long): Intent {
        return super.createEditIntent(orderId)
    }

    override fun onShowKeyboard(view: View) {
        // Runs 250 ms later on the main thread. isShortcutsSupported is checked when the delay
        // ends, not when the call arrives.
        Handler(Looper.getMainLooper()).postDelayed({
            if (presenter.isShortcutsSupported()) {
                showKeyboard(view)
            }
        }, 250)
    }

    override fun onHideKeyboard(view: View) {
        hideKeyboard(view)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before initContainer can find content_container, and injection
        // must come before view and presenter are used.
        setContentView(R.layout.activity_favorite_new)

        initContainer()

        injectDependencies()

        setViewById(container.id, view as View)

        presenter.attachView(view)

        // A missing or false "for_adding" extra opens the address list; true opens manual search.
        if (isForAdding()) {
            presenter.showFavorite(FavoriteAddressMode.SEARCH_MANUAL)
        } else {
            presenter.showFavorite(FavoriteAddressMode.ADDRESSES_LIST)
        }
        presenter.refresh()
        presenter.showKeyboard()
        presenter.hideKeyboard()

        presenter.setCallbacks(this)
        presenter.showLoading()
    }

    private fun initContainer() {
        container = findViewById(R.id.content_container)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Нужно пересоздать активити при смене темы
        if (ApplicationProvider.getInstance().darkMode == DarkMode.SYSTEM) {
            // Masking keeps only the night bits of uiMode; UI_MODE_NIGHT_UNDEFINED matches no
            // branch and leaves the default mode unchanged.
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                Configuration.UI_MODE_NIGHT_NO -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.DARK) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    ApplicationProvider.getInstance().setSplashShown(true)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.WHITE) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    ApplicationProvider.getInstance().setSplashShown(false)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        }
        ThemeHelper.update()
        super.onConfigurationChanged(newConfig)

        recreate()
    }

    fun injectDependencies() {
        FavoriteActivityComponent
            .builder()
            .module(FavoriteActivityModule(this))
            .build()
            .inject(this)
    }

    /**
     * A missing intent, missing extras or a missing key all give false.
     */
    private fun isForAdding() = intent?.extras?.getBoolean("for_adding") ?: false

    override fun onPause() {
        // Sorting is enabled only while the activity is resumed, matching the toggle in onResume.
        presenter.setSortingEnabled(false)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Subscribes again on every resume, each time with a fresh empty Bundle.
        subscribeRouter()
        presenter.setSortingEnabled(true)
    }

    override fun onBackPressed() {

        // Branches are tried top to bottom and only the first match runs. For example, in
        // SEARCH_MANUAL with no shortcut support and an invalid address, the screen returns to the
        // address list and the activity stays open. Only the else branch closes it.
        when {
            presenter.isShortcutsSupported() -> {
                presenter.hideProgress()
            }

            presenter.isAddressValid() -> {
                presenter.onBackPressed()
            }

            presenter.getFavoriteDetails() == FavoriteAddressMode.SEARCH_MANUAL || presenter.getFavoriteDetails() == FavoriteAddressMode.EDIT_ADDRESS -> {
                presenter.showFavorite(FavoriteAddressMode.ADDRESSES_LIST)
                presenter.showKeyboard()
            }

            presenter.getFavoriteDetails() == FavoriteAddressMode.SEARCH_ON_MAP -> {
                presenter.finish()
                presenter.showEmptyState()
            }

            else -> {
                // callingActivity is non-null only for launches made with startActivityForResult,
                // so only those callers get a result.
                if (callingActivity != null) {
                    setChangeResult()
                }
                super.onBackPressed()
                finish()

            }

        }
    }

    override fun onDestroy() {
        presenter.detachView()
        // Setting the field to null stops a later onDestroy path from disposing it again.
        disposable?.dispose()
        disposable = null
        super.onDestroy()
    }

    override fun call() {
        // Sends presenter-triggered backs through the same chain as a hardware back press.
        onBackPressed()
    }

    override fun onSaved() {
        // If the system returns no ShortcutManager, no shortcuts are created.
        getSystemService(ShortcutManager::class.java)?.let { shortcutManager ->
            presenter.createShortcuts(shortcutManager)
        }

    }

    override fun onItemSelected(dialog: BaseDialogFragment, tag: String) {
        dialog.show(supportFragmentManager, tag)
        // Runs the pending show transaction at once, so the dialog is attached and can be found by
        // tag as soon as this returns.
        supportFragmentManager.executePendingTransactions()
    }

    override fun onBack() {
        // Skips the presenter checks in onBackPressed and goes straight to the superclass
        // handling.
        super.onBackPressed()
    }

    private fun subscribeRouter() {
        presenter.getPresenter().subscribe(this, ScreenKeys.FAVORITE, FavoriteActivity::class.java, Bundle())
    }

    private fun setChangeResult() {
        val intent = Intent()
        // The result code is always RESULT_OK; the "change" extra carries the presenter's
        // edit-mode flag.
        intent.putExtra("change", presenter.isEditMode())
        setResult(Activity.RESULT_OK, intent)
    }
}
