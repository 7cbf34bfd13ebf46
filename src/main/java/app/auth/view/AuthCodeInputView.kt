/*
 * Shows a one-time code entry screen: a header, a code field, an on-screen keypad of ten digits
 * plus enter and backspace, a resend button with a countdown label, and an error line.
 * Construction inflates the layout, looks up every child and sets the error text; after that the
 * caller configures the screen only through the public setters. setCodeLength is the only path to
 * setClickHandlers, so the keypad buttons get their bindings and the field gets its length cap
 * only once it is called. The text handlers receive the field's full text as a string on each
 * change.
 */
package app.auth.view

import android.content.Context
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import app.ui.input.PinCodeView
import app.ui.input.TextInputView
import com.zenrenix.taxophone.R

class AuthCodeInputView(context: Context) : PinCodeView(context) {
    /**
     * Every child reference stays null until bindViews runs, and each use goes through ?., so an
     * id missing from the layout makes that step do nothing instead of failing.
     */
    private var headerView: TextView? = null
    private var nextCodeRequestView: TextView? = null
    private var codeInputView: TextView? = null
    private var repeatButton: Button? = null
    private var digitButton0: Button? = null
    private var digitButton1: Button? = null
    private var digitButton2: Button? = null
    private var digitButton3: Button? = null
    private var digitButton4: Button? = null
    private var digitButton5: Button? = null
    private var digitButton6: Button? = null
    private var digitButton7: Button? = null
    private var digitButton8: Button? = null
    private var digitButton9: Button? = null
    private var enterButton: ImageButton? = null
    private var backspaceButton: ImageButton? = null
    private var errorView: TextView? = null

    init {
        viewSetupLayout()
    }

    private fun viewSetupLayout() {
        // The layout is inflated without attaching and then added explicitly; bindViews must come
        // after addView because findViewById only searches views already in this hierarchy.
        val root = LayoutInflater.from(context).inflate(R.layout.layout_auth_code_input_view, this, false)
        addView(root)
        bindViews()
        // This only sets the error text; whether it shows is decided by setErrorState or
        // setErrorVisible.
        showErrorMessage()
    }

    private fun bindViews() {
        headerView = findViewById(R.id.auth_view_code_input_header)
        codeInputView = findViewById(R.id.auth_view_code_input)
        repeatButton = findViewById(R.id.auth_view_code_input_request)
        digitButton0 = findViewById(R.id.auth_view_button_0)
        digitButton1 = findViewById(R.id.auth_view_button_1)
        digitButton2 = findViewById(R.id.auth_view_button_2)
        digitButton3 = findViewById(R.id.auth_view_button_3)
        digitButton4 = findViewById(R.id.auth_view_button_4)
        digitButton5 = findViewById(R.id.auth_view_button_5)
        digitButton6 = findViewById(R.id.auth_view_button_6)
        digitButton7 = findViewById(R.id.auth_view_button_7)
        digitButton8 = findViewById(R.id.auth_view_button_8)
        digitButton9 = findViewById(R.id.auth_view_button_9)
        enterButton = findViewById(R.id.auth_view_button_enter)
        backspaceButton = findViewById(R.id.auth_view_button_bs)
        nextCodeRequestView = findViewById(R.id.auth_view_next_code_request)
        errorView = findViewById(R.id.auth_view_code_input_error)
    }

    /**
     * There is nothing to reload, since all content is pushed in through the setters.
     */
    override fun refresh() = Unit

    /**
     * Hides the keyboard for the field, puts the given code in it, then adds a watcher that
     * forwards every later text change to inputHandler. Because the watcher is attached after
     * setText, the initial code does not reach this handler. Watchers added by earlier calls stay
     * attached and still fire.
     */
    fun setCodeInputText(code: String?, inputHandler: (String) -> Unit) {
        codeInputView?.let {
            hideKeyboard(it)
            it.setText(code)
            val textWatcher = TextInputView.SimpleTextWatcher { s, _, _, _ ->
                inputHandler(s.toString())
            }
            it.addTextChangedListener(textWatcher)
        }
    }

