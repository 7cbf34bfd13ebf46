package com.zenrenix.taxophone.ui.auth

import android.app.DatePickerDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import auth.AuthManager
import app.auth2.AuthStep
import authflow.AuthView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.auth_provider.models.PhoneParams
import com.zenrenix.taxophone.ui.auth.models.AuthParams
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.view.crop.CropImage
import com.zenrenix.taxophone.view.crop.CropImageActivity
import com.zenrenix.taxophone.view.crop.CropImageView
import files.FileNamer
import imagecache.ImageCache
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import sms.SmsListener

class AuthPresenter(private val context: Context) : IAuthPresenter {

    private var agreements: List<*>? = null
    override var authView: IAuthPresenter.View? = null
    private var authScreen: AuthView? = null
    lateinit var authProvider: AuthManager
    lateinit var imageCache: ImageCache
    lateinit var fileNamer: FileNamer
    private var smsListener: SmsListener? = null
    private var authParams: AuthParams
    private var authStep: AuthStep
    private val dateFormatPattern: String
    private var phoneParams: PhoneParams? = null

    private fun createBirthDayClearAction(): () -> Unit = {
        authParams = authParams.copy(bDay = "")
        authScreen?.setBirthDay("")
        authProvider.saveAuthParams(authParams)
        authScreen?.authorizeActionButton?.isEnabled = isFormValid()
    }

    private fun getPhoneRegexp(): String? {
        // With multiple accounts, the selected country's regexp wins. Without phone params it
        // falls back to the provider's regexp.
        if (authProvider.hasMultipleAccounts()) {
            val params = phoneParams
            if (params != null) {
                return params.phoneRegexp
            }
        }
        return authProvider.getPhoneRegexp()
    }

    private fun onSmsCodeReceived(list: List<*>?) {
        authParams = authParams.copy(code = "")
        authView?.setProgress(false)

        // A null or empty result counts as a failed receive. The code was cleared above, so it is
        // empty on both paths.
        if (!list.isNullOrEmpty()) {
            // Stored user data and secrets are cleared before the result is sent and the step
            // moves on.
            analyticsProvider.clearUserData()
            authProvider.clearSecrets()
            analyticsProvider.logEvent("on_auth_sms_receive", Bundle())
            sendAuthResult()
            resetCodeTimer()
            stopSmsRetriever()
            setAuthStep(AuthStep.RESET_PASS_INFO)
            updateAuthorizeButtonInternal()
        } else {
            authView?.showErrorMessage(R.string.firebase_auth_error)
        }
    }

    private fun showProfileBitmap(bitmap: Bitmap) {
        setProfileBitmap(bitmap)
    }

    private fun hideRepeatButton() {
        authScreen?.repeatButton?.visibility = View.GONE
    }

    /**
     * Returns null when birthdays are disabled, so the screen gets no pick action.
     */
    private fun createBirthDayPickAction(): (() -> Unit)? {
        if (authProvider.isBirthDayEnabled()) {
            return {
                val calendar = getBirthDayCalendar()
                val dialog = DatePickerDialog(
                    context,
                    dateSetListener,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
                )
                // Future dates cannot be picked.
                dialog.datePicker.maxDate = Date().time
                dialog.show()
            }
        }
        return null
    }

    private fun loadBitmapFromFile(file: File): ri.t_2<Bitmap> {
        return ri.t_2.o<Bitmap> { BitmapFactory.decodeFile(file.absolutePath) }
    }

    private fun handleProfileError(error: Throwable) {
        authView?.setProgress(false)
        authView?.showErrorMessage(R.string.dialog_about_unable_to_cancel_order_title)
        loggingProvider.logError(error)
    }

    // Scales the bitmap down when it takes more than 7 MB.
    private fun limitBitmapSize(bitmap: Bitmap): Bitmap {
        var result = bitmap
        val byteCount = result.byteCount
        // 7340032 bytes is 7 MB. Each side is scaled by the ratio, so the byte count falls by its
        // square. For example, 14680064 bytes gives a ratio of 0.5, halves both sides and leaves
        // about 3670016 bytes.
        if (byteCount > 7340032) {
            val ratio = 7340032.toDouble() / byteCount
            // The resize helper takes the height before the width.
            result = BitmapUtils.getResizedBitmap(
                result,
                (result.height * ratio).toInt(),
                (result.width * ratio).toInt()
            )
        }
        return result
    }

