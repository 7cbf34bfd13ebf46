package com.zenrenix.taxophone.ui.auth

import app.analytics.Analytics
import app.auth2.AuthView as AuthScreenView
import app.backpress.Callback
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The sign-in screen's presenter as AuthActivity sees it. The activity is the [AuthView]; the
 * steps are drawn on an app.auth2.AuthView attached with [attachView].
 */
interface AuthContract {

    /**
     * What the presenter asks of the activity. The presenter's pieces call the same few actions
     * under several names; those names lead to the ones the activity implements.
     */
    interface AuthView {
        /** Shows or hides the loading overlay. */
        fun setFlapVisible(visible: Boolean)

        /** Shows a message from a string resource. */
        fun setTopMargin(resId: Int)

        /** Sets the window's soft input mode (WindowManager.LayoutParams.SOFT_INPUT_*). */
        fun setInputMode(softInputMode: Int)

        fun closeScreen()

        fun exitApp()

        fun notifyBack()

        fun isBackAllowed(): Boolean

        /** Opens the file picker for the profile photo. */
        fun onLoadingStarted()

        /** The session was refused by the server. */
        fun onUnauthorized()

        /** Opens the city choice. */
        fun showCitySelection()

        val isActive: Boolean
            get() = isBackAllowed()

        fun showProgress(visible: Boolean) = setFlapVisible(visible)

        fun setLoading(visible: Boolean) = setFlapVisible(visible)

        fun setProgress(visible: Boolean) = setFlapVisible(visible)

        fun setProgressVisible(visible: Boolean) = setFlapVisible(visible)

        fun showLoadingIndicator(visible: Boolean) = setFlapVisible(visible)

        fun showMessage(resId: Int) = setTopMargin(resId)

        fun showError(resId: Int) = setTopMargin(resId)

        fun showErrorMessage(resId: Int) = setTopMargin(resId)

        fun showErrorResource(resId: Int) = setTopMargin(resId)

        fun setAuthFlags(softInputMode: Int) = setInputMode(softInputMode)

        fun close() = closeScreen()

        fun closeView() = closeScreen()

        fun onAuthCompleted() = closeScreen()
    }

    var view: AuthView?

    var authView: AuthView?

    /** Attaches the activity; both view fields name it. */
    fun attachScreen(screen: AuthView) {
        view = screen
        authView = screen
    }

    fun attachView(view: AuthScreenView)

    fun initialize()

    fun start() = initialize()

    fun showTopBar(topBarView: TopBarView, listener: Callback?)

    fun setupTopBar(topBarView: TopBarView, listener: Callback?) = showTopBar(topBarView, listener)

    /** Stops what runs only while the screen is shown (the code request countdown). */
    fun pause()

    fun hasPendingRequest(): Boolean

    fun resumePendingRequest()

    fun clear()

    fun onBackPressed(): Boolean

    fun handleBack(): Boolean = onBackPressed()

    fun getAnalytics(): Analytics?

    fun navigator(): Analytics = getAnalytics() ?: Analytics.getInstance()

    fun onSmsReceived(message: String)

    fun startSmsConsent()

    fun unregisterSmsReceiver()

    fun onImagePicked(path: String?)

    fun onFilePicked(path: String?) = onImagePicked(path)

    fun isCodeStep(): Boolean
}