    /**
     * Caps the field at codeLength characters and binds the keypad with that same length. For
     * example, with 4 the filter drops a fifth digit, whether typed or inserted.
     */
    fun setCodeLength(codeLength: Int) {
        codeInputView?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(codeLength))
        setClickHandlers(codeLength)
    }

    /**
     * Works like setCodeInputText, but it keeps the current text and shows a hint instead. From
     * then on every change is passed to inputHandler as the field's full text.
     */
    fun setCodeInputHandler(inputHandler: (String) -> Unit) {
        codeInputView?.let {
            hideKeyboard(it)

            it.setHint(R.string.fragment_referral_code_checking_edit_hint)
            val codeInputWatcher = TextInputView.SimpleTextWatcher { s, _, _, _ ->
                inputHandler(s.toString())
            }
            it.addTextChangedListener(codeInputWatcher)
        }
    }

    /**
     * Turns all ten digit keys plus enter and backspace on or off together; the resend button and
     * the field itself are left untouched.
     */
    fun setCodeInputState(codeInputEnabled: Boolean) {
        setButtonEnabled(digitButton0, codeInputEnabled)
        setButtonEnabled(digitButton1, codeInputEnabled)
        setButtonEnabled(digitButton2, codeInputEnabled)
        setButtonEnabled(digitButton3, codeInputEnabled)
        setButtonEnabled(digitButton4, codeInputEnabled)
        setButtonEnabled(digitButton5, codeInputEnabled)
        setButtonEnabled(digitButton6, codeInputEnabled)
        setButtonEnabled(digitButton7, codeInputEnabled)
        setButtonEnabled(digitButton8, codeInputEnabled)
        setButtonEnabled(digitButton9, codeInputEnabled)
        setButtonEnabled(enterButton, codeInputEnabled)
        setButtonEnabled(backspaceButton, codeInputEnabled)
    }

    /**
     * true shows the error line and switches the field to the error background. false hides the
     * line with GONE, so it takes no space, and restores the normal background.
     */
    fun setErrorState(errorState: Boolean) {
        errorView?.setVisibility(if (errorState) View.VISIBLE else View.GONE)
        codeInputView?.setBackgroundResource(if (errorState) R.drawable.auth_view_background_error_state else R.drawable.auth_view_background)
    }

    /**
     * Long clicks on the code field are handed to the parent's setLongClickHandler2 together with
     * clickHandler.
     */
    fun setLongClickHandler(clickHandler: () -> Boolean) = super.setLongClickHandler2(codeInputView, clickHandler)

    fun getCodeInputView() = codeInputView

    fun getRepeatButton() = repeatButton

    /**
     * The resend label is set again each time a handler is installed, and the new click listener
     * replaces any earlier one.
     */
    fun setRepeatButtonHandler(clickHandler: () -> Unit) {
        repeatButton?.let {
            it.setText(R.string.auth_view_code_next_request_button)
            it.setOnClickListener { clickHandler() }
        }
    }

    fun setEnterButtonHandler(clickHandler: () -> Unit) {
        enterButton?.setOnClickListener { clickHandler() }
    }

    /**
     * The label shows only for non-null, non-empty text. A null or zero-length builder hides it
     * with GONE; anything else makes it VISIBLE with that text.
     */
    fun setTimeToNextRequest(timeLeft: SpannableStringBuilder?) {
        nextCodeRequestView?.let {
            it.setVisibility(if ((timeLeft != null) && (timeLeft.length != 0)) View.VISIBLE else View.GONE)
            it.text = timeLeft
        }
    }

    fun setHeaderText(headerText: SpannableStringBuilder?) {
        headerView?.setText(headerText)
    }

    /**
     * Passes errorView to the parent's setDigitVisible; unlike setErrorState, this leaves the
     * field background as it is.
     */
    fun setErrorVisible(visible: Boolean) {
        super.setDigitVisible(visible, errorView)
    }

    private fun showErrorMessage() {
        errorView?.setText(R.string.auth_view_code_input_error)
    }

    /**
     * Each key that exists, including enter and backspace, is bound through bindKeypadButton with
     * the field and the length. Enter also gets its completion icon here.
     */
    private fun setClickHandlers(codeLength: Int) {
        digitButton0?.let { bt: Button -> bindKeypadButton(bt, codeInputView, codeLength) }
        digitButton1?.let { bt: Button -> bindKeypadButton(bt, codeInputView, codeLength) }
        digitButton2?.let { bt: Button -> bindKeypadButton(bt, codeInputView, codeLength) }
        digitButton3?.let { bt: Button -> bindKeypadButton(bt, codeInputView, codeLength) }
        digitButton4?.let { bt: Button -> bindKeypadButton(bt, codeInputView, codeLength) }
        digitButton5?.let { bt: Button -> bindKeypadButton(bt, codeInputView, codeLength) }
        digitButton6?.let { bt: Button -> bindKeypadButton(bt, codeInputView, codeLength) }
        digitButton7?.let { bt: Button -> bindKeypadButton(bt, codeInputView, codeLength) }
        digitButton8?.let { bt: Button -> bindKeypadButton(bt, codeInputView, codeLength) }
        digitButton9?.let { bt: Button -> bindKeypadButton(bt, codeInputView, codeLength) }
        enterButton?.let {
            it.setImageResource(R.drawable.ic_code_complete)
            bindKeypadButton(it, codeInputView, codeLength)
        }
        backspaceButton?.let { bindKeypadButton(it, codeInputView, codeLength) }
    }
}
