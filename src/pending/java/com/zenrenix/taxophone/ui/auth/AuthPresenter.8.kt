package com.zenrenix.taxophone.ui.auth

import android.content.Context
import android.graphics.Bitmap

import app.analytics.Analytics
import auth.AuthManager
import app.auth2.AuthStep
import authflow.AuthView
import app.client.ClientInfoRepository
import app.radius.TaxiCompanyRepository
import events.AuthEvents
import app.payments.PaymentManager

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.ui.auth.models.AuthParams
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

import dialogs.AuthTitleMapper
import dialogs.ErrorDialogs

import imagecache.ImageCache

import java.io.File

import locale.LocaleProvider

import logging.ErrorLogger

import push.PushMessageHandler

import sms.SmsListener

import time.TimeProvider

import topbar.TopBarListener

import vtm.VtmGroupProvider

class AuthPresenter(view: AuthContract.AuthView, context: Context) : AuthContract {

    private var agreements: List<*>? = null
    private var codeExpired = false
    private var isBusy = false
    override var view: AuthContract.AuthView?
    private var authScreen: AuthView? = null
    lateinit var authProvider: AuthManager
    lateinit var analyticsProvider: Analytics
    lateinit var loggingProvider: ErrorLogger
    lateinit var clientInfoProvider: ClientInfoRepository
    lateinit var localeProvider: LocaleProvider
    lateinit var vtmGroupProvider: VtmGroupProvider
    lateinit var pushProvider: PushMessageHandler
    lateinit var applicationProvider: ApplicationProvider
    lateinit var taxiCompanyProvider: TaxiCompanyRepository
    lateinit var paymentProvider: PaymentManager
    lateinit var mediaContentProvider: ImageCache
    lateinit var timeProvider: TimeProvider
    private lateinit var smsListener: SmsListener
    private val context: Context
    private var authParams: AuthParams = AuthParams()
    private var authStep: AuthStep? = null
    private var disposables = ui.a_2()

    private fun isResendTimerRunning(): Boolean {
        // The reset-password steps time the resend from the last verification; every other step
        // uses the last send.
        val time: Long? = when (authStep) {
            AuthStep.RESET_PASS_PHONE, AuthStep.RESET_PASS_CODE -> authProvider.lastVerifiedTime
            else -> authProvider.lastSentTime
        }
        // Counts as running only while the stored value is between 1 and 59; null or 0 means
        // nothing was recorded.
        return time != null && time > 0 && time < 60
    }

    private fun verifyPhoneParams() {
        if (isFormValid()) {
            // Once an SMS has been sent, another check is refused with the too-frequent dialog
            // instead of sending again.
            if (!authProvider.isSmsSent) {
                // The phone check only runs if the credentials were saved; a failed save skips the
                // request.
                if (authProvider.saveCredentials(buildPhoneForAuth(), phoneRegexpOrDefault)) {
                    val d: ui.b_2 = authProvider.checkPhone(authProvider.encodePhone(buildPhoneForAuth()))
                        .D(qj.a_2.b())
                        .u(ti.a_2.a())
                        .B(::onPhoneVerified, ::onPhoneVerifyFailed)
                    disposables.c(d)
                }
            } else {
                ErrorDialogs.showTooFrequentError(context, { updateViewState() }, AuthEvents.Source.START_RESET)
            }
        } else {
            view?.showProgress(false)
            view?.showMessage(R.string.auth_view_params_error)
        }
    }

    private fun loadAuthState() {
        // Agreements that are already loaded start the flow at once, but they are still requested
        // again below.
        if (!agreements.isNullOrEmpty()) {
            startAuthFlow()
        }
        view?.showProgress(true)
        val d = authProvider.loadAgreements()
            .D(qj.a_2.b())
            .u(ti.a_2.a())
            .B(::onAuthStateLoaded, ::onAuthStateFailed)
        disposables.c(d)
    }

    override fun startSmsConsent() {
        if (authProvider.needsPassCode()) {
            // A null sender lets the consent prompt accept an SMS from any number.
            SmsRetriever.getClient(context).startSmsUserConsent(null)
            registerSmsReceiver()
        }
    }

    override fun onSmsReceived(message: String) {
        // An empty message is ignored, as is a match that is blank after trimming.
        if (message.length > 0) {
            // Only the first match of phoneRegex in the trimmed text is used as the code.
            val code = phoneRegex.find(message.trim())
            if (code != null) {
                val trimmed = code.value.trim()
                if (trimmed.length > 0) {
                    handleCodeEntered(trimmed)
                }
            }
        }
    }

