package com.zenrenix.taxophone.ui.select_lang

import ac.LocaleProvider
import app.backpress.Callback
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.locale_provider.models.Language
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import ec.ErrorLogger
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import app.analytics.Analytics
import ui.lang.SelectLangView
import wa.ScreenKeys

internal class LanguageSelectPresenter(private val context: Context) : SelectLangPresenter {
    var listener: SelectLangPresenter.Callbacks? = null
        private set
    private var languages: List<Language>? = null
    private var selectedLanguage: Language? = null
    private lateinit var view: SelectLangView
    private val disposables = ui.a_2()

    /**
     * Injected at construction, so localeProvider is ready before any subscribe call.
     */
    init {
        injectDependencies()
    }

    @Inject
    lateinit var localeProvider: LocaleProvider
    @Inject
    lateinit var loggingProvider: ErrorLogger
    @Inject
    lateinit var appRouter: Analytics

    override fun setCallbacks(callbacks: SelectLangPresenter.Callbacks?) {
        listener = callbacks
    }

    override fun subscribeToLanguages() {
        disposables.c(localeProvider.getLanguages()
            .D(qj.a_2.b())
            .u(ti.a_2.a())
            .B(this::onLanguagesLoadSuccess, this::onLanguagesLoadFailure))
    }

    fun setView(view: SelectLangView) {
        this.view = view
    }

    /**
     * Taps before the list loads, or past its end, are ignored. A valid tap only records the
     * choice and asks the listener to confirm.
     */
    private fun createLanguageClickListener(): (position: Int) -> Unit = { position: Int ->
        languages?.let {
            if (position < it.size) {
                selectedLanguage = it[position]
                listener?.onBack()
            }
        }
    }

    /**
     * Only logged. languages stays null, so list taps do nothing.
     */
    private fun onLanguagesLoadFailure(e: Throwable) {
        loggingProvider.logHandledException(e)
    }

    private fun onLanguagesLoadSuccess(languages: List<Language>) {
        this.languages = languages
        view.showLanguages(languages, createLanguageClickListener())
    }

    override fun attachView(view: Any) {
        // Throws ClassCastException if the view is not a SelectLangView.
        setView(view as SelectLangView)
    }

    override fun setupTopBar(topBarView: TopBarView, callback: Callback?) {
        view.setTopBar(topBarView, callback)
    }

    override fun dispose() {
        disposables.f()
    }

    fun injectDependencies() {
        TaxophoneApplication.getInstance().getComponentHolder().getAppComponent().inject(this)
    }

    override fun openScreen(activity: AppCompatActivity, clazz: Class<*>) {
        Analytics.getInstance().setCurrentScreen(activity, ScreenKeys.SELECT_LANGUAGE, clazz, Bundle())
    }

    override fun applySelectedLanguage() {
        // Does nothing until a language has been tapped.
        selectedLanguage?.let {
            disposables.c(
                localeProvider.setLanguage(it)
                    .j(500, TimeUnit.MILLISECONDS)
                    .E(qj.a_2.b())
                    .v(qj.a_2.b())
                    .C({
                        // Not reached if setLanguage fails. The error is only logged.
                        listener?.onLanguageSelected()
                    }, loggingProvider::logHandledException)
            )
        }
    }
}