    private fun disableMailConfirmationButton() {
        authScreen?.mailConfirmationActionButton?.isEnabled = false
    }

    private fun getBirthDayCalendar(): Calendar {
        // bDay is kept as "yyyyMMdd". If it is empty or cannot be parsed, the picker opens on
        // today; a parse failure is logged first.
        if (authParams.bDay.isNotEmpty()) {
            val locale = localeProvider.getLocale()
            val format: DateFormat = SimpleDateFormat("yyyyMMdd", locale)
            try {
                val date = format.parse(authParams.bDay)
                if (date != null) {
                    return Calendar.getInstance().apply { time = date }
                }
            } catch (e: Exception) {
                loggingProvider.logError(e)
            }
        }
        return Calendar.getInstance()
    }

    private fun cropImage(uri: Uri) {
        // The finish listener is set before the crop activity starts. context must be an
        // AppCompatActivity here.
        CropImageActivity.setOnFinishListener { loadProfileImage() }
        CropImage.activity(uri)
            .setGuidelines(CropImageView.Guidelines.OFF)
            .start(context as AppCompatActivity)
        // Progress is cleared after 750 ms whatever the crop outcome.
        Handler(Looper.getMainLooper()).postDelayed({ authView?.setProgress(false) }, 750L)
    }

    private fun resizeBitmapAsync(bitmap: Bitmap): ri.t_2<Bitmap> {
        return ri.t_2.o<Bitmap> { limitBitmapSize(bitmap) }
    }

    private fun enableMailConfirmationButton() {
        authScreen?.mailConfirmationActionButton?.isEnabled = true
    }

    private fun requestCameraPermission(activity: AppCompatActivity): ri.j_2<di.a_2> {
        return di.b_2(activity).p("android.permission.CAMERA")
            .A { permission ->
                if (permission.a == "android.permission.CAMERA") {
                    onCameraPermissionResult(permission)
                }
            }
            .X()
    }

    private fun createCountrySelectAction(): () -> Unit = {
        if (authProvider.hasMultipleAccounts()) {
            setAuthStep(AuthStep.COUNTRY_SELECT)
            updateAuthorizeButton()
        }
    }

    private fun onMailConfirmationRequested() {
        sendMailConfirmation()
    }

    // Returns " " when the phone mask has a space right after the country code, else "".
    private fun getPhoneCodeSeparator(): String {
        val code = obtainPhoneCountryCode()
        val phoneMask = phoneParams?.phoneMask ?: authProvider.getPhoneMask()
        if (!code.isNullOrEmpty()) {
            // The mask must be at least as long as the code. For example, code "+7" with mask "+7
            // ###" returns " ".
            val rest = phoneMask?.substring(code.length)
            val first = (rest ?: "").take(1)
            if (first == " ") {
                return first
            }
        }
        return ""
    }

    private fun setDefaultProfileImage() {
        val drawable = BitmapUtils.getTintedDrawable(
            context,
            R.drawable.ic_user_profile,
            R.color.user_icon_color
        )
        authScreen?.setProfileImage(drawable)
    }

    private fun hideRepeatButtonOnResult() {
        authScreen?.repeatButton?.visibility = View.GONE
    }

    private fun createCityChangeAction(): (() -> Unit)? {
        // Returns null when the city cannot be changed. The VTM is always cleared, and the city
        // only when shouldClearCity() says so.
        if (isCityChangeAvailable()) {
            return {
                if (authProvider.isVtmGroupEnabled()) {
                    if (shouldClearCity()) {
                        authInteractor.clearCity()
                    }
                    authInteractor.clearVtm()
                    authView?.showCitySelection()
                }
            }
        }
        return null
    }

