package com.zenrenix.taxophone.ui.privacy_policy

import androidx.appcompat.app.AppCompatActivity

import com.zenrenix.taxophone.view.view.main_menu.TopBarView

import app.backpress.BaseView
import app.backpress.Callback
import ui.privacy.PolicyMode
import ui.privacy.PrivacyPolicyScreen

/**
 * View contract for the privacy policy screen, covering acceptance, paging and the policy mode.
 * (Kotlin, because its implementer overrides callbacks and policy as properties.)
 */
interface PrivacyPolicyView : BaseView {

    interface Callbacks {
        /**
         * Sent when acceptance changes. isAccepted returns the current value.
         */
        fun onAcceptChanged(isAccept: Boolean)
        fun onBack()
        /**
         * pageNumber identifies the page that was selected.
         */
        fun onPageSelected(pageNumber: Int)
    }

    var callbacks: Callbacks?

    fun openScreen(activity: AppCompatActivity, aClass: Class<*>)

    fun finish()

    fun setupTopBar(topBar: TopBarView, callback: Callback?)

    fun isAccepted(): Boolean

    var policy: PolicyMode

    /** Takes the screen view; must come before setupTopBar and finish. */
    fun attach(view: PrivacyPolicyScreen)

    /** Runs once the screen is wired up. */
    fun onAttached()

    /** Stops the agreements request still running. */
    fun dispose()
}
