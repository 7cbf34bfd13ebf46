package com.zenrenix.taxophone.ui.auth

import agreements.AgreementsView
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatActivity
import app.auth.AuthManager
import app.auth2.AuthStep
import authflow.AuthView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.auth_provider.models.UserAgreement
import com.zenrenix.taxophone.ui.auth.models.AuthParams
import com.zenrenix.taxophone.ui.auth.models.CountryItem
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.utils.ClipboardUtils
import com.zenrenix.taxophone.utils.UrlOpener
import dialogs.ErrorDialogs
import location.LocationProvider
import permissions.PermissionResult
import sms.SmsReceiver
import ui.SubscriptionBag
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// Presenter of the authorization and profile screen.
class AuthPresenter : AuthContract {
    private var agreements: List<UserAgreement>? = null
    var view: AuthContract.AuthView? = null
    private var authScreen: AuthView? = null
    lateinit var authProvider: AuthManager
    lateinit var cityRepository: LocationProvider
    private lateinit var smsListener: SmsReceiver
    private var discardDialogShown = false
    private val context: Context
    private var authParams: AuthParams
    private var authStep: AuthStep
    private var disposables: SubscriptionBag? = null
    private var awaitingCode = false
    private val dateFormatPattern: String

    private fun isVtmInfoValid(): Boolean {
        val vtmInfo = vtmGroupProvider.getVtmInfo()
        if (vtmInfo != null) {
            val email = taxiCompanyProvider.getCompanyEmail(vtmInfo)
            return taxiCompanyProvider.canRequestCompanyInfo(email)
        }
        return false
    }

    private fun createFlagUpdater(): (Boolean) -> Unit {
        return { value ->
            authParams = authParams.copy(subscribed = value)
            // Each change is saved as soon as it is made, not only on submit.
            authProvider.saveAuthParams(authParams)
            updateAuthorizeButton()
        }
    }

    private fun isContinueEnabled(): Boolean {
        if (authProvider.isAuthorized()) {
            if (authProvider.isProfileMailOptional() || authParams.mail.isNotEmpty()) {
                return true
            }
            val clientParams = buildAuthParamsFromClient()
            // Here the mail is empty although it is required. Continue still stays enabled if the
            // stored client mail differs: clearing an existing mail counts as a change, and so
            // does having no client params at all, since null differs from "".
            if (clientParams?.mail != authParams.mail) {
                return true
            }
        } else if (!authProvider.isRegistrationMailRequired() || authParams.mail.isNotEmpty()) {
            return true
        }
        return false
    }

    private fun updateAgreement(agreement: UserAgreement, accepted: Boolean) {
        // Matches by id and changes only the first match, in place. With no agreements loaded the
        // call does nothing.
        if (!agreements.isNullOrEmpty()) {
            for (item in agreements!!) {
                if (item.id == agreement.id) {
                    item.accepted = accepted
                    break
                }
            }
        }
    }

    private fun createAgreementListener(): AgreementsView.AgreementListener {
        return object : AgreementsView.AgreementListener {
            override fun onAgreementChecked(agreement: UserAgreement, checked: Boolean) {
                updateAgreement(agreement, checked)
                updateAuthorizeButton()
                // The screen gets new UserAgreement instances built from the list, plus the index
                // of the changed one.
                authScreen?.updateAgreements(copyAgreements(), indexOfAgreement(agreement))
            }

            override fun onAgreementLinkClick(agreement: UserAgreement) {
                val url: CharSequence? = agreement.url
                if (!url.isNullOrEmpty()) {
                    val url2 = agreement.url!!
                    UrlOpener.openHttpUrl(context, url2, loggingProvider)
                }
            }
        }
    }

    private fun createNameUpdater(): ((String) -> Unit)? {
        // A null updater means the name is read-only.
        if (authProvider.isNameEditable()) {
            return { name ->
                authParams = authParams.copy(name = name)
                authProvider.saveAuthParams(authParams)
                updateAuthorizeButton()
            }
        }
        return null
    }

    private fun isMailPendingValidation(): Boolean {
        val params = buildAuthParamsFromClient()
        // True only when a non-empty, unvalidated mail differs from the client's stored mail and
        // validation is turned on. With no client params it is false.
        return authParams.mail.isNotEmpty() && !authParams.mailValidated && authProvider.isMailValidationEnabled()
                && params != null && params.mail != authParams.mail
    }

