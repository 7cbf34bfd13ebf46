/*
 * Keeps only a step counter and flags and draws nothing itself. setCallbacksAndStart resets the
 * step to 0 and makes it active. showNext and showPrevious move the step only while active, and
 * never below 0. finish deactivates, logs, calls onFinished and then drops the callbacks.
 * Analytics and the error logger may be null, in which case their calls are skipped.
 */
package com.zenrenix.taxophone.ui.guides

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import app.analytics.Analytics
import com.zenrenix.taxophone.TaxophoneApplication
import guides.GuidesState
import logging.ErrorLogger

/**
 * Drives the guide: started by setCallbacksAndStart, it steps back and forth through the pages
 * while active and tells its callbacks when it is finished.
 */
class GuidesRouterImpl(private val context: Context) : GuidesView {

    @JvmField var guidesState: GuidesState? = null
    @JvmField var analytics: Analytics? = null
    @JvmField var errorLogger: ErrorLogger? = null

    private var callbacks: GuidesView.Callbacks? = null
    private var mode: GuidesView.GuideMode = GuidesView.GuideMode.UNKNOWN
    private var active = false
    private var step = 0

    init {
        TaxophoneApplication.getInstance().getAppComponent().injectGuidesBinder(this)
    }

    override fun setCallbacksAndStart(callbacks: GuidesView.Callbacks) {
        this.callbacks = callbacks
        step = 0
        active = true
        analytics?.logEventName("guides_start")
    }

    override fun getMode(): GuidesView.GuideMode = mode

    override fun setMode(mode: GuidesView.GuideMode) {
        this.mode = mode
    }

    override fun showNext() {
        // No upper bound is checked; the view decides when the last page is passed.
        if (active) step++
    }

    override fun showPrevious() {
        if (active && step > 0) step--
    }

    override fun openScreen(activity: AppCompatActivity, aClass: Class<*>) {
        try {
            activity.startActivity(Intent(activity, aClass))
        } catch (e: RuntimeException) {
            errorLogger?.logException(e)
        }
    }

    override fun setActive(active: Boolean) {
        this.active = active
    }

    override fun finish() {
        active = false
        analytics?.logEventName("guides_finish")
        callbacks?.onFinished()
        // Cleared after the call, so a second finish logs again but calls no callback.
        callbacks = null
    }
}
