/*
 * Builds a sign-in form from one inflated layout: login, password and optional email fields, an
 * action button, a privacy checkbox or agreements block, a password-reset link and a city-change
 * row. Lookups run from init, so the host then wires each part through setters. Each text field
 * seeds its text, forwards every later edit to a handler and adds small_margin top padding to its
 * layout while it has focus or text. Tapping the action button disables it until the host calls
 * setActionButton(true). Keyboards for all three fields are hidden on detach.
 */
package app.auth.view

import agreements.AgreementsView
import android.annotation.SuppressLint
import android.content.Context
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.view.isVisible
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.auth_provider.models.UserAgreement
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.utils.CollectionUtils
import com.zenrenix.taxophone.view.fragments.WebFragment
import app.ui.input.TextInputView

/**
 * Built only from code with a Context, so the XML inflation constructor is not provided.
 */
@SuppressLint("ViewConstructor")
class AuthPasswordInputView(context: Context) : TextInputView(context) {

    private var loginLayout: TextInputLayout? = null
    private var loginInput: TextInputEditText? = null
    private var passLayout: TextInputLayout? = null
    private var passInput: TextInputEditText? = null
    private var mailLayout: TextInputLayout? = null
    private var mailInput: TextInputEditText? = null
    private var actionButtonView: Button? = null
    private var acceptCheckBox: AppCompatCheckBox? = null
    private var passResetView: TextView? = null
    private var inputTypeSwapView: ImageView? = null
    /**
     * These city-row views are lateinit and assigned in bindViews from init, so showCityReset can
     * touch them without null checks.
     */
    private lateinit var cityResetSupTitle: TextView
    private lateinit var cityResetTitle: TextView
    private lateinit var cityResetImageView: ImageView
    private lateinit var cityResetClickableView: View
    private lateinit var cityResetDivider: View

    /**
     * Created in bindViews rather than found in the layout; it only appears on screen once
     * setupPrivacyContent adds it to the privacy container.
     */
    private var agreementsView: AgreementsView? = null

    init {
        initViews()
    }

    /**
     * The initial padding follows the given value, because the focus listener below only reacts to
     * later focus changes. For example, a non-empty value gives a top padding of small_margin
     * converted to whole pixels (8.5 becomes 8), and null or "" gives 0.
     */
    fun setLoginText(pass: String?, inputHandler: (String) -> Unit) {
        if (pass.isNullOrEmpty()) {
            loginLayout?.setPadding(loginLayout?.paddingLeft ?: 0, 0, loginLayout?.paddingRight ?: 0, loginLayout?.paddingBottom ?: 0)
        } else {
            val dp = context.resources.getDimension(R.dimen.small_margin).toInt()
            loginLayout?.setPadding(loginLayout?.paddingLeft ?: 0, dp, loginLayout?.paddingRight ?: 0, loginLayout?.paddingBottom ?: 0)
        }
        loginInput?.apply {
            // Padding is kept while text remains after focus leaves, so a filled field keeps its
            // top margin; only an empty, unfocused field drops to 0.
            onFocusChangeListener = View.OnFocusChangeListener { v, isFocused ->
                if (isFocused || text?.isNotEmpty() == true) {
                    val dp = context.resources.getDimension(R.dimen.small_margin).toInt()
                    loginLayout?.setPadding(loginLayout?.paddingLeft ?: 0, dp, loginLayout?.paddingRight ?: 0, loginLayout?.paddingBottom ?: 0)
                } else {
                    loginLayout?.setPadding(loginLayout?.paddingLeft ?: 0, 0, loginLayout?.paddingRight ?: 0, loginLayout?.paddingBottom ?: 0)
                }
            }
            // Text is set before the watcher is attached, so seeding the field does not call
            // inputHandler.
            setText(pass)
            addTextChangedListener(SimpleTextWatcher { s, start, before, count ->
                inputHandler.invoke(s.toString())
            })
        }
    }

