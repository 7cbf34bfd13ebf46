package com.zenrenix.taxophone.ui.auth

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatDelegate
import app.auth2.AuthView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.activities.MainActivity
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import com.zenrenix.taxophone.view.activities.base.FilePickerBaseActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import app.di.AuthActivityComponent
import javax.inject.Inject
import app.di2.AuthModule
import screens.ScreenKeys
import app.theme.ThemeHelper
import androidx.core.app.ActivityCompat

class AuthActivity : FilePickerBaseActivity(), AuthContract.AuthView, app.backpress.Callback {
    // #region Core fields
    @Inject
    lateinit var presenter: AuthContract

    @Inject
    lateinit var view: AuthView

    // #endregion Core fields

    // #region View refs
    private var topBarView: TopBarView? = null
    private var container: ViewGroup? = null
    private var whiteFlap: View? = null
    private var progressBar: ProgressBar? = null

    // #endregion View refs

    // #region State
    private var backToUserInfo = false

    // #endregion State

    // #region Lifecycle

    /**
     * Инициализирует экран: биндит вьюхи, зависимости, подключает callback и восстанавливает состояние.
     * @param savedInstanceState Сохранённое состояние экрана или null при первом запуске.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_code)

        bindViews()
        // Injection must run before the view is added and the presenter is attached, because both
        // fields are lateinit.
        initDependencies()
        if (container != null) {
            addViewToContainer(container?.id ?: 0, view as View)
        }
        setupBackHandler()
        val topBar = topBarView
        // The presenter is attached, started and given the top bar only when the layout has
        // standard_top_bar. Without it the presenter is never started.
        if (topBar != null) {
            presenter.attachScreen(this)
            presenter.attachView(view)
            presenter.start()
            presenter.setupTopBar(topBar, this)
        }
        // Extras are read after the presenter has started, so backToUserInfo is still false during
        // start.
        readIntentExtras(intent.extras)
    }

    override fun onPause() {
        presenter.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // A pending request is resumed before the navigator is asked to open the screen.
        if (presenter.hasPendingRequest()) {
            presenter.resumePendingRequest()
        }
        openNextScreen()
    }

    // #endregion Lifecycle

    // #region Back handling

    /**
     * Подключает обработчик системной кнопки "назад".
     */
    private fun setupBackHandler() {
        addBackCallback {
            // Presenter state is cleared on every back press, before the presenter decides whether
            // it handles it.
            presenter.clear()
            val processed: Boolean = presenter.handleBack()
            if (!processed) {
                // Back presses the presenter does not handle finish the auth flow. The lambda
                // still returns false.
                completeAuth()
            }
            processed
        }
    }

    // #endregion Back handling

    // #region Intent

    /**
     * Читает параметры активности из переданного Intent.
     * @param extras Набор переданных значений или null, если параметров нет.
     */
    private fun readIntentExtras(extras: Bundle?) {
        if (extras != null) {
            // A missing key yields false, so MainActivity is opened on completion.
            backToUserInfo = extras.getBoolean("backToUserInfo")
        }
    }

    // #endregion Intent

    // #region Views

