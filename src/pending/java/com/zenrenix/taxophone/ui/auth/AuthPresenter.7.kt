package com.zenrenix.taxophone.ui.auth

import android.content.Context
import android.net.Uri
import app.auth.AuthManager
import authflow.AuthFormView
import app.auth2.AuthStep
import app.client.ClientInfoRepository
import com.google.android.gms.tasks.Task
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthProviderKeys
import com.zenrenix.taxophone.provider.auth_provider.internal.data_provider.AuthHelper
import com.zenrenix.taxophone.provider.auth_provider.models.UserAgreement
import com.zenrenix.taxophone.ui.auth.models.AuthParams
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import dialog.ErrorDialogHelper
import java.io.File
import java.util.Calendar
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import locale.LocaleProvider
import location.LocationProvider
import app.payments.PaymentManager
import rating.AppRatingManager
import sms.SmsListener

class AuthPresenter(private val context: Context) : AuthContract {

    @Inject
    lateinit var authProvider: AuthManager

    @Inject
    lateinit var navigator: PaymentManager

    @Inject
    lateinit var clientInfoProvider: ClientInfoRepository

    @Inject
    lateinit var cityRepository: LocationProvider

    @Inject
    lateinit var locationProvider: AppRatingManager

    @Inject
    lateinit var localeProvider: LocaleProvider

    private var authParams: AuthParams

    private var authScreen: AuthContract.AuthView? = null

    private var authStep: AuthStep? = null

    private var view: AuthFormView? = null

    private var subscription: ui.b_2? = null

    private var disposables: ui.a_2

    private var smsListener: SmsListener? = null

    private var codeExpired: Boolean = false

    private var agreements: MutableList<UserAgreement>? = null

    private var isBusy: Boolean = false

    // Formats the entered phone with the mask of the phone regexp, or with the default slots when there is none.
    private fun normalizePhone(): String? =
        buildPhoneForAuth().takeIf(String::isNotEmpty)?.let { phone ->
            try {
                val phoneRegexp = getPhoneRegexp(true)
                // Without a phone regexp the default slots are used; otherwise mask placeholders
                // are turned into slot placeholders first.
                val slots = if (phoneRegexp == null) {
                    km.a_2.a
                } else {
                    jm.a_2().a(
                        phoneRegexp.replace(
                            AuthProviderKeys.MASK_PLACEHOLDER.toString(),
                            AuthProviderKeys.SLOT_PLACEHOLDER.toString()
                        )
                    )
                }
                im.d_2.a(slots).apply { W0(phone) }.toString()
            } catch (e: IllegalArgumentException) {
                loggingProvider.logError(e)
                null
            }
        }

    private fun enableCodeInput() {
        view?.setCodeInputState(true)
        view?.getCodeInputView()?.isLongClickable = true
    }

    private fun createCloseAction(): BaseActivity.Callback =
        BaseActivity.Callback { uploadProfilePhoto() }

    private fun areAllAgreementsAccepted(): Boolean =
        if (agreements.isNullOrEmpty()) {
            true
        } else {
            agreements!!.all(UserAgreement::isAccepted)
        }

    private fun sendMailVerification() {
        // With no mail entered nothing is sent and the step stays as it is.
        if (authParams.mail.isNotEmpty()) {
            // The params are marked unconfirmed and saved before the send, so the stored copy
            // shows the mail as unconfirmed even if sending fails.
            authParams = authParams.copy(isMailConfirmed = false)
            authProvider.setAuthParams(authParams)
            authProvider.saveToken(authParams.toSerialize())
            authProvider.getFirebaseAuth()
                .h(authParams.mail, buildPhoneAuthOptions())
                .addOnCompleteListener { task -> onMailSent(task) }
        }
    }

    private fun uploadProfilePhoto() {
        this.applyMapper()?.setLoading(true)
        getMediaContentProvider().setMediaItems(ArrayList())
        val imageFile = File(context.filesDir, "profile.jpg")
        if (!imageFile.exists()) {
            this.applyMapper()?.setLoading(false)
            this.applyMapper()?.showErrorResource(R.string.dialog_about_unable_to_cancel_order_title)
        }
        val uri = Uri.fromFile(imageFile)
        disposables.c(
            loadBitmapFromFile(imageFile)
                .D(qj.a_2.b())
                .m(::scaleBitmapAsync)
                .n(::uploadAvatar)
                .v(ti.a_2.a())
                .C(
                    { uploadPhotoFile(uri) },
                    ::handleError
                )
        )
    }

