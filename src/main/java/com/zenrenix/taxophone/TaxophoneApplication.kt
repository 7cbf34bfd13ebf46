package com.zenrenix.taxophone

import android.app.Application
import app.AppGraphHolder
import app.analytics.Analytics
import app.theme.ThemeHelper
import app.di.ViewInjectorRegistry
import http.HttpConfig

/**
 * The application named in the manifest. It remembers itself for the static accessors the screens
 * use and builds the dependency graph once, through AppGraphHolder, when the process starts.
 */
class TaxophoneApplication : Application() {

    // Built once: a screen or a background load that asks for it while onCreate builds it waits for that one.
    private val graphHolder by lazy { AppGraphHolder(this) }

    override fun onCreate() {
        super.onCreate()
        app = this
        // The server addresses are read from the preferences of this context.
        HttpConfig.init(this)
        // The colour mode the user chose applies from the first screen on.
        ThemeHelper.applyTheme()
        // Analytics (Firebase through ServiceHub) and the purchase check start with the process.
        Analytics.getInstance().initAll()
        getAppComponent()
    }

    /** The graph built in onCreate; every screen injects itself through it. */
    fun getAppComponent(): ViewInjectorRegistry = graphHolder.getGraph()

    companion object {
        private var app: TaxophoneApplication? = null

        @JvmStatic
        fun instance(): TaxophoneApplication =
            app ?: throw IllegalStateException("TaxophoneApplication is not created yet")

        @JvmStatic
        fun getInstance(): TaxophoneApplication = instance()

        @JvmStatic
        fun getApplication(): TaxophoneApplication = instance()
    }
}
