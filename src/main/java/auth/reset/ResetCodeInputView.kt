/*
 * Builds a reset-code entry screen on top of PinCodeView. The constructor inflates a layout, looks
 * up the header, code field, twelve keypad buttons, error text, repeat button and next-request
 * label, and fills in the fixed texts. The keypad is bound to the code field only when
 * setCodeMaxLength runs, so call it before the keypad should react, and again to change the limit.
 * Typed text reaches the caller through text watchers added by setCodeText or setCodeInputHandler.
 * The other setters drive the header, the error state, the enabled state, the repeat click and the
 * countdown label.
 */
package auth.reset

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

class ResetCodeInputView(context: Context) : PinCodeView(context) {

    private var headerView: TextView? = null
    private var codeInputView: TextView? = null
    fun getCodeInputView(): TextView? = codeInputView

    /**
     * These have no initializers, so Kotlin requires each one to be assigned in the init block.
     * findViewById leaves a field null where the layout has no matching id.
     */
    private var digitButton0 : Button?
    private var digitButton1 : Button?
    private var digitButton2 : Button?
    private var digitButton3 : Button?
    private var digitButton4 : Button?
    private var digitButton5 : Button?
    private var digitButton6 : Button?
    private var digitButton7 : Button?
    private var digitButton8 : Button?
    private var digitButton9 : Button?
    private var enterButton : ImageButton?
    private var backspaceButton : ImageButton?
    private var codeErrorView : TextView?

    private var repeatButton : Button? = null
    fun getRepeatButton(): Button? = repeatButton

    private var nextRequestView : TextView?

    init {
        // The layout is inflated with attachToRoot false and then added by hand, so its root is a
        // child of this view before the findViewById lookups below search it.
        LayoutInflater.from(context).inflate(R.layout.layout_auth_reset_code_input_input_view, this, false)
            .apply { addView(this) }

        headerView = findViewById(R.id.auth_view_mail_pass_reset_header)

        codeInputView = findViewById(R.id.auth_view_code_input)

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

        codeErrorView = findViewById(R.id.auth_view_code_input_error)
        repeatButton = findViewById(R.id.auth_view_code_input_request)
        nextRequestView = findViewById(R.id.auth_view_next_code_request)

        // Заполняем надписи под статические ресурсы
        codeErrorView?.setText(R.string.auth_view_code_input_error)
        repeatButton?.setText(R.string.auth_view_code_next_request_button)
    }

    // Привязываем кнопки клавиатуры к полю ввода кода
    private fun setClickHandlers(maxLength: Int) {
        // Every key, including enter and backspace, is bound with the same code field and limit.
        // Repeated calls rebind all of them with the new limit.
        digitButton0?.apply { bindKeyButton(this, codeInputView, maxLength) }
        digitButton1?.apply { bindKeyButton(this, codeInputView, maxLength) }
        digitButton2?.apply { bindKeyButton(this, codeInputView, maxLength) }
        digitButton3?.apply { bindKeyButton(this, codeInputView, maxLength) }
        digitButton4?.apply { bindKeyButton(this, codeInputView, maxLength) }
        digitButton5?.apply { bindKeyButton(this, codeInputView, maxLength) }
        digitButton6?.apply { bindKeyButton(this, codeInputView, maxLength) }
        digitButton7?.apply { bindKeyButton(this, codeInputView, maxLength) }
        digitButton8?.apply { bindKeyButton(this, codeInputView, maxLength) }
        digitButton9?.apply { bindKeyButton(this, codeInputView, maxLength) }
        enterButton?.apply {
            // The enter icon is set here rather than in init, so it appears only after
            // setCodeMaxLength has run.
            setImageResource(R.drawable.ic_code_complete)
            bindKeyButton(this, codeInputView, maxLength)
        }
        backspaceButton?.apply { bindKeyButton(this, codeInputView, maxLength) }
    }

    fun setHeaderText(headerText : SpannableStringBuilder?) {
        headerView?.text = headerText
    }

    fun setErrorVisible(visible : Boolean) {
        // This goes through the parent helper, while setErrorState sets the same error view's
        // visibility directly and also swaps the field background.
        super.setDigitVisible(visible, codeErrorView)
    }

    fun setCodeText(code: String?, inputHandler : (String) -> Unit) {
        codeInputView?.apply {
            hideKeyboard(this)
            // The text is assigned before this call's watcher is added, so inputHandler does not
            // see it, but watchers from earlier calls do.
            text = code
            // Watchers are added and never removed, so each call to this method or
            // setCodeInputHandler adds one more handler that receives every later change.
            addTextChangedListener(
                TextInputView.SimpleTextWatcher(onTextChanged =
                { s, _, _, _ -> inputHandler(s.toString()) }))
        }
    }

    fun setErrorState(isError : Boolean) {
        // Показываем/скрываем сообщение об ошибке
        codeErrorView?.visibility = if (isError) View.VISIBLE else GONE
        // В зависимоти от состояния меняем фон редактора
        codeInputView?.setBackgroundResource(
            if (isError) R.drawable.auth_view_background_error_state else R.drawable.auth_view_background)
    }

    override fun onReset() {}

    fun setCodeInputHandler(inputHandler : (String) -> Unit) {
        codeInputView?.apply {
            hideKeyboard(this)
            // Only the hint is set here; any existing text is kept.
            setHint(R.string.fragment_referral_code_checking_edit_hint)
            addTextChangedListener(
                TextInputView.SimpleTextWatcher(onTextChanged =
                { s, _, _, _ -> inputHandler(s.toString()) }))
        }
    }

    fun setCodeInputState(enabled: Boolean) {
        // This covers all twelve keypad buttons but not the code field itself.
        setViewEnabled(digitButton0, enabled)
        setViewEnabled(digitButton1, enabled)
        setViewEnabled(digitButton2, enabled)
        setViewEnabled(digitButton3, enabled)
        setViewEnabled(digitButton4, enabled)
        setViewEnabled(digitButton5, enabled)
        setViewEnabled(digitButton6, enabled)
        setViewEnabled(digitButton7, enabled)
        setViewEnabled(digitButton8, enabled)
        setViewEnabled(digitButton9, enabled)
        setViewEnabled(enterButton, enabled)
        setViewEnabled(backspaceButton, enabled)
    }

    fun setLongClickHandler(clickHandler: () -> Boolean) {
        super.setLongClickHandler(codeInputView, clickHandler)
    }

    fun setRepeatButtonHandler(clickHandler: () -> Unit) {
        repeatButton?.apply {
            // This reapplies the text set in init. setOnClickListener replaces any earlier
            // listener, so only the newest handler runs.
            setText(R.string.auth_view_code_next_request_button)
            setOnClickListener{
                clickHandler()
            }
        }
    }

    fun setTimeToNextRequest(nextRequestText : SpannableStringBuilder?) {
        nextRequestView?.apply {
            // Null and empty text both hide the label: an empty builder gives GONE, while "0:45"
            // gives VISIBLE.
            visibility = if (nextRequestText != null && nextRequestText.isNotEmpty()) View.VISIBLE else View.GONE
            text = nextRequestText
        }
    }

    fun setCodeMaxLength(maxLength: Int) {
        // The whole filter array is replaced, so any other filter on the field is dropped. With
        // maxLength 6, the field rejects a seventh character.
        codeInputView?.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        setClickHandlers(maxLength)
    }
}
