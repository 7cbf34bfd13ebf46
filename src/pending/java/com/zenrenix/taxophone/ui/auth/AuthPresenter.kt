package com.zenrenix.taxophone.ui.auth

import app.analytics.Analytics
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import authscreen.AuthScreen
import app.auth2.AuthStep
import callbacks.AuthCallback
import city.CityRepository
import clientinfo.ClientInfoProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.auth.ActionCodeSettings
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors
import com.zenrenix.taxophone.provider.auth_provider.models.PhoneParams
import com.zenrenix.taxophone.provider.auth_provider.models.UserAgreement
import com.zenrenix.taxophone.ui.auth.models.AuthParams
import com.zenrenix.taxophone.utils.AppUtils
import com.zenrenix.taxophone.view.camera.CameraActivity
import com.tbruyelle.rxpermissions3.Permission
import errors.ErrorHandler
import files.FileNamer
import interactor.AuthInteractor
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit
import locale.LocaleProvider
import location.LocationProvider
import navigation.Navigator
import photo.PhotoRepository
import settings.AppSettings
import tracking.AnalyticsProvider

class AuthPresenter(private val context: Context) : AuthContract {

    companion object

    private var agreements: MutableList<UserAgreement>? = null
    private var codeExpired = false
    private var loginEdited = false

    override var view: AuthContract.View? = null
    private var authScreen: AuthScreen? = null

    lateinit var authInteractor: AuthInteractor

    override lateinit var analyticsProvider: AnalyticsProvider

    lateinit var errorHandler: ErrorHandler

    lateinit var clientInfoProvider: ClientInfoProvider

    lateinit var localeProvider: LocaleProvider

    lateinit var cityRepository: CityRepository

    lateinit var photoRepository: PhotoRepository

    lateinit var applicationProvider: ApplicationProvider

    lateinit var appSettings: AppSettings

    lateinit var navigator: Navigator

    lateinit var locationProvider: LocationProvider

    lateinit var analytics: Analytics

    lateinit var fileNamer: FileNamer

    private var subscription: Disposable? = null
    private var authCallback: AuthCallback? = null
    private var isBusy = false
    private var authDisposable: Disposable? = null

    private var authParams = AuthParams()
    private var authStep = AuthStep.UNKNOWN
    private val disposables = CompositeDisposable()
    private var awaitingCode = true
    private val dateFormatPattern = "yyyyMMddHHmmss"

    // Matches a standalone group of digits with the length of the confirmation code
    private val codeRegex: Regex by lazy {
        // The code length is read once, on first use of the regex, and is fixed from then on. With
        // a length of 4, "code 1234" matches, while "12345" and "1234." do not, since the digits
        // must be bounded by whitespace or the text ends.
        Regex("(?<=\\s|^)\\d{${getCodeLength()}}(?=\\s|\$)")
    }

    init {
        restoreAuthParams()
        subscribeToEvents()
    }

    /**
     * Initialized after the init block, because Kotlin runs initializers and init blocks in
     * declaration order; restoreAuthParams and subscribeToEvents therefore run before phoneParams
     * is set and must not read it.
     */
    private var phoneParams: PhoneParams = createPhoneParams()

    private fun onAgreementsLoaded(list: List<UserAgreement>) {
        // A separate copy is kept, so later changes to the passed list do not affect the stored
        // agreements.
        agreements = ArrayList<UserAgreement>().apply { addAll(list) }
        view?.showProgress(false)
        updateViewState()
    }

    private fun onClientInfoError(e: Throwable) {
        if (e is AuthErrors.UnauthorizedException) {
            view?.onUnauthorized()
        }
        view?.showProgress(false)
        view?.showMessage(R.string.dialog_about_unable_to_cancel_order_title)
        errorHandler.logError(e)
    }

    private fun applyCodeRequestState() {
        val screen = authScreen
        if (screen != null) {
            // Every control is derived from this single value, so the button, indicator and inputs
            // cannot disagree about the block.
            val blocked = isCodeRequestBlocked()
            screen.getAuthorizeActionButton()?.isEnabled = !blocked
            screen.setWaitIndicatorVisible(blocked)
            screen.setCodeInputState(!blocked)
            screen.getCodeInputView()?.isLongClickable = !blocked
            screen.setInputsLocked(blocked)
            updateRepeatButton()
        }
        view?.showProgress(false)
    }