    override fun attachView(view: AuthView) {
        authScreen = view
    }

    override fun unregisterSmsReceiver() {
        if (authProvider.needsPassCode()) {
            // The receiver may never have been registered, so an uninitialized listener is
            // skipped.
            if (::smsListener.isInitialized) {
                try {
                    context.unregisterReceiver(smsListener)
                } catch (ex: IllegalArgumentException) {
                    loggingProvider.logError(ex)
                }
            }
        }
    }

    override fun onBackPressed(): Boolean {
        view?.showProgress(false)
        // Returning true consumes the back press; false leaves it to the caller.
        return when {
            // Back is swallowed while a required phone is still missing.
            !authProvider.hasPhone() && authProvider.needsPhoneEntry() && authProvider.isPhoneRequired() -> true
            authStep == AuthStep.AUTHORIZE_PHONE || authStep == AuthStep.AUTHORIZE_LOGIN || authStep == AuthStep.PROFILE -> {
                confirmDiscardChanges()
            }
            authStep == AuthStep.CODE_CONFIRM -> {
                setAuthScreen(currentAuthStep)
                resetInputs()
                true
            }
            authStep == AuthStep.RESET_PASS_PHONE -> {
                setAuthScreen(currentAuthStep)
                // Leaving the reset-phone step drops the typed password and the expiry flag before
                // the params are pushed back.
                authParams = authParams.copy(password = "")
                codeExpired = false
                authProvider.setAuthParams(authParams)
                resetInputs()
                true
            }
            authStep == AuthStep.RESET_PASS_CODE -> {
                // The reset-code step goes back to phone entry rather than to the current step.
                setAuthScreen(AuthStep.RESET_PASS_PHONE)
                resetInputs()
                true
            }
            authStep == AuthStep.MAIL_CONFIRM || authStep == AuthStep.MAIL_SUCCESS -> {
                setAuthScreen(currentAuthStep)
                resetInputs()
                true
            }
            authStep == AuthStep.COUNTRY_SELECT -> {
                setAuthScreen(determineCurrentScreenState())
                resetInputs()
                true
            }
            else -> false
        }
    }

    override fun getAnalytics(): Analytics? = analyticsProvider

    /**
     * Unlike reset(), this keeps the session and the stored phone.
     */
    override fun clear() {
        authProvider.setAuthParams(null)
        authProvider.setStateListener(null)
    }

    override fun initialize() {
        isBusy = authProvider.hasPhone()
        // A complete profile first loads agreements; otherwise the flow starts directly.
        if (authProvider.isProfileComplete()) loadAuthState() else startAuthFlow()
    }

    public val remainingAttempts: Int
        public get() = authProvider.getAttemptCount()

    override fun onImagePicked(path: String?) {
        if (path == null || path.length == 0) {
            view?.showMessage(R.string.image_picker_selection_error)
            return
        }
        view?.showProgress(true)
        // Every pick writes the same file, replacing the previous image.
        val picked = File(context.filesDir, "profile.jpg")
        val d = mediaContentProvider.loadBitmapAsync(path)
            .r { bitmap: Bitmap -> prepareBitmap(bitmap) }
            .m { bitmap: Bitmap -> mediaContentProvider.saveBitmap(bitmap, picked.absolutePath) }
            .D(qj.a_2.b())
            .u(ti.a_2.a())
            .B(::onImageSaved, ::onImageSaveFailed)
        disposables.c(d)
    }

    override fun showTopBar(topBarView: TopBarView, listener: TopBarListener?) {
        authScreen?.setupTopBar(
            topBarView,
            AuthTitleMapper.getTitleResId(authStep, authProvider),
            !authProvider.isPhoneRequired(),
            listener,
            topBarCallback
        )
    }

    fun injectDependencies() {
        TaxophoneApplication.instance().appComponent().presenterComponent().inject(this)
    }

    override fun isCodeStep(): Boolean = authStep == AuthStep.CODE_CONFIRM || authStep == AuthStep.RESET_PASS_CODE

    fun reset() {
        // The session is cancelled before the phone and params are cleared.
        authProvider.cancelSession()
        authProvider.clearPhone()
        authProvider.setAuthParams(null)
        authProvider.setStateListener(null)
        authScreen?.hideProgress()
    }

    init {
        this.view = view
        this.context = context
    }

    companion object
}
