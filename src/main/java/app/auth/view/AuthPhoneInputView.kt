/*
 * Builds a sign-in form inside this TextInputView from one inflated layout. The form has a phone
 * number field, optional name and email fields, a phone prefix box, a city reset row, a privacy
 * area and an action button. The constructor inflates and binds every child view; callers then use
 * the bind and set methods to fill text, attach handlers and choose which parts show. All three
 * text fields follow one padding rule: top padding is zero only while the field is empty and
 * unfocused, and small_margin otherwise. The action button disables itself on tap before it runs
 * the caller's handler.
 */
package app.auth.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.auth_provider.models.UserAgreement
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.utils.CollectionUtils
import com.zenrenix.taxophone.view.fragments.WebFragment

import app.ui.input.TextInputView

import agreements.AgreementsView

/**
 * The view defines no layout of its own; its content comes from layout_auth_phone_input_view,
 * which init adds as a child.
 */
class AuthPhoneInputView(context: Context) : TextInputView(context) {

    private var nameLayout: TextInputLayout? = null
    private var nameInput: TextInputEditText? = null

    private var privacyContent: FrameLayout? = null

    private var phonePrefixLayout: TextInputLayout? = null
    private var phonePrefixInput: TextInputEditText? = null
    private var phonePrefixClickable: View? = null

    private var phoneLayout: TextInputLayout? = null
    private var phoneInput: TextInputEditText? = null

    private var mailLayout: TextInputLayout? = null
    private var mailInput: TextInputEditText? = null

    /**
     * Callers can read the button, but only bindViews assigns it.
     */
    var actionButton: Button? = null
        private set

    private var acceptCheckBox: AppCompatCheckBox? = null

    /**
     * These are non-null and are bound in bindViews during construction, so setCityReset uses them
     * without null checks.
     */
    private lateinit var cityResetSupTitle: TextView
    private lateinit var cityResetTitle: TextView
    private lateinit var cityResetImageView: ImageView
    private lateinit var cityResetClickableView: View
    private lateinit var cityResetDivider: View

    /**
     * Created in bindViews but placed in the hierarchy only when setPrivacyData adds it to the
     * privacy container; getAgreements and setAcceptCheckBox read from it either way.
     */
    private var agreementsView: AgreementsView? = null
    /**
     * A non-null value shows the prefix box with this text and makes it clickable; null hides it.
     * It is read only when updateView runs, so a change takes effect on the next updateView call.
     */
    var separatePrefix: String? = null
    /**
     * onPrefixClicked reads this at click time, so it can be replaced after updateView without
     * registering the listener again; null makes a click do nothing.
     */
    var prefixClickHandler: (() -> Unit)? = null

    init {
        initView()
    }

    private fun applyHints() {
        nameLayout?.setHint(R.string.auth_view_name_hint)
        phoneLayout?.setHint(R.string.auth_view_phone_hint)
        mailLayout?.setHint(R.string.auth_view_email_hint_new)
        phonePrefixLayout?.setHint(R.string.user_phone_prefix_hint)
    }

    private fun initView() {
        // The layout is inflated with attachToRoot false and then added explicitly. bindViews must
        // come next, because applyHints reaches the layouts through fields that stay null until
        // they are bound.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_auth_phone_input_view, this, false))
        bindViews()
        applyHints()
    }

    private fun bindViews() {
        nameLayout = findViewById(R.id.user_name_layout)
        nameInput = findViewById(R.id.user_name)
        privacyContent = findViewById(R.id.auth_view_privacy_content)
        phonePrefixLayout = findViewById(R.id.user_phone_prefix_layout)
        phonePrefixInput = findViewById(R.id.user_phone_prefix)
        phonePrefixClickable = findViewById(R.id.user_phone_prefix_clickable)
        phoneLayout = findViewById(R.id.user_phone_layout)
        phoneInput = findViewById(R.id.user_phone)
        mailLayout = findViewById(R.id.user_mail_layout)
        mailInput = findViewById(R.id.user_mail)
        actionButton = findViewById(R.id.auth_view_start_auth)
        acceptCheckBox = findViewById(R.id.auth_view_privacy_accept)
        cityResetSupTitle = findViewById(R.id.city_reset_sup_title)
        cityResetTitle = findViewById(R.id.city_reset_title)
        cityResetImageView = findViewById(R.id.city_reset_arrow)
        cityResetClickableView = findViewById(R.id.city_reset_clickable)
        cityResetDivider = findViewById(R.id.city_reset_sup_divider)
        agreementsView = AgreementsView(context)
    }

