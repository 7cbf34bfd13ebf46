/*
 * Loads the available languages from the locale provider on an IO thread and hands them to the
 * view on the main thread, together with a click handler that remembers the tapped language. The
 * view is lateinit, so attachView must run before subscribeToLanguages or setupTopBar. A tap
 * stores the choice and calls the listener's onBack to confirm it. applySelectedLanguage then
 * writes the choice through the provider and reports back through onLanguageSelected. Every
 * subscription goes into one CompositeDisposable, which dispose clears.
 */
package com.zenrenix.taxophone.ui.select_lang

import locale.LocaleProvider
import app.backpress.Callback
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.locale_provider.models.Language
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import logging.ErrorLogger
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import app.analytics.Analytics
import ui.lang.SelectLangView
import screens.ScreenKeys
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers

internal class LanguageSelectPresenter(private val context: Context) : SelectLangPresenter {
    var listener: SelectLangPresenter.Callbacks? = null
        private set
    private var languages: List<Language>? = null
    private var selectedLanguage: Language? = null
    private lateinit var view: SelectLangView
    private val disposables = CompositeDisposable()

    init {
        // Injection runs at construction, so the @Inject fields are filled before any other method
        // is called.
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
        disposables.add(localeProvider.getLanguages()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onLanguagesLoadSuccess, this::onLanguagesLoadFailure))
    }

    fun setView(view: SelectLangView) {
        this.view = view
    }

    /**
     * A tap does nothing until the languages have loaded, and positions at or past the list size
     * are ignored. For example, with 3 languages, position 3 is dropped and position 2 selects the
     * last one.
     */
    private fun createLanguageClickListener(): (position: Int) -> Unit = { position: Int ->
        languages?.let {
            if (position < it.size) {
                selectedLanguage = it[position]
                listener?.onBack()
            }
        }
    }

    private fun onLanguagesLoadFailure(e: Throwable) {
        // Load errors are only logged, so the view never receives a list in that case.
        loggingProvider.logHandledException(e)
    }

    private fun onLanguagesLoadSuccess(languages: List<Language>) {
        this.languages = languages
        view.showLanguages(languages, createLanguageClickListener())
    }

    override fun attachView(view: Any) {
        // Throws ClassCastException if the object passed in is not a SelectLangView.
        setView(view as SelectLangView)
    }

    override fun setupTopBar(topBarView: TopBarView, callback: Callback?) {
        view.setTopBar(topBarView, callback)
    }

    override fun dispose() {
        disposables.dispose()
    }

    fun injectDependencies() {
        TaxophoneApplication.getInstance().getAppComponent().injectLanguageSelectPresenter(this)
    }

    override fun openScreen(activity: AppCompatActivity, clazz: Class<*>) {
        Analytics.getInstance().setCurrentScreen(activity, ScreenKeys.SELECT_LANGUAGE, clazz, Bundle())
    }

    override fun applySelectedLanguage() {
        // Does nothing if no language has been tapped yet.
        selectedLanguage?.let {
            disposables.add(
                localeProvider.setLanguage(it)
                    .delay(500, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe({
                        // Runs 500 ms after setLanguage completes, on an IO thread rather than the
                        // main thread.
                        listener?.onLanguageSelected()
                    }, loggingProvider::logHandledException)
            )
        }
    }
}
