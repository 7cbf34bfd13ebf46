/*
 * Shows one photo, given by a file path, full screen. Launcher.start keeps the finish callback in
 * a companion field and starts the activity with the path as the "path" extra. onCreate inflates
 * the layout, injects view and presenter, puts the photo view into the content container and hands
 * the presenter its callbacks, view, path and top bar before starting the load. The presenter
 * reports loading through onVisibilityChanged, which shows or hides the flap and the progress bar
 * together. Pressing back runs the stored callback once and then clears it.
 */
package com.zenrenix.taxophone.ui.photo_viewer

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatDelegate
import app.backpress.BackPressActivity
import app.backpress.Callback
import app.di.PhotoViewerActivityComponent
import app.di2.PhotoViewerModule
import app.photo.PhotoView
import screens.ScreenKeys
import app.theme.ThemeHelper
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

class PhotoViewerActivity : BackPressActivity(), Callback, PhotoViewerView.Callbacks {

    private var topBar: TopBarView? = null
    private var contentContainer: ViewGroup? = null
    private var flap: View? = null
    private var progressBar: ProgressBar? = null
    /**
     * Both lateinit fields are filled by injectDependencies in onCreate; reading either one
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var view: PhotoView
    lateinit var presenter: PhotoViewerView


    private fun bindViews() {
        topBar = findViewById(R.id.standard_top_bar)
        contentContainer = findViewById(R.id.content_container)
        flap = findViewById(R.id.white_flap)
        progressBar = findViewById(R.id.load_progress)
    }

    /**
     * Returns null when the intent has no extras or has no "path" key.
     */
    private fun getPath(): String? {
        intent?.extras?.let {
            val extras = it
            return extras.getString("path")
        }

        return null
    }

    private fun navigateToSelf() {
        // Runs on every onResume and reports this screen through the object returned by
        // getPresenter, passing an empty Bundle.
        presenter.getPresenter().setCurrentScreen(this, ScreenKeys.PHOTO_VIEWER, PhotoViewerActivity::class.java, Bundle())
    }

    private fun injectDependencies() {
        PhotoViewerActivityComponent.builder()
                .photoViewerModule(PhotoViewerModule(this))
                .build()
                .inject(this)
    }



    /**
     * Given to setupTopBar as the back action, so the top bar's back button goes through
     * onBackPressed and the finish callback runs.
     */
    override fun call() {
        onBackPressed()
    }


    override fun onVisibilityChanged(visible: Boolean) {
        flap?.visibility = if (visible) View.VISIBLE else View.GONE
        progressBar?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun onBackPressed() {
        // The callback lives in the companion object and is shared by all instances; clearing it
        // makes it fire at most once per start call.
        callback?.onDone()
        callback = null
        super.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // For example, with SYSTEM and a night configuration the default becomes MODE_NIGHT_YES.
        // DARK reacts only to night and WHITE reacts only to day; any other pairing leaves the
        // night mode unchanged.
        if (ApplicationProvider.getInstance().darkMode == DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }

                Configuration.UI_MODE_NIGHT_NO -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.DARK) {
            if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                ApplicationProvider.getInstance().setSplashShown(true)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }

        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.WHITE && (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            ApplicationProvider.getInstance().setSplashShown(false)
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        }
        ThemeHelper.applyTheme()
        super.onConfigurationChanged(newConfig)
        // The activity is recreated after every configuration change that reaches this method,
        // whichever branch ran above.
        recreate()
    }


    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_pin_code)
        bindViews()
        // This must come before the next lines, which read view and presenter.
        injectDependencies()
        contentContainer?.let { setViewById(it.id, view as View) }
        // All presenter setup happens only when the top bar was found. The order matters: the
        // callbacks and view are set first so that setupTopBar can use the view and load can show
        // the progress indicator, and showPhoto comes before setupTopBar because the title is
        // taken from the path.
        topBar?.let {
            presenter.apply {
                setCallbacks(this@PhotoViewerActivity)
                setViewObject(view)
                showPhoto(getPath())
                setupTopBar(it, this@PhotoViewerActivity)
                load()
            }
        }
    }

    override fun onDestroy() {
        // Clears Glide's memory cache for the whole application, not just this photo.
        presenter.clearImage()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        navigateToSelf()
    }

    /**
     * Replaces the view that onVisibilityChanged shows and hides.
     */
    fun setFlap(flap: View?) {
        this.flap = flap
    }


    companion object Launcher {

        /**
         * A later start call overwrites any callback that has not yet fired.
         */
        private var callback: BaseActivity.FinishCallback? = null


        @JvmStatic
        fun start(context: Context?, finishCallback: BaseActivity.FinishCallback?, path: String?) {
            // With a null context nothing happens, and any earlier callback is kept.
            if (context == null) return
            callback = finishCallback

            Intent(context, PhotoViewerActivity::class.java).let { intent ->
                intent.putExtra("path", path)
                context?.startActivity(intent)
            }
        }
    }
}
