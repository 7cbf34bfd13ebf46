/*
 * Base view that installs phone-number masks on TextInputEditText fields and offers a TextWatcher
 * built from optional lambdas.
 */
package app.ui.input

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.textfield.TextInputEditText
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthProviderKeys
import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.parser.PhoneNumberUnderscoreSlotsParser
import ru.tinkoff.decoro.slots.PredefinedSlots
import ru.tinkoff.decoro.watchers.MaskFormatWatcher

abstract class TextInputView(context: Context) : BaseInputView(context) {
    protected fun setMaskedText(exitText: TextInputEditText, mask: String?) = setPhoneMask(exitText, mask)

    protected fun setPhoneMask(exitText: TextInputEditText, mask: String?) {
        // A null mask falls back to the predefined Russian phone slots; otherwise the mask's
        // placeholder characters are swapped for the slot placeholder the parser recognizes before
        // parsing.
        val slots = if (mask == null) {
            PredefinedSlots.RUS_PHONE_NUMBER!!
        } else {
            PhoneNumberUnderscoreSlotsParser().parseSlots(
                mask.replace(AuthProviderKeys.MASK_PLACEHOLDER.toString(), AuthProviderKeys.SLOT_PLACEHOLDER.toString())
            )!!
        }
        // The terminated mask is wrapped in a format watcher attached to the field, which then
        // formats input as it is typed.
        MaskFormatWatcher(MaskImpl.createTerminated(slots)).installOn(exitText)
    }

    /**
     * Any subset of the three callbacks may be given.
     */
    class SimpleTextWatcher(
        afterChanged: ((Editable?) -> Unit)? = null,
        beforeChanged: ((s: CharSequence?, start: Int, count: Int, after: Int) -> Unit)? = null,
        onTextChanged: ((s: CharSequence?, start: Int, before: Int, count: Int) -> Unit)? = null
    ) : TextWatcher {
        /**
         * Missing callbacks become no-op lambdas, so each override can call its function without a
         * null check.
         */
        private val afterChanged: (Editable?) -> Unit = afterChanged ?: {}
        private val beforeChanged: (CharSequence?, Int, Int, Int) -> Unit = beforeChanged ?: { _, _, _, _ -> }
        private val onChanged: (CharSequence?, Int, Int, Int) -> Unit = onTextChanged ?: { _, _, _, _ -> }

        override fun afterTextChanged(s: Editable?) = afterChanged(s)

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) =
            beforeChanged(s, start, count, after)

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =
            onChanged(s, start, before, count)
    }

}
