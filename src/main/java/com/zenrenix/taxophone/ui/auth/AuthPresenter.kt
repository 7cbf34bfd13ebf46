/*
 * Drives a multi-step sign-in, password-reset and profile screen. It keeps the entered AuthParams
 * and the current AuthStep and mirrors both into authProvider. After each step change, showStep
 * redraws the screen with freshly built listener lambdas. Those lambdas write input back into
 * authParams, re-run isFormValid for the action button, and start RxJava chains (code request,
 * login, client update, push token, token check, client reload). The chains end in
 * finishAuthorization or the reset-info step, and their errors are routed to handleBlacklistError.
 * A one-second countdown, an SMS consent receiver and a profile.jpg photo pipeline share
 * authScreen and the disposables bag, and init must inject dependencies before restoring state.
 */
package com.zenrenix.taxophone.ui.auth

import com.zenrenix.taxophone.provider.push_provider.internal.service.ProfileImageWorkerService
import app.analytics.Analytics
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import app.auth2.AuthStep
import callbacks.AuthCallback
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
import agreements.AgreementsView
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatActivity
import app.auth.AuthManager
import app.auth2.AuthView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zenrenix.taxophone.ui.auth.models.CountryItem
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.utils.ClipboardUtils
import com.zenrenix.taxophone.utils.UrlOpener
import dialogs.ErrorDialogs
import com.tbruyelle.rxpermissions3.Permission as PermissionResult
import sms.SmsReceiver
import java.util.Date
import java.util.Locale
import android.os.Handler
import android.os.Looper
import dialogs.AuthTitleMapper
import sms.SmsListener
import java.io.FileOutputStream
import android.app.DatePickerDialog
import android.graphics.BitmapFactory
import android.net.Uri
import com.zenrenix.taxophone.view.crop.CropImage
import com.zenrenix.taxophone.view.crop.CropImageActivity
import com.zenrenix.taxophone.view.crop.CropImageView
import imagecache.ImageCache
import android.content.ClipboardManager
import android.text.SpannableStringBuilder
import app.client.ClientInfoRepository
import com.zenrenix.taxophone.utils.StringUtils
import app.radius.TaxiCompanyRepository
import java.util.ArrayList
import logging.ErrorLogger
import app.payments.PaymentManager
import push.PushMessageHandler
import rating.AppRatingManager
import app.dialogs2.TooFrequentErrorDialog as RateLimitDialog
import time.TimeProvider
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import dialogs.AuthDialogs
import events.StartEvents
import com.google.android.gms.tasks.Task
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthProviderKeys
import com.zenrenix.taxophone.provider.auth_provider.internal.data_provider.AuthHelper
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import dialogs.ErrorDialogs as ErrorDialogHelper
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.zenrenix.taxophone.TaxophoneApplication
import app.backpress.Callback as TopBarListener
import com.tbruyelle.rxpermissions3.RxPermissions
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.parser.PhoneNumberUnderscoreSlotsParser
import ru.tinkoff.decoro.slots.PredefinedSlots

/**
 * Several paths check that context is an AppCompatActivity before showing dialogs or finishing,
 * and skip that work otherwise. The SMS consent launch and the crop screen cast it directly, so
 * for any other Context those paths throw ClassCastException.
 */