    private fun loadSavedProfileImage(): Bitmap? {
        val bitmap = BitmapFactory.decodeFile(File(context.filesDir, "profile.jpg").absolutePath)
        // Null when the file is missing or cannot be decoded.
        if (bitmap != null) {
            return bitmap
        }
        return null
    }

    private fun setAuthStep(step: AuthStep) {
        // The in-memory step and the saved step stay in sync only when the step is set through
        // here.
        authStep = step
        authProvider.saveAuthStep(step)
    }

    private fun enableAuthorizeButtonIfValid(screen: AuthView) {
        screen.authorizeActionButton?.isEnabled = isFormValid()
    }

    private fun buildSubtitles(): String {
        val city = authInteractor.getCity()?.name.orEmpty()
        val company = authInteractor.getVtm()?.companyName.orEmpty()

        // A missing city or company leaves its part empty, so both missing gives "/".
        return "$city/$company"
    }

    private fun createMailInputAction(): ((String) -> Unit)? {
        // Returns null when a mail already exists. Any edit marks the mail unconfirmed again.
        if (!authProvider.hasMail()) {
            return { mail ->
                authParams = authParams.copy(mail = mail, isMailConfirmed = false)
                authProvider.saveAuthParams(authParams)
                validateForm()
            }
        }
        return null
    }

    private fun updatePhotoInfo(file: File) {
        // The photo date is stored before the encoded photo.
        val photoDate = fileNamer.createName(Date(), dateFormatPattern)
        clientInfoRepository.setPhotoDate(photoDate)
        val photo = imageCache.encodeToString(file)
        clientInfoRepository.setPhoto(photo)
    }

    private fun applyScreenState(screen: AuthView) {
        screen.authorizeActionButton?.isEnabled = isFormValid()
        if (authProvider.isVtmGroupEnabled()) {
            screen.setSubtitles(buildSubtitles(), createCityChangeAction())
        } else {
            screen.setSubtitles(null, null)
        }
        updatePhoneInput()
    }

    private fun createProfileContinueAction(): () -> Unit = {
        if (authStep == AuthStep.PROFILE) {
            if (isFormValid()) {
                val screen = authScreen
                if (screen != null) {
                    screen.hideKeyboard()
                    // The button is disabled so the form cannot be sent twice.
                    screen.authorizeActionButton?.isEnabled = false
                }

                // Pending agreements come first, then code confirmation, and only then a direct
                // profile send.
                if (hasPendingAgreements()) {
                    showAgreements()
                } else if (isCodeConfirmationRequired()) {
                    // The step is saved before the SMS code is requested.
                    setAuthStep(AuthStep.CODE_CONFIRM)
                    updateAuthorizeButton()
                    requestSmsCode {
                        authScreen?.setCodeInputState(true)
                        authScreen?.codeInputView?.isLongClickable = true
                    }
                    authView?.setProgress(true)
                    startPhoneVerification()
                } else {
                    authView?.setProgress(true)
                    sendProfile()
                }
            } else {
                authView?.showErrorMessage(R.string.activity_end_auth_error)
            }
        }
    }

    private fun savePhotoInfo(file: File): ri.b_2 {
        return ri.b_2.s { updatePhotoInfo(file) }
    }

    private fun applyAttachedScreenState(screen: AuthView) {
        screen.authorizeActionButton?.isEnabled = isFormValid()
        if (authProvider.isVtmGroupEnabled()) {
            screen.setSubtitles(buildSubtitles(), createCityChangeAction())
        } else {
            screen.setSubtitles(null, null)
        }
        updatePhoneInput()
    }

    private fun createCodeInputAction(): () -> Unit = {
        validateForm()
        if (authParams.code.length == getCodeLength() && isFormValid()) {
            authView?.setProgress(true)
            val repeatButton = authScreen?.repeatButton
            if (repeatButton != null) {
                // The repeat button is shown but cannot be used while the code is checked.
                repeatButton.visibility = View.VISIBLE
                repeatButton.isEnabled = false
                repeatButton.isClickable = false
                repeatButton.isFocusable = false
            }
            // checkCode runs 500 ms later on the main thread.
            Handler(Looper.getMainLooper()).postDelayed({ checkCode() }, 500L)
        }
    }

    companion object
}
