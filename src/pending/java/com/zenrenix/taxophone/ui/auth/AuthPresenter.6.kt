package com.zenrenix.taxophone.ui.auth

import android.app.DatePickerDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.auth.AuthManager
import authflow.AuthScreen
import app.auth2.AuthStep
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.auth_provider.models.PhoneParams
import com.zenrenix.taxophone.ui.auth.models.AuthParams
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import deferred.DeferredValue
import dialogs.AuthDialogs
import disposables.CompositeDisposable
import disposables.Disposable
import events.StartEvents
import location.LocationProvider
import mainthread.MainThreadSchedulers
import app.payments.PaymentManager
import reactive.Single
import workers.WorkerSchedulers

class AuthPresenter(
    private val context: Context,
    private val dateFormatPattern: String,
    private val deferredValue: DeferredValue
) : AuthContract {

    companion object

    private lateinit var agreements: List<*>
    private var codeExpired = false
    private var view: AuthContract.AuthView? = null
    private var authScreen: AuthScreen? = null
    lateinit var authProvider: AuthManager
    lateinit var locationProvider: LocationProvider
    lateinit var paymentProvider: PaymentManager
    private var authDisposable: Disposable? = null
    private var timerDisposable: Disposable? = null
    private lateinit var authParams: AuthParams
    private var authStep = AuthStep.UNKNOWN
    private lateinit var disposables: CompositeDisposable

    // Set while an entered code may still be submitted automatically
    private var codeSubmitAllowed = false

    /**
     * Moves the first account whose countryCode equals the order number to the front. Every other
     * account with that same code is dropped, and the rest keep their order. For example, [A, B,
     * C] with B matching gives [B, A, C]. The list is returned unchanged when there is no order
     * number, only one account, or no match.
     */
    private fun getSortedPhoneParams(): MutableList<PhoneParams> {
        val orderNumber = paymentProvider.getOrderNumber()
        val accounts = authProvider.getPhoneParams()
        if (orderNumber.isNullOrEmpty() || !authProvider.hasMultipleAccounts()) {
            return accounts
        }
        val first = accounts.firstOrNull { it.countryCode == orderNumber }
        if (first == null) {
            return accounts
        }
        val result = mutableListOf(first)
        accounts.filterNotTo(result) { it.countryCode == orderNumber }
        return result
    }

    private fun createAuthCheckAction(): () -> Unit = {
        if (context is AppCompatActivity && clientInfoProvider.isRestricted()) {
            startAuthCheck()
        }
    }

    /**
     * Every control is derived from the same isTimerRunning value. While the timer runs, code
     * input, long-press and the action buttons are disabled and the timer is shown.
     */
    private fun updateCodeInputLock() {
        val screen = authScreen ?: return
        val locked = isTimerRunning()
        screen.authorizeActionButton?.isEnabled = !locked
        screen.showCodeTimer(locked)
        screen.setCodeInputState(!locked)
        screen.codeInputView?.isLongClickable = !locked
        screen.disableContinueView(locked)
        updateRepeatState()
    }

    private fun buildPhoneForAuth(): String {
        // The sign and prefix are added only with several accounts, a non-empty phone and no saved
        // phone. An empty phone is returned as it is.
        return if (authProvider.hasMultipleAccounts() && authParams.phone.isNotEmpty() && !authProvider.hasPhone()) {
            phoneSign + phoneCodePrefix + authParams.phone
        } else {
            authParams.phone
        }
    }

    private fun subscribeAuthCheck() {
        if (context is AppCompatActivity) {
            disposables.add(
                getAuthCheck(context)
                    .subscribeOn(WorkerSchedulers.io())
                    .observeOn(MainThreadSchedulers.mainThread())
                    .subscribe({ onAuthCheckResult(it) }, { onAuthCheckError(it) })
            )
        }
    }

    private fun closeAuthView() {
        authView?.closeView()
    }

    private fun createProfileParams(): AuthParams? {
        if (authProvider.hasPhone()) {
            val name = clientInfoProvider.getClientInfo()?.name ?: ""
            val phoneNumber = authProvider.getPhoneNumber()
            val email = clientInfoProvider.getClientInfo()?.email ?: ""
            val birthday = clientInfoProvider.getClientInfo()?.birthday ?: ""
            return AuthParams(name = name, phone = phoneNumber, mail = email, bDay = birthday)
        }
        return null
    }

    private fun completeAuth() {
        authView?.onAuthCompleted()
    }

    private fun createBirthDateListener(): DatePickerDialog.OnDateSetListener =
        DatePickerDialog.OnDateSetListener { _, year, month, day ->
            val calendar = createDate(year, month, day)
            val formatted = formatDate(calendar)
            // The stored birthday uses formatBirthday, which falls back to an empty string on
            // null. The screen shows the formatDate result instead, so the two formats may differ.
            authParams = authParams.copy(bDay = formatBirthday(calendar) ?: "")
            authProvider.setAuthParams(authParams)
            authScreen?.setBirthDay(formatted)
            authScreen?.authorizeActionButton?.isEnabled = isFormValid()
        }

    private fun getTopBarCallback(): TopBarView.Callback? = null

    private fun startCodeRequest() {
        authView?.showLoadingIndicator(true)
        if (authStep == AuthStep.RESET_PASS_CODE) {
            requestResetCode()
        } else {
            requestAuthCode()
        }
    }

    /**
     * codeSubmitAllowed is cleared before submitting, so further edits to a full-length code do
     * not submit it a second time.
     */
    private fun onCodeChanged(code: String) {
        if (code.length == getCodeLength() && codeSubmitAllowed) {
            codeSubmitAllowed = false
            authScreen?.setCodeText(code, createCodeListener())
            authScreen?.repeatButton?.let { repeatButton ->
                repeatButton.isEnabled = false
                repeatButton.isClickable = false
                repeatButton.isFocusable = false
            }
            authParams = authParams.copy(code = code.trim())
            authView?.showLoadingIndicator(true)
            onCodeFilled()
            // The step is checked when the 500 ms delay ends, not when the code is entered. If the
            // step changes meanwhile, the other action runs, or nothing does.
            Handler(Looper.getMainLooper()).postDelayed({
                if (authStep == AuthStep.CODE_CONFIRM) {
                    authorize()
                } else if (authStep == AuthStep.RESET_PASS_CODE) {
                    sendMailVerification()
                }
            }, 500L)
        }
    }

    private fun switchToLoginScreen() {
        val loginStep = AuthStep.AUTHORIZE_LOGIN
        // State is reset only on an actual step change, but the loading indicator is always
        // hidden.
        if (authStep != loginStep) {
            setAuthScreen(loginStep)
            resetAuthState()
        }
        authView?.showLoadingIndicator(false)
    }

    private fun createAuthRequest(): Single<Boolean> {
        // A known, unchanged phone needs only a profile update, so no fastAuth call is made.
        if (authProvider.hasPhone() && !isPhoneChanged()) {
            return clientInfoProvider.updateClientInfo(
                authParams.name,
                authParams.mail.ifEmpty { null },
                authParams.bDay.ifEmpty { null },
                authParams.mail.isNotEmpty(),
                null,
                null,
                null,
                isContinueEnabled(),
                isCodeRequestAllowed()
            )
        }
        return authProvider.fastAuth(
            authProvider.encodePhone(buildPhoneForAuth()),
            authParams.name,
            deviceId,
            pushToken,
            null,
            if (!codeExpired && authProvider.isProfileComplete()) authProvider.encodeAgreements(agreements) else null
        )
    }

    private fun ensureAuthState() {
        // The step is re-resolved while still unknown, or whenever session data exists.
        if (authStep == AuthStep.UNKNOWN || authProvider.hasSessionData()) {
            setAuthScreen(resolveScreenState())
        }
    }

    private fun markParamsSaved() {
        // isSaved is set before serializing so that the saved token carries the flag.
        authParams = authParams.copy(isSaved = true)
        authProvider.saveToken(authParams.toSerialize())
    }

    private fun authorize() {
        // A full-length code is required unless the login is by password alone.
        if (isFormValid() && (authParams.code.length == getCodeLength() || authProvider.isPasswordLogin())) {
            disposables.add(
                createLoginRequest()
                    .flatMap {
                        clientInfoProvider.updateClientInfo(
                            authParams.name,
                            authParams.mail.ifEmpty { null },
                            authParams.bDay.ifEmpty { null },
                            null,
                            null,
                            null,
                            null,
                            isContinueEnabled(),
                            isCodeRequestAllowed()
                        )
                    }
                    .subscribeOn(WorkerSchedulers.io())
                    .observeOn(MainThreadSchedulers.mainThread())
                    .doOnSuccess { onLoginSuccess() }
                    .doOnSuccess { onLoginCompleted() }
                    .flatMap { loadProfile().subscribeOn(WorkerSchedulers.io()) }
                    .flatMap { loadSettings().subscribeOn(WorkerSchedulers.io()) }
                    .flatMap { clientInfoProvider.loadClientInfo() }
                    .observeOn(MainThreadSchedulers.mainThread())
                    .subscribe({ onAuthorizeResult(it) }, { onAuthorizeError(it) })
            )
        } else {
            authView?.showLoadingIndicator(false)
            authView?.showError(R.string.auth_view_params_error)
        }
    }

    private fun createLoginRequest(): Single<Boolean> {
        return when {
            authProvider.isPasswordLogin() -> authProvider.login(
                null,
                null,
                null,
                deviceId,
                authParams.login,
                authParams.password,
                null,
                if (!codeExpired && authProvider.isProfileComplete()) authProvider.encodeAgreements(agreements) else null
            )
            authProvider.isPassCodeLogin() -> authProvider.login(
                null,
                null,
                authParams.code,
                deviceId,
                authParams.login,
                authParams.password,
                null,
                if (!codeExpired && authProvider.isProfileComplete()) authProvider.encodeAgreements(agreements) else null
            )
            authProvider.isPhoneLogin() -> authProvider.login(
                authProvider.encodePhone(buildPhoneForAuth()),
                authParams.name,
                authParams.code,
                deviceId,
                null,
                null,
                null,
                if (!codeExpired && authProvider.isProfileComplete()) authProvider.encodeAgreements(agreements) else null
            )
            else -> Single.error<Boolean>(Exception("unbelievable error"))
        }!!
    }

    private fun restoreSessionData() {
        if (authProvider.hasPhone()) {
            // The auth token survives the reset in both branches except the else branch, which
            // starts from empty params.
            val authToken = authParams.authToken
            val name = clientInfoProvider.getClientInfo()?.name ?: ""
            val phoneNumber = authProvider.getPhoneNumber()
            val email = clientInfoProvider.getClientInfo()?.email ?: ""
            val birthday = clientInfoProvider.getClientInfo()?.birthday ?: ""
            authParams = AuthParams(
                name = name,
                phone = phoneNumber!!,
                mail = email,
                bDay = birthday,
                authToken = authToken
            )
        } else {
            authParams = AuthParams()
        }
    }

    private fun onCodeRequestError(throwable: Throwable) {
        authView?.showLoadingIndicator(false)
        error(throwable)
        // Re-enables continue so the user can retry the request.
        authScreen?.disableContinueView(false)
        loggingProvider.logError(throwable)
    }

    private fun restartAuth() {
        // Order matters here: params and flow state are rebuilt before the step is resolved, and
        // the step is resolved before the screen is initialised from it.
        authProvider.clearDeviceId()
        restoreSessionData()
        resetFlowState()
        ensureAuthState()
        initScreen()
    }

    private fun getCurrentAuthStep(): AuthStep {
        // A stored phone takes precedence over the login and pass-code modes.
        return when {
            authProvider.hasPhone() -> AuthStep.PROFILE
            authProvider.isPasswordLogin() || authProvider.isPassCodeLogin() -> AuthStep.AUTHORIZE_LOGIN
            else -> AuthStep.AUTHORIZE_PHONE
        }
    }

    private fun getDefaultPhoneParams(): PhoneParams {
        if (!authProvider.hasPhone()) {
            // Requires at least one phone params entry, because indexing an empty list throws.
            return getSortedPhoneParams()[0]
        }
        // A saved selection wins; otherwise the first entry after sorting is used.
        return authProvider.getSavedPhoneParams() ?: getSortedPhoneParams()[0]
    }

    private fun onCodeRequested(success: Boolean) {
        authView?.showLoadingIndicator(false)
        if (success) {
            // restoreParams runs before saveToken, so the stored token holds the restored params
            // and not the ones from the cancelled session.
            if (authProvider.hasSessionData()) {
                authProvider.cancelSession()
                restoreParams()
                authProvider.clearPhone()
                authProvider.saveToken(authParams.toSerialize())
            }
            if (authProvider.isPassCodeLogin()) {
                setAuthScreen(AuthStep.CODE_CONFIRM)
                resetAuthState()
                // authScreen is read again when this runs, so the input is enabled on whichever
                // screen is current then. Nothing happens if there is none.
                postToMain(Runnable {
                    val screen = authScreen ?: return@Runnable
                    screen.setCodeInputState(true)
                    screen.codeInputView?.isLongClickable = true
                })
            }
            authScreen?.apply {
                setCodeInputState(true)
                codeInputView?.isLongClickable = true
                repeatButton?.visibility = View.GONE
                disableContinueView(false)
            }
            if (shouldContinueAfterCode()) {
                continueAfterCode()
            }
            // After this, every login request in this presenter sends null agreements.
            codeExpired = true
            authProvider.clearAgreements()
        } else {
            authView?.showError(R.string.firebase_auth_error)
        }
    }

    private fun requestAuthCode() {
        if (isFormValid()) {
            // When the start dialog is required, the code is requested only from its callback.
            if (!authProvider.isStartDialogRequired()) {
                disposables.add(
                    requestCode()
                        .subscribeOn(WorkerSchedulers.io())
                        .observeOn(MainThreadSchedulers.mainThread())
                        .subscribe({ onCodeRequested(it) }, { onCodeRequestError(it) })
                )
            } else {
                AuthDialogs.show(context, {
                    disposables.add(
                        requestCode()
                            .subscribeOn(WorkerSchedulers.io())
                            .observeOn(MainThreadSchedulers.mainThread())
                            .subscribe({ onCodeRequested(it) }, { onCodeRequestError(it) })
                    )
                }, StartEvents.AuthStartType.START_AUTH)
            }
        } else {
            authView?.showLoadingIndicator(false)
            authView?.showError(R.string.auth_view_params_error)
        }
    }
}
