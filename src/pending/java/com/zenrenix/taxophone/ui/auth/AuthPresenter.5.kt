package com.zenrenix.taxophone.ui.auth

import app.analytics.Analytics
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import auth.AuthManager
import app.auth2.AuthStep
import authscreen.AuthView
import app.client.ClientInfoRepository
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors
import com.zenrenix.taxophone.provider.auth_provider.models.PhoneParams
import com.zenrenix.taxophone.ui.auth.models.AuthParams
import com.zenrenix.taxophone.utils.StringUtils
import com.zenrenix.taxophone.view.crop.CropImage
import com.zenrenix.taxophone.view.crop.CropImageActivity
import com.zenrenix.taxophone.view.crop.CropImageView
import app.radius.TaxiCompanyRepository
import dialogs.ErrorDialogs
import imagecache.ImageCache
import java.io.File
import java.util.ArrayList
import location.LocationProvider
import logging.ErrorLogger
import app.payments.PaymentManager
import push.PushMessageHandler
import rating.AppRatingManager
import ratelimit.RateLimitDialog
import time.TimeProvider

class AuthPresenter(
    private val context: Context //контекст родительского активити
) : AuthContract {
    /**
     * Every lateinit dependency must be assigned before first use; otherwise access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var authProvider: AuthManager
    lateinit var analytics: Analytics
    lateinit var loggingProvider: ErrorLogger
    lateinit var clientInfoProvider: ClientInfoRepository
    lateinit var vtmGroupProvider: LocationProvider
    lateinit var pushProvider: PushMessageHandler
    lateinit var applicationProvider: ApplicationProvider
    lateinit var taxiCompanyProvider: TaxiCompanyRepository
    lateinit var paymentManager: PaymentManager
    lateinit var appRatingManager: AppRatingManager
    lateinit var mediaContentProvider: ImageCache
    lateinit var timeProvider: TimeProvider

    private var view: AuthContract.AuthView? = null
    private var authScreen: AuthView? = null

    private var agreements: List<*>? = null
    private var pendingRequestJob: ui.b_2? = null
    /**
     * Starts with blank parameters; fields are filled in with copy() as the user moves through the
     * steps.
     */
    private var authParams = AuthParams("", "", "", false, false, "", "", "", "", "")
    private var authStep: AuthStep = AuthStep.AUTHORIZE_PHONE
    private var disposables = ui.a_2() // Хранит в себе все rx.java подписки

    private var skipAgreementsCheck = false
    private var phoneParams: PhoneParams? = null
    private var discardDialogShown = false
    private val codeRegex: Regex by lazy { Regex("\\d+") }

    companion object

    private fun ratingOrNull(): Double? {
        val rating = clientInfoProvider.getCurrentClient()?.rating ?: 0.0
        // A missing client gives 0.0, so it and any rating up to 0.01 come back as null and no
        // rating is shown.
        return if (rating > 0.01f) rating else null
    }

    private fun formatRating(rating: Double?): String? {
        if (rating == null) return null
        // A rating with no format pattern yields null instead of an unformatted number.
        val format = StringUtils.getRatingFormat(rating) ?: return null
        return String.format(getLocaleProvider().getLocale(), format, rating)
    }

    private fun showSaveError(error: Throwable) {
        getAuthView()?.showProgress(false)
        getAuthView()?.showError(R.string.image_picker_saving_error)
        loggingProvider.logError(error)
    }

    private fun refreshProfile(): () -> Unit = {
        getAuthView()?.showProgress(true)
        loadProfile()
    }

    private fun onPhotoCaptured(isSuccess: Boolean) {
        when (isSuccess) {
            false -> {
                getAuthView()?.showProgress(false)
                getAuthView()?.showError(R.string.image_picker_saving_error)
            }
            true -> {
                mediaContentProvider.setItems(ArrayList())
                val filePath = File(context.filesDir, "profile.jpg")
                if (!filePath.exists()) {
                    getAuthView()?.showError(R.string.image_picker_saving_error)
                }
                val fileUri = Uri.fromFile(filePath)
                // The listener is registered before the crop screen starts, so the upload and
                // image reload run only once the cropped file has been saved to the same path.
                CropImageActivity.setOnImageSavedListener {
                    uploadProfilePhoto(File(context.filesDir, "profile.jpg"))
                    loadProfileImage()
                }

                // Requires the context to be an AppCompatActivity; any other context makes this
                // cast throw.
                CropImage.activity(fileUri)
                    .setGuidelines(CropImageView.Guidelines.OFF)
                    .start(context as AppCompatActivity)

                // Progress is hidden as soon as cropping starts, not when the upload finishes.
                getAuthView()?.showProgress(false)
            }
        }
    }

    private fun handleBlacklistError(error: Throwable) {
        getAuthView()?.showProgress(false)
        when (error) {
            is AuthErrors.AuthStartException -> {
                ErrorDialogs.instance.showTooFrequentError(context, {
                    authScreen?.let { screen ->
                        val isWaiting = isResendTimerRunning()
                        screen.getAuthorizeActionButton()?.isEnabled = !isWaiting
                        screen.showResendTimer(isWaiting)
                        screen.setCodeInputState(!isWaiting)
                        screen.getCodeInputView()?.isLongClickable = !isWaiting
                        screen.setWaitingState(isWaiting)
                        updateRepeatState()
                    }
                    getAuthView()?.showProgress(false)
                }, RateLimitDialog.Action.START_AUTH)
            }
            is AuthErrors.AuthResetStartException -> {
                ErrorDialogs.instance.showTooFrequentError(context, { startEmailResetFlow() }, RateLimitDialog.Action.START_RESET)
            }
            is AuthErrors.AuthUnauthorizedException -> {
                ErrorDialogs.instance.showMobileAppNotAllowedError(context)
            }
            is AuthErrors.AuthBlockedException -> {
                ErrorDialogs.instance.showNotRegisteredError(context,
                    {
                        // Phone, token and password are cleared and the agreements check is
                        // re-armed, so the step is worked out again from a blank state.
                        authParams = authParams.copy(phone = "")
                        authParams = authParams.copy(authToken = null)
                        authParams = authParams.copy(password = null)
                        skipAgreementsCheck = false
                        authStep = resolveScreenState()
                        updateDisplayedStep()
                    })
            }
            is AuthErrors.AuthNotFoundException -> {
                ErrorDialogs.instance.showBlackListDialog(context, isVtmInfoValid(),
                    taxiCompanyProvider,
                    vtmGroupProvider.isManualCitySelection(),
                    { onBlacklistRetry() })
            }
            is AuthErrors.AuthNoPermissionException -> {
                ErrorDialogs.instance.showNoPermissionError(context)
            }
            is AuthErrors.AuthResetForbiddenException -> {
                ErrorDialogs.instance.showResetForbiddenError(context)
            }
            is AuthErrors.AuthActiveOrderException -> {
                ErrorDialogs.instance.showActiveOrderError(context)
            }
            is AuthErrors.AuthEndError101Exception -> {
                ErrorDialogs.instance.showEndAuthError101(context)
            }
            is AuthErrors.AuthResetPhoneNotExistsException -> {
                ErrorDialogs.instance.showResetPhoneNotExistsError(context)
            }
            is AuthErrors.AuthResetMailNotExistsException -> {
                ErrorDialogs.instance.showResetMailNotExistsError(context, { showAuthScreen() })
            }
            is AuthErrors.AuthEndError102Exception -> {
                ErrorDialogs.instance.showEndAuthError102(context)
            }
            is AuthErrors.AuthCodeExpiredException -> {
                ErrorDialogs.instance.showCoderExpiredDialog(context, { onCodeExpired() })
            }
            is AuthErrors.AuthIncorrectLoginException -> {
                ErrorDialogs.instance.showIncorrectLoginError(context, { onIncorrectLogin() })
            }
            is AuthErrors.AuthError5Exception -> {
                ErrorDialogs.instance.showAuthError5(context)
            }
            else -> {
                // Any error type not listed above falls back to this generic message.
                getAuthView()?.showError(R.string.dialog_about_unable_to_cancel_order_title)
            }
        }
    }

    private fun finishIfActivity() {
        if (context is AppCompatActivity) {
            // Both the flag and finish() apply only when the context is an activity; otherwise
            // nothing happens.
            discardDialogShown = true
            val activity = context as AppCompatActivity
            activity.finish()
        }
    }

    private fun clearOnPhoneChange() {
        // Runs only with a non-empty token and a known client. Phones are compared after
        // encodePhone, so differences in formatting alone do not clear the stored login data.
        if (!authParams.authToken.isNullOrEmpty() && buildAuthParamsFromClient() != null) {
            if (authProvider.encodePhone(buildAuthParamsFromClient()?.phone) !=
                authProvider.encodePhone(buildPhoneForAuth())) {
                applicationProvider.clearLoginData()
            }
        }
    }

    /**
     * Order matters: a pending mail confirmation wins whether or not a token exists and also marks
     * the phone confirmed. Country selection is offered only while phoneParams is unset, and login
     * or mail login takes precedence over phone entry.
     */
    private fun resolveScreenState(): AuthStep {
        val hasToken = authProvider.isAuthorized()
        return if (!hasToken) {
            when {
                authProvider.isMailConfirmationPending() -> {
                    markPhoneConfirmed()
                    AuthStep.MAIL_SUCCESS
                }
                authProvider.isCountrySelectionEnabled() && phoneParams == null -> AuthStep.COUNTRY_SELECT
                authProvider.isLoginAuthEnabled() || authProvider.isMailLoginEnabled() -> AuthStep.AUTHORIZE_LOGIN
                else -> AuthStep.AUTHORIZE_PHONE
            }
        } else {
            when {
                authProvider.isMailConfirmationPending() -> {
                    markPhoneConfirmed()
                    AuthStep.MAIL_SUCCESS
                }
                else -> AuthStep.PROFILE
            }
        }
    }

    private fun isCitySelectionAvailable(): Boolean {
        val cities = vtmGroupProvider.getCities()
        val allCities = vtmGroupProvider.getAllCities(true)
        // Selection is offered only when enabled and at least one of the two city lists has more
        // than one entry.
        return authProvider.isCitySelectionEnabled() && (cities.size > 1 || allCities.size > 1)
    }

    /**
     * Always returns true, so the long click counts as handled even when nothing is pasted.
     */
    private fun createPasteCodeAction(): () -> Boolean = {
        authScreen?.getCodeInputView()?.let { view ->
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            val pastedText = clipboard?.primaryClip?.getItemAt(0)?.text.toString().trim()
            (view as? TextView)?.text = pastedText
        }
        true
    }

    /**
     * Only the two code-entry steps trigger a resend.
     */
    private fun createResendCodeAction(): () -> Unit = {
        getAuthView()?.showProgress(true)
        if (authStep == AuthStep.CODE_CONFIRM) {
            resendConfirmationCode()
        } else if (authStep == AuthStep.RESET_PASS_CODE) {
            resendResetCode()
        }
    }

    private fun resendSmsCode() {
        if (!authParams.authToken.isNullOrEmpty() && isPhoneChanged()) {
            pushProvider.muteSound()
        }
    }

    private fun buildPushTokenSingle(): ri.t_2<Boolean> {
        val pushToken = pushProvider.getPushToken()
        // The token is sent only when one exists and the phone has changed; otherwise an immediate
        // true lets the chain continue.
        return if (!pushToken.isNullOrEmpty()) {
            if (isPhoneChanged()) {
                pushProvider.sendPushToken(true)
            } else {
                ri.t_2.q(true)
            }
        } else {
            ri.t_2.q(true)
        }
    }

    private fun createCodeInputListener(): (String) -> Unit = { code ->
        authParams = authParams.copy(code = code)
        authProvider.setAuthParams(authParams)
        completeAuthorization()

        if (authParams.code.length == getRemainingAttempts() && isCodeComplete()) {
            getAuthView()?.showProgress(true)
            // The repeat button is shown but cannot be pressed or focused while the delayed check
            // is pending.
            authScreen?.getRepeatButton()?.apply {
                visibility = View.VISIBLE
                isEnabled = false
                isClickable = false
                isFocusable = false
            }
            // After 500 ms the step is read again, because it may have changed during the delay.
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    if (authStep == AuthStep.CODE_CONFIRM) {
                        startPhoneVerification()
                    } else if (authStep == AuthStep.RESET_PASS_CODE) {
                        onSmsVerificationSuccess()
                    }
                },
                500
            )
        }
    }

    private fun onTokenReady() {
        if (isFormValid()) {
            val disposable = buildFastAuthSingle()
                .D(qj.a_2.b())
                .i { onAuthRequestSent() }
                .i { refreshAuthState() }
                .m { getTokenSingle().D(qj.a_2.b()) }
                .m { getDataSource().D(qj.a_2.b()) }
                .m { clientInfoProvider.loadClientsFromServer() }
                .u(ti.a_2.a())
                .B({ onSmsCodeReceived(it) }, { handleCancelOrderError(it) })
            disposables.c(disposable)
        } else {
            // With an invalid form no request is made; progress is hidden and the parameter error
            // is shown.
            getAuthView()?.showProgress(false)
            getAuthView()?.showError(R.string.auth_view_params_error)
        }
    }

    // Текст заголовка над полем ввода кода с выделенным цветом номером
    private fun buildCodeInputHeader(): SpannableStringBuilder? {
        val phone = normalizePhone() ?: ""
        val header: String
        // The SMS header takes precedence over the call headers. The mail-call header is returned
        // without highlighting, and with neither mode active there is no header at all.
        if (authProvider.isSmsCodeAuth()) {
            header = context.getString(R.string.auth_view_code_input_header).trim()
        } else {
            if (authProvider.isCallAuthByMail()) {
                return SpannableStringBuilder(context.getString(R.string.auth_view_call_input_header_mail))
            }
            if (!authProvider.isCallAuth()) {
                return null
            }
            header = context.getString(R.string.auth_view_call_input_header).trim()
        }
        val color = ContextCompat.getColor(context, R.color.auth_view_code_input_text_color)
        val text = String.format(header, phone)
        // Highlighting runs from the first occurrence of the phone to the end of the text.
        return StringUtils.highlight(text, text.indexOf(phone), text.length, color)
    }
}