    // The authorize button is only managed on the input steps.
    private fun updateAuthorizeButton() {
        val enabled = isFormValid()
        val step = authStep
        // The button belongs only to these input steps. On other steps the validity result is
        // ignored.
        if (step == AuthStep.AUTHORIZE_PHONE || step == AuthStep.AUTHORIZE_LOGIN || step == AuthStep.PROFILE
            || step == AuthStep.RESET_PASS_PHONE
        ) {
            val button = authScreen?.authorizeActionButton
            button?.isEnabled = enabled
        }
    }

    private fun indexOfAgreement(agreement: UserAgreement): Int? {
        if (!agreements.isNullOrEmpty()) {
            var idx = 0
            for (item in agreements!!) {
                // The index is found by id. Null means the list is empty or has no such agreement.
                if (item.id == agreement.id) return idx
                idx++
            }
        }
        return null
    }

    private fun createPasswordCopyAction(): () -> Unit {
        return {
            ClipboardUtils.copyToClipboard(context, authParams.password)
            view?.showMessage(R.string.auth_view_pass_copied)
        }
    }

    private fun isPersonalDataValid(): Boolean {
        return isNameValid() && isMailValid()
    }

    private fun sendAuthResult() {
        val referral = authProvider.getReferralInfo()
        val params = Bundle()
        // Precedence is the code from the referral info, then the stored referral code. Otherwise
        // the literal text "null" is sent, so the parameter is always present.
        if (referral != null && referral.hasCode()) {
            params.putString("referral_code", referral.getCode())
        } else {
            val referralCode: CharSequence? = authProvider.getReferralCode()
            if (!referralCode.isNullOrEmpty()) {
                params.putString("referral_code", authProvider.getReferralCode())
            } else {
                params.putString("referral_code", "null")
            }
        }
        params.putString("first_launch", if (authProvider.isFirstLaunch()) "true" else "false")
        analyticsProvider.logEventWithParams("on_auth_complete", params)
        // Flushed right away so the completion event is sent without waiting for a later batch.
        analyticsProvider.flushEvents()
    }

    private fun buildCountryItems(): MutableList<CountryItem> {
        val items = mutableListOf<CountryItem>()
        val sortedParams = getSortedPhoneParams()
        for (p in sortedParams) {
            // A missing country code gives Locale("", ""), whose display country is empty.
            val cc = p.countryCode ?: ""
            val candidate = Locale("", cc)
            items.add(CountryItem(candidate.displayCountry, p.phonePrefix))
        }
        return items
    }

    private fun createPasswordUpdater(): (String) -> Unit {
        return { pass ->
            authParams = authParams.copy(password = pass)
            authProvider.saveAuthParams(authParams)
            updateAuthorizeButton()
        }
    }

    private fun isPhoneFlow(): Boolean {
        return !authProvider.isAuthorized() || authProvider.isPhoneChangeAllowed()
    }

