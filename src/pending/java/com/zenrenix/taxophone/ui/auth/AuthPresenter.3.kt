package com.zenrenix.taxophone.ui.auth

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import app.auth.AuthManager
import authview.AuthScreen
import app.auth2.AuthStep
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors
import com.zenrenix.taxophone.provider.auth_provider.models.PhoneParams
import com.zenrenix.taxophone.ui.auth.models.AuthParams
import com.zenrenix.taxophone.utils.BitmapUtils
import dialogs.AuthTitleMapper
import sms.SmsListener
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class AuthPresenter(
        private val context: Context
) : AuthContract {

    private var codeExpired: Boolean = false

    private var authScreen: AuthScreen? = null

    lateinit var authProvider: AuthManager

    private var subscription: ui.b_2? = null

    private var smsListener: SmsListener? = null

    private var authParams: AuthParams = AuthParams()

    private lateinit var authStep: AuthStep

    private var phoneParams: PhoneParams? = null

    companion object

    private val authRequestClickListener: () -> Unit
        get() {
            return {
                // A reset code is requested only in RESET_PASS_PHONE and only while a new request
                // is allowed.
                if (authStep == AuthStep.RESET_PASS_PHONE && isCodeRequestAllowed()) {
                    authProvider.setAuthParams(authParams)
                    // The button stays disabled so a second tap can't send a duplicate request.
                    authScreen?.authorizeActionButton?.isEnabled = false
                    authView?.setProgressVisible(true)
                    requestResetCode()
                }
            }
        }

    private fun rotateProfilePhoto() {
        val bitmap = loadProfileBitmap()
        if (bitmap != null) {
            // The non-null assertion throws if the rotation returns null.
            val rotatedBitmap = BitmapUtils.rotate(bitmap, -90f)!!
            saveProfileBitmap(rotatedBitmap)
            // The image is reloaded only after the rotated copy is saved, so the view shows the
            // new file.
            loadProfileImage()
        }
    }

    private val phoneChangeListener: (String) -> Unit
        get() {
            return { phone ->
                isManualPhoneEntry = false
                authParams = authParams.copy(phone = phone)
                authProvider.setAuthParams(authParams)
                onPhoneChanged()
            }
        }

    private fun handleSmsAuthError(e: Throwable) {
        if (e is AuthErrors.UnauthorizedException) {
            authView?.onUnauthorized()
        }
        // The rejected code is cleared so it is never sent again.
        authParams = authParams.copy(code = "")
        authView?.setProgressVisible(false)
        authScreen?.setCodeInput(null, changeListener)
        // NotFoundException blocks both code entry and the repeat request, not just this attempt.
        if (e is AuthErrors.NotFoundException) {
            val screen = authScreen
            if (screen != null) {
                screen.showCodeBlocked(true)
                screen.setCodeInputState(false)
                // Long click is turned off so a code can't be pasted into the blocked input.
                screen.codeInputView?.isLongClickable = false
                screen.setRepeatBlocked(true)
            }
            onCodeInputBlocked()
        }
        showAuthError(e)
        unregisterSmsReceiver()
        loggingProvider.log(e)
    }

    // Runs the action on the main thread after a short delay so the new step's views are in place
    private fun postDelayedOnMain(runnable: Runnable) {
        Handler(Looper.getMainLooper()).postDelayed(runnable, 10L)
    }

    private fun applyPhoneCountryCode() {
        authParams = authParams.copy(countryCode = authProvider.countryCode)
    }

    // Returns the phone mask; without the prefix unless asked for it
    private fun getDisplayPhone(showPrefix: Boolean = false): String? {
        // With no country selected, the provider's authToken stands in for the mask.
        val maskedPhone = phoneParams?.phoneMask ?: authProvider.authToken
        if (showPrefix) {
            return maskedPhone
        }
        val prefix = getPhonePrefix()
        if (!prefix.isNullOrEmpty() && maskedPhone != null) {
            // The prefix is cut only when there are several accounts and no phone yet. Example:
            // mask "+7 999 123" with prefix "+7" gives "999 123".
            if (maskedPhone.startsWith(prefix) && authProvider.hasMultipleAccounts() && !authProvider.hasPhone()) {
                return maskedPhone.substring(prefix.length).trim()
            }
        }
        return maskedPhone
    }

    /**
     * Unlike the phone path, this one also clears the code, unregisters the SMS receiver and logs
     * an SMS event.
     */
    private fun onSmsCodesReceived(codes: List<*>?) {
        authParams = authParams.copy(code = "")
        if (!codes.isNullOrEmpty()) {
            analyticsProvider.onLogin()
            authProvider.onAuthorized()
            // The selected country code must reach the provider before saveAuthorization stores
            // it.
            applyCountryCode()
            analyticsProvider.logEventWithParams("on_auth_sms_receive", Bundle())
            sendAuthResult()
            reset()
            unregisterSmsReceiver()
            // The code is marked expired before the authorization is saved and the screen closed.
            codeExpired = true
            authProvider.saveAuthorization()
            finishAuthorization()
        } else {
            // An empty or null code list counts as a failed login; no state is changed.
            authView?.showMessage(R.string.firebase_auth_error)
        }
    }

    private fun saveProfileBitmap(bitmap: Bitmap) {
        var stream: FileOutputStream? = null
        try {
            val file = File(context.filesDir, "profile.jpg")
            if (file.exists()) {
                file.delete()
            }
            // FileOutputStream creates the file itself, so the createNewFile call after it finds
            // the file already there and does nothing. Any earlier profile.jpg was deleted just
            // above, so the file ends up holding only the new image.
            stream = FileOutputStream(file)
            file.createNewFile()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            uploadProfilePhoto(file)
        } catch (e: Exception) {
            // Save and upload failures are only logged; the caller learns nothing.
            loggingProvider.log(e)
        } finally {
            try {
                stream?.close()
            } catch (e: Exception) {
                // a failure to close the stream is ignored
            }
        }
    }

    private fun getBirthDateForRequest(): String? {
        // Only whether bDay is empty is checked; the date sent comes from birthDateCalendar.
        // Locale.US keeps the digits ASCII whatever the device locale, so 5 March 1990 gives
        // "19900305". The result is null when no birthday was entered.
        if (authParams.bDay.length > 0) {
            return SimpleDateFormat("yyyyMMdd", Locale.US).format(birthDateCalendar.time)
        }
        return null
    }

    private fun handleAuthError(e: Throwable) {
        if (e is AuthErrors.UnauthorizedException) {
            authView?.onUnauthorized()
        }
        authView?.setProgressVisible(false)
        showAuthError(e)
        loggingProvider.log(e)
    }

    private fun restoreAuthParams() {
        // The provider's copy wins when present, so params and step survive the screen being
        // rebuilt; otherwise the local defaults are pushed to it.
        if (authProvider.authParams == null) {
            authProvider.setAuthParams(authParams)
        } else {
            val params = authProvider.authParams
            authParams = params
        }
        // The step is switched only when the provider has one; the UNKNOWN fallback is never
        // reached after this check.
        if (authProvider.authStep != null) {
            val step = authProvider.authStep ?: AuthStep.UNKNOWN
            switchToStep(step)
        }
    }

    private fun formatBirthDate(calendar: Calendar): String =
        SimpleDateFormat("yyyyMMdd", Locale.US).format(calendar.time)

    private fun createCountryIndexCallback(): (Int) -> Unit = { index ->
        val list = phoneParamsList
        if (index >= 0 && index < list.size) {
            phoneParams = list[index]
        }
        isManualPhoneEntry = false
        authParams = authParams.copy(phone = "")
        authStep = previousStep
        showStep()
    }

    private fun onPhoneCodesReceived(codes: List<*>?) {
        if (!codes.isNullOrEmpty()) {
            analyticsProvider.onLogin()
            authProvider.onAuthorized()
            applyCountryCode()
            sendAuthResult()
            reset()
            codeExpired = true
            authProvider.saveAuthorization()
            finishAuthorization()
        } else {
            authView?.showMessage(R.string.firebase_auth_error)
        }
    }

    private fun applyCountryCode() {
        val params = phoneParams
        if (params != null) {
            authProvider.countryCode = params.countryCode
        }
    }

    private fun getBirthDateString(): String {
        // A date entered in this flow takes priority over the stored client birthday; with
        // neither, the result is an empty string.
        if (authParams.bDay.length > 0) {
            return authParams.bDay
        }
        return clientInfoProvider.clientInfo?.birthday ?: ""
    }

    /**
     * The selected country's prefix overrides the provider default.
     */
    private fun getPhonePrefix() = phoneParams?.phonePrefix ?: authProvider.phonePrefix

    private fun finishAuthorization() {
        // Clean-up runs only when the context is an AppCompatActivity; otherwise params and step
        // stay in the provider.
        if (context is AppCompatActivity) {
            paymentProvider.stopPolling()
            profileProvider.refresh()
            authProvider.resetAuthParams()
            authProvider.resetAuthStep()
            authView?.close()
        }
    }

    private fun saveProfileBitmapAsync(bitmap: Bitmap): ri.b_2 {
        val completable = ri.b_2.s { postBitmap(this, bitmap) }
        return completable
    }

    private fun showStep() {
        when (authStep) {
            AuthStep.AUTHORIZE_PHONE -> {
                // Login and reset-password steps use flags 16; all other steps use 32.
                authView?.setAuthFlags(32)
                val screen = authScreen
                if (screen != null) {
                    screen.hideProgress()
                    screen.showAuthMultiChoiceView(
                        authParams.name, createNameUpdater(), getPhoneHint(), getPhonePrefix(), phoneChangeListener,
                        getDisplayPhone() ?: "", authParams.mail, mailChangeListener, authorizeClickListener,
                        titleText, policyCheckedListener,
                        if (authProvider.hasMultipleAccounts()) getPhonePrefix() else null,
                        countrySelectClickListener
                    )
                    // The button starts disabled and is re-enabled only by the delayed refresh
                    // once the new view is laid out.
                    screen.authorizeActionButton?.isEnabled = false
                    postDelayedOnMain { refreshButtonState(screen, this) }
                    screen.setTopBarTitle(AuthTitleMapper.getTitleResId(authStep, authProvider))
                }
                unregisterSmsReceiver()
            }
            AuthStep.AUTHORIZE_LOGIN -> {
                authView?.setAuthFlags(16)
                val screen = authScreen
                if (screen != null) {
                    screen.hideProgress()
                    screen.showAuthLoginView(
                        authParams.login, loginChangeListener,
                        authParams.password, passwordChangeListener,
                        authParams.mail, mailChangeListener,
                        resetPassClickListener, authorizeClickListener,
                        titleText,
                        policyCheckedListener,
                        isPolicyAccepted()
                    )
                    screen.authorizeActionButton?.isEnabled = false
                    postDelayedOnMain { refreshAuthControls(screen, this) }
                    screen.setTopBarTitle(AuthTitleMapper.getTitleResId(authStep, authProvider))
                }
                unregisterSmsReceiver()
            }
            AuthStep.PROFILE -> {
                authView?.setAuthFlags(32)
                val screen = authScreen
                if (screen != null) {
                    screen.hideProgress()
                    // The non-null assertion on getPhonePrefix throws when neither a country nor a
                    // provider prefix is set.
                    screen.showAuthLoginPasswordView(
                        openClickListener, formatRating(ratingOrNull()),
                        authParams.name, createNameUpdater(),
                        buildPhoneForAuth(), getDisplayPhone() ?: "",
                        getPhonePrefix()!!, phoneChangeListener,
                        authParams.mail, profileMailChangeListener,
                        formatDate(parseBirthDate(getBirthDateString())), pickerClickListener, resetDateClickListener,
                        profileContinueClickListener,
                        authProvider.isPhoneCodeLogin, authProvider.isPhoneCodeLogin
                    )
                    postDelayedOnMain { updateAuthorizeButton(screen, this) }
                }
                loadProfileImage()
                unregisterSmsReceiver()
            }
            AuthStep.CODE_CONFIRM -> {
                authView?.setAuthFlags(32)
                val screen = authScreen
                if (screen != null) {
                    screen.hideProgress()
                    screen.showAuthCodeView(
                        buildCodeInputHeader(), authProvider.attemptsCount,
                        changeListener, codeCheckClickListener,
                        repeatClickListener, pasteClickListener
                    )
                }
                // This step keeps the SMS receiver registered, unlike the steps around it.
                postDelayedOnMain { hideRepeatButton(this) }
            }
            AuthStep.MAIL_CONFIRM -> {
                authView?.setAuthFlags(32)
                // Mail steps stop the repeat timer so it doesn't keep running off-screen.
                stopRepeatTimer()
                val screen = authScreen
                if (screen != null) {
                    screen.hideProgress()
                    screen.showEmailConfirmationView(authParams.mail, mailConfirmClickListener)
                }
                postDelayedOnMain { disableMailConfirmation(this) }
                analyticsProvider.logEventWithParams("on_auth_mail_input", Bundle())
                unregisterSmsReceiver()
            }
            AuthStep.MAIL_SUCCESS -> {
                authView?.setAuthFlags(32)
                stopRepeatTimer()
                val screen = authScreen
                if (screen != null) {
                    screen.hideProgress()
                    screen.showOptionalEmailView(codeEntryAction)
                }
                postDelayedOnMain { enableMailConfirmation(this) }
                unregisterSmsReceiver()
            }
            AuthStep.RESET_PASS_PHONE -> {
                authView?.setAuthFlags(16)
                val screen = authScreen
                if (screen != null) {
                    screen.hideProgress()
                    screen.showAuthPhoneView(
                        buildPhoneForAuth(), getPhonePrefix()!!, phoneChangeListener,
                        getDisplayPhone() ?: "",
                        authRequestClickListener
                    )
                }
                postDelayedOnMain { resetCodeTimer(this) }
                unregisterSmsReceiver()
            }
            AuthStep.RESET_PASS_CODE -> {
                authView?.setAuthFlags(16)
                val screen = authScreen
                if (screen != null) {
                    screen.hideProgress()
                    screen.showAuthCodeResetPassView(
                        buildCodeInputHeader(), authProvider.attemptsCount,
                        changeListener, codeCheckClickListener, pasteClickListener
                    )
                    postDelayedOnMain { hideRepeatButtonOnReset(this) }
                    // SMS consent is started only when a screen is attached.
                    startSmsConsent()
                }
            }
            AuthStep.COUNTRY_SELECT -> {
                authView?.setAuthFlags(32)
                val screen = authScreen
                if (screen != null) {
                    screen.hideProgress()
                    screen.showCountrySelectionView(buildCountryItems(), createCountryIndexCallback())
                }
                authScreen?.setTopBarTitle(AuthTitleMapper.getTitleResId(authStep, authProvider))
                unregisterSmsReceiver()
            }
            AuthStep.RESET_PASS_INFO -> {
                authView?.setAuthFlags(16)
                val screen = authScreen
                if (screen != null) {
                    screen.hideProgress()
                    screen.showResetPassInfoView(
                        authParams.login, authParams.password,
                        copyLoginClickListener, copyPasswordClickListener, loginAfterResetClickListener
                    )
                }
                unregisterSmsReceiver()
            }
            else -> authView?.showMessage(R.string.dialog_about_unable_to_cancel_order_title)
        }
    }
}
