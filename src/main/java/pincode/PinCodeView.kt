package pincode

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import app.ui.input.PinCodeView as KeypadView

/**
 * The PIN code lock of the loading screen, on the keypad of the sign-in code input. CHECK asks for
 * the stored code; SET asks for a new code twice and hands it over once both entries match.
 */
class PinCodeView(context: Context) : KeypadView(context) {

    enum class PinWorkMode {
        /** No PIN code is used. */
        NONE,
        /** A new code is entered and repeated. */
        SET,
        /** The stored code must be entered. */
        CHECK
    }

    interface PinCodeListener {
        /** SET: both entries matched; the code is to be stored. */
        fun onPinCodeSet(code: String)

        /** CHECK: the stored code was entered. */
        fun onPinCodeChecked()

        /** CHECK: the user forgot the code and asks for the reset screen. */
        fun onPinCodeForgotten()

        /** The user asks to unlock with the fingerprint instead. */
        fun onFingerprintRequested()
    }

    private var headerView: TextView? = null
    private var codeInputView: TextView? = null
    private var errorView: TextView? = null
    private var forgotButton: Button? = null
    private var fingerprintView: TextView? = null
    private var enterButton: ImageButton? = null
    private val keypadButtons = ArrayList<View>()

    private var listener: PinCodeListener? = null
    private var workMode = PinWorkMode.NONE
    private var firstEntry: String? = null
    private var errorText: Int = 0
    private var canUseFingerPrint = false
    private var inputEnabled = true

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_auth_code_input_view, this, true)
        headerView = findViewById(R.id.auth_view_code_input_header)
        codeInputView = findViewById(R.id.auth_view_code_input)
        errorView = findViewById(R.id.auth_view_code_input_error)
        forgotButton = findViewById(R.id.auth_view_code_input_request)
        fingerprintView = findViewById(R.id.auth_view_next_code_request)
        enterButton = findViewById(R.id.auth_view_button_enter)
        for (id in intArrayOf(
            R.id.auth_view_button_0, R.id.auth_view_button_1, R.id.auth_view_button_2,
            R.id.auth_view_button_3, R.id.auth_view_button_4, R.id.auth_view_button_5,
            R.id.auth_view_button_6, R.id.auth_view_button_7, R.id.auth_view_button_8,
            R.id.auth_view_button_9, R.id.auth_view_button_bs
        )) {
            findViewById<View>(id)?.let {
                bindKeypadButton(it, codeInputView, CODE_LENGTH)
                keypadButtons.add(it)
            }
        }
        enterButton?.setOnClickListener { submit() }
        forgotButton?.setOnClickListener { listener?.onPinCodeForgotten() }
        fingerprintView?.setOnClickListener { listener?.onFingerprintRequested() }
        refresh()
    }

    fun setListener(listener: PinCodeListener?) {
        this.listener = listener
    }

    fun setWorkMode(mode: PinWorkMode?) {
        workMode = mode ?: PinWorkMode.NONE
        firstEntry = null
        errorText = 0
    }

    fun getWorkMode(): PinWorkMode = workMode

    /** Only the stored code must be entered; setting a new one may be left. */
    fun isMandatory(): Boolean = workMode == PinWorkMode.CHECK

    fun clearInput() {
        codeInputView?.text = ""
        firstEntry = null
        errorText = 0
    }

    fun setCanUseFingerPrint(canUse: Boolean) {
        canUseFingerPrint = canUse
    }

    fun setInputEnabled(enabled: Boolean) {
        inputEnabled = enabled
        for (button in keypadButtons) setButtonEnabled(button, enabled)
        setButtonEnabled(enterButton, enabled)
    }

    override fun refresh() {
        headerView?.setText(
            when {
                workMode == PinWorkMode.CHECK -> R.string.pin_code_enter_title
                firstEntry != null -> R.string.pin_code_repeat_title
                else -> R.string.pin_code_set_title
            }
        )
        errorView?.visibility = if (errorText != 0) View.VISIBLE else View.GONE
        if (errorText != 0) errorView?.setText(errorText)
        forgotButton?.setText(R.string.pin_code_forgot_button)
        forgotButton?.visibility = if (workMode == PinWorkMode.CHECK) View.VISIBLE else View.GONE
        fingerprintView?.setText(R.string.pin_code_fingerprint_button)
        fingerprintView?.visibility =
            if (workMode == PinWorkMode.CHECK && canUseFingerPrint) View.VISIBLE else View.GONE
        setInputEnabled(inputEnabled)
    }

    /** Takes the entered code once it has all its digits. */
    private fun submit() {
        val code = codeInputView?.text?.toString() ?: ""
        if (code.length < CODE_LENGTH) return
        codeInputView?.text = ""
        when (workMode) {
            PinWorkMode.CHECK -> {
                if (com.zenrenix.taxophone.utils.Util.hash(code) == ApplicationProvider.getInstance().getPinCode()) {
                    errorText = 0
                    listener?.onPinCodeChecked()
                } else {
                    errorText = R.string.pin_code_wrong
                }
            }
            PinWorkMode.SET -> {
                val first = firstEntry
                if (first == null) {
                    firstEntry = code
                    errorText = 0
                } else if (first == code) {
                    firstEntry = null
                    errorText = 0
                    listener?.onPinCodeSet(code)
                } else {
                    firstEntry = null
                    errorText = R.string.pin_code_mismatch
                }
            }
            PinWorkMode.NONE -> Unit
        }
        refresh()
    }

    companion object {
        const val CODE_LENGTH = 4
    }
}