class AuthPresenter(private val context: Context) : AuthContract {
    companion object
    /**
     * Null until agreements load. onAgreementsLoaded and onAuthStateLoaded replace it with a fresh
     * ArrayList, and updateAgreement flips accepted flags on its items in place. The view only
     * ever receives copies from copyAgreements, so checkbox state comes back here solely through
     * the agreement listener. handleLoadError empties it when a load fails.
     */
    private var agreements: MutableList<UserAgreement>? = null
    /**
     * Becomes true after a successful code request or authorization. It goes back to false in
     * resetFlowState or when Back leaves RESET_PASS_PHONE. While it is true, createAuthRequest and
     * createLoginRequest send null instead of the encoded agreements, so later requests in the
     * flow no longer carry them.
     */
    private var codeExpired = false
    private var loginEdited = false
    /**
     * Contract view used by the showProgress and showMessage paths. getAuthView and applyMapper
     * return this same property, while authView below is a separate contract property; attachView
     * sets neither of them.
     */
    override var view: AuthContract.AuthView? = null
    /**
     * Screen set by attachView. Every step drawing and button change goes through it with safe
     * calls, so anything that runs before attachView, such as the session subscription started
     * from init, changes state but no widgets.
     */
    private var authScreen: AuthView? = null
    /**
     * All lateinit providers are filled by injectDependencies from the init block. Touching one
     * before injection throws UninitializedPropertyAccessException, which is why injection is the
     * first init step.
     */
    lateinit var authProvider: AuthManager
    lateinit var analyticsProvider: Analytics
    lateinit var loggingProvider: ErrorLogger
    lateinit var clientInfoProvider: ClientInfoRepository
    lateinit var localeProvider: LocaleProvider
    lateinit var vtmGroupProvider: LocationProvider
    lateinit var pushProvider: PushMessageHandler
    lateinit var applicationProvider: ApplicationProvider
    lateinit var taxiCompanyProvider: TaxiCompanyRepository
    lateinit var paymentProvider: PaymentManager
    lateinit var appRatingManager: AppRatingManager
    lateinit var mediaContentProvider: ImageCache
    lateinit var timeProvider: TimeProvider
    /**
     * The running countdown from startTimer2; non-null means it is ticking. startTimer2 refuses to
     * start a second one, and stopCodeTimer and pause dispose it and set it back to null.
     */
    private var subscription: Disposable? = null
    private var authCallback: AuthCallback? = null
    /**
     * Set by initialize from authProvider.hasPhone(). While it is true, createSignInRequest leaves
     * the agreements argument null.
     */
    private var isBusy = false
    /**
     * The latest photo info save. uploadProfilePhoto disposes the previous one before starting
     * another, and each one is also added to disposables.
     */
    private var authDisposable: Disposable? = null
    /**
     * Immutable value, replaced through copy on each edit. Most edits are followed by
     * saveAuthParams or setAuthParams, so authProvider holds the same values; restoreAuthParams
     * reads them back when a presenter is constructed.
     */
    private var authParams = AuthParams()
    /**
     * Step that showStep draws. setAuthStep both assigns and persists it through
     * authProvider.saveAuthStep. A few paths (the code request action, the country callback, the
     * blocked-user dialog) assign the field directly, so that step is not persisted.
     */
    private var authStep = AuthStep.UNKNOWN
    /**
     * Holds every Rx subscription started here; handleBack clears it when the presenter does not
     * handle Back. Unlike dispose, clear leaves the bag usable for later additions.
     */
    private val disposables = CompositeDisposable()
    private var awaitingCode = true
    /**
     * Pattern handed to timeProvider for photo timestamps. It is a four-digit year followed by
     * month, day, hour, minute and second at two digits each, with no separators: 14 characters.
     */
    private val dateFormatPattern = "yyyyMMddHHmmss"
    // Matches a standalone group of digits with the length of the confirmation code
    private val codeRegex: Regex by lazy {
        // The digit count comes from getCodeLength and is read once, on first access, because of
        // lazy. Whitespace or a string edge must surround the digits. With a length of 4, "code
        // 1234 sent" yields 1234, "code:1234" fails because of the colon, and "12345" fails
        // because no 4-digit run is bordered on both sides.
        Regex("(?<=\\s|^)\\d{${getCodeLength()}}(?=\\s|\$)")
    }
    private var smsListener: SmsListener? = null
    private var discardDialogShown = false
    /**
     * The getter builds a new lambda on each access. It acts only on RESET_PASS_PHONE while the
     * resend countdown is not running. It pushes the current params into authProvider, disables
     * the button and shows progress before verifyPhoneParams starts the phone check.
     */
    private val authRequestClickListener: () -> Unit
        get() {
            return {
                if (authStep == AuthStep.RESET_PASS_PHONE && isCodeRequestAllowed()) {
                    authProvider.setAuthParams(authParams)
                    authScreen?.authorizeActionButton?.isEnabled = false
                    authView?.setProgressVisible(true)
                    requestResetCode()
                }
            }
        }
    /**
     * Runs on each phone edit. It stores the raw text and shares the params through setAuthParams
     * rather than saveAuthParams. onPhoneChanged then clears login data if a token exists and the
     * number no longer matches the profile, and re-checks the action button.
     */
    private val phoneChangeListener: (String) -> Unit
        get() {
            return { phone ->
                isManualPhoneEntry = false
                authParams = authParams.copy(phone = phone)
                authProvider.setAuthParams(authParams)
                onPhoneChanged()
            }
        }
    override var authView: AuthContract.AuthView? = null
    private var pendingRequestJob: Disposable? = null
    private var skipAgreementsCheck = false
    private var timerDisposable: Disposable? = null
    // Set while an entered code may still be submitted automatically
    private var codeSubmitAllowed = false
    /**
     * Read through getRemainingAttempts by the code input listener, which submits on its own once
     * the entered code has exactly this many characters.
     */
    public val remainingAttempts: Int
        public get() = authProvider.getAttemptCount()
    /**
     * Injection must run first, because restoreAuthParams and subscribeToEvents use authProvider.
     * phoneParams and isManualPhoneEntry are declared further down, so Kotlin assigns them only
     * after this block, and code reached from here sees phoneParams as null.
     */
    init {
        injectDependencies()
        restoreAuthParams()
        subscribeToEvents()
    }
    /**
     * Settings for the selected country's phone number. When null, the mask, prefix and regexp
     * fall back to authProvider's own values, and resolveScreenState sends an unauthorized user to
     * COUNTRY_SELECT if country selection is enabled.
     */
    private var phoneParams: PhoneParams? = createPhoneParams()
    /**
     * Copies the list so that flipping accepted flags later never changes the caller's list, then
     * redraws the current step.
     */
    private fun onAgreementsLoaded(list: List<UserAgreement>) {
        agreements = ArrayList<UserAgreement>().apply { addAll(list) }
        view?.showProgress(false)
        updateViewState()
    }
    /**
     * An unauthorized error notifies the view before the generic message is shown; every error is
     * logged.
     */
    private fun onClientInfoError(e: Throwable) {
        if (e is AuthErrors.UnauthorizedException) {
            view?.onUnauthorized()
        }
        view?.showProgress(false)
        view?.showMessage(R.string.dialog_about_unable_to_cancel_order_title)
        loggingProvider.logError(e)
    }
    /**
     * One blocked flag drives, together: the action button, the wait indicator, the code field,
     * its long-click (and with it the paste action) and the input lock. updateRepeatButton then
     * starts the countdown while blocked. Progress is hidden even when no screen is attached.
     */
    private fun applyCodeRequestState() {
        val screen = authScreen
        if (screen != null) {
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
    /**
     * Only an authorized user fetches client info; otherwise the step is shown at once. Both paths
     * end in showNextStep.
     */
    private fun loadClientInfo() {
        if (authProvider.isAuthorized()) {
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
    /**
     * Runs updatePhotoInfo on an io thread, which stores a timestamp and the encoded file in the
     * client repository. On success, ProfileImageWorkerService is started on the main thread with
     * the current clients. Failures are only logged; the screen is not told.
     */
    private fun uploadProfilePhoto(file: File) {
        if (authDisposable != null) {
            authDisposable!!.dispose()
            authDisposable = null
        }
        authDisposable = saveProfilePhoto(file)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ ProfileImageWorkerService.start(context, clientInfoRepository.getClients()) }, { loggingProvider.logError(it) })
        authDisposable?.let { disposables.add(it) }
    }
    private fun createLoginInputAction(): (String) -> Unit {
        return { login ->
            loginEdited = false
            authParams = authParams.copy(login = login)
            authProvider.saveAuthParams(authParams)
            updateViewState()
        }
    }
    /**
     * 0 equals PackageManager.PERMISSION_GRANTED. Without the permission, the request flow runs
     * instead, and once the permission is granted onPermissionResult comes back here.
     */
    private fun openCamera() {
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
    /**
     * An authorized user's mail is the profile mail held in authParams.mail; otherwise
     * mailForRequest is used.
     */
    private fun currentMail(): String {
        if (authProvider.isAuthorized()) {
            return authParams.mail
        }
        return authParams.mailForRequest
    }
    /**
     * Needs both a complete profile (isAgreementsEnabled) and loaded agreements. The view receives
     * copies plus the dark theme flag, and changes come back through createAgreementListener.
     */
    private fun showAgreementsIfNeeded() {
        if (isAgreementsEnabled() && isAgreementsAvailable()) {
            authScreen?.showAgreements(buildAgreementItems(), createAgreementListener(), taxiCompanyProvider.isDarkTheme())
        }
    }
    /**
     * bDay is stored as yyyyMMdd. An empty value skips parsing, and a parse exception is logged
     * and also yields null. Unlike parseBirthDate, this uses currentLocale and logs with logError.
     */
    private fun parseBirthDay(): Calendar? {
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
                loggingProvider.logError(e)
            }
        }
        return null
    }
    /**
     * Only a live countdown is stopped; the time text is then cleared and the repeat button
     * re-enabled. After pause, subscription is already null, so nothing happens here.
     */
    private fun stopCodeTimer() {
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
    /**
     * Returns null when mail input is disabled. Any edit resets isMailConfirmed, so a changed
     * address has to be confirmed again.
     */
    private fun createMailInputAction(): ((String) -> Unit)? {
        if (authProvider.isMailInputEnabled()) {
            return { mail ->
                authParams = authParams.copy(mail = mail, isMailConfirmed = false)
                authProvider.saveAuthParams(authParams)
                updateViewState()
            }
        }
        return null
    }
    /**
     * Disk and memory caching are off because profile.jpg keeps one path while its content changes
     * on crop, rotate and delete. A cached result would show the old picture. The bitmap is
     * center-cropped to 640x640 before it reaches the screen.
     */
    private fun loadProfileImage() {
        if (!clientInfoProvider.hasProfilePhoto()) {
            showDefaultProfileImage()
            return
        }
        val file = File(context.filesDir, "profile.jpg")
        if (file.exists()) {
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
    /**
     * When blocked, the repeat button stays visible but disabled, and the countdown starts (a
     * no-op if it is already running). When not blocked, the button is enabled and
     * updateTimeToNextRequest runs, which also stops any countdown once the provider reports
     * 00:00.
     */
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
    /**
     * The push provider check runs only for an authorized user with a stored token; otherwise the
     * chain continues with true.
     */
    private fun checkAuthToken(): Single<Boolean> {
        return if (!authParams.authToken.isNullOrEmpty() && isTokenCheckEnabled()) {
            pushProvider.checkToken(authParams.authToken, true)
        } else {
            Single.just(true)
        }
    }
    /**
     * When registration is required, the policy counts as accepted once the name and mail are
     * valid; otherwise the explicit policy checkbox value decides.
     */
    private fun isPolicyAccepted(): Boolean {
        return if (authProvider.isRegistrationRequired()) isRegistrationFilled() else authParams.policyAccepted
    }
    /**
     * Used as the action on the MAIL_SUCCESS screen. The first branch clears the code and switches
     * the field to CODE_CONFIRM without persisting it. It then draws that step and opens the code
     * field after the short post. The other branch saves params and calls authorize directly.
     */
    private fun createRequestCodeAction(): () -> Unit {
        return {
            if (awaitingCode) {
                authParams = authParams.copy(code = "")
                authProvider.saveAuthParams(authParams)
                authStep = AuthStep.CODE_CONFIRM
                showNextStep()
                runOnViewReady(Runnable {
                    authScreen?.setCodeInputState(true)
                    authScreen?.getCodeInputView()?.isLongClickable = true
                })
                view?.showProgress(true)
                requestCode()
            } else {
                authProvider.saveAuthParams(authParams)
                view?.showProgress(true)
                authorize()
            }
        }
    }
    private fun isCityMissing(): Boolean {
        return !vtmGroupProvider.hasCity()
    }
    /**
     * Denied with the rationale flag set means the user may be asked again. Denied without it is
     * the case Android reports after the user chose not to be asked, so a different message is
     * shown. Granted results are handled by onPermissionResult.
     */
    private fun onCameraPermissionResult(permission: Permission) {
        if (permission.granted) return
        if (permission.shouldShowRequestPermissionRationale) {
            view?.showMessage(R.string.camera_permission_forbidden_msg)
        } else {
            view?.showMessage(R.string.camera_viewer_permission_rejected_msg)
        }
    }
    /**
     * The provider returns the wait as text, and "00:00" (also used for every non-code step)
     * re-enables the repeat button and stops the countdown. Otherwise the message is colored from
     * where the time text starts to its end. For "00:42" inside a message ending in "00:42", only
     * "00:42" is colored.
     */
    private fun updateTimeToNextRequest() {
        val time = when (authStep) {
            AuthStep.CODE_CONFIRM -> authProvider.getCodeRequestTimeLeft()
            AuthStep.RESET_PASS_CODE -> authProvider.getResetCodeTimeLeft()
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
    /**
     * Returns an empty string for null, otherwise the locale's SHORT date form. This is for
     * display only; storage uses yyyyMMdd.
     */
    private fun formatDate(calendar: Calendar?): String {
        if (calendar != null) {
            return DateFormat.getDateInstance(DateFormat.SHORT, localeProvider.currentLocale()).format(calendar.time)
        }
        return ""
    }
    /**
     * Settings for the Firebase sign-in link. The link targets authProvider.getMailLinkUrl(), and
     * handleCodeInApp true makes the link open the app, which email link sign-in needs.
     */
    private fun createActionCodeSettings(): ActionCodeSettings {
        return ActionCodeSettings.newBuilder()
            .setUrl(authProvider.getMailLinkUrl())
            .setHandleCodeInApp(true)
            .build()
    }
    private fun isLoginEditAvailable(): Boolean {
        return loginEdited && authProvider.isLoginEditEnabled()
    }
    private fun scheduleDelayedUpdate() {
        val disposable = Completable.timer(1000L, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onDelayFinished() }, loggingProvider::logError)
        disposables.add(disposable)
    }
    /**
     * True only when vtm info exists and the company mail resolved from it allows a company info
     * request. The result is passed to the blacklist dialog.
     */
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
            authProvider.saveAuthParams(authParams)
            updateAuthorizeButton()
        }
    }
    /**
     * Mail check behind isMailValid. For an authorized user, it passes when mail is optional or
     * filled; with mail empty, it passes when the profile mail differs, and no profile counts as
     * different. For an unauthorized user, it fails only when registration requires mail and none
     * is entered. Example: authorized, mail required, entered "" and profile mail "" gives false.
     */
    private fun isContinueEnabled(): Boolean {
        if (authProvider.isAuthorized()) {
            if (authProvider.isProfileMailOptional() || authParams.mail.isNotEmpty()) {
                return true
            }
            val clientParams = buildAuthParamsFromClient()
            if (clientParams?.mail != authParams.mail) {
                return true
            }
        } else if (!authProvider.isRegistrationMailRequired() || authParams.mail.isNotEmpty()) {
            return true
        }
        return false
    }
    /**
     * Matches by id and changes only the first match, in place. Copies already handed to the view
     * stay as they were until updateAgreements sends new ones.
     */
    private fun updateAgreement(agreement: UserAgreement, accepted: Boolean) {
        if (!agreements.isNullOrEmpty()) {
            for (item in agreements!!) {
                if (item.id == agreement.id) {
                    item.accepted = accepted
                    break
                }
            }
        }
    }
    /**
     * After a toggle, button validity is re-checked and the view gets a fresh copy plus the
     * changed item's index, which is null when the id is not in the list. A link opens only when
     * the agreement has a non-empty url.
     */
    private fun createAgreementListener(): AgreementsView.AgreementListener {
        return object : AgreementsView.AgreementListener {
            override fun onAgreementChecked(agreement: UserAgreement, checked: Boolean) {
                updateAgreement(agreement, checked)
                updateAuthorizeButton()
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
    /**
     * Null when the name cannot be edited; otherwise each edit saves params and re-checks the
     * button.
     */
    private fun createNameUpdater(): ((String) -> Unit)? {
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
        return authParams.mail.isNotEmpty() && !authParams.mailValidated && authProvider.isMailValidationEnabled()
                && params != null && params.mail != authParams.mail
    }
    // The authorize button is only managed on the input steps.
    private fun updateAuthorizeButton() {
        val enabled = isFormValid()
        val step = authStep
        if (step == AuthStep.AUTHORIZE_PHONE || step == AuthStep.AUTHORIZE_LOGIN || step == AuthStep.PROFILE
            || step == AuthStep.RESET_PASS_PHONE
        ) {
            val button = authScreen?.authorizeActionButton
            button?.isEnabled = enabled
        }
    }
    /**
     * Position of the first agreement with the same id, or null when none matches or the list is
     * empty.
     */
    private fun indexOfAgreement(agreement: UserAgreement): Int? {
        if (!agreements.isNullOrEmpty()) {
            var idx = 0
            for (item in agreements!!) {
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
    /**
     * The referral_code parameter is always set: the referral link's code first, then the stored
     * referral code, else the literal text "null". first_launch is sent as "true" or "false".
     * flushEvents sends the batch right after the on_auth_complete event.
     */
    private fun sendAuthResult() {
        val referral = authProvider.getReferralLink()
        val params = Bundle()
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
        analyticsProvider.flushEvents()
    }
    /**
     * Locale("", code).displayCountry names the country in the device's default language; a
     * missing code becomes "" and gives an empty name. Items follow getSortedPhoneParams order, so
     * the index the view reports maps straight back into that list.
     */
    private fun buildCountryItems(): MutableList<CountryItem> {
        val items = mutableListOf<CountryItem>()
        val sortedParams = getSortedPhoneParams()
        for (p in sortedParams) {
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
    /**
     * Any earlier receiver is unregistered first, so only one is active. The consent Intent is
     * started with request code 848, so the activity has to route that result itself. API 33 and
     * later need an explicit export flag, and exported is used because the SMS retrieved broadcast
     * comes from outside the app.
     */
    private fun registerSmsReceiver() {
        unregisterSmsReceiver()
        val receiver = SmsReceiver()
        receiver.setListener(object : SmsReceiver.Listener {
            override fun onConsentIntent(intent: Intent?) {
                val activity: ComponentActivity = context as AppCompatActivity
                if (intent != null) {
                    activity.startActivityForResult(intent, 848)
                }
            }

            override fun onTimeout() {}
        })
        smsListener = receiver
        val filter = IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(smsListener, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(smsListener, filter)
        }
    }
    /**
     * Same parse as parseBirthDay but on a given string, using getLocale and logException. It is
     * used to show the stored or profile birthday on the PROFILE screen.
     */
    private fun parseBirthDate(dateText: String): Calendar? {
        return if (dateText.isEmpty()) {
            null
        } else {
            try {
                val locale = localeProvider.getLocale()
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
                loggingProvider.logException(e)
                null
            }
        }
    }
    /**
     * Null when password reset is disabled; otherwise the action moves to RESET_PASS_PHONE and
     * draws it.
     */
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
    /**
     * Deletes profile.jpg, records the time of the removal as the photo timestamp and saves the
     * client settings. Nothing is uploaded.
     */
    private fun clearProfileImage() {
        val file = File(context.filesDir, "profile.jpg")
        if (file.exists()) file.delete()
        val photoTime = timeProvider.formatDate(Date(), dateFormatPattern)
        clientInfoProvider.setPhotoTimestamp(photoTime)
        clientInfoProvider.saveSettings()
    }
    /**
     * Null when the list is empty; otherwise one new UserAgreement per item through the copy
     * constructor, so the view cannot change presenter state.
     */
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
    /**
     * Null for an authorized user. Otherwise one title is used when neither login-password nor
     * phone-password auth is on, and another when either is.
     */
    private fun getTitleText(): String? {
        return if (!authProvider.isAuthorized()) {
            if (!authProvider.isLoginPasswordAuth() && !authProvider.isPhonePasswordAuth()) {
                context.getString(R.string.activity_auth_title_no_sms)
            } else {
                context.getString(R.string.activity_auth_title_login_pass)
            }
        } else {
            null
        }
    }
    /**
     * Only a granted camera permission reopens the camera; denials are reported by
     * onCameraPermissionResult.
     */
    private fun onPermissionResult(result: PermissionResult) {
        if (result.name == "android.permission.CAMERA" && result.granted) {
            openCameraOrRequestPermission()
        }
    }
    /**
     * Replaces only empty params, and only with a non-empty saved string parsed by
     * AuthParams.parse.
     */
    private fun restoreSavedAuthParams() {
        if (authParams.isEmpty()) {
            val saved: CharSequence? = authProvider.getSavedAuthParams()
            if (!saved.isNullOrEmpty()) {
                authParams = AuthParams.parse(authProvider.getSavedAuthParams())
            }
        }
    }
    /**
     * Returns at once without an AppCompatActivity. Remove and both rotate actions show only while
     * profile.jpg exists, and each choice dismisses the sheet after starting its action. Remove
     * deletes the file and reloads, which shows the default icon.
     */
    private fun showImageSourceDialog() {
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
    /**
     * Acts only on AUTHORIZE_PHONE or AUTHORIZE_LOGIN with a valid form, checking in this order.
     * An unvalidated mail with validation on sends the sign-in link first. A required code (SMS,
     * call or phone-password) is requested next, with CODE_CONFIRM drawn first unless the mode is
     * phone-password. Otherwise no-SMS and login-password both go to authorize, and any other mode
     * shows the settings error and re-enables the button.
     */
    private fun createAuthorizeAction(): () -> Unit {
        return {
            if (authStep == AuthStep.AUTHORIZE_PHONE || authStep == AuthStep.AUTHORIZE_LOGIN) {
                if (isAuthorizationReady()) {
                    val screen = authScreen
                    if (screen != null) {
                        screen.hideProgress()
                        val button = screen.authorizeActionButton
                        button?.isEnabled = false
                    }
                    if (authParams.mail.isNotEmpty() && !authParams.mailValidated
                        && authProvider.isMailValidationEnabled()
                    ) {
                        sendMailValidation()
                    } else if (isConfirmationRequired()) {
                        if (authProvider.isPhonePasswordAuth()) {
                            requestAuthorization()
                        } else {
                            setStep(AuthStep.CODE_CONFIRM)
                            showCurrentStep()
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
    /**
     * Prefilled only when the feature is on, a phone was entered and the user is not yet
     * authorized.
     */
    private fun getPrefilledPhone(): String {
        if (authProvider.isPhonePrefillEnabled() && authParams.phone.isNotEmpty() && !authProvider.isAuthorized()) {
            return authParams.phone
        }
        return ""
    }
    // Shows the data loss dialog when the user leaves with unsaved input.
    private fun confirmDiscardChanges(): Boolean {
        // Returns true when the dialog consumes Back. The dialog's callback sets
        // discardDialogShown, and once it is set this returns false, so the next Back leaves.
        // Unauthorized input counts as changed when AuthParams.isNotEmpty says so for the current
        // phone's prefix; authorized input counts when it differs from the saved profile.
        val provider = authProvider
        val phone = getCurrentPhone()
        val prefix = provider.getPhonePrefix(phone ?: "") ?: ""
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
    /**
     * Decodes profile.jpg, rotates it 90 degrees and saves it back, which also uploads it, then
     * reloads the picture. Nothing happens when the file cannot be decoded.
     */
    private fun rotateProfilePhotoClockwise() {
        val bitmap = getProfileBitmap()
        if (bitmap != null) {
            val rotated = BitmapUtils.rotate(bitmap, 90.0f)!!
            saveProfileBitmap(rotated)
            loadProfileImage()
        }
    }
    private fun rotateProfilePhoto() {
        val bitmap = loadProfileBitmap()
        if (bitmap != null) {
            val rotatedBitmap = BitmapUtils.rotate(bitmap, -90f)!!
            saveProfileBitmap(rotatedBitmap)
            loadProfileImage()
        }
    }
    /**
     * Error path from authorize: the code is cleared and the field reset with a fresh listener. A
     * NotFoundException also blocks the code field and repeat button and stops the countdown.
     * Every error then shows its dialog, drops the SMS receiver and is logged.
     */
    private fun handleSmsAuthError(e: Throwable) {
        if (e is AuthErrors.UnauthorizedException) {
            authView?.onUnauthorized()
        }
        authParams = authParams.copy(code = "")
        authView?.setProgressVisible(false)
        authScreen?.setCodeInput(null, changeListener)
        if (e is AuthErrors.NotFoundException) {
            val screen = authScreen
            if (screen != null) {
                screen.showCodeBlocked(true)
                screen.setCodeInputState(false)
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
        // With no country selected, the provider's phone mask is used.
        val maskedPhone = phoneParams?.phoneMask ?: authProvider.getPhoneMask()
        // Example: with prefix "+44" and mask "+44 ____ ______", several accounts and no saved
        // phone give "____ ______". With showPrefix true, or a mask that does not start with that
        // prefix, the mask is returned unchanged.
        if (showPrefix) {
            return maskedPhone
        }
        val prefix = getPhonePrefix()
        if (!prefix.isNullOrEmpty() && maskedPhone != null) {
            if (maskedPhone.startsWith(prefix) && authProvider.hasMultipleAccounts() && !authProvider.hasPhone()) {
                return maskedPhone.substring(prefix.length).trim()
            }
        }
        return maskedPhone
    }
    private fun onSmsCodesReceived(codes: List<*>?) {
        authParams = authParams.copy(code = "")
        if (!codes.isNullOrEmpty()) {
            analyticsProvider.onLogin()
            authProvider.onAuthorized()
            applyCountryCode()
            analyticsProvider.logEventWithParams("on_auth_sms_receive", Bundle())
            sendAuthResult()
            reset()
            unregisterSmsReceiver()
            codeExpired = true
            authProvider.saveAuthorization()
            finishAuthorization()
        } else {
            authView?.showMessage(R.string.firebase_auth_error)
        }
    }
    /**
     * Replaces profile.jpg with a JPEG at quality 100 and hands the file to uploadProfilePhoto.
     * Any exception is logged, and the close in finally swallows its own errors.
     */
    private fun saveProfileBitmap(bitmap: Bitmap) {
        var stream: FileOutputStream? = null
        try {
            val file = File(context.filesDir, "profile.jpg")
            if (file.exists()) {
                file.delete()
            }
            stream = FileOutputStream(file)
            file.createNewFile()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            uploadProfilePhoto(file)
        } catch (e: Exception) {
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
        if (authParams.bDay.length > 0) {
            return SimpleDateFormat("yyyyMMdd", Locale.US).format(birthDateCalendar.time)
        }
        return null
    }
    /**
     * Generic failure: an unauthorized error notifies the view, progress hides, the matching
     * dialog shows and the error is logged.
     */
    private fun handleAuthError(e: Throwable) {
        if (e is AuthErrors.UnauthorizedException) {
            authView?.onUnauthorized()
        }
        authView?.setProgressVisible(false)
        showAuthError(e)
        loggingProvider.log(e)
    }
    /**
     * On first use, the presenter's empty params become the shared object in authProvider.
     * Otherwise the provider's params and step win, so a recreated screen resumes where it was.
     * The step is only set here; drawing happens later from initialize.
     */
    private fun restoreAuthParams() {
        if (authProvider.authParams == null) {
            authProvider.setAuthParams(authParams)
        } else {
            val params = authProvider.authParams
            authParams = params
        }
        if (authProvider.authStep != null) {
            val step = authProvider.authStep ?: AuthStep.UNKNOWN
            switchToStep(step)
        }
    }
    private fun formatBirthDate(calendar: Calendar): String =
        SimpleDateFormat("yyyyMMdd", Locale.US).format(calendar.time)
    /**
     * An index outside the list keeps the earlier country but still clears the phone. The step is
     * then recomputed, which returns to COUNTRY_SELECT if no country was ever chosen. Example:
     * with 3 countries, index 3 leaves phoneParams as it was. The step is assigned without being
     * persisted.
     */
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
    /**
     * End of authorize. A non-empty client list means success: the login is recorded, the chosen
     * country saved, analytics sent, the session reset and the authorization stored before
     * finishAuthorization. An empty list only shows the error and keeps the step.
     */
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
    /**
     * Stores the chosen country in authProvider; with no country selected, the stored one is left
     * as is.
     */
    private fun applyCountryCode() {
        val params = phoneParams
        if (params != null) {
            authProvider.countryCode = params.countryCode
        }
    }
    /**
     * Uses the entered birthday first, then the profile's, else "".
     */
    private fun getBirthDateString(): String {
        if (authParams.bDay.length > 0) {
            return authParams.bDay
        }
        return clientInfoProvider.clientInfo?.birthday ?: ""
    }
    private fun getPhonePrefix() = phoneParams?.phonePrefix ?: authProvider.phonePrefix
    private fun finishAuthorization() {
        // The policy the client accepted at sign-in is the one in force: the main screen asks again only once it changes.
        if (isPolicyAccepted()) authProvider.saveStoredCode()
        // Only with an activity context. Payment polling stops, clients refresh, and cards load in
        // the background; those errors are logged, and that subscription is not tracked by
        // disposables. Then the stored params and step are reset in authProvider and the view
        // closes.
        if (context is AppCompatActivity) {
            paymentProvider.stopPolling()
            profileProvider.refreshClients()
            paymentProvider.loadCardsSingle(true).subscribeOn(Schedulers.io()).subscribe({ }, { loggingProvider.logError(it) })
            authProvider.resetAuthParams()
            authProvider.resetAuthStep()
            authView?.close()
        }
    }
    /**
     * Runs saveProfileBitmap when subscribed, on whatever scheduler the caller chose.
     */
    private fun saveProfileBitmapAsync(bitmap: Bitmap): Completable {
        val completable = Completable.fromCallable { postBitmap(this, bitmap) }
        return completable
    }
    /**
     * Each branch sets view flags (32 or 16), draws one screen with freshly built listeners and,
     * for most steps, removes the SMS receiver. Steps whose button is re-enabled later disable it
     * right after drawing, then recompute it after a post. CODE_CONFIRM keeps the receiver and
     * RESET_PASS_CODE starts SMS consent. Any other step, such as UNKNOWN, only shows the generic
     * message.
     */
    private fun showStep() {
        when (authStep) {
            AuthStep.AUTHORIZE_PHONE -> {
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
                    // The phone prefix is required here and in RESET_PASS_PHONE:
                    // getPhonePrefix()!! throws when neither the selected country nor authProvider
                    // supplies one.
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
                // The repeat button is hidden after drawing; a countdown or a code request shows
                // it again.
                postDelayedOnMain { hideRepeatButton(this) }
            }
            AuthStep.MAIL_CONFIRM -> {
                authView?.setAuthFlags(32)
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
                    // SMS consent starts only while a screen is attached.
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
    /**
     * Empties both the stored value and the field, then re-checks the button. An empty bDay is
     * treated as valid by isFormValid.
     */
    private fun createBirthDayClearAction(): () -> Unit = {
        authParams = authParams.copy(bDay = "")
        authScreen?.setBirthDay("")
        authProvider.saveAuthParams(authParams)
        authScreen?.authorizeActionButton?.isEnabled = isFormValid()
    }
    /**
     * The selected country's regexp applies only with multiple accounts. Otherwise, or when no
     * country is chosen, authProvider's regexp is used.
     */
    private fun getPhoneRegexp(): String? {
        if (authProvider.hasMultipleAccounts()) {
            val params = phoneParams
            if (params != null) {
                return params.phoneRegexp
            }
        }
        return authProvider.getPhoneRegexp()
    }
    /**
     * End of submitAuthorization. On success it clears analytics user data, calls clearSecrets,
     * logs the SMS event and result, stops the countdown and SMS receiver, and records
     * RESET_PASS_INFO before re-checking the button. An empty list shows the error instead.
     */
    private fun onSmsCodeReceived(list: List<*>?) {
        authParams = authParams.copy(code = "")
        authView?.setProgress(false)

        if (!list.isNullOrEmpty()) {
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
     * Null when birthdays are disabled. The picker opens on the stored birthday or today, and a
     * maxDate of now blocks future dates.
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
                dialog.datePicker.maxDate = Date().time
                dialog.show()
            }
        }
        return null
    }
    private fun loadBitmapFromFile(file: File): Single<Bitmap> {
        return Single.fromCallable<Bitmap> { BitmapFactory.decodeFile(file.absolutePath) }
    }
    private fun handleProfileError(error: Throwable) {
        authView?.setProgress(false)
        authView?.showErrorMessage(R.string.dialog_about_unable_to_cancel_order_title)
        loggingProvider.logError(error)
    }
    // Scales the bitmap down when it takes more than 7 MB.
    private fun limitBitmapSize(bitmap: Bitmap): Bitmap {
        // 7340032 bytes is 7 * 1024 * 1024. The same ratio scales both sides, so the byte count
        // drops by its square. A 2000x2000 ARGB_8888 bitmap (16000000 bytes) gets a ratio of about
        // 0.459 and becomes about 917x917, roughly 3.4 MB.
        var result = bitmap
        val byteCount = result.byteCount
        if (byteCount > 7340032) {
            val ratio = 7340032.toDouble() / byteCount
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
    /**
     * Never null: an empty or unparsable birthday gives today, which is where the date picker then
     * opens.
     */
    private fun getBirthDayCalendar(): Calendar {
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
    /**
     * The finish listener reloads the picture when cropping ends. Progress hides after a fixed 750
     * ms, independent of the crop result.
     */
    private fun cropImage(uri: Uri) {
        CropImageActivity.setOnFinishListener { loadProfileImage() }
        CropImage.activity(uri)
            .setGuidelines(CropImageView.Guidelines.OFF)
            .start(context as AppCompatActivity)
        Handler(Looper.getMainLooper()).postDelayed({ authView?.setProgress(false) }, 750L)
    }
    private fun resizeBitmapAsync(bitmap: Bitmap): Single<Bitmap> {
        return Single.fromCallable<Bitmap> { limitBitmapSize(bitmap) }
    }
    private fun enableMailConfirmationButton() {
        authScreen?.mailConfirmationActionButton?.isEnabled = true
    }
    /**
     * requestEach emits one result per permission, and only the camera result reaches
     * onCameraPermissionResult. lastElement turns the stream into a Maybe that completes empty if
     * nothing was emitted.
     */
    private fun requestCameraPermission(activity: AppCompatActivity): Maybe<Permission> {
        return RxPermissions(activity).requestEach("android.permission.CAMERA")
            .doOnNext { permission ->
                if (permission.name == "android.permission.CAMERA") {
                    onCameraPermissionResult(permission)
                }
            }
            .lastElement()
    }
    /**
     * Acts only with multiple accounts: the step is persisted as COUNTRY_SELECT and the button
     * re-checked.
     */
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
    /**
     * Null when city selection is unavailable. shouldClearCity uses the same check that made the
     * action available, so with vtm groups on, the city is cleared, then the vtm, before the view
     * opens city selection.
     */
    private fun createCityChangeAction(): (() -> Unit)? {
        if (isCityChangeAvailable()) {
            return {
                if (authProvider.isVtmGroupEnabled()) {
                    if (shouldClearCity()) {
                        authProvider.clearCity()
                    }
                    authProvider.clearVtm()
                    authView?.showCitySelection()
                }
            }
        }
        return null
    }
    private fun loadSavedProfileImage(): Bitmap? {
        val bitmap = BitmapFactory.decodeFile(File(context.filesDir, "profile.jpg").absolutePath)
        if (bitmap != null) {
            return bitmap
        }
        return null
    }
    /**
     * The one place a step is persisted; setStep, setAuthScreen and switchToStep all come here. It
     * does not redraw, so callers follow with showStep or one of its other names when the screen
     * must change.
     */
    private fun setAuthStep(step: AuthStep) {
        authStep = step
        authProvider.saveAuthStep(step)
    }
    private fun enableAuthorizeButtonIfValid(screen: AuthView) {
        screen.authorizeActionButton?.isEnabled = isFormValid()
    }
    /**
     * Produces "City/Company"; missing parts become empty, so with neither set the result is "/".
     */
    private fun buildSubtitles(): String {
        val city = authProvider.getCity()?.name.orEmpty()
        val company = authProvider.getVtm()?.companyName.orEmpty()

        return "$city/$company"
    }
    /**
     * Mail can be edited only while authProvider has none. Each edit resets isMailConfirmed and
     * re-checks the button.
     */
    private fun createProfileMailInputAction(): ((String) -> Unit)? {
        if (!authProvider.hasMail()) {
            return { mail ->
                authParams = authParams.copy(mail = mail, isMailConfirmed = false)
                authProvider.saveAuthParams(authParams)
                validateForm()
            }
        }
        return null
    }
    /**
     * Runs on an io thread inside savePhotoInfo, storing a timestamp and the encoded file in the
     * client repository.
     */
    private fun updatePhotoInfo(file: File) {
        val photoDate = timeProvider.createName(Date(), dateFormatPattern)
        clientInfoRepository.setPhotoTimestamp(photoDate)
        val photo = mediaContentProvider.encodeToString(file)
        clientInfoRepository.setPhoto(photo)
    }
    /**
     * Posted after AUTHORIZE_PHONE is drawn. It re-enables the button from isFormValid, shows
     * city/company subtitles with a change action when vtm groups are on, and re-checks the button
     * once more through updatePhoneInput.
     */
    private fun applyScreenState(screen: AuthView) {
        screen.authorizeActionButton?.isEnabled = isFormValid()
        if (authProvider.isVtmGroupEnabled()) {
            screen.setSubtitles(buildSubtitles(), createCityChangeAction())
        } else {
            screen.setSubtitles(null, null)
        }
        updatePhoneInput()
    }
    /**
     * Acts only on PROFILE. With a valid form, the keyboard hides and the button is disabled, then
     * pending agreements are shown first. A changed phone moves to CODE_CONFIRM, draws it and
     * opens the code field after the post; startPhoneVerification then requests a code unless a
     * full one is already entered. Anything else sends the profile straight away.
     */
    private fun createProfileContinueAction(): () -> Unit = {
        if (authStep == AuthStep.PROFILE) {
            if (isFormValid()) {
                val screen = authScreen
                if (screen != null) {
                    screen.hideKeyboard()
                    screen.authorizeActionButton?.isEnabled = false
                }

                if (hasPendingAgreements()) {
                    showAgreements()
                } else if (isCodeConfirmationRequired()) {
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
    private fun savePhotoInfo(file: File): Completable {
        return Completable.fromCallable { updatePhotoInfo(file) }
    }
    /**
     * Same post-draw work as applyScreenState, but for AUTHORIZE_LOGIN.
     */
    private fun applyAttachedScreenState(screen: AuthView) {
        screen.authorizeActionButton?.isEnabled = isFormValid()
        if (authProvider.isVtmGroupEnabled()) {
            screen.setSubtitles(buildSubtitles(), createCityChangeAction())
        } else {
            screen.setSubtitles(null, null)
        }
        updatePhoneInput()
    }
    /**
     * Submit tap on the code screens. With a full-length code on a valid form, the repeat button
     * locks and checkCode runs 500 ms later. checkCode chooses authorize or submitAuthorization by
     * the step at that moment.
     */
    private fun createCodeInputAction(): () -> Unit = {
        validateForm()
        if (authParams.code.length == getCodeLength() && isFormValid()) {
            authView?.setProgress(true)
            val repeatButton = authScreen?.repeatButton
            if (repeatButton != null) {
                repeatButton.visibility = View.VISIBLE
                repeatButton.isEnabled = false
                repeatButton.isClickable = false
                repeatButton.isFocusable = false
            }
            Handler(Looper.getMainLooper()).postDelayed({ checkCode() }, 500L)
        }
    }
    /**
     * Ratings at or below 0.01, including a missing client, count as none, so no rating is shown.
     */
    private fun ratingOrNull(): Double? {
        val rating = clientInfoProvider.getCurrentClient()?.rating ?: 0.0
        return if (rating > 0.01f) rating else null
    }
    /**
     * StringUtils picks a format for the value; a null format hides the rating.
     */
    private fun formatRating(rating: Double?): String? {
        if (rating == null) return null
        val format = StringUtils.getRatingFormat(rating) ?: return null
        return String.format(getLocaleProvider().getLocale(), format, rating)
    }
    private fun showSaveError(error: Throwable) {
        getAuthView()?.showProgress(false)
        getAuthView()?.showError(R.string.image_picker_saving_error)
        loggingProvider.logError(error)
    }
    /**
     * Shows progress and starts the push token Single; with no subscriber in this lambda, only the
     * call itself runs.
     */
    private fun refreshProfile(): () -> Unit = {
        getAuthView()?.showProgress(true)
        loadProfile()
    }
    /**
     * On success, mediaContentProvider's items are emptied and profile.jpg is sent to the crop
     * screen. The upload and picture reload wait for the crop screen's saved callback. A missing
     * file is reported the same way as a failed capture.
     */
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
                    getAuthView()?.showProgress(false)
                    getAuthView()?.showError(R.string.image_picker_saving_error)
                    return
                }
                val fileUri = Uri.fromFile(filePath)
                CropImageActivity.setOnImageSavedListener {
                    uploadProfilePhoto(File(context.filesDir, "profile.jpg"))
                    loadProfileImage()
                }

                CropImage.activity(fileUri)
                    .setGuidelines(CropImageView.Guidelines.OFF)
                    .start(context as AppCompatActivity)

                getAuthView()?.showProgress(false)
            }
        }
    }
    /**
     * Turns auth errors into dialogs; handleError, showAuthError and handleAuthError2 all lead
     * here. An unknown error type only shows the generic message.
     */
    private fun handleBlacklistError(error: Throwable) {
        getAuthView()?.showProgress(false)
        when (error) {
            is AuthErrors.AuthStartException -> {
                // The too-frequent dialog's callback re-syncs the code controls and repeat button
                // with the resend countdown.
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
                // For a blocked user, the callback drops phone, token and password and returns to
                // the resolved step, so entry starts over. The step is not persisted.
                ErrorDialogs.instance.showNotRegisteredError(context,
                    {
                        authParams = authParams.copy(phone = "")
                        authParams = authParams.copy(authToken = null)
                        authParams = authParams.copy(password = "")
                        skipAgreementsCheck = false
                        authStep = resolveScreenState()
                        updateDisplayedStep()
                    })
            }
            is AuthErrors.AuthNotFoundException -> {
                // The blacklist dialog gets the company data and the vtm info, and its retry runs
                // restartAuth.
                ErrorDialogs.instance.showBlackListDialog(context, isVtmInfoValid(),
                    taxiCompanyProvider,
                    vtmGroupProvider.getVtmInfo(),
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
                getAuthView()?.showError(R.string.dialog_about_unable_to_cancel_order_title)
            }
        }
    }
    private fun finishIfActivity() {
        if (context is AppCompatActivity) {
            discardDialogShown = true
            val activity = context as AppCompatActivity
            activity.finish()
        }
    }
    /**
     * Login data is cleared only when a token exists, a profile phone exists, and the two phones
     * differ after encodePhone.
     */
    private fun clearOnPhoneChange() {
        if (!authParams.authToken.isNullOrEmpty() && buildAuthParamsFromClient() != null) {
            if (authProvider.encodePhone(buildAuthParamsFromClient()?.phone) !=
                authProvider.encodePhone(buildPhoneForAuth())) {
                applicationProvider.clearLoginData()
            }
        }
    }
    /**
     * For an unauthorized user, checks run in this order: pending mail confirmation, then country
     * choice when enabled and none selected, then login when login or mail login is on, else
     * phone. An authorized user gets MAIL_SUCCESS or PROFILE. Choosing MAIL_SUCCESS also sets
     * isMailConfirmed, so calling this has a side effect.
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
    /**
     * Requires the feature flag and more than one city in either the current or the full list.
     */
    private fun isCitySelectionAvailable(): Boolean {
        val cities = vtmGroupProvider.getCities()
        val allCities = vtmGroupProvider.getAllCities(true)
        return authProvider.isCitySelectionEnabled() && (cities.size > 1 || allCities.size > 1)
    }
    /**
     * Puts the trimmed first clipboard item into the code field when that field is a TextView. It
     * returns true, consuming the long click, even when the clipboard is empty.
     */
    private fun createPasteCodeAction(): () -> Boolean = {
        authScreen?.getCodeInputView()?.let { view ->
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            val pastedText = clipboard?.primaryClip?.getItemAt(0)?.text?.toString()?.trim() ?: return@let
            (view as? TextView)?.text = pastedText
        }
        true
    }
    /**
     * Resend is routed by step: a new login code on CODE_CONFIRM, a new phone check on
     * RESET_PASS_CODE. On other steps progress stays shown.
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
    /**
     * Sends the push token only when one exists and the phone differs from the profile; otherwise
     * the chain continues with true.
     */
    private fun buildPushTokenSingle(): Single<Boolean> {
        val pushToken = pushProvider.getPushToken()
        return if (!pushToken.isNullOrEmpty()) {
            if (isPhoneChanged()) {
                pushProvider.sendPushToken(true)
            } else {
                Single.just(true)
            }
        } else {
            Single.just(true)
        }
    }
    /**
     * Each change stores the code and re-checks the button. Auto-submit happens when the length
     * equals remainingAttempts and the form is valid. The repeat button then locks, and after 500
     * ms CODE_CONFIRM goes through startPhoneVerification and RESET_PASS_CODE through
     * submitAuthorization. onSmsReceived enters here as well.
     */
    private fun createCodeInputListener(): (String) -> Unit = { code ->
        authParams = authParams.copy(code = code)
        authProvider.setAuthParams(authParams)
        completeAuthorization()

        if (authParams.code.length == getRemainingAttempts() && isCodeComplete()) {
            getAuthView()?.showProgress(true)
            authScreen?.getRepeatButton()?.apply {
                visibility = View.VISIBLE
                isEnabled = false
                isClickable = false
                isFocusable = false
            }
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
                .subscribeOn(Schedulers.io())
                .doOnSuccess { onAuthRequestSent() }
                .doOnSuccess { refreshAuthState() }
                .flatMap { getTokenSingle().subscribeOn(Schedulers.io()) }
                .flatMap { getDataSource().subscribeOn(Schedulers.io()) }
                .flatMap { clientInfoProvider.loadClientsFromServer() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onSmsCodeReceived(it) }, { handleCancelOrderError(it) })
            disposables.add(disposable)
        } else {
            getAuthView()?.showProgress(false)
            getAuthView()?.showError(R.string.auth_view_params_error)
        }
    }
    // Текст заголовка над полем ввода кода с выделенным цветом номером
    private fun buildCodeInputHeader(): SpannableStringBuilder? {
        // The header resource holds one %s for the formatted phone, and coloring runs from the
        // phone's index to the end. With an empty phone, indexOf returns 0, so the whole text is
        // colored. Call-by-mail returns plain text, and any mode other than SMS or call returns
        // null.
        val phone = normalizePhone() ?: ""
        val header: String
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
        return StringUtils.highlight(text, text.indexOf(phone), text.length, color)
    }
    /**
     * Moves the account whose countryCode equals paymentProvider.getOrderNumber() to the front,
     * the others keeping their order. Without a match, with one account setup or with no value,
     * the list is unchanged. Example: [A, B, C] with B matching gives [B, A, C]; filterNotTo drops
     * every match, so a second B would not appear.
     */
    private fun getSortedPhoneParams(): MutableList<PhoneParams> {
        val orderNumber = paymentProvider.getOrderNumber()
        val accounts = authProvider.getAccounts().filterIsInstance<PhoneParams>().toMutableList()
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
    /**
     * Example: several accounts, no saved phone, prefix "+44" and digits "7000" give "+447000",
     * since phoneSign is empty. With a saved phone or a single setup, the text is used as entered.
     */
    private fun buildPhoneForAuth(): String {
        return if (authProvider.hasMultipleAccounts() && authParams.phone.isNotEmpty() && !authProvider.hasPhone()) {
            phoneSign + phoneCodePrefix + authParams.phone
        } else {
            authParams.phone
        }
    }
    /**
     * Needs an activity. A result only redraws the step, and an error goes to handleAuthError.
     */
    private fun subscribeAuthCheck() {
        if (context is AppCompatActivity) {
            disposables.add(
                getAuthCheck(context)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ onAuthCheckResult(it) }, { onAuthCheckError(it) })
            )
        }
    }
    private fun closeAuthView() {
        authView?.closeView()
    }
    /**
     * Baseline of the saved profile that isEdited, isPhoneChanged and isContinueEnabled compare
     * against. It is null when authProvider has no phone, and each call reads client info afresh.
     */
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
    /**
     * Picker months are zero-based, as Calendar expects, so they go straight into createDate. The
     * field shows the locale's short form while authParams keeps yyyyMMdd, shared through
     * setAuthParams.
     */
    private fun createBirthDateListener(): DatePickerDialog.OnDateSetListener =
        DatePickerDialog.OnDateSetListener { _, year, month, day ->
            val calendar = createDate(year, month, day)
            val formatted = formatDate(calendar)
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
            Handler(Looper.getMainLooper()).postDelayed({
                if (authStep == AuthStep.CODE_CONFIRM) {
                    authorize()
                } else if (authStep == AuthStep.RESET_PASS_CODE) {
                    sendMailVerification()
                }
            }, 500L)
        }
    }
    /**
     * Action on the reset info screen: switches to the login step and redraws unless already
     * there. The loading indicator hides either way.
     */
    private fun switchToLoginScreen() {
        val loginStep = AuthStep.AUTHORIZE_LOGIN
        if (authStep != loginStep) {
            setAuthScreen(loginStep)
            resetAuthState()
        }
        authView?.showLoadingIndicator(false)
    }
    /**
     * A saved, unchanged phone updates the profile: name, mail, birthday, mail flag, and the
     * continue and code-request flags. Otherwise fastAuth runs with the encoded phone, device id
     * and push token. Agreements are attached only while codeExpired is false and the profile is
     * complete.
     */
    private fun createAuthRequest(): Single<Boolean> {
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
    /**
     * Recomputes and persists the step when none is known or authProvider holds session data.
     */
    private fun ensureAuthState() {
        if (authStep == AuthStep.UNKNOWN || authProvider.hasSessionData()) {
            setAuthScreen(resolveScreenState())
        }
    }
    /**
     * Marks params as saved and stores their serialized form through authProvider.saveToken.
     */
    private fun markParamsSaved() {
        authParams = authParams.copy(isSaved = true)
        authProvider.saveToken(authParams.toSerialize())
    }
    /**
     * Requires a valid form and either a full code or password login. The login call chains into a
     * profile update. Then, on the main thread, params are marked saved and login data is cleared
     * on a phone change. The chain then sends the push token, checks the token, reloads client
     * info and ends in onPhoneCodesReceived; any error goes to handleSmsAuthError.
     */
    private fun authorize() {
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
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess { onLoginSuccess() }
                    .doOnSuccess { onLoginCompleted() }
                    .flatMap { loadProfile().subscribeOn(Schedulers.io()) }
                    .flatMap { loadSettings().subscribeOn(Schedulers.io()) }
                    .flatMap { clientInfoProvider.loadClientInfo() }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ onAuthorizeResult(it) }, { onAuthorizeError(it) })
            )
        } else {
            authView?.showLoadingIndicator(false)
            authView?.showError(R.string.auth_view_params_error)
        }
    }
    /**
     * Argument layout per mode: password login sends login and password, pass-code login adds the
     * code, and phone login sends the encoded phone, name and code. Any other mode fails the
     * Single at once.
     */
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
    /**
     * With a saved phone, params are rebuilt from the profile, keeping the current token;
     * otherwise they are reset to empty. phoneNumber!! requires a saved phone to come with a
     * number.
     */
    private fun restoreSessionData() {
        if (authProvider.hasPhone()) {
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
        authScreen?.disableContinueView(false)
        loggingProvider.logError(throwable)
    }
    /**
     * Runs in order: the device id is cleared, params are rebuilt, flow flags and the countdown
     * are reset, the step is recomputed if needed, and the screen is drawn.
     */
    private fun restartAuth() {
        authProvider.clearDeviceId()
        restoreSessionData()
        resetFlowState()
        ensureAuthState()
        initScreen()
    }
    /**
     * The step Back returns to from code, reset and mail steps: profile for a saved phone, login
     * for the password modes, else phone entry.
     */
    private fun getCurrentAuthStep(): AuthStep {
        return when {
            authProvider.hasPhone() -> AuthStep.PROFILE
            authProvider.isPasswordLogin() || authProvider.isPassCodeLogin() -> AuthStep.AUTHORIZE_LOGIN
            else -> AuthStep.AUTHORIZE_PHONE
        }
    }
    private fun getDefaultPhoneParams(): PhoneParams {
        if (!authProvider.hasPhone()) {
            return getSortedPhoneParams()[0]
        }
        return authProvider.getSavedPhoneParams() ?: getSortedPhoneParams()[0]
    }
    /**
     * On success, pending session data is cancelled and the saved params restored before the token
     * is saved, and pass-code login moves to CODE_CONFIRM. The code field then opens and the
     * repeat button hides, and password login continues straight to authorize. codeExpired is set
     * and agreements cleared so they are not sent again.
     */
    private fun onCodeRequested(success: Boolean) {
        authView?.showLoadingIndicator(false)
        if (success) {
            if (authProvider.hasSessionData()) {
                authProvider.cancelSession()
                restoreParams()
                authProvider.clearPhone()
                authProvider.saveToken(authParams.toSerialize())
            }
            if (authProvider.isPassCodeLogin()) {
                setAuthScreen(AuthStep.CODE_CONFIRM)
                resetAuthState()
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
            codeExpired = true
            authProvider.clearAgreements()
        } else {
            authView?.showError(R.string.firebase_auth_error)
        }
    }
    /**
     * An optional confirm dialog may come before the request; both routes run the same
     * subscription. An invalid form shows the params error instead.
     */
    private fun requestAuthCode() {
        if (isFormValid()) {
            if (!authProvider.isStartDialogRequired()) {
                disposables.add(
                    requestCode()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ onCodeRequested(it) }, { onCodeRequestError(it) })
                )
            } else {
                AuthDialogs.show(context, {
                    disposables.add(
                        requestCode()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ onCodeRequested(it) }, { onCodeRequestError(it) })
                    )
                }, StartEvents.AuthStartType.START_AUTH)
            }
        } else {
            authView?.showLoadingIndicator(false)
            authView?.showError(R.string.auth_view_params_error)
        }
    }
    // Formats the entered phone with the mask of the phone regexp, or with the default slots when there is none.
    private fun normalizePhone(): String? =
        buildPhoneForAuth().takeIf(String::isNotEmpty)?.let { phone ->
            try {
                // Placeholder characters in the regexp are swapped for slot characters before
                // parsing; without a regexp, the library's predefined RUS_PHONE_NUMBER slots are
                // used. The terminated mask takes digits only up to its last slot. A malformed
                // pattern raises IllegalArgumentException, which is logged and gives null.
                val phoneRegexp = getPhoneRegexp(true)
                val slots = if (phoneRegexp == null) {
                    PredefinedSlots.RUS_PHONE_NUMBER
                } else {
                    PhoneNumberUnderscoreSlotsParser().parseSlots(
                        phoneRegexp.replace(
                            AuthProviderKeys.MASK_PLACEHOLDER.toString(),
                            AuthProviderKeys.SLOT_PLACEHOLDER.toString()
                        )
                    )
                }
                MaskImpl.createTerminated(slots).apply { insertFront(phone) }.toString()
            } catch (e: IllegalArgumentException) {
                loggingProvider.logError(e)
                null
            }
        }
    private fun enableCodeInput() {
        authScreen?.setCodeInputState(true)
        authScreen?.getCodeInputView()?.isLongClickable = true
    }
    private fun createCloseAction(): BaseActivity.Callback =
        BaseActivity.Callback { uploadProfilePhoto() }
    /**
     * True when no agreements are loaded or every one is accepted.
     */
    private fun areAllAgreementsAccepted(): Boolean =
        if (agreements.isNullOrEmpty()) {
            true
        } else {
            agreements!!.all(UserAgreement::isAccepted)
        }
    /**
     * Nothing happens for an empty mail. Otherwise the mail is marked unconfirmed and saved,
     * Firebase sends a sign-in link, and onMailSent handles the result.
     */
    private fun sendMailVerification() {
        if (authParams.mail.isNotEmpty()) {
            authParams = authParams.copy(isMailConfirmed = false)
            authProvider.setAuthParams(authParams)
            authProvider.saveToken(authParams.toSerialize())
            authProvider.getFirebaseAuth()
                .sendSignInLinkToEmail(authParams.mail, buildPhoneAuthOptions())
                .addOnCompleteListener { task -> onMailSent(task) }
        }
    }
    /**
     * Reprocesses profile.jpg: decode, scale under the size limit, and save back, which also
     * uploads the file info. It then opens the file for cropping on the main thread, and errors go
     * through handleError.
     */
    private fun uploadProfilePhoto() {
        this.applyMapper()?.setLoading(true)
        getMediaContentProvider().setMediaItems(ArrayList())
        val imageFile = File(context.filesDir, "profile.jpg")
        if (!imageFile.exists()) {
            this.applyMapper()?.setLoading(false)
            this.applyMapper()?.showErrorResource(R.string.dialog_about_unable_to_cancel_order_title)
        }
        val uri = Uri.fromFile(imageFile)
        disposables.add(
            loadBitmapFromFile(imageFile)
                .subscribeOn(Schedulers.io())
                .flatMap(::scaleBitmapAsync)
                .flatMapCompletable(::uploadAvatar)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { uploadPhotoFile(uri) },
                    ::handleError
                )
        )
    }
    /**
     * Phone code login needs a name while registration is needed and isWorkDone is false for the
     * entered name. Pass-code login needs one while no phone is saved.
     */
    private fun isNameRequired(): Boolean =
        (authProvider.isPhoneCodeLogin() && isRegistrationNeeded() && !authProvider.isWorkDone(authParams.name))
            || (authProvider.isPassCodeLogin() && !authProvider.hasPhone() && !authProvider.isWorkDone(authParams.name))
    /**
     * Success moves to MAIL_CONFIRM and redraws; failure shows the error and disables the action
     * button.
     */
    private fun onMailSent(task: Task<*>) {
        if (task.isSuccessful) {
            setStep(AuthStep.MAIL_CONFIRM)
            refreshState()
        } else {
            this.applyMapper()?.showErrorResource(R.string.firebase_send_mail_verification_error)
            authScreen?.getAuthorizeActionButton()?.isEnabled = false
        }
    }
    /**
     * Runs after RESET_PASS_PHONE is drawn. A running countdown locks the button and code field,
     * and the submit and repeat setters receive the flag itself.
     */
    private fun refreshAuthorizeState() {
        authScreen?.let { view ->
            val timerRunning = isResendTimerRunning()
            view.getAuthorizeActionButton()?.isEnabled = !timerRunning
            view.setSubmitEnabled(timerRunning)
            view.setCodeInputState(!timerRunning)
            view.getCodeInputView()?.isLongClickable = !timerRunning
            view.setRepeatEnabled(timerRunning)
            updateAuthorizeButton()
        }
        this.applyMapper()?.setLoading(false)
    }
    /**
     * False when no profile phone exists, since there is nothing to compare with; otherwise the
     * two phones are compared by their encodePhone results.
     */
    private fun isPhoneChanged(): Boolean =
        buildAuthParamsFromClient()?.takeIf {
            authProvider.encodePhone(it.phone) != authProvider.encodePhone(buildPhoneForAuth())
        } != null
    private fun handleError(e: Throwable) {
        this.applyMapper()?.setLoading(false)
        handleAuthError2(e)
        loggingProvider.logError(e)
    }
    /**
     * Argument layout per mode. Agreements are sent only when not busy and a password exists, and
     * any other mode fails at once.
     */
    private fun createSignInRequest(): Single<Boolean> =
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
            Single.error(Exception("unbelievable error"))
        }
    private fun isViewActive(): Boolean =
        applyMapper()?.isActive ?: false
    /**
     * A successful phone check moves to RESET_PASS_CODE and opens its code field after the post. A
     * false result only hides loading.
     */
    private fun handleResetResult(success: Boolean) {
        this.applyMapper()?.setLoading(false)
        if (success) {
            setStep(AuthStep.RESET_PASS_CODE)
            refreshState()
            postToView { resetCodeInput() }
        }
    }
    /**
     * Ticks every second on the main thread, the first tick after one second.
     * updateTimeToNextRequest stops it at 00:00, and the null check keeps it to one countdown at a
     * time.
     */
    private fun startTimer2() {
        if (subscription == null) {
            subscription = Flowable.interval(1000L, TimeUnit.MILLISECONDS)
                .timeInterval()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { updateTimeToNextRequest() },
                    loggingProvider::logError
                )
        }
    }
    private fun uploadPhotoFile(uri: Uri) {
        startCropImage(uri)
    }
    /**
     * Validity depends on the step. In hasMail, an entered mail must pass checkPassword; an empty
     * one passes only in secure mode or when the device is blocked.
     */
    private fun isFormValid(): Boolean {
        fun hasMail(): Boolean =
            if (authParams.mail.isNotEmpty()) {
                authProvider.checkPassword(authParams.mail)
            } else {
                authProvider.isSecureMode() || authProvider.isDeviceBlocked()
            }

        // AUTHORIZE_PHONE, CODE_CONFIRM under phone code login, and MAIL_SUCCESS with a saved
        // phone fall through to the shared check at the end. The login step and password-mode code
        // steps need login, password, mail and policy, and the reset steps need a phone that
        // passes isPasswordEnabled. PROFILE has its own check, and any other step is invalid.
        if (authStep != AuthStep.AUTHORIZE_PHONE && (authStep != AuthStep.CODE_CONFIRM || !authProvider.isPhoneCodeLogin())) {
            if (authStep != AuthStep.MAIL_SUCCESS || !authProvider.hasPhone()) {
                if (authStep == AuthStep.AUTHORIZE_LOGIN || (authStep == AuthStep.CODE_CONFIRM && authProvider.isPassCodeLogin()) || (authStep == AuthStep.CODE_CONFIRM && authProvider.isPasswordLogin())) {
                    return authParams.login?.isNotEmpty() == true
                        && authParams.password?.isNotEmpty() == true
                        && hasMail()
                        && isPolicyAccepted()
                }

                if (authStep != AuthStep.PROFILE) {
                    return (authStep == AuthStep.RESET_PASS_PHONE || authStep == AuthStep.RESET_PASS_CODE)
                        && authProvider.isPasswordEnabled(buildPhoneForAuth(), getPhoneRegexpOrDefault())
                }

                // PROFILE also demands a parsable birthday when one is set, and a real change
                // against the saved profile, so an unedited profile keeps the button off.
                val hasFullName = !authProvider.isNotFirstLaunch() || authParams.name.isNotEmpty()
                val hasPassword = authProvider.isWorkDone(authParams.name)
                    || authProvider.isPasswordEnabled(buildPhoneForAuth(), getPhoneRegexpOrDefault())
                val hasBirthDate = authParams.bDay.isEmpty() || getBirthDateCalendar() != null
                return hasFullName
                    && hasPassword
                    && hasMail()
                    && hasBirthDate
                    && authParams.isEdited(buildAuthParamsFromClient())
            }
        }

        // Shared check: a name after the first launch, isWorkDone on the name or isPasswordEnabled
        // on the phone, the mail rule, and the policy unless a phone is saved.
        val hasFullName = !authProvider.isNotFirstLaunch() || authParams.name.isNotEmpty()
        val hasPassword = authProvider.isWorkDone(authParams.name)
            || authProvider.isPasswordEnabled(buildPhoneForAuth(), getPhoneRegexpOrDefault())
        return hasFullName
            && hasPassword
            && hasMail()
            && (isPolicyAccepted() || authProvider.hasPhone())
    }
    /**
     * Used after the reset code request: repeat off, code field open.
     */
    private fun resetCodeInput() {
        authScreen?.let { view ->
            view.setRepeatEnabled(false)
            view.setCodeInputState(true)
            view.getCodeInputView()?.isLongClickable = true
        }
    }
    /**
     * Phone code login: true while the token is expired and isWorkDone rejects the name. Pass-code
     * login: always true. Any other mode: false.
     */
    private fun isRegistrationNeeded(): Boolean =
        if (authProvider.isPhoneCodeLogin()) {
            authProvider.isTokenExpired() && !AuthHelper.isWorkDone(authParams.name)
        } else {
            authProvider.isPassCodeLogin()
        }
    /**
     * A failed agreements load clears the list and shows a dialog that either retries
     * (loadAuthState) or closes the view.
     */
    private fun handleLoadError(e: Throwable) {
        agreements?.clear()
        this.applyMapper()?.setLoading(false)
        ErrorDialogHelper.showLoadAgreementsError(context, { retryLoading() }, { dismissView() })
        loggingProvider.logError(e)
    }
    /**
     * Reset path: requestCredentials returns a login and password pair, which goes into params,
     * followed by the profile update. On the main thread the mail link is sent and closeView runs,
     * then sign-in, push token and client reload follow. The chain ends in onSmsCodeReceived,
     * which records RESET_PASS_INFO.
     */
    private fun submitAuthorization() {
        if (isFormValid()) {
            disposables.add(
                authProvider.requestCredentials(
                    authProvider.encodePhone(buildPhoneForAuth()),
                    authParams.name,
                    authParams.code
                )
                    .doOnSuccess { authParams = authParams.copy(login = it.first, password = it.second) }
                    .flatMap {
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
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess { sendMailVerification() }
                    .doOnSuccess { dismissView() }
                    .flatMap { createSignInRequest().subscribeOn(Schedulers.io()) }
                    .flatMap { getTokenSingle().subscribeOn(Schedulers.io()) }
                    .flatMap { clientInfoProvider.loadClientInfo() }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        ::onAuthorizationComplete,
                        ::handleError
                    )
            )
        } else {
            this.applyMapper()?.setLoading(false)
            this.applyMapper()?.showErrorResource(R.string.auth_view_params_error)
        }
    }
    /**
     * Returns midnight, local time, on the given day; the month is zero-based.
     */
    private fun createDate(y: Int, m: Int, d: Int): Calendar {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, y)
        calendar.set(Calendar.MONTH, m)
        calendar.set(Calendar.DAY_OF_MONTH, d)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar
    }
    /**
     * Reset steps read lastVerifiedTime and all others read lastSentTime; only values from 1 to 59
     * count as running. Example: 30 blocks a request, while 0, 60 or null allow one.
     */
    private fun isResendTimerRunning(): Boolean {
        val time: Long? = when (authStep) {
            AuthStep.RESET_PASS_PHONE, AuthStep.RESET_PASS_CODE -> authProvider.lastVerifiedTime
            else -> authProvider.lastSentTime
        }
        return time != null && time > 0 && time < 60
    }
    /**
     * With a valid form and no SMS sent yet, the phone is checked only when it matches the regexp;
     * a mismatch does nothing. Once an SMS was sent, the too-frequent dialog shows, and its
     * callback redraws the step.
     */
    private fun verifyPhoneParams() {
        if (isFormValid()) {
            if (!authProvider.isSmsSent) {
                // The phone check only runs if the phone matches the country's pattern; otherwise
                // the request is skipped.
                if (authProvider.isPhoneNumberValid(buildPhoneForAuth(), phoneRegexpOrDefault)) {
                    val d: Disposable = authProvider.checkPhone(authProvider.encodePhone(buildPhoneForAuth()))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(::onPhoneVerified, ::onPhoneVerifyFailed)
                    disposables.add(d)
                }
            } else {
                ErrorDialogs.showTooFrequentError(context, { updateViewState() }, RateLimitDialog.Action.START_RESET)
            }
        } else {
            view?.showProgress(false)
            view?.showMessage(R.string.auth_view_params_error)
        }
    }
    /**
     * Already-loaded agreements let the flow draw at once, and they are fetched again anyway.
     * onAuthStateLoaded then replaces them and draws once more.
     */
    private fun loadAuthState() {
        if (!agreements.isNullOrEmpty()) {
            startAuthFlow()
        }
        view?.showProgress(true)
        val d = authProvider.loadAgreements()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onAuthStateLoaded, ::onAuthStateFailed)
        disposables.add(d)
    }
    /**
     * Runs only when pass codes are needed. A null sender accepts an SMS from any number, and the
     * registered receiver later launches the consent screen.
     */
    override fun startSmsConsent() {
        if (authProvider.needsPassCode()) {
            SmsRetriever.getClient(context).startSmsUserConsent(null)
            registerSmsReceiver()
        }
    }
    /**
     * Example with a 4-digit code: "Your code 1234" passes "1234" to the code listener like a
     * typed code, so auto-submit applies. An empty message or no match is ignored.
     */
    override fun onSmsReceived(message: String) {
        if (message.length > 0) {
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
    /**
     * Guarded by the same needsPassCode check as startSmsConsent. An IllegalArgumentException for
     * a receiver that is not registered is logged, and the reference is cleared either way.
     */
    override fun unregisterSmsReceiver() {
        if (authProvider.needsPassCode()) {
            if (smsListener != null) {
                try {
                    context.unregisterReceiver(smsListener)
                } catch (ex: IllegalArgumentException) {
                    loggingProvider.logError(ex)
                }
                smsListener = null
            }
        }
    }
    /**
     * Returning true means Back is handled. Without a phone, when phone entry is needed and
     * required, Back is swallowed. Entry steps ask about discarding changes; code, reset and mail
     * steps step back and redraw; COUNTRY_SELECT recomputes its step. Anything else returns false.
     */
    override fun onBackPressed(): Boolean {
        view?.showProgress(false)
        return when {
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
                authParams = authParams.copy(password = "")
                codeExpired = false
                authProvider.setAuthParams(authParams)
                resetInputs()
                true
            }
            authStep == AuthStep.RESET_PASS_CODE -> {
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
     * Detaches the shared params and state listener from authProvider; the presenter's own
     * authParams stay as they are.
     */
    override fun clear() {
        authProvider.setAuthParams(null)
        authProvider.setStateListener(null)
    }
    // A Back the presenter does not handle closes the screen, so its subscriptions go with it.
    override fun handleBack(): Boolean = onBackPressed().also { if (!it) disposables.clear() }
    /**
     * With a complete profile, agreements load first; otherwise the flow starts directly.
     */
    override fun initialize() {
        isBusy = authProvider.hasPhone()
        if (authProvider.isProfileComplete()) loadAuthState() else startAuthFlow()
    }
    /**
     * An empty path shows an error. Otherwise the image is loaded, scaled below the 7 MB limit and
     * saved to profile.jpg, and onImageSaved crops it when the save result is true.
     */
    override fun onImagePicked(path: String?) {
        if (path == null || path.length == 0) {
            view?.showMessage(R.string.image_picker_selection_error)
            return
        }
        view?.showProgress(true)
        val picked = File(context.filesDir, "profile.jpg")
        val d = mediaContentProvider.loadBitmapAsync(path)
            .map { bitmap: Bitmap -> prepareBitmap(bitmap) }
            .flatMap { bitmap: Bitmap -> mediaContentProvider.saveBitmapAsync(bitmap, picked.absolutePath) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onImageSaved, ::onImageSaveFailed)
        disposables.add(d)
    }
    /**
     * The title resource follows the current step.
     */
    override fun showTopBar(topBarView: TopBarView, listener: TopBarListener?) {
        authScreen?.setupTopBar(
            topBarView,
            AuthTitleMapper.getTitleResId(authStep, authProvider),
            !authProvider.isPhoneRequired(),
            listener,
            topBarCallback
        )
    }
    /**
     * Fills the lateinit fields from the application component; init calls this first.
     */
    fun injectDependencies() {
        TaxophoneApplication.getInstance().getAppComponent().injectAuthBinder(this)
    }
    override fun isCodeStep(): Boolean = authStep == AuthStep.CODE_CONFIRM || authStep == AuthStep.RESET_PASS_CODE
    /**
     * Ends the session: it is cancelled, the phone is cleared, the shared params and state
     * listener are detached, and progress hides.
     */
    fun reset() {
        authProvider.cancelSession()
        authProvider.clearPhone()
        authProvider.setAuthParams(null)
        authProvider.setStateListener(null)
        authScreen?.hideProgress()
    }
    // #region One thing under several names
    // The presenter was joined from pieces that call the same helpers under different names;
    // each name below leads to the helper written above.
    private var isManualPhoneEntry = false
    /**
     * JvmName keeps these private functions from clashing on the JVM with getters Kotlin generates
     * for properties. remainingAttempts already yields getRemainingAttempts(), localeProvider
     * yields getLocaleProvider(), mediaContentProvider yields getMediaContentProvider(), and
     * authView yields getAuthView(). The annotated getters below rename themselves for the same
     * reason, for example titleText against getTitleText().
     */
    @JvmName("remainingAttemptsRef")
    private fun getRemainingAttempts(): Int = remainingAttempts
    private val clientInfoRepository: ClientInfoRepository get() = clientInfoProvider
    private val profileProvider: ClientInfoRepository get() = clientInfoProvider
    @JvmName("resolveAuthView")
    private fun getAuthView(): AuthContract.AuthView? = view
    private fun applyMapper(): AuthContract.AuthView? = view
    @JvmName("mediaContentProviderRef")
    private fun getMediaContentProvider(): ImageCache = mediaContentProvider
    @JvmName("localeProviderRef")
    private fun getLocaleProvider(): LocaleProvider = localeProvider
    @get:JvmName("titleTextValue")
    private val titleText: String? get() = getTitleText()
    @get:JvmName("topBarCallbackValue")
    private val topBarCallback get() = getTopBarCallback()
    /**
     * Each of these getters builds a new lambda on every read, so each showStep hands the view
     * closures over current presenter state. Nullable ones are null when their feature is off.
     */
    private val authorizeClickListener get() = createAuthorizeAction()
    private val mailChangeListener get() = createMailInputAction()
    private val profileMailChangeListener get() = createProfileMailInputAction()
    private val loginChangeListener get() = createLoginInputAction()
    private val passwordChangeListener get() = createPasswordUpdater()
    private val resetPassClickListener get() = createResetPassAction()
    private val countrySelectClickListener get() = createCountrySelectAction()
    private val pickerClickListener get() = createBirthDayPickAction()
    private val resetDateClickListener get() = createBirthDayClearAction()
    private val profileContinueClickListener get() = createProfileContinueAction()
    private val changeListener get() = createCodeInputListener()
    private val codeCheckClickListener get() = createCodeInputAction()
    private val repeatClickListener get() = createResendCodeAction()
    private val pasteClickListener get() = createPasteCodeAction()
    private val copyLoginClickListener get() = createCopyLoginAction()
    private val copyPasswordClickListener get() = createPasswordCopyAction()
    private val dateSetListener get() = createBirthDateListener()
    private val codeEntryAction get() = createRequestCodeAction()
    private val openClickListener: () -> Unit get() = { showImageSourceDialog() }
    private val loginAfterResetClickListener: () -> Unit get() = { switchToLoginScreen() }
    private val mailConfirmClickListener: () -> Unit get() = { onMailConfirmationRequested() }
    /**
     * A policy checkbox change saves params and re-checks the button.
     */
    private val policyCheckedListener: (Boolean) -> Unit
        get() = { accepted ->
            authParams = authParams.copy(policyAccepted = accepted)
            authProvider.saveAuthParams(authParams)
            updateAuthorizeButton()
        }
    @get:JvmName("currentAuthStepValue")
    private val currentAuthStep: AuthStep get() = getCurrentAuthStep()
    /**
     * Recomputed on every read rather than remembered. Reading it can also set isMailConfirmed
     * through resolveScreenState.
     */
    private val previousStep: AuthStep get() = resolveScreenState()
    private val phoneParamsList: MutableList<PhoneParams> get() = getSortedPhoneParams()
    private val phoneRegex: Regex get() = codeRegex
    @get:JvmName("phoneRegexpOrDefaultValue")
    private val phoneRegexpOrDefault: String get() = getPhoneRegexpOrDefault()
    @get:JvmName("birthDateCalendarValue")
    private val birthDateCalendar: Calendar get() = getBirthDayCalendar()
    private val deviceId: String? get() = authProvider.getDeviceId()
    private val pushToken: String? get() = pushProvider.getPushToken()
    // The number is sent as the selected country's prefix followed by the entered digits.
    private val phoneSign: String get() = ""
    private val phoneCodePrefix: String get() = getPhonePrefix() ?: ""
    private fun createPhoneParams(): PhoneParams? = authProvider.getSavedPhoneParams()
    /**
     * The code length is authProvider.getAttemptsCount(); codeRegex and every full-code check use
     * it.
     */
    private fun getCodeLength(): Int = authProvider.getAttemptsCount()
    private fun getPhoneRegexpOrDefault(): String = getPhoneRegexp() ?: ""
    /**
     * withPrefix is not used; this returns the same as getPhoneRegexp().
     */
    private fun getPhoneRegexp(withPrefix: Boolean): String? = getPhoneRegexp()
    private fun getPhoneHint(): String? = phoneParams?.phoneMask ?: authProvider.getPhoneMask()
    private fun obtainPhoneCountryCode(): String? = getPhonePrefix()
    private fun getCurrentPhone(): String = buildPhoneForAuth()
    private fun buildAuthParamsFromClient(): AuthParams? = createProfileParams()
    private fun getBirthDateCalendar(): Calendar? = parseBirthDay()
    private fun formatBirthday(calendar: Calendar?): String? = calendar?.let { formatBirthDate(it) }
    /**
     * Three names for isResendTimerRunning; isCodeRequestAllowed is its negation.
     */
    private fun isCodeRequestBlocked(): Boolean = isResendTimerRunning()
    private fun isTimerRunning(): Boolean = isResendTimerRunning()
    private fun isCodeRequestAllowed(): Boolean = !isResendTimerRunning()
    private fun isCodeComplete(): Boolean = isFormValid()
    private fun isAuthorizationReady(): Boolean = isFormValid()
    private fun isRegistrationFilled(): Boolean = isPersonalDataValid()
    private fun isNameValid(): Boolean = !isNameRequired() || authParams.name.isNotEmpty()
    private fun isMailValid(): Boolean = isContinueEnabled()
    private fun isTokenCheckEnabled(): Boolean = authProvider.isAuthorized()
    private fun isCityChangeAvailable(): Boolean = isCitySelectionAvailable()
    private fun shouldClearCity(): Boolean = isCitySelectionAvailable()
    private fun isAgreementsEnabled(): Boolean = authProvider.isProfileComplete()
    private fun isAgreementsAvailable(): Boolean = !agreements.isNullOrEmpty()
    private fun buildAgreementItems(): List<UserAgreement>? = copyAgreements()
    private fun hasPendingAgreements(): Boolean = !areAllAgreementsAccepted()
    private fun showAgreements() = showAgreementsIfNeeded()
    // Code confirmation is needed on the phone step when the code comes by SMS or call.
    private fun isConfirmationRequired(): Boolean =
        authProvider.isSmsCodeAuth() || authProvider.isCallAuth() || authProvider.isPhonePasswordAuth()
    // On the profile step a new phone number must be confirmed by code.
    private fun isCodeConfirmationRequired(): Boolean = isPhoneChanged()
    private fun shouldContinueAfterCode(): Boolean = authProvider.isPasswordLogin()
    private fun continueAfterCode() = authorize()
    /**
     * Sets isMailConfirmed and saves. resolveScreenState calls this when mail confirmation is
     * pending.
     */
    private fun markPhoneConfirmed() {
        authParams = authParams.copy(isMailConfirmed = true)
        authProvider.saveAuthParams(authParams)
    }
    // Showing the current step
    private fun showNextStep() = showStep()
    /**
     * These only redraw the current authStep; none of them changes the step.
     */
    private fun showCurrentStep() = showStep()
    private fun refreshState() = showStep()
    private fun updateViewState() = showStep()
    private fun updateDisplayedStep() = showStep()
    private fun initScreen() = showStep()
    private fun resetAuthState() = showStep()
    private fun resetInputs() = showStep()
    private fun showAuthScreen() {
        setAuthStep(resolveScreenState())
        showStep()
    }
    private fun startAuthFlow() {
        // A signed-in client's profile starts from its session: name, phone, mail and birthday.
        if (authParams.isEmpty()) {
            // Only empty params are rebuilt, so input already restored from authProvider survives.
            restoreSessionData()
        }
        ensureAuthState()
        showStep()
    }
    private fun setStep(step: AuthStep) = setAuthStep(step)
    private fun setAuthScreen(step: AuthStep) = setAuthStep(step)
    private fun switchToStep(step: AuthStep) = setAuthStep(step)
    private fun determineCurrentScreenState(): AuthStep = resolveScreenState()
    private fun startEmailResetFlow() {
        setAuthStep(AuthStep.RESET_PASS_PHONE)
        showStep()
    }
    private fun resetFlowState() {
        codeExpired = false
        skipAgreementsCheck = false
        stopCodeTimer()
    }
    private fun restoreParams() = restoreSavedAuthParams()
    // Runs after the new step's views are in place
    private fun postToView(action: () -> Unit) = postDelayedOnMain(Runnable(action))
    /**
     * Both post through postDelayedOnMain, with its 10 ms delay.
     */
    private fun runOnViewReady(runnable: Runnable) = postDelayedOnMain(runnable)
    private fun postToMain(runnable: Runnable) = postDelayedOnMain(runnable)
    /**
     * Posted helpers that take the presenter explicitly; each one calls the matching screen
     * update.
     */
    private fun refreshButtonState(screen: AuthView, presenter: AuthPresenter) = presenter.applyScreenState(screen)
    private fun refreshAuthControls(screen: AuthView, presenter: AuthPresenter) = presenter.applyAttachedScreenState(screen)
    private fun updateAuthorizeButton(screen: AuthView, presenter: AuthPresenter) = presenter.enableAuthorizeButtonIfValid(screen)
    private fun hideRepeatButton(presenter: AuthPresenter) = presenter.hideRepeatButton()
    private fun hideRepeatButtonOnReset(presenter: AuthPresenter) = presenter.hideRepeatButtonOnResult()
    private fun disableMailConfirmation(presenter: AuthPresenter) = presenter.disableMailConfirmationButton()
    private fun enableMailConfirmation(presenter: AuthPresenter) = presenter.enableMailConfirmationButton()
    private fun resetCodeTimer(presenter: AuthPresenter) = presenter.refreshAuthorizeState()
    private fun resetCodeTimer() = stopCodeTimer()
    private fun startCodeTimer() = startTimer2()
    private fun stopRepeatTimer() = stopCodeTimer()
    private fun updateRepeatState() = updateRepeatButton()
    private fun onCodeInputBlocked() = stopCodeTimer()
    private fun validateForm() = updateAuthorizeButton()
    private fun completeAuthorization() = updateAuthorizeButton()
    private fun updateAuthorizeButtonInternal() = updateAuthorizeButton()
    private fun updatePhoneInput() = updateAuthorizeButton()
    private fun onCodeFilled() = updateAuthorizeButton()
    private fun onDelayFinished() = updateAuthorizeButton()
    private fun onPhoneChanged() {
        clearOnPhoneChange()
        updateAuthorizeButton()
    }
    private fun stopSmsRetriever() = unregisterSmsReceiver()
    private fun dismissView() = closeView()
    private fun retryLoading() = loadAuthState()
    private fun onBlacklistRetry() = restartAuth()
    private fun startAuthCheck() = subscribeAuthCheck()
    private fun getAuthCheck(activity: Context): Single<*> = authProvider.getAuthStatus()
    private fun onAuthCheckResult(result: Any?) = showStep()
    private fun onAuthCheckError(e: Throwable) = handleAuthError(e)
    private fun onCodeExpired() {
        authParams = authParams.copy(code = "")
        setAuthStep(resolveScreenState())
        showStep()
    }
    private fun onIncorrectLogin() {
        authParams = authParams.copy(password = "")
        authProvider.saveAuthParams(authParams)
        showStep()
    }
    // Requests
    private fun requestCode(): Single<Boolean> = createAuthRequest()
    private fun buildFastAuthSingle(): Single<Boolean> = createAuthRequest()
    private fun requestAuthorization() = requestAuthCode()
    private fun requestResetCode() = verifyPhoneParams()
    /**
     * Draws the current step, then runs onShown after the post, once the step's views exist.
     */
    private fun requestSmsCode(onShown: () -> Unit) {
        showStep()
        postToView(onShown)
    }
    // With a full code entered the code is checked; otherwise a code is requested.
    private fun startPhoneVerification() {
        // Example with a code length of 4: "1234" leads to authorize, while "12" or "" requests a
        // new code.
        if (authParams.code.length == getCodeLength()) authorize() else requestAuthCode()
    }
    private fun onSmsVerificationSuccess() = submitAuthorization()
    private fun checkCode() {
        if (authStep == AuthStep.CODE_CONFIRM) {
            authorize()
        } else if (authStep == AuthStep.RESET_PASS_CODE) {
            submitAuthorization()
        }
    }
    private fun handleCodeEntered(code: String) = createCodeInputListener().invoke(code)
    private fun resendConfirmationCode() = requestAuthCode()
    private fun resendResetCode() = verifyPhoneParams()
    private fun sendMailValidation() = sendMailVerification()
    private fun sendMailConfirmation() = sendMailVerification()
    private fun authorizeWithoutSms() = authorize()
    private fun authorizeWithLogin() = authorize()
    /**
     * Sends the profile update or fast auth; success finishes authorization without reloading
     * client info.
     */
    private fun sendProfile() {
        disposables.add(
            createAuthRequest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ finishAuthorization() }, { handleProfileError(it) })
        )
    }
    private fun loadProfile(): Single<Boolean> = buildPushTokenSingle()
    private fun getTokenSingle(): Single<Boolean> = buildPushTokenSingle()
    private fun loadSettings(): Single<Boolean> = checkAuthToken()
    private fun getDataSource(): Single<Boolean> = checkAuthToken()
    private fun onLoginSuccess() = markParamsSaved()
    private fun onAuthRequestSent() = markParamsSaved()
    private fun onLoginCompleted() = clearOnPhoneChange()
    private fun refreshAuthState() = clearOnPhoneChange()
    private fun onAuthorizeResult(list: List<*>?) = onPhoneCodesReceived(list)
    private fun onAuthorizationComplete(list: List<*>?) = onSmsCodeReceived(list)
    // The agreements are kept before the flow resolves and shows its step (showStep with no step shows an error).
    private fun onAuthStateLoaded(list: List<UserAgreement>) {
        agreements = ArrayList(list)
        view?.showProgress(false)
        startAuthFlow()
    }
    private fun onAuthStateFailed(e: Throwable) = handleLoadError(e)
    private fun onPhoneVerified(success: Any?) = handleResetResult(success == true)
    private fun createCodeListener() = createCodeInputListener()
    private fun buildPhoneAuthOptions(): ActionCodeSettings = createActionCodeSettings()
    private fun onPhoneVerifyFailed(e: Throwable) = handleAuthError(e)
    private fun onAuthorizeError(e: Throwable) = handleSmsAuthError(e)
    private fun handleCancelOrderError(e: Throwable) = handleError(e)
    private fun showAuthError(e: Throwable) = handleBlacklistError(e)
    private fun handleAuthError2(e: Throwable) = handleBlacklistError(e)
    // Profile photo
    private fun openGallery() {
        // Only notifies the view; nothing else happens here.
        view?.onLoadingStarted()
    }
    private fun openCameraOrRequestPermission() = openCamera()
    private fun requestCameraPermission() {
        // Without an activity, no request is made.
        val activity = context as? AppCompatActivity ?: return
        disposables.add(requestCameraPermission(activity).subscribe({ onPermissionResult(it) }, loggingProvider::logError))
    }
    private fun createCameraCallback(): (Boolean) -> Unit = { onPhotoCaptured(it) }
    private fun onImageSaved(result: Any?) = onPhotoCaptured(result == true)
    private fun onImageSaveFailed(e: Throwable) = showSaveError(e)
    private fun prepareBitmap(bitmap: Bitmap): Bitmap = limitBitmapSize(bitmap)
    private fun scaleBitmapAsync(bitmap: Bitmap): Single<Bitmap> = resizeBitmapAsync(bitmap)
    private fun uploadAvatar(bitmap: Bitmap): Completable = saveProfileBitmapAsync(bitmap)
    private fun postBitmap(presenter: AuthPresenter, bitmap: Bitmap) = presenter.saveProfileBitmap(bitmap)
    private fun saveProfilePhoto(file: File): Completable = savePhotoInfo(file)
    private fun startCropImage(uri: Uri) = cropImage(uri)
    private fun getProfileBitmap(): Bitmap? = loadSavedProfileImage()
    private fun loadProfileBitmap(): Bitmap? = loadSavedProfileImage()
    private fun setProfileBitmap(bitmap: Bitmap) {
        authScreen?.setProfileImage(bitmap)
    }
    private fun showDefaultProfileImage() = setDefaultProfileImage()
    private fun rotateProfilePhotoCounterclockwise() = rotateProfilePhoto()
    /**
     * Started from init, so it runs before a screen is attached. Each session emission re-checks
     * the button, and errors are logged.
     */
    private fun subscribeToEvents() {
        disposables.add(
            authProvider.observeSession()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ updateAuthorizeButton() }, { loggingProvider.logError(it as Throwable) })
        )
    }
    // #endregion One thing under several names
    // #region Screen lifecycle
    // The code request countdown runs only while the screen is shown: pause stops it and
    // resumePendingRequest starts it again when the request is still blocked.
    override fun pause() {
        subscription?.dispose()
        subscription = null
    }
    /**
     * True on a code step while a countdown blocks a new request.
     */
    override fun hasPendingRequest(): Boolean = isCodeStep() && isCodeRequestBlocked()
    /**
     * Redraws the repeat state; updateRepeatButton restarts the countdown if a request is still
     * blocked.
     */
    override fun resumePendingRequest() {
        updateRepeatButton()
    }
    // #endregion Screen lifecycle
}
