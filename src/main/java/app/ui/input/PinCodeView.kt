/*
 * Base for keypad-driven PIN entry: subclasses bind digit and backspace buttons to a TextView,
 * enable or dim controls, and reveal a digit field with a blinking animation. The blink state
 * lives in filled and digitCount, which setVisibilityDigit resets before each reveal and
 * animationToggle advances from each animation end, so reveals and hides go through
 * setVisibilityDigit.
 */
package app.ui.input

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.TextView
import com.zenrenix.taxophone.R

abstract class PinCodeView(context: Context) : BaseInputView(context) {

    /* Параметры для аниматора. */
    private var filled = false
    /**
     * Counts finished blink steps; animationToggle stops blinking once it passes 4.
     */
    private var digitCount = 0

    /**
     * One click listener per button, chosen by the button's id: digits append while the text is
     * shorter than maxLength (maxLength 4: "123" becomes "1234", later presses are ignored),
     * backspace drops the last character, other ids do nothing.
     */
    protected fun bindKeypadButton(view: View, field: TextView?, maxLength: Int) {
        view.setOnClickListener {
            val text = field?.text.toString()
            when (view.id) {
                R.id.auth_view_button_0 -> if (text.length < maxLength && field != null) field.text = text + "0"
                R.id.auth_view_button_1 -> if (text.length < maxLength && field != null) field.text = text + "1"
                R.id.auth_view_button_2 -> if (text.length < maxLength && field != null) field.text = text + "2"
                R.id.auth_view_button_3 -> if (text.length < maxLength && field != null) field.text = text + "3"
                R.id.auth_view_button_4 -> if (text.length < maxLength && field != null) field.text = text + "4"
                R.id.auth_view_button_5 -> if (text.length < maxLength && field != null) field.text = text + "5"
                R.id.auth_view_button_6 -> if (text.length < maxLength && field != null) field.text = text + "6"
                R.id.auth_view_button_7 -> if (text.length < maxLength && field != null) field.text = text + "7"
                R.id.auth_view_button_8 -> if (text.length < maxLength && field != null) field.text = text + "8"
                R.id.auth_view_button_9 -> if (text.length < maxLength && field != null) field.text = text + "9"
                R.id.auth_view_button_bs -> if (text.isNotEmpty() && field != null) field.text = text.substring(0, text.length - 1)
            }
        }
    }

    protected fun setButtonEnabled(v: View?, enabled: Boolean) {
        if (v != null) {
            v.isEnabled = enabled
            v.isClickable = enabled
            v.isFocusable = enabled
            // Disabled views stay in place but are dimmed to 40% opacity.
            v.alpha = if (enabled) 1.0f else 0.4f
        }
    }

    protected fun setLongClickHandler(field: TextView?, clickHandler: () -> Boolean) {
        if (field != null) {
            field.isLongClickable = true
            // The handler's Boolean result is returned as the consumed flag of the long click.
            field.setOnLongClickListener {
                clickHandler()
            }
        }
    }

    /**
     * These aliases forward unchanged to the methods above.
     */
    protected fun bindKeyButton(view: View, field: TextView?, maxLength: Int) = bindKeypadButton(view, field, maxLength)

    protected fun setViewEnabled(v: View?, enabled: Boolean) = setButtonEnabled(v, enabled)

    protected fun setLongClickHandler2(field: TextView?, clickHandler: () -> Boolean) = setLongClickHandler(field, clickHandler)

    protected fun setDigitVisible(visible: Boolean, v: TextView?) = setVisibilityDigit(visible, v)

    protected fun setVisibilityDigit(visible: Boolean, v: TextView?) {
        if (v == null) return
        if (visible) {
            filled = false
            digitCount = 0
            v.alpha = 0f
            v.visibility = View.VISIBLE
            animationToggle(v)
        } else {
            // The listener is cleared before cancel so the end callback fired by cancelling cannot
            // start another blink step.
            v.animate().setListener(null).cancel()
            v.visibility = View.INVISIBLE
        }
    }

    /**
     * Мигание поля: переключает прозрачность, пока счётчик не превысит 4, затем показывает поле.
     *
     * @param v поле для вывода цифр.
     */
    private fun animationToggle(v: TextView?) {
        // Trace: from filled=false and count 0, steps animate alpha to 0, 1, 0, 1, 0 at 150 ms
        // each; after the fifth end the count is 5 and the field is made fully opaque.
        if (digitCount <= 4 && v != null) {
            val filledAlpha: Float = if (filled) 1.0f else 0.0f
            val animationDuration: Long = 150
            v.animate().alpha(filledAlpha).setDuration(animationDuration).setInterpolator(AccelerateInterpolator()).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Each step flips the next target and recurses from the end callback, so steps
                    // run strictly one after another.
                    filled = !filled
                    digitCount++
                    animationToggle(v)
                }
            }).start()
        } else {
            v?.apply {
                alpha = 1.0f
                visibility = View.VISIBLE
            }
        }
    }

    companion object Helper
}