    private fun registerSmsReceiver() {
        val receiver = SmsReceiver()
        receiver.setListener(object : SmsReceiver.Listener {
            override fun onConsentIntent(intent: Intent?) {
                // Throws ClassCastException if the context is not an AppCompatActivity. The
                // consent result comes back through the activity's result callback with request
                // code 848.
                val activity: ComponentActivity = context as AppCompatActivity
                if (intent != null) {
                    activity.startActivityForResult(intent, 848)
                }
            }

            override fun onTimeout() {}
        })
        smsListener = receiver
        val filter = IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
        // The receiver-flag overload exists from API 33. It is marked exported because
        // SMS_RETRIEVED is broadcast by Google Play services, another app.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(smsListener, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(smsListener, filter)
        }
    }

    private fun parseBirthDate(dateText: String): Calendar? {
        return if (dateText.isEmpty()) {
            null
        } else {
            try {
                val locale = localeProvider.getLocale()
                // Expects eight digits, e.g. "19900215" gives 15 February 1990. SimpleDateFormat
                // is lenient by default, so out-of-range fields roll over instead of failing.
                val sdf = SimpleDateFormat("yyyyMMdd", locale)
                val date = sdf.parse(dateText)
                if (date != null) {
                    val calendar = Calendar.getInstance()
                    calendar.time = date
                    calendar
                } else {
                    null
                }
            } catch (e: Exception) {
                // Unparseable text is logged and treated as no date.
                loggingProvider.logException(e)
                null
            }
        }
    }

    private fun createResetPassAction(): (() -> Unit)? {
        if (authProvider.isPasswordResetEnabled()) {
            return {
                setStep(AuthStep.RESET_PASS_PHONE)
                showCurrentStep()
            }
        }
        return null
    }

    private fun handleImageError(e: Throwable) {
        loggingProvider.logException(e)
        view?.showMessage(R.string.image_viewer_permission_error_msg)
    }

    private fun clearProfileImage() {
        // The photo timestamp is refreshed even when no photo file existed.
        val file = File(context.filesDir, "profile.jpg")
        if (file.exists()) file.delete()
        val photoTime = timeProvider.formatDate(Date(), dateFormatPattern)
        clientInfoProvider.setPhotoTimestamp(photoTime)
        clientInfoProvider.saveSettings()
    }

    private fun copyAgreements(): List<UserAgreement>? {
        return if (agreements.isNullOrEmpty()) {
            null
        } else {
            val copies = mutableListOf<UserAgreement>()
            for (item in agreements!!) {
                copies.add(UserAgreement(item))
            }
            copies
        }
    }

    private fun getTitleText(): String? {
        return if (!authProvider.isAuthorized()) {
            // The no-SMS title is used when neither password mode is active. After authorization
            // there is no title.
            if (!authProvider.isLoginPasswordAuth() && !authProvider.isPhonePasswordAuth()) {
                context.getString(R.string.activity_auth_title_no_sms)
            } else {
                context.getString(R.string.activity_auth_title_login_pass)
            }
        } else {
            null
        }
    }

    private fun onPermissionResult(result: PermissionResult) {
        // Only a granted camera permission continues the camera flow. A denial or any other
        // permission is ignored.
        if (result.name == "android.permission.CAMERA" && result.granted) {
            openCameraOrRequestPermission()
        }
    }

    private fun restoreSavedAuthParams() {
        // Saved params are restored only when nothing has been entered yet, so input already in
        // memory wins.
        if (authParams.isEmpty()) {
            val saved: CharSequence? = authProvider.getSavedAuthParams()
            if (!saved.isNullOrEmpty()) {
                authParams = AuthParams.parse(authProvider.getSavedAuthParams())
            }
        }
    }

    private fun showImageSourceDialog() {
        // Without an AppCompatActivity no dialog can be shown, so the call does nothing.
        val activity = context as? AppCompatActivity ?: return
        val dialog = BottomSheetDialog(activity)
        val dialogView = activity.layoutInflater.inflate(R.layout.select_image_layout, null)
        dialog.setContentView(dialogView)

        val selectFromGallery = dialogView.findViewById<TextView>(R.id.select_image_from)
        val takePhoto = dialogView.findViewById<TextView>(R.id.take_photo)
        val closeButton = dialogView.findViewById<TextView>(R.id.close_select_image)
        val removePhoto = dialogView.findViewById<TextView>(R.id.remove_photo)
        val removeIcon = dialogView.findViewById<ImageView>(R.id.remove_photo_image)
        val rotateClockwise = dialogView.findViewById<TextView>(R.id.clockwise_rotate)
        val rotateClockwiseIcon = dialogView.findViewById<ImageView>(R.id.clockwise_rotate_img)
        val rotateCounterclockwise = dialogView.findViewById<TextView>(R.id.counterclockwise_rotate)
        val rotateCounterclockwiseIcon = dialogView.findViewById<ImageView>(R.id.counterclockwise_rotate_img)

        val photoFile = File(activity.filesDir, "profile.jpg")
        // Remove and rotate act on the saved photo, so they are shown only when the file exists.
        if (photoFile.exists()) {
            removePhoto.visibility = View.VISIBLE
            removeIcon.visibility = View.VISIBLE
            rotateClockwise.visibility = View.VISIBLE
            rotateClockwiseIcon.visibility = View.VISIBLE
            rotateCounterclockwise.visibility = View.VISIBLE
            rotateCounterclockwiseIcon.visibility = View.VISIBLE
        } else {
            removePhoto.visibility = View.GONE
            removeIcon.visibility = View.GONE
            rotateClockwise.visibility = View.GONE
            rotateClockwiseIcon.visibility = View.GONE
            rotateCounterclockwise.visibility = View.GONE
            rotateCounterclockwiseIcon.visibility = View.GONE
        }

        selectFromGallery.setOnClickListener {
            openGallery()
            dialog.dismiss()
        }
        takePhoto.setOnClickListener {
            requestCameraPermission()
            dialog.dismiss()
        }
        closeButton.setOnClickListener { dialog.dismiss() }
        removePhoto.setOnClickListener {
            clearProfileImage()
            loadProfileImage()
            dialog.dismiss()
        }
        rotateClockwise.setOnClickListener {
            rotateProfilePhotoClockwise()
            dialog.dismiss()
        }
        rotateCounterclockwise.setOnClickListener {
            rotateProfilePhotoCounterclockwise()
            dialog.dismiss()
        }

        dialog.show()
    }

    private fun createAuthorizeAction(): () -> Unit {
        return {
            // Only the phone and login input steps react. On any other step this action does
            // nothing.
            if (authStep == AuthStep.AUTHORIZE_PHONE || authStep == AuthStep.AUTHORIZE_LOGIN) {
                if (isAuthorizationReady()) {
                    val screen = authScreen
                    if (screen != null) {
                        // The button is disabled here and stays disabled while the request runs.
                        // Only the misconfiguration branch below enables it again.
                        screen.hideProgress()
                        val button = screen.authorizeActionButton
                        button?.isEnabled = false
                    }
                    // A pending mail validation comes before code confirmation and direct
                    // authorization.
                    if (authParams.mail.isNotEmpty() && !authParams.mailValidated
                        && authProvider.isMailValidationEnabled()
                    ) {
                        sendMailValidation()
                    } else if (isConfirmationRequired()) {
                        // Phone-password auth needs no code step, so the request goes out right
                        // away.
                        if (authProvider.isPhonePasswordAuth()) {
                            requestAuthorization()
                        } else {
                            setStep(AuthStep.CODE_CONFIRM)
                            showCurrentStep()
                            // Queued after showCurrentStep so it acts on the code input of the
                            // newly shown step.
                            postToView {
                                authScreen?.setCodeInputState(true)
                                val codeField = authScreen?.codeInputView
                                codeField?.isLongClickable = true
                            }
                            view?.setLoading(true)
                            requestAuthorization()
                        }
                    } else {
                        view?.setLoading(true)
                        val screen2 = authScreen
                        if (screen2 != null) {
                            screen2.hideProgress()
                            val button2 = screen2.authorizeActionButton
                            button2?.isEnabled = false
                        }
                        if (authProvider.isNoSmsAuth()) {
                            authorizeWithoutSms()
                        } else if (authProvider.isLoginPasswordAuth()) {
                            authorizeWithLogin()
                        } else {
                            // Neither no-SMS nor login-password auth is configured, so the loading
                            // state and the button are restored for another try.
                            view?.showMessage(R.string.app_settings_error)
                            view?.setLoading(false)
                            authScreen?.hideProgress()
                            val button3 = authScreen?.authorizeActionButton
                            button3?.isEnabled = true
                        }
                    }
                } else {
                    view?.showMessage(R.string.activity_end_auth_error)
                }
            }
        }
    }

    private fun getPrefilledPhone(): String {
        // Prefill applies only before authorization, only when enabled, and only with a stored
        // phone.
        if (authProvider.isPhonePrefillEnabled() && authParams.phone.isNotEmpty() && !authProvider.isAuthorized()) {
            return authParams.phone
        }
        return ""
    }

    // Shows the data loss dialog when the user leaves with unsaved input.
    private fun confirmDiscardChanges(): Boolean {
        val provider = authProvider
        val phone = getCurrentPhone()
        // Falls back to "" when there is no phone or no known prefix, so the emptiness check still
        // works.
        val prefix = provider.getPhonePrefix(phone ?: "") ?: ""
        // The dialog is offered only once. The callback sets discardDialogShown, so the next
        // attempt to leave passes through. Returning true means leaving was held back. Before
        // authorization, any input beyond the phone prefix counts. After it, input counts only
        // when it differs from the client's stored data.
        if (context is AppCompatActivity && !discardDialogShown
            && (!authProvider.isAuthorized() && authParams.isNotEmpty(prefix)
                    || authProvider.isAuthorized() && authParams.isEdited(buildAuthParamsFromClient()))
        ) {
            ErrorDialogs.instance.showDataLossDialog(context) {
                discardDialogShown = true
            }
            return true
        }
        return false
    }

    private fun rotateProfilePhotoClockwise() {
        val bitmap = getProfileBitmap()
        if (bitmap != null) {
            // Rotates by 90 degrees. The result overwrites the saved photo and the image is
            // reloaded. A null result from rotate throws here.
            val rotated = BitmapUtils.rotate(bitmap, 90.0f)!!
            saveProfileBitmap(rotated)
            loadProfileImage()
        }
    }

    companion object
}
