package app.auth2

import agreements.AgreementsView
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import app.auth.view.AuthCodeInputView
import app.auth.view.AuthCountrySelectView
import app.auth.view.AuthMailConfirmedView
import app.auth.view.AuthMailInputView
import app.auth.view.AuthPasswordInputView
import app.auth.view.AuthPhoneInputView
import app.auth.view2.ProfileAuthView
import app.backpress.Callback
import auth.reset.ResetCodeInputView
import auth.reset.ResetInfoView
import auth.reset.ResetPhoneInputView
import com.zenrenix.taxophone.provider.auth_provider.models.UserAgreement
import com.zenrenix.taxophone.ui.auth.models.CountryItem
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The sign-in screen's content: shows one step view at a time (phone, login, profile, code, mail,
 * reset, country) and passes the presenter's calls to the step that is shown.
 */
class AuthRepositoryImpl(context: Context) : OverScrollBaseView(context), AuthView {

    /**
     * Null until the first show call, so every dispatching method finds no match before then.
     */
    private var step: View? = null
    /**
     * Kept from setupTopBar so setTopBarTitle can change the title later.
     */
    private var topBarView: TopBarView? = null

    // Stands in for a control the shown step does not have, so the getters never return null.
    private val detachedButton = Button(context)
    private val detachedView = TextView(context)

    /**
     * Removing all children first keeps exactly one step attached. Returning the same typed view
     * lets each show* call configure it inside apply after it is already attached and recorded in
     * step.
     */
    private fun <T : View> show(view: T): T {
        removeAllViews()
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        step = view
        return view
    }

    override fun setupTopBar(
        topBarView: TopBarView, stringRes: Int, visible: Boolean, onBackListener: Callback?,
        topBarCallback: TopBarView.Callback?
    ) {
        this.topBarView = topBarView
        // A zero resource id leaves the current title untouched instead of calling getString with
        // an invalid id.
        if (stringRes != 0) topBarView.setTitle(context.getString(stringRes))
        topBarView.setButtonsVisibility(visible, false)
        // The listener runs topBarCallback before onBackListener; either one may be null and is
        // then skipped.
        topBarView.setClickListener {
            topBarCallback?.onBackClick()
            onBackListener?.call()
        }
    }

    override fun setTopBarTitle(resId: Int) {
        // Does nothing until setupTopBar has stored a top bar.
        topBarView?.setTitle(context.getString(resId))
    }

    // True while the next code request has to wait: the action of the shown step is off.
    override fun setSubmitEnabled(enabled: Boolean) {
        getAuthorizeActionButton().isEnabled = !enabled
    }

    // True while the next code request has to wait: the repeat button is off.
    override fun setRepeatEnabled(enabled: Boolean) {
        getRepeatButton().isEnabled = !enabled
    }

    override fun setCodeInputState(enabled: Boolean) {
        // Only the two code steps react; with any other step, or before the first show, the call
        // is ignored.
        when (val view = step) {
            is AuthCodeInputView -> view.setCodeInputState(enabled)
            is ResetCodeInputView -> view.setCodeInputState(enabled)
        }
    }

    override fun updateAgreements(agreements: List<UserAgreement>?, index: Int?) {
        // Agreements reach only the phone and login steps; other steps drop them.
        when (val view = step) {
            is AuthPhoneInputView -> view.setAgreements(agreements, index)
            is AuthPasswordInputView -> view.setAgreements(agreements, index)
        }
    }

    override fun setTimeToNextRequest(timeToWait: SpannableStringBuilder?) {
        when (val view = step) {
            is AuthCodeInputView -> view.setTimeToNextRequest(timeToWait)
            is ResetCodeInputView -> view.setTimeToNextRequest(timeToWait)
        }
    }

    /**
     * The as? cast makes this and both setProfileImage overloads do nothing unless the profile
     * step is shown.
     */
    override fun setBirthDay(day: String) {
        (step as? ProfileAuthView)?.setBirthDay(day)
    }

    override fun setProfileImage(avatar: Bitmap) {
        (step as? ProfileAuthView)?.setProfileImage(avatar)
    }

    override fun setProfileImage(avatar: Drawable?) {
        (step as? ProfileAuthView)?.setProfileImage(avatar)
    }

    override fun showInfoMessage(reason: String, onClick: (Boolean) -> Unit) {
        // OK reports true and Cancel reports false; the dialog appears over the current step
        // without replacing it.
        AlertDialog.Builder(context)
            .setMessage(reason)
            .setPositiveButton(android.R.string.ok) { _, _ -> onClick(true) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> onClick(false) }
            .show()
    }