    private fun isNameRequired(): Boolean =
        (authProvider.isPhoneCodeLogin() && isRegistrationNeeded() && !authProvider.isWorkDone(authParams.name))
            || (authProvider.isPassCodeLogin() && !authProvider.hasPhone() && !authProvider.isWorkDone(authParams.name))

    private fun onMailSent(task: Task<*>) {
        if (task.isSuccessful) {
            setStep(AuthStep.MAIL_CONFIRM)
            refreshState()
        } else {
            this.applyMapper()?.showErrorResource(R.string.firebase_send_mail_verification_error)
            // After a failed send, authorize stays disabled.
            view?.getAuthorizeActionButton()?.isEnabled = false
        }
    }

    private fun refreshAuthorizeState() {
        view?.let { view ->
            val timerRunning = isResendTimerRunning()
            // While the resend timer runs, authorize and code input are off and the submit and
            // repeat flags get true; the two groups always flip together.
            view.getAuthorizeActionButton()?.isEnabled = !timerRunning
            view.setSubmitEnabled(timerRunning)
            view.setCodeInputState(!timerRunning)
            view.getCodeInputView()?.isLongClickable = !timerRunning
            view.setRepeatEnabled(timerRunning)
            updateAuthorizeButton()
        }
        // Loading is cleared even when no form view is attached.
        this.applyMapper()?.setLoading(false)
    }

    private fun isPhoneChanged(): Boolean =
        buildAuthParamsFromClient()?.takeIf {
            // Both sides are encoded before comparing, so only a real number change counts;
            // without client params this is false.
            authProvider.encodePhone(it.phone) != authProvider.encodePhone(buildPhoneForAuth())
        } != null

    private fun handleError(e: Throwable) {
        this.applyMapper()?.setLoading(false)
        handleAuthError2(e)
        loggingProvider.logError(e)
    }

    private fun createAuthRequest(): ri.t_2<Boolean> =
        if (authProvider.isPassCodeLogin()) {
            authProvider.signIn(
                null,
                null,
                authParams.login,
                authParams.password,
                if (!isBusy && authProvider.hasPassword()) authProvider.formatAgreements(agreements) else null
            )
        } else if (authProvider.isPhoneCodeLogin()) {
            authProvider.signIn(
                authParams.name,
                authProvider.encodePhone(buildPhoneForAuth()),
                null,
                null,
                if (!isBusy && authProvider.hasPassword()) authProvider.formatAgreements(agreements) else null
            )
        } else {
            // Neither login mode is active, so the request fails instead of signing in.
            ri.t_2.j(Exception("unbelievable error"))
        }

    private fun isViewActive(): Boolean =
        applyMapper()?.isActive ?: false

    private fun handleResetResult(success: Boolean) {
        this.applyMapper()?.setLoading(false)
        if (success) {
            // Only a successful reset moves to RESET_PASS_CODE and reopens code input; a false
            // result just clears loading.
            setStep(AuthStep.RESET_PASS_CODE)
            refreshState()
            postToView { resetCodeInput() }
        }
    }

    private fun startTimer2() {
        // The timer is created only while the field is null, so repeated calls never start a
        // second one.
        if (subscription == null) {
            subscription = ri.f_2.W(1000L, TimeUnit.MILLISECONDS)
                .x0()
                .a0(ti.a_2.a())
                .p0(
                    { refreshState() },
                    loggingProvider::logError
                )
        }
    }

    private fun uploadPhotoFile(uri: Uri) {
        startCropImage(uri)
    }