    /**
     * Находит и сохраняет ссылки на основные вьюхи экрана.
     */
    private fun bindViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        rootLayout = findViewById(R.id.screen_root)
        whiteFlap = findViewById(R.id.white_flap)
        progressBar = findViewById(R.id.load_progress)
    }

    /**
     * Устанавливает видимость оверлея загрузки.
     * @param visible true для показа, false для скрытия.
     */
    override fun setFlapVisible(visible: Boolean) {
        if (whiteFlap != null) {
            // Each overlay view is toggled on its own. GONE also frees its layout space.
            whiteFlap!!.visibility = if (visible) View.VISIBLE else View.GONE
        }
        if (progressBar != null) {
            progressBar!!.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    // #endregion Views

    // #region Dependency Injection

    /**
     * Создаёт и подключает DI-компонент для экрана авторизации.
     */
    private fun initDependencies() {
        AuthActivityComponent.builder()
            .authModule(AuthModule(this))
            .build()
            .addToActivity(this)
    }

    // #endregion Dependency Injection

    // #region Navigation state

    override fun notifyBack() {
        super.onBackPressed()
    }

    override fun isBackAllowed(): Boolean {
        // Back navigation is allowed only while the activity is resumed.
        return super.isResumed()
    }

    /**
     * Устанавливает режим soft input для окна.
     * @param softInputMode Одно из значений SOFT_INPUT_*.
     */
    override fun setInputMode(softInputMode: Int) {
        val window = getWindow()
        // The window may be null before the activity is attached. In that case the mode is not
        // applied.
        if (window != null) {
            window.setSoftInputMode(softInputMode)
        }
    }

    /**
     * Закрывает текущий экран авторизации.
     */
    override fun closeScreen() {
        finish()
    }

    override fun restartApp() {
        super.restartApp()
    }

    /**
     * Завершает приложение полностью.
     */
    override fun exitApp() {
        ActivityCompat.finishAffinity(this)
        // Ends the process with status 0, so nothing after this runs.
        Runtime.getRuntime().exit(0)
    }

    // #endregion Navigation state

    // #region Intent start

    /**
     * Передаёт навигатору презентера ключ и класс текущего экрана.
     */
    private fun openNextScreen() {
        presenter.navigator().setCurrentScreen(
            this,
            ScreenKeys.SCREEN_AUTH,
            AuthActivity::class.java,
            Bundle()
        )
    }

    override fun getPaymentOptionsCallback(): Void? {
        return null
    }

    // #endregion Intent start

    // #region Layout API

    /**
     * Показывает сообщение из ресурса в корневом layout.
     * @param resId Ресурс сообщения.
     */
    override fun setTopMargin(resId: Int) {
        showMessageResource(rootLayout, resId, false)
    }

    // #endregion Layout API

    // #region Autofill

    /**
     * Обрабатывает результат авто-распознавания SMS.
     * @param requestCode Код запроса Activity Result.
     * @param resultCode Код результата операции.
     * @param data Intent с данными результата или null при отмене.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 848 — код запроса чтения SMS
        if (resultCode == RESULT_OK && requestCode == 848 && data != null) {
            val message =
                data.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE")
            if (message != null && message.length != 0) {
                presenter.onSmsReceived(message)
            }
        }
    }

    // #endregion Autofill

    // #region File picker

    /**
     * Обрабатывает результат выбора файла.
     * @param files Выбранные файлы или null, если выбор отменён.
     */
    override fun onFilesPicked(files: List<*>) {
        // Only the first picked file (its uri, as text) is forwarded. An empty list forwards null.
        presenter.onFilePicked(files.firstOrNull()?.toString())
    }

    /**
     * Запускает выбор файла.
     */
    override fun onLoadingStarted() {
        launchPicker(true, null)
    }

    // #endregion File picker

    // #region Back
    override fun call() {
        // Going through the dispatcher runs the callback registered in setupBackHandler.
        onBackPressedDispatcher.onBackPressed()
    }

    // #endregion Back

    // #region Configuration
    /**
     * Переключает тему при изменении конфигурации (система / тёмная / светлая).
     * @param newConfig Новая конфигурация системы.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (ApplicationProvider.getInstance().darkMode == DarkMode.SYSTEM) {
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

        ThemeHelper.refresh()

        super.onConfigurationChanged(newConfig)

        recreate()
    }
    // #endregion Configuration

    override fun onUnauthorized() {
        restartApp()
    }

    override fun showCitySelection() {
        com.zenrenix.taxophone.view.activities.SelectCityActivity.startSelection(this)
    }

    private fun completeAuth() {
        // MainActivity is skipped when the screen was opened to return to user info.
        if (!backToUserInfo) MainActivity.start(this)

        // The callback fires at most once per startInternal, because it is cleared right after.
        if (pendingCallback != null) {
            pendingCallback!!.onDone()
        }
        pendingCallback = null
    }

    companion object {
        // #region Static
        private var pendingCallback: BaseActivity.Callback? = null

        fun startInternal(
            context: Context?,
            startMode: Boolean = false,
            backToUserInfo: Boolean = false,
            callback: BaseActivity.Callback? = null
        ) {
            // The callback is stored before the activity starts, so completeAuth on the new
            // instance can find it.
            pendingCallback = callback

            val intent = Intent(context, AuthActivity::class.java)
            // Both flags are always written. With the default arguments they are false.
            intent.putExtra("start_mode", startMode)
            intent.putExtra("backToUserInfo", backToUserInfo)

            context?.startActivity(intent)
        }

        @JvmStatic
        fun start(context: Context?) {
            startInternal(context)
        }

        @JvmStatic
        fun start(context: Context?, startMode: Boolean) {
            startInternal(context, startMode)
        }

        /** Signing in from the payment screen returns to the client's details afterwards. */
        @JvmStatic
        fun startWithBackToUserInfo(context: Context?, startMode: Boolean) {
            startInternal(context, startMode, true)
        }

        // #endregion Static
    }
}
