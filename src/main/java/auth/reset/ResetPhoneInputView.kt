/*
 * Builds a phone-entry form for a reset step: a header, a hinted phone field and an action button,
 * all inflated from one layout and bound once at construction. The owner calls setupPhoneInput to
 * seed the number, prefix, mask and edit callback, and calls setActionButtonHandler to react to
 * the button. The seeding code and the field's focus listener share one rule for the layout's top
 * padding. On detach the view hides the keyboard and empties the field.
 */
package auth.reset

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.ui.input.TextInputView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.R.id as IdResources
import callbacks.TextChangeHandler

class ResetPhoneInputView(context: Context) : TextInputView(context) {

    private var phoneLayout: TextInputLayout? = null

    private var phoneInput: TextInputEditText? = null
    private var headerView: TextView? = null
    /**
     * Readable from outside so the owner can reach the button; only this view assigns it, in
     * bindViews.
     */
    var actionButton: Button? = null
        private set

    init {
        setupViews()
    }

    private fun setupViews() {
        // Inflated without attaching, then added by hand, so the layout's root becomes a child of
        // this view.
        LayoutInflater.from(context).inflate(R.layout.layout_auth_reset_phone_input_input_view, this, false).also(::addView)
        bindViews()
        applyTexts()
    }

    private fun bindViews() {
        headerView = findViewById(IdResources.auth_view_mail_pass_reset_header)
        phoneLayout = findViewById(IdResources.auth_view_mail_pass_reset_layout)
        phoneInput = findViewById(IdResources.auth_view_mail_pass_reset_phone)

        actionButton = findViewById(IdResources.auth_view_mail_pass_reset_button)
    }

    private fun applyTexts() {
        phoneLayout?.setHint(R.string.auth_view_phone_hint)

        headerView?.setText(R.string.auth_view_mail_pass_reset_header)
        actionButton?.setText(R.string.auth_view_pass_reset_button_txt)
    }

    override fun onReset() = Unit

    fun setupPhoneInput(phone: String?, prefix: String, inputHandler: (String) -> Unit, mask: String) {
        phoneLayout?.apply {
            // Same rule as on focus loss: no top padding for a null or empty number, and
            // small_margin once a number is present.
            if (phone.isNullOrEmpty()) {
                setPadding(paddingLeft, 0, paddingRight, paddingBottom)
            } else {
                setPadding(paddingLeft, this@ResetPhoneInputView.context.resources.getDimension(R.dimen.small_margin).toInt(), paddingRight, paddingBottom)
            }
        }
        phoneInput?.apply {
            onFocusChangeListener = OnFocusChangeListener { v: View, hasFocus: Boolean ->
                onPhoneFocusChanged(this, this@ResetPhoneInputView, prefix, v, hasFocus)
            }

            setMaskedText(this, mask)

            // Clearing and then setting the number both happen before the text watcher is added,
            // so inputHandler is not called for the seeded value.
            setText("")
            setText(phone)

            addTextChangedListener(TextInputView.SimpleTextWatcher(onTextChanged = TextChangeHandler { charSequence, _, _, _ ->
                inputHandler(charSequence.toString())
            }))
        }
    }

    override fun onDetachedFromWindow() {
        hideKeyboard(phoneInput)
        // Runs before super; the watcher added in setupPhoneInput sees this change and passes an
        // empty string to inputHandler.
        phoneInput?.setText(null)
        super.onDetachedFromWindow()
    }

    fun setActionButtonHandler(actionHandler: () -> Unit) {
        actionButton?.setOnClickListener { actionHandler() }
    }

    // Adds top padding to the layout while the field is focused or filled; puts the prefix into an empty field on focus.
    private fun onPhoneFocusChanged(editText: TextInputEditText, view: ResetPhoneInputView, prefix: String, v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            if (editText.text.isNullOrEmpty()) {
                view.phoneLayout?.apply {
                    setPadding(paddingLeft, 0, paddingRight, paddingBottom)
                }
            } else {
                view.phoneLayout?.apply {
                    setPadding(paddingLeft, view.context.resources.getDimension(R.dimen.small_margin).toInt(), paddingRight, paddingBottom)
                }
            }
        } else {
            view.phoneLayout?.apply {
                setPadding(paddingLeft, view.context.resources.getDimension(R.dimen.small_margin).toInt(), paddingRight, paddingBottom)
            }
        }
        // Checked after the padding, so focusing an empty field first pads it and then fills in
        // the prefix, and that new text reaches inputHandler through the watcher. A field that
        // already has text keeps it.
        if (editText.text?.isEmpty() == true && hasFocus) {
            editText.setText(prefix)
        }
    }
}