    override fun showOptionalEmailView(onRegister: () -> Unit) {
        // scheduleAnimation is called only after show has attached the view.
        show(AuthMailConfirmedView(context)).apply {
            setActionButtonHandler(onRegister)
            scheduleAnimation()
        }
    }

    override fun showCountrySelectionView(items: List<CountryItem>, selected: (Int) -> Unit) {
        // A new country view is created on every call, so the previous step and its state are
        // dropped.
        show(AuthCountrySelectView(context)).apply {
            setItems(items)
            setCountrySelectHandler(selected)
        }
    }

    override fun showAgreements(items: List<UserAgreement>?, listener: AgreementsView.AgreementListener, darkTheme: Boolean) {
        // Forwards the items to updateAgreements with a null index, so the result depends on which
        // step is shown.
        updateAgreements(items, null)
    }

    override fun hideProgress() {
        // Sets the enabled state of this container only; ViewGroup.setEnabled does not pass it on
        // to the children.
        isEnabled = true
    }

    override fun showEmailConfirmationView(title: String, onSubmit: () -> Unit) {
        show(AuthMailInputView(context)).apply {
            setHeader(title)
            setActionButtonHandler(onSubmit)
        }
    }

    override fun showInfoDialog(title: String, onSubmit: () -> Unit) {
        // Only a positive button is set, so onSubmit runs only on OK.
        AlertDialog.Builder(context)
            .setMessage(title)
            .setPositiveButton(android.R.string.ok) { _, _ -> onSubmit() }
            .show()
    }

    override fun showAuthMultiChoiceView(
        title: String, actionOne: ((String) -> Unit)?, textOne: String?, textTwo: String?,
        actionTwo: (String) -> Unit, textThree: String, textFour: String, actionThree: ((String) -> Unit)?,
        actionFour: () -> Unit, textFive: String?, actionFive: (Boolean) -> Unit, textSix: String?,
        cancelAction: () -> Unit
    ) {
        // name, its handler, phone mask, prefix, phone handler, phone, mail, its handler, the
        // action, its title, the policy check, the separate country prefix and the country choice
        show(AuthPhoneInputView(context)).apply {
            bindNameInput(title, actionOne)
            // The arguments go in as textThree, then textTwo with null turned into an empty
            // string, then actionTwo, then textOne, which differs from the parameter order.
            bindPhoneInput(textThree, textTwo ?: "", actionTwo, textOne)
            bindMailInput(textFour, actionThree)
            setActionHandler(actionFour, textFive)
            setAcceptCheckHandler(actionFive)
            separatePrefix = textSix
            prefixClickHandler = cancelAction
            // refresh runs last, after the prefix and its click handler have been assigned as
            // properties.
            refresh()
        }
    }

    override fun showResetPassInfoView(
        title: String, textOne: String, actionOne: () -> Unit, actionTwo: () -> Unit, actionThree: () -> Unit
    ) {
        show(ResetInfoView(context)).apply {
            setLogin(title, actionOne)
            setPassword(textOne, actionTwo)
            setNextHandler(actionThree)
        }
    }

    override fun showAuthPhoneView(
        title: String, textOne: String, actionOne: (String) -> Unit, textTwo: String, actionTwo: () -> Unit
    ) {
        // Shows the reset flow's phone step; its actionButton is what getAuthorizeActionButton
        // then returns.
        show(ResetPhoneInputView(context)).apply {
            setupPhoneInput(title, textOne, actionOne, textTwo)
            setActionButtonHandler(actionTwo)
        }
    }

    override fun showAuthCodeView(
        message: SpannableStringBuilder?, magicValue: Int, actionOne: (String) -> Unit,
        actionTwo: () -> Unit, actionThree: () -> Unit, onAction: () -> Boolean
    ) {
        show(AuthCodeInputView(context)).apply {
            setHeaderText(message)
            // magicValue becomes the code length; the reset variant passes it to setCodeMaxLength
            // instead.
            setCodeLength(magicValue)
            setCodeInputHandler(actionOne)
            setEnterButtonHandler(actionTwo)
            setRepeatButtonHandler(actionThree)
            setLongClickHandler(onAction)
        }
    }

    override fun showAuthCodeResetPassView(
        message: SpannableStringBuilder?, magicValue: Int, onSubAction: (String) -> Unit,
        actionOne: () -> Unit, actionTwo: () -> Boolean
    ) {
        // Unlike showAuthCodeView, no enter-button handler is set here; getRepeatButton still
        // returns this step's repeat button.
        show(ResetCodeInputView(context)).apply {
            setHeaderText(message)
            setCodeMaxLength(magicValue)
            setCodeInputHandler(onSubAction)
            setRepeatButtonHandler(actionOne)
            setLongClickHandler(actionTwo)
        }
    }