    /**
     * Same padding, focus and watcher pattern as setLoginText, applied to the password field.
     */
    fun setPassText(pass: String?, inputHandler: (String) -> Unit) {
        if (pass.isNullOrEmpty()) {
            passLayout?.setPadding(passLayout?.paddingLeft ?: 0, 0, passLayout?.paddingRight ?: 0, passLayout?.paddingBottom ?: 0)
        } else {
            val dp = context.resources.getDimension(R.dimen.small_margin).toInt()
            passLayout?.setPadding(passLayout?.paddingLeft ?: 0, dp, passLayout?.paddingRight ?: 0, passLayout?.paddingBottom ?: 0)
        }
        passInput?.apply {
            onFocusChangeListener = View.OnFocusChangeListener { v, isFocused ->
                if (isFocused || text?.isNotEmpty() == true) {
                    val dp = context.resources.getDimension(R.dimen.small_margin).toInt()
                    passLayout?.setPadding(passLayout?.paddingLeft ?: 0, dp, passLayout?.paddingRight ?: 0, passLayout?.paddingBottom ?: 0)
                } else {
                    passLayout?.setPadding(
                        passLayout?.paddingLeft ?: 0,
                        0,
                        passLayout?.paddingRight ?: 0,
                        passLayout?.paddingBottom ?: 0,
                    )
                }
            }
            setText(pass)
            addTextChangedListener(SimpleTextWatcher { s, start, before, count ->
                inputHandler.invoke(s.toString())
            })
        }
    }

    /**
     * A null handler means no email is asked for: both views are hidden and the method returns
     * before the text or listeners are touched.
     */
    fun setMailText(mail: String?, inputHandler: ((String) -> Unit)?) {
        if (inputHandler == null) {
            mailLayout?.isVisible = false
            mailInput?.isVisible = false
            return
        } else {
            mailLayout?.isVisible = true
            mailInput?.isVisible = true
        }
        if (mail.isNullOrEmpty()) {
            mailLayout?.setPadding(mailLayout?.paddingLeft ?: 0, 0, mailLayout?.paddingRight ?: 0, mailLayout?.paddingBottom ?: 0)
        } else {
            val dp = context.resources.getDimension(R.dimen.small_margin).toInt()
            mailLayout?.setPadding(mailLayout?.paddingLeft ?: 0, dp, mailLayout?.paddingRight ?: 0, mailLayout?.paddingBottom ?: 0)
        }
        mailInput?.apply {
            onFocusChangeListener = View.OnFocusChangeListener { v, isFocused ->
                if (isFocused || text?.isNotEmpty() == true) {
                    val dp = context.resources.getDimension(R.dimen.small_margin).toInt()
                    mailLayout?.setPadding(mailLayout?.paddingLeft ?: 0, dp, mailLayout?.paddingRight ?: 0, mailLayout?.paddingBottom ?: 0)
                } else {
                    mailLayout?.setPadding(
                        mailLayout?.paddingLeft ?: 0,
                        0,
                        mailLayout?.paddingRight ?: 0,
                        mailLayout?.paddingBottom ?: 0,
                    )
                }
            }
            setText(mail)
            addTextChangedListener(SimpleTextWatcher { s, start, before, count ->
                inputHandler.invoke(s.toString())
            })
        }
    }


    private fun initViews() {
        // The layout is inflated without attaching and then added as a child, so its root becomes
        // a child of this view.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_auth_password_input_view, this, false))
        bindViews()
        setHints()
        bindInputTypeSwap()
    }