    /**
     * prefix is what the empty phone field receives when it gains focus, and mask goes to
     * setMaskedText before any text is set. A null or empty inputText gives top padding 0;
     * anything else gives small_margin, so a prefilled number starts with room for the floating
     * hint.
     */
    fun bindPhoneInput(inputText: String?, prefix: String, inputHandler: (String) -> Unit,
        mask: String?) {
        if (inputText.isNullOrEmpty()) {
            phoneLayout?.setPadding(phoneLayout!!.paddingLeft, 0, phoneLayout!!.paddingRight,
                phoneLayout!!.paddingBottom)
        }
        else
            phoneLayout?.setPadding(phoneLayout!!.paddingLeft,
                context.resources.getDimension(R.dimen.small_margin).toInt(),
                phoneLayout!!.paddingRight, phoneLayout!!.paddingBottom)
        phoneInput?.let { inputEditText ->
            inputEditText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                onPrefixFocusChanged(inputEditText, this@AuthPhoneInputView, prefix, v, hasFocus)
            }
            setMaskedText(inputEditText, mask)
            // The mask is applied first and the field is cleared before the real text is written,
            // so the incoming text lands on an empty field that already has the mask.
            inputEditText.setText("")
            inputEditText.setText(inputText)
            // The watcher is attached after setText, so writing the initial text here does not
            // call inputHandler. Later edits do call it, but only while the view is attached to a
            // window.
            inputEditText.addTextChangedListener(
                TextInputView.SimpleTextWatcher(onTextChanged = { s, _, _, _ ->
                    if (isAttachedToWindow)
                        inputHandler.invoke(s.toString())
                }))
        }
    }

    /**
     * A null handler hides both the layout and the field and leaves the text untouched. A non-null
     * handler shows them, sets the padding from inputText as bindPhoneInput does, and wires the
     * focus and change listeners.
     */
    fun bindNameInput(inputText: String?, inputHandler: ((String) -> Unit)?) {
        if (inputHandler == null) {
            nameLayout?.visibility = View.GONE
            nameInput?.visibility = View.GONE
        } else {
            nameLayout?.visibility = View.VISIBLE
            nameInput?.visibility = View.VISIBLE

            if (inputText.isNullOrEmpty()) {
                nameLayout?.setPadding(nameLayout!!.paddingLeft, 0, nameLayout!!.paddingRight,
                    nameLayout!!.paddingBottom)
            }
            else
                nameLayout?.setPadding(nameLayout!!.paddingLeft,
                    context.resources.getDimension(R.dimen.small_margin).toInt(), nameLayout!!.paddingRight,
                    nameLayout!!.paddingBottom)

            // Unlike the phone field, this field gets no prefix on focus; its focus helper only
            // adjusts padding.
            nameInput?.let { inputEditText ->
                inputEditText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                    onNameFocusChanged(inputEditText, this@AuthPhoneInputView, v, hasFocus) }
                inputEditText.setText(inputText)
                inputEditText.addTextChangedListener(
                    TextInputView.SimpleTextWatcher(onTextChanged = { s, _, _, _ ->
                        if (isAttachedToWindow)
                            inputHandler.invoke(s.toString())
                    }))
            }
        }
    }

    /**
     * Follows the same visibility, padding and listener rules as bindNameInput, applied to the
     * email field.
     */
    fun bindMailInput(inputText: String?, inputHandler: ((String) -> Unit)?) {
        if (inputHandler == null) {
            mailLayout?.visibility = View.GONE
            mailInput?.visibility = View.GONE
        } else {
            mailLayout?.visibility = View.VISIBLE
            mailInput?.visibility = View.VISIBLE

            if (inputText.isNullOrEmpty()) {
                mailLayout?.setPadding(mailLayout!!.paddingLeft, 0, mailLayout!!.paddingRight,
                        mailLayout!!.paddingBottom)
            }
            else
                mailLayout?.setPadding(mailLayout!!.paddingLeft,
                        context.resources.getDimension(R.dimen.small_margin).toInt(),
                    mailLayout!!.paddingRight, mailLayout!!.paddingBottom)

            mailInput?.let { inputEditText ->
                inputEditText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                    onMailFocusChanged(inputEditText, this@AuthPhoneInputView, v, hasFocus) }
                inputEditText.setText(inputText)
                inputEditText.addTextChangedListener(
                    TextInputView.SimpleTextWatcher(onTextChanged = { s, _, _, _ ->
                        if (isAttachedToWindow)
                            inputHandler.invoke(s.toString())
                    }))
            }
        }
    }

    /**
     * Example: separatePrefix "+7" shows the prefix box holding "+7" and routes clicks to
     * prefixClickHandler. A null separatePrefix hides the three prefix views, removes the click
     * listener and clears the text.
     */
    override fun updateView() {
        if (separatePrefix != null) {
            phonePrefixLayout?.visibility = View.VISIBLE
            phonePrefixInput?.visibility = View.VISIBLE
            phonePrefixClickable?.visibility = View.VISIBLE
            phonePrefixClickable?.isClickable = true
            phonePrefixClickable?.isFocusable = true

            phonePrefixInput?.setText(separatePrefix)
            phonePrefixClickable?.setOnClickListener { onPrefixClicked(this, it) }

        } else {
            phonePrefixLayout?.visibility = View.GONE
            phonePrefixInput?.visibility = View.GONE
            phonePrefixClickable?.visibility = View.GONE
            phonePrefixClickable?.isClickable = false
            phonePrefixClickable?.isFocusable = false

            phonePrefixClickable?.setOnClickListener(null)
            phonePrefixInput?.setText(null)
        }
    }

    override fun onDetachedFromWindow() {

        // The keyboard is hidden for each of the four inputs before the base class handles
        // detachment.
        hideKeyboard(nameInput)
        hideKeyboard(phonePrefixInput)
        hideKeyboard(phoneInput)
        hideKeyboard(mailInput)

        super.onDetachedFromWindow()
    }

    /**
     * A non-null handler fills the row with the fixed sup title, the given title and an arrow
     * drawable, routes taps on the clickable area to the handler, and shows all five views. A null
     * handler only hides the five views.
     */
    fun setCityReset(title: String?, handler: (() -> Unit)?) {
        if (handler != null) {
            cityResetSupTitle.setText(R.string.auth_view_citi_reset_sup_title)
            cityResetTitle.text = title
            cityResetImageView.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_attrs_more))
            cityResetClickableView.setOnClickListener { onCityResetClicked(handler, it) }
            cityResetSupTitle.visibility = View.VISIBLE
            cityResetTitle.visibility = View.VISIBLE
            cityResetImageView.visibility = View.VISIBLE
            cityResetClickableView.visibility = View.VISIBLE
            cityResetDivider.visibility = View.VISIBLE
        } else {
            cityResetSupTitle.visibility = View.GONE
            cityResetTitle.visibility = View.GONE
            cityResetImageView.visibility = View.GONE
            cityResetClickableView.visibility = View.GONE
            cityResetDivider.visibility = View.GONE
        }
    }

    /**
     * Empty agreements put the given fragment into the privacy container, together with the accept
     * checkbox. Otherwise the agreements view gets the list, listener and about-app text, the
     * checkbox is hidden, and the agreements view is added to the same container.
     */
    fun setPrivacyData(fragment: WebFragment, agreements: List<UserAgreement>?,
        agreementListener: AgreementsView.AgreementListener?, aboutAppText: String?) {

        val emptyFlag = CollectionUtils.isEmpty(agreements)
        // If agreements are empty but context is not an AppCompatActivity, neither branch adds
        // content, so the privacy area stays as it was.
        if (emptyFlag) {
            // Without agreements the privacy page is shown as a fragment
            if (context is AppCompatActivity) {
                // setAcceptCheckBox(true) still checks getAgreements, so the checkbox appears only
                // if the agreements view holds none at this moment.
                setAcceptCheckBox(true)
                val transaction = (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                transaction.replace(R.id.auth_view_privacy_content, fragment)
                // commitNow runs the replace synchronously, so the fragment is in place before the
                // container's side padding is set to smallest_margin; the top and bottom padding
                // are kept.
                transaction.commitNow()
                val privacyPadding = context.resources.getDimension(R.dimen.smallest_margin).toInt()
                privacyContent?.let {
                    it.setPadding(privacyPadding, it.paddingTop, privacyPadding, it.paddingBottom)
                }
            }

        } else {
            // Passing false always gives GONE and disabled, whatever getAgreements returns.
            setAcceptCheckBox(false)
            agreementsView?.showAgreements(agreements)
            agreementsView?.setListener(agreementListener)
            agreementsView?.setAboutAppText(aboutAppText)
            addViewToContainer(R.id.auth_view_privacy_content, agreementsView)
        }
    }

    /**
     * Sets the button label, which may be null, and replaces any earlier click listener with one
     * that goes through onActionClicked.
     */
    fun setActionHandler(authActionInputHandler: () -> Unit, actionButtonText: String?) {
        actionButton?.let { button ->
            button.text = actionButtonText
            button.setOnClickListener { view -> onActionClicked(this, authActionInputHandler, view) }
        }
    }

    /**
     * The checkbox is visible and enabled only when visible is true and the agreements view holds
     * no agreements. Example: visible true with two stored agreements gives GONE and disabled;
     * visible true with none gives VISIBLE and enabled.
     */
    fun setAcceptCheckBox(visible: Boolean) {
        val emptyFlag = getAgreements().isNullOrEmpty()
        acceptCheckBox?.visibility = if (visible && emptyFlag) View.VISIBLE else View.GONE
        acceptCheckBox?.isEnabled = visible && emptyFlag
    }

    /**
     * Sets the checkbox label and forwards each change of the checked state, as a boolean, to the
     * handler; calling this again replaces the earlier listener.
     */
    fun setAcceptCheckHandler(checkActionInputHandler: (Boolean) -> Unit) {
        acceptCheckBox?.let {
            it.setText(R.string.privacy_policy_title)
            it.setOnCheckedChangeListener { button, isChecked ->
                onAcceptChecked(checkActionInputHandler, button, isChecked) } }
    }

    // The action button stays off until setActionButton(true), so a second tap sends nothing.
    fun setPhoneActionButtonDisable(view: AuthPhoneInputView) = view.setActionButton(false)

    /**
     * Within this class, the button's enabled state changes only here; onActionClicked turns it
     * off through setPhoneActionButtonDisable.
     */
    fun setActionButton(enabled: Boolean) {
        actionButton?.isEnabled = enabled
    }

    /**
     * true gives the keyboard a Next action and false a Done action; only the phone field is
     * affected.
     */
    fun setPhoneImeOptions(enterFlag: Boolean) {
        phoneInput?.imeOptions = if (enterFlag) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_DONE
    }

    /**
     * Passes both values to the agreements view and leaves the checkbox as it is.
     */
    fun setAgreements(agreements: List<UserAgreement>?, aboutAppText: Int?) {
        agreementsView?.updateAgreements(agreements, aboutAppText)
    }

    fun getAgreements(): List<UserAgreement>? {
        return agreementsView?.getAgreements()
    }

    /**
     * The listener logic lives here as helpers that receive the form as a parameter and reach its
     * private layouts through it.
     */
    companion object {

        // Empty phone field gets the prefix when focused
        private fun onPrefixFocusChanged(inputField: TextInputEditText, inputView: AuthPhoneInputView,
            prefix: String, view: View, b: Boolean) {
            // b is the new focus state. Example: an empty field that loses focus gets top padding
            // 0; gaining focus, or losing it while holding text, gives small_margin.
            val layout = inputView.phoneLayout
            if (!b && inputField.text.isNullOrEmpty())
                layout?.setPadding(layout.paddingLeft, 0, layout.paddingRight, layout.paddingBottom)
            else
                layout?.setPadding(layout.paddingLeft,
                    inputView.context.resources.getDimension(R.dimen.small_margin).toInt(),
                layout.paddingRight, layout.paddingBottom)
            // Null text compares as null rather than 0, so the prefix is written only into a
            // non-null empty field that has just gained focus. Writing the prefix fires the change
            // watcher, so inputHandler receives the prefix while the view is attached.
            if (inputField.text?.length == 0 && b)
                inputField.setText(prefix)
        }

        /**
         * Applies the same padding rule as the phone helper to the name layout, without inserting
         * any text.
         */
        private fun onNameFocusChanged(inputField: TextInputEditText, inputView: AuthPhoneInputView,
                                         view: View, b: Boolean) {
            val layout = inputView.nameLayout
            if (!b && inputField.text.isNullOrEmpty())
                layout?.setPadding(layout.paddingLeft, 0, layout.paddingRight, layout.paddingBottom)
            else
                layout?.setPadding(layout.paddingLeft,
                        inputView.context.resources.getDimension(R.dimen.small_margin).toInt(),
                    layout.paddingRight, layout.paddingBottom)
        }

        /**
         * Applies the same padding rule to the email layout.
         */
        private fun onMailFocusChanged(inputField: TextInputEditText, inputView: AuthPhoneInputView,
            view: View, b: Boolean) {
            val layout = inputView.mailLayout
            if (!b && inputField.text.isNullOrEmpty())
                layout?.setPadding(layout.paddingLeft, 0, layout.paddingRight, layout.paddingBottom)
            else
                layout?.setPadding(layout.paddingLeft,
                        inputView.context.resources.getDimension(R.dimen.small_margin).toInt(),
                    layout.paddingRight, layout.paddingBottom)
        }

        private fun onPrefixClicked(inputView: AuthPhoneInputView, view: View) {
            inputView.prefixClickHandler?.invoke()
        }

        /**
         * The button is disabled before the handler is called, so a handler that calls
         * setActionButton(true) while it runs leaves the button enabled.
         */
        private fun onActionClicked(inputView: AuthPhoneInputView,
            authActionInputHandler: () -> Unit, v: View) {
            inputView.setPhoneActionButtonDisable(inputView)
            authActionInputHandler.invoke()
        }

        /**
         * Only the checked state is forwarded; the button argument is ignored.
         */
        private fun onAcceptChecked(checkActionInputHandler: (Boolean) -> Unit,
            compoundButton: CompoundButton, b: Boolean) {
            checkActionInputHandler.invoke(b)
        }

        /**
         * The clicked view is ignored, and the handler is called with no arguments.
         */
        private fun onCityResetClicked(function: () -> Unit, view: View) {
            function.invoke()
        }
    }
}