    override fun showAuthLoginView(
        title: String, onFirstAction: (String) -> Unit, hint: String, onSecondAction: (String) -> Unit,
        code: String, onThirdAction: ((String) -> Unit)?, onFourthAction: (() -> Unit)?, onFifthAction: () -> Unit,
        mail: String?, onCancelable: (Boolean) -> Unit, cancelable: Boolean
    ) {
        // login, its handler, password, its handler, mail, its handler, password reset, the
        // action, its title, the policy check and whether the policy is accepted
        show(AuthPasswordInputView(context)).apply {
            setLoginText(title, onFirstAction)
            setPassText(hint, onSecondAction)
            setMailText(code, onThirdAction)
            setPasswordResetHandler(onFourthAction)
            setAuthAction(onFifthAction, mail)
            // The flag comes before its handler here, the reverse of the parameter order.
            setPrivacyCheckBox(cancelable, onCancelable)
        }
    }

    override fun showAuthLoginPasswordView(
        onSubAction: () -> Unit, ignore: String?, onFirstAction: String, title: ((String) -> Unit)?,
        empty: String, mail: String, not: String, onSelect: (String) -> Unit, message: String,
        layoutName: ((String) -> Unit)?, onCancelable: String, onSecondAction: (() -> Unit)?,
        onThirdAction: () -> Unit, onFourthAction: () -> Unit, onInflate: Boolean, onCancel: Boolean
    ) {
        // photo click, rating, name, its handler, phone, phone mask, prefix, phone handler, mail,
        // its handler, birthday, its picker, its clearing, save, phone focusable, name locked
        show(ProfileAuthView(context)).apply {
            setDrawableHandler(onSubAction)
            setRating(ignore)
            bindUserName(onFirstAction, title, onCancel)
            // Passes not as the prefix before onSelect and mail as the mask after it, which is out
            // of parameter order.
            bindPhone(empty, not, onSelect, mail, onInflate)
            bindMail(message, layoutName)
            bindBirthDay(onCancelable, onSecondAction, onThirdAction)
            setSaveHandler(onFourthAction)
        }
    }

    /**
     * A step outside these four, a null actionButton, or no step at all yields detachedButton, so
     * the result is never null.
     */
    override fun getAuthorizeActionButton(): Button = when (val view = step) {
        is AuthPhoneInputView -> view.actionButton
        is AuthPasswordInputView -> view.actionButton
        is ProfileAuthView -> view.actionButton
        is ResetPhoneInputView -> view.actionButton
        else -> null
    } ?: detachedButton

    override fun getMailConfirmationActionButton(): Button = when (val view = step) {
        is AuthMailInputView -> view.getMailConfirmationActionButton()
        is AuthMailConfirmedView -> view.getMailConfirmationActionButton()
        else -> null
    } as? Button ?: detachedButton

    /**
     * Declared as View, so callers can rely only on View members such as isEnabled.
     */
    override fun getRepeatButton(): View = when (val view = step) {
        is AuthCodeInputView -> view.getRepeatButton()
        is ResetCodeInputView -> view.getRepeatButton()
        else -> null
    } ?: detachedButton

    override fun getCodeInputView(): View = when (val view = step) {
        is AuthCodeInputView -> view.getCodeInputView()
        is ResetCodeInputView -> view.getCodeInputView()
        else -> null
    } ?: detachedView

    override fun setCodeText(code: String?, inputHandler: (String) -> Unit) {
        // The two code steps name the same action differently: setCodeInputText on the sign-in
        // step and setCodeText on the reset step.
        when (val view = step) {
            is AuthCodeInputView -> view.setCodeInputText(code, inputHandler)
            is ResetCodeInputView -> view.setCodeText(code, inputHandler)
        }
    }

    override fun showCodeBlocked(blocked: Boolean) {
        // The blocked flag maps directly to the step's error visibility, so true shows the error.
        when (val view = step) {
            is AuthCodeInputView -> view.setErrorVisible(blocked)
            is ResetCodeInputView -> view.setErrorVisible(blocked)
        }
    }

    override fun setSubtitles(subtitles: String?, onCityChange: (() -> Unit)?) {
        // The phone step takes setCityReset and the login step takes showCityReset; other steps
        // ignore the subtitle.
        when (val view = step) {
            is AuthPhoneInputView -> view.setCityReset(subtitles, onCityChange)
            is AuthPasswordInputView -> view.showCityReset(subtitles, onCityChange)
        }
    }

    override fun hideKeyboard() {
        // The as? cast keeps a missing service from throwing; windowToken is null while this view
        // is detached from a window.
        val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        manager?.hideSoftInputFromWindow(windowToken, 0)
    }
}