    private fun isFormValid(): Boolean {
        fun hasMail(): Boolean =
            if (authParams.mail.isNotEmpty()) {
                authProvider.checkPassword(authParams.mail)
            } else {
                authProvider.isSecureMode() || authProvider.isDeviceBlocked()
            }

        // AUTHORIZE_PHONE, CODE_CONFIRM under phone-code login, and MAIL_SUCCESS when a phone is
        // known all fall through to the phone-form check at the end; every other step returns
        // inside this block.
        if (authStep != AuthStep.AUTHORIZE_PHONE && (authStep != AuthStep.CODE_CONFIRM || !authProvider.isPhoneCodeLogin())) {
            if (authStep != AuthStep.MAIL_SUCCESS || !authProvider.hasPhone()) {
                if (authStep == AuthStep.AUTHORIZE_LOGIN || (authStep == AuthStep.CODE_CONFIRM && authProvider.isPassCodeLogin()) || (authStep == AuthStep.CODE_CONFIRM && authProvider.isPasswordLogin())) {
                    return authParams.login?.isNotEmpty() == true
                        && authParams.password?.isNotEmpty() == true
                        && hasMail()
                        && isPolicyAccepted()
                }

                if (authStep != AuthStep.PROFILE) {
                    // Outside PROFILE, only the two reset-password steps can be valid, and only
                    // when the phone passes isPasswordEnabled with the current regexp.
                    return (authStep == AuthStep.RESET_PASS_PHONE || authStep == AuthStep.RESET_PASS_CODE)
                        && authProvider.isPasswordEnabled(buildPhoneForAuth(), getPhoneRegexpOrDefault())
                }

                val hasFullName = !authProvider.isNotFirstLaunch() || authParams.name.isNotEmpty()
                val hasPassword = authProvider.isWorkDone(authParams.name)
                    || authProvider.isPasswordEnabled(buildPhoneForAuth(), getPhoneRegexpOrDefault())
                // Birth date is optional, but once entered it must convert to a Calendar.
                val hasBirthDate = authParams.bDay.isEmpty() || getBirthDateCalendar() != null
                return hasFullName
                    && hasPassword
                    && hasMail()
                    && hasBirthDate
                    && authParams.isEdited(buildAuthParamsFromClient())
            }
        }

        val hasFullName = !authProvider.isNotFirstLaunch() || authParams.name.isNotEmpty()
        val hasPassword = authProvider.isWorkDone(authParams.name)
            || authProvider.isPasswordEnabled(buildPhoneForAuth(), getPhoneRegexpOrDefault())
        return hasFullName
            && hasPassword
            && hasMail()
            && (isPolicyAccepted() || authProvider.hasPhone())
    }

    private fun resetCodeInput() {
        view?.let { view ->
            view.setRepeatEnabled(false)
            view.setCodeInputState(true)
            view.getCodeInputView()?.isLongClickable = true
        }
    }

    private fun isRegistrationNeeded(): Boolean =
        if (authProvider.isPhoneCodeLogin()) {
            // Phone-code login needs registration only with an expired token and an unfinished
            // name; pass-code login always needs it; any other mode never does.
            authProvider.isTokenExpired() && !AuthHelper.isWorkDone(authParams.name)
        } else {
            authProvider.isPassCodeLogin()
        }

    private fun handleLoadError(e: Throwable) {
        // After clearing, the agreement check reports everything accepted until the list is loaded
        // again.
        agreements?.clear()
        this.applyMapper()?.setLoading(false)
        ErrorDialogHelper.showLoadError(context, { retryLoading() }, { dismissView() })
        loggingProvider.logError(e)
    }

    private fun submitAuthorization() {
        if (isFormValid()) {
            disposables.c(
                authProvider.requestCredentials(
                    authProvider.encodePhone(buildPhoneForAuth()),
                    authParams.name,
                    authParams.code
                )
                    .r { authParams = authParams.copy(login = it.first, password = it.second) }
                    .m {
                        clientInfoProvider.updateClientInfo(
                            authParams.name,
                            authParams.mail.takeIf { mail -> mail.isNotEmpty() },
                            authParams.bDay.takeIf { bDay -> bDay.isNotEmpty() },
                            null,
                            null,
                            null,
                            null,
                            normalizePhone(),
                            isPhoneChanged()
                        )
                    }
                    .D(qj.a_2.b())
                    .u(ti.a_2.a())
                    .i { sendMailVerification() }
                    .i { dismissView() }
                    .m { createAuthRequest().D(qj.a_2.b()) }
                    .m { getTokenSingle().D(qj.a_2.b()) }
                    .m { clientInfoProvider.loadClientInfo() }
                    .u(ti.a_2.a())
                    .B(
                        ::onAuthorizationComplete,
                        ::handleError
                    )
            )
        } else {
            // An invalid form sends no request; it only clears loading and shows the params error.
            this.applyMapper()?.setLoading(false)
            this.applyMapper()?.showErrorResource(R.string.auth_view_params_error)
        }
    }

    private fun createDate(y: Int, m: Int, d: Int): Calendar {
        val calendar = Calendar.getInstance()
        // MONTH is zero-based: createDate(1990, 0, 15) is 15 January 1990, 00:00:00.000.
        calendar.set(Calendar.YEAR, y)
        calendar.set(Calendar.MONTH, m)
        calendar.set(Calendar.DAY_OF_MONTH, d)
        // Time fields are zeroed so two dates on the same day compare equal.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar
    }
}