    /**
     * The current mode lives in the icon's tag. A null tag counts as "pass", so the first tap
     * always reveals the password.
     */
    private fun bindInputTypeSwap() {
        inputTypeSwapView?.setOnClickListener { v ->
            if (inputTypeSwapView?.tag == "pass" || inputTypeSwapView?.tag == null) {
                inputTypeSwapView?.tag = "text"
                // TYPE_CLASS_TEXT without the password variation shows the characters in plain
                // text.
                passInput?.inputType = InputType.TYPE_CLASS_TEXT
            } else {
                inputTypeSwapView?.tag = "pass"
                passInput?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            // After the input type changes, the cursor is moved back to the end of any existing
            // text.
            passInput?.let { editText ->
                if (editText.text != null && editText.text!!.isNotEmpty()) {
                    editText.setSelection(editText.text!!.length)
                }
            }
        }
    }


    /**
     * When needPass is true, the keyboard shows Next on the password field; otherwise it shows
     * Done.
     */
    fun setPhoneImeOptions(needPass: Boolean) {
        if (needPass) {
            passInput?.imeOptions = EditorInfo.IME_ACTION_NEXT
        } else {
            passInput?.imeOptions = EditorInfo.IME_ACTION_DONE
        }
    }

    fun setAgreements(userAgreements: List<UserAgreement>?, versionCode: Int?) {
        agreementsView?.setAgreements(userAgreements, versionCode)
    }

    fun getAgreements(): List<UserAgreement>? = agreementsView?.getAgreements()

    /**
     * Exposes the button read-only. It is null only if the layout lacks auth_view_start_auth.
     */
    val actionButton: Button? get() = actionButtonView

    override fun onReset() {

    }

    override fun onDetachedFromWindow() {
        // All three fields are asked to drop the keyboard before the view leaves the window,
        // whichever field had focus.
        hideKeyboard(loginInput)
        hideKeyboard(passInput)
        hideKeyboard(mailInput)
        super.onDetachedFromWindow()
    }

    private fun setHints() {
        loginLayout?.apply {
            setHint(R.string.auth_view_login_hint)
        }
        passLayout?.apply {
            setHint(R.string.auth_view_pass_hint)
        }
        mailLayout?.apply {
            setHint(R.string.auth_view_email_hint_new)
        }

        // The reveal icon is tinted with two colors passed to BitmapUtils.getTintedDrawable.
        inputTypeSwapView?.apply {
            setImageDrawable(
                BitmapUtils.getTintedDrawable(
                    this@AuthPasswordInputView.context, R.drawable.ic_pass_reset, R.color.auth_hint_text_color, R.color.secondary_text_color
                )
            )
        }
    }

    private fun bindViews() {
        loginLayout = findViewById(R.id.user_login_layout)
        loginInput = findViewById(R.id.user_login)
        passLayout = findViewById(R.id.user_pass_layout)
        passInput = findViewById(R.id.user_pass)
        mailLayout = findViewById(R.id.user_mail_layout)
        mailInput = findViewById(R.id.user_mail)
        actionButtonView = findViewById(R.id.auth_view_start_auth)
        acceptCheckBox = findViewById(R.id.auth_view_privacy_accept)
        passResetView = findViewById(R.id.user_pass_reset)
        inputTypeSwapView = findViewById(R.id.input_type_swap)
        cityResetSupTitle = findViewById(R.id.city_reset_sup_title)
        cityResetTitle = findViewById(R.id.city_reset_title)
        cityResetImageView = findViewById(R.id.city_reset_arrow)
        cityResetClickableView = findViewById(R.id.city_reset_clickable)
        cityResetDivider = findViewById(R.id.city_reset_sup_divider)
        agreementsView = AgreementsView(context)
    }

    /**
     * A tap first disables the button through onAuthStarted and then runs the handler, so the
     * handler already sees the button disabled.
     */
    fun setAuthAction(authActionInputHandler: () -> Unit, text: String?) {
        actionButtonView?.apply {
            this.text = text
            setOnClickListener {
                onAuthStarted(this@AuthPasswordInputView)
                authActionInputHandler.invoke()
            }
        }
    }

    /**
     * Shows either the agreements list or a web page in the same container. With a non-empty list,
     * the checkbox is hidden and the agreements view is filled and added. With no agreements and
     * an AppCompatActivity context, the checkbox is enabled and the WebFragment replaces the
     * container. If neither case holds, nothing changes.
     */
    fun setupPrivacyContent(
        webFragment: WebFragment,
        userAgreements: List<UserAgreement>?,
        agreementListener: AgreementsView.AgreementListener?,
        aboutAppText: String?,
    ) {
        if (!CollectionUtils.isNullOrEmpty(userAgreements)) {
            setAcceptCheckBox(false)
            agreementsView?.updateAgreements(userAgreements)
            agreementsView?.setListener(agreementListener)
            agreementsView?.setAboutAppText(aboutAppText)
            addViewToContainer(R.id.auth_view_privacy_content, agreementsView)
        } else if (context is AppCompatActivity) {
            setAcceptCheckBox(true)
            val fragmentTransaction = (context as AppCompatActivity)
                .supportFragmentManager
                .beginTransaction()
            fragmentTransaction.replace(R.id.auth_view_privacy_content, webFragment)
            // commitNow runs the transaction at once, so the fragment is in the container when
            // this method returns.
            fragmentTransaction.commitNow()
        }
    }

    fun setPrivacyCheckBox(accepted: Boolean, checkActionInputHandler: (Boolean) -> Unit) {
        // The checked state is applied before this call's listener is attached, so the new handler
        // is not called for the initial value.
        acceptCheckBox?.isChecked = accepted
        acceptCheckBox?.apply {
            setText(R.string.privacy_policy_title)
            setOnCheckedChangeListener { buttonView, isChecked ->
                checkActionInputHandler.invoke(isChecked)
            }
        }
    }

    fun setAcceptCheckBox(isEnabled: Boolean) {
        // Elvis binds tighter than &&, so the checkbox shows only when isEnabled is true and the
        // agreements are null or empty. For example, true with two agreements gives false, and
        // true with null agreements gives true.
        val visibleMode = isEnabled && getAgreements()?.isEmpty() ?: true
        acceptCheckBox?.isVisible = visibleMode
        acceptCheckBox?.isEnabled = visibleMode
    }

    // The action button stays off until setActionButton(true), so a second tap sends nothing.
    private fun onAuthStarted(view: AuthPasswordInputView) = view.setActionButton(false)

    /**
     * Re-enables or disables the action button; the host calls this with true to allow another tap
     * after onAuthStarted.
     */
    fun setActionButton(enabled: Boolean) {
        actionButtonView?.isEnabled = enabled
    }

    fun setPasswordResetHandler(passwordResetHandler: (() -> Unit)?) {
        passResetView?.apply {
            // A null handler hides the reset link. The text and click listener are still set, and
            // a tap then does nothing.
            isVisible = passwordResetHandler != null
            setText(R.string.auth_view_pass_reset_text)
            setOnClickListener {
                passwordResetHandler?.invoke()
            }
        }
    }

    /**
     * A null action hides all five city-row views. Otherwise the row is filled with the title, sup
     * title and arrow icon and shown, and tapping the clickable area runs the action. A null
     * cityName leaves the title empty while the row stays visible.
     */
    fun showCityReset(cityName: String?, cityChangeAction: (() -> Unit)?) {
        if (cityChangeAction != null) {
            cityResetSupTitle.setText(R.string.auth_view_citi_reset_sup_title)
            cityResetTitle.text = cityName
            cityResetImageView.setImageDrawable(
                BitmapUtils.getDrawable(
                    context, R.drawable.ic_attrs_more
                )
            )
            cityResetClickableView.setOnClickListener { cityChangeAction.invoke() }
            cityResetSupTitle.isVisible = true
            cityResetTitle.isVisible = true
            cityResetImageView.isVisible = true
            cityResetClickableView.isVisible = true
            cityResetDivider.isVisible = true
        } else {
            cityResetSupTitle.isVisible = false
            cityResetTitle.isVisible = false
            cityResetImageView.isVisible = false
            cityResetClickableView.isVisible = false
            cityResetDivider.isVisible = false
        }
    }
}