    private fun createCopyLoginAction(): () -> Unit {
        return {
            AppUtils.copyToClipboard(context, authParams.login)
            view?.showMessage(R.string.auth_view_login_copied)
        }
    }

    private fun loadClientInfo() {
        // Client info is only requested for authorized users. Otherwise the flow moves straight on
        // to the next step.
        if (authInteractor.isAuthorized()) {
            view?.showProgress(true)
            val disposable = clientInfoProvider.requestClientInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onClientInfoLoaded(it) }, { onClientInfoError(it) })
            disposables.add(disposable)
        } else {
            onClientInfoLoaded(null)
        }
    }

    private fun onClientInfoLoaded(list: List<*>?) {
        view?.showProgress(false)
        showNextStep()
    }

    private fun uploadProfilePhoto(file: File) {
        // The previous upload is disposed first, so only the most recent photo upload is still
        // running.
        if (authDisposable != null) {
            authDisposable!!.dispose()
            authDisposable = null
        }
        authDisposable = saveProfilePhoto(file)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ }, { errorHandler.logError(it) })
        authDisposable?.let { disposables.add(it) }
    }

    private fun createLoginInputAction(): (String) -> Unit {
        return { login ->
            loginEdited = false
            authParams = authParams.copy(login = login)
            authInteractor.saveAuthParams(authParams)
            updateViewState()
        }
    }

    private fun openCamera() {
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") == 0) {
            CameraActivity.start(context, createCameraCallback())
        } else {
            requestCameraPermission()
        }
    }

    private fun noOpAction(): () -> Unit {
        return { }
    }

    private fun closeView() {
        view?.close()
    }

    private fun currentMail(): String {
        // Authorized users see their stored mail; before authorization, the mail entered for the
        // request is used.
        if (authInteractor.isAuthorized()) {
            return authParams.mail
        }
        return authParams.mailForRequest
    }

    private fun showAgreementsIfNeeded() {
        if (isAgreementsEnabled() && isAgreementsAvailable()) {
            authScreen?.showAgreements(buildAgreementItems(), createAgreementListener(), appSettings.isDarkTheme())
        }
    }

    private fun parseBirthDay(): Calendar? {
        // bDay is expected as yyyyMMdd, for example "19900215". An empty value or a parse failure
        // yields null, and the failure is logged.
        if (authParams.bDay.length > 0) {
            val locale = localeProvider.currentLocale()
            val format: DateFormat = SimpleDateFormat("yyyyMMdd", locale)
            try {
                val date = format.parse(authParams.bDay)
                if (date != null) {
                    val instance = Calendar.getInstance()
                    instance.time = date
                    return instance
                }
            } catch (e: Exception) {
                errorHandler.logError(e)
            }
        }
        return null
    }

    private fun stopCodeTimer() {
        // The countdown text and the repeat button are reset only when a live timer is stopped.
        if (subscription != null) {
            if (!subscription!!.isDisposed) {
                subscription!!.dispose()
                subscription = null
                authScreen?.setTimeToNextRequest(null)
                authScreen?.getRepeatButton()?.let {
                    it.visibility = View.VISIBLE
                    it.isEnabled = true
                    it.isClickable = true
                    it.isFocusable = true
                }
            }
        }
    }

    private fun createMailInputAction(): ((String) -> Unit)? {
        // Returns null when mail input is disabled, so no handler is attached.
        if (authInteractor.isMailInputEnabled()) {
            return { mail ->
                authParams = authParams.copy(mail = mail, mailConfirmed = false)
                authInteractor.saveAuthParams(authParams)
                updateViewState()
            }
        }
        return null
    }

    private fun loadProfileImage() {
        if (!clientInfoProvider.hasProfilePhoto()) {
            showDefaultProfileImage()
            return
        }
        val file = File(context.filesDir, "profile.jpg")
        if (file.exists()) {
            // Both Glide caches are skipped because the photo always lives at the same path; a
            // cached copy keyed on that file could show an older photo. The 640x640 centre crop
            // limits the decoded bitmap size.
            Glide.with(context)
                .asBitmap()
                .load(file)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .override(640, 640)
                .centerCrop()
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        authScreen?.setProfileImage(resource)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        } else {
            showDefaultProfileImage()
        }
    }

    private fun updateRepeatButton() {
        if (isCodeRequestBlocked()) {
            authScreen?.getRepeatButton()?.let {
                it.visibility = View.VISIBLE
                it.isEnabled = false
                it.isClickable = false
                it.isFocusable = false
            }
            startCodeTimer()
        } else {
            authScreen?.setTimeToNextRequest(null)
            authScreen?.getRepeatButton()?.let {
                it.visibility = View.VISIBLE
                it.isEnabled = true
                it.isClickable = true
                it.isFocusable = true
            }
            updateTimeToNextRequest()
        }
    }

    private fun checkAuthToken(): Single<Boolean> {
        // With no token, or with checking turned off, the token is treated as valid without a
        // request.
        return if (!authParams.authToken.isNullOrEmpty() && isTokenCheckEnabled()) {
            photoRepository.checkToken(authParams.authToken, true)
        } else {
            Single.just(true)
        }
    }

    private fun isPolicyAccepted(): Boolean {
        // When registration is required, completing it counts as acceptance, and the stored
        // policyAccepted flag is ignored.
        return if (authInteractor.isRegistrationRequired()) isRegistrationFilled() else authParams.policyAccepted
    }

    private fun createRequestCodeAction(): () -> Unit {
        return {
            // While awaitingCode is true, a press clears any previous code and requests a new one;
            // otherwise the entered code is saved and used to authorize.
            if (awaitingCode) {
                authParams = authParams.copy(code = "")
                authInteractor.saveAuthParams(authParams)
                authStep = AuthStep.CODE_CONFIRM
                showNextStep()
                // Re-enabling the code input is queued with runOnViewReady instead of being
                // applied directly, after the step has switched to CODE_CONFIRM.
                runOnViewReady(Runnable {
                    authScreen?.setCodeInputState(true)
                    authScreen?.getCodeInputView()?.isLongClickable = true
                })
                view?.showProgress(true)
                requestCode()
            } else {
                authInteractor.saveAuthParams(authParams)
                view?.showProgress(true)
                authorize()
            }
        }
    }

    private fun isCityMissing(): Boolean {
        return !cityRepository.hasCity()
    }

    private fun onCameraPermissionResult(permission: Permission) {
        // Nothing is shown when the permission is granted. When no rationale is offered after a
        // denial, the request was refused for good, so a different message is shown.
        if (permission.granted) return
        if (permission.shouldShowRequestPermissionRationale) {
            view?.showMessage(R.string.camera_permission_forbidden_msg)
        } else {
            view?.showMessage(R.string.camera_viewer_permission_rejected_msg)
        }
    }

    private fun updateTimeToNextRequest() {
        // "00:00" means no wait. Steps other than the two code steps never show a countdown.
        val time = when (authStep) {
            AuthStep.CODE_CONFIRM -> authInteractor.getCodeRequestTimeLeft()
            AuthStep.RESET_PASS_CODE -> authInteractor.getResetCodeTimeLeft()
            else -> "00:00"
        }
        if (time == "00:00") {
            authScreen?.setTimeToNextRequest(null)
            authScreen?.getRepeatButton()?.let {
                it.visibility = View.VISIBLE
                it.isEnabled = true
                it.isClickable = true
                it.isFocusable = true
            }
            stopCodeTimer()
        } else {
            val color = ContextCompat.getColor(context, R.color.auth_view_code_input_text_color)
            val text = context.getString(R.string.auth_view_next_code_request, time)
            // Highlights the remaining time inside the message
            authScreen?.setTimeToNextRequest(AppUtils.colorize(text, text.indexOf(time!!), text.length, color))
        }
    }

    private fun formatDate(calendar: Calendar?): String {
        if (calendar != null) {
            return DateFormat.getDateInstance(DateFormat.SHORT, localeProvider.currentLocale()).format(calendar.time)
        }
        return ""
    }

    private fun createActionCodeSettings(): ActionCodeSettings {
        return ActionCodeSettings.newBuilder()
            .setUrl(authInteractor.getMailLinkUrl())
            .setHandleCodeInApp(true)
            .build()
    }

    private fun isLoginEditAvailable(): Boolean {
        // Both the local edit flag and the interactor setting must allow editing.
        return loginEdited && authInteractor.isLoginEditEnabled()
    }

    private fun scheduleDelayedUpdate() {
        // After one second, onDelayFinished runs on the main thread. The timer is held in
        // disposables so it is cancelled along with the other subscriptions.
        val disposable = Completable.timer(1000L, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onDelayFinished() }, errorHandler::logError)
        disposables.add(disposable)
    }
}
